/*
 * Serves the one HTML page that a browser on the same network loads to swap files with this
 * device. respondSyncIndex first records the visiting client with the SyncServer. It then renders
 * the files the server is sharing as download rows and builds a page with inline CSS and script,
 * filling in the device name and PIN. Once loaded, the page's script uploads picked files one at a
 * time to /transfer and polls /poll every two seconds to redraw the downloads card, whose links
 * point at /download. The two private escape helpers stop server-supplied names from breaking the
 * HTML markup or the single-quoted script strings they are placed into.
 */
package com.galtavel.explorer.sync

import com.galtavel.explorer.model.FileItem
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.net.URLEncoder

// Escapes text for safe use in HTML content and attribute values
private fun String.escapeHtml(): String =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

// Escapes text for use inside a single-quoted JavaScript string
private fun String.escapeJs(): String = replace("\\", "\\\\").replace("'", "\\'")

/**
 * Ktor route handler, written as an extension on the pipeline context so it can reach `call`
 * directly. It reads the caller's identity, registers it with the server, and builds the whole
 * page as one string before sending it in a single response. The server's activeSharedFiles and
 * deviceName are read only while the page is built. After that, the page depends on /poll for
 * fresh download data, so a reload is not needed to see newly shared files.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.respondSyncIndex(server: SyncServer) {
    // request.local describes the connection as this server saw it, so remoteAddress is the peer
    // address from the socket, not a value taken from forwarding headers.
    val remote = call.request.local.remoteAddress
    // Header lookup returns null when the browser sends no User-Agent, and that null is passed on
    // to registerWebClient unchanged.
    val userAgent = call.request.headers[HttpHeaders.UserAgent]
    // Registration happens before any HTML is built. A client is therefore recorded even if
    // building or sending the page later fails.
    server.registerWebClient(remote, userAgent)
    
    // One row per shared file that still exists on disk; entries whose file has been removed since
    // sharing are dropped here rather than shown with a dead link. The name is HTML-escaped for
    // both the visible text and the download attribute. For the query string it goes through
    // URLEncoder, which uses form encoding, so "my photo.jpg" becomes "my+photo.jpg" and a space
    // is sent as '+'. The row markup mirrors the template in the page's renderIncoming, so
    // server-rendered rows and polled rows look identical.
    val filesHtml = if (server.activeSharedFiles.isNotEmpty()) {
        // joinToString with an empty separator simply concatenates the row blocks. Each block is
        // trimIndent-ed, so the common leading whitespace of the raw string is removed before
        // joining.
        server.activeSharedFiles.filter { it.exists() }.joinToString("") { file ->
            """
                                <div style="background: #0f172a; border: 1px solid #334155; border-radius: 14px; padding: 12px 14px; margin-bottom: 10px; display: flex; align-items: center; justify-content: space-between;">
                                  <div style="min-width: 0; flex: 1; margin-right: 12px;">
                                    <div style="font-weight: 700; font-size: 14px; color: #f1f5f9; overflow: hidden; text-overflow: ellipsis; white-space: nowrap;">${file.name.escapeHtml()}</div>
                                    <div style="font-size: 12px; color: #94a3b8; margin-top: 2px;">${FileItem.formatFileSize(file.length())}</div>
                                  </div>
                                  <a class="btn btn-download" style="width: auto; padding: 8px 16px; font-size: 13px;" href="/download?name=${URLEncoder.encode(file.name, "UTF-8")}" download="${file.name.escapeHtml()}">Download</a>
                                </div>
                                """.trimIndent()
        }
    } else {
        ""
    }
    
    // Wraps the rows in the green "Incoming Downloads" card, but only when the shared list is
    // non-empty. Otherwise it yields an empty string, so incomingContainer starts out blank. The
    // card's markup matches the one renderIncoming writes into the same container. When the first
    // poll answers, it replaces this server-rendered card, or clears the container if /poll
    // returns no files.
    val existingSharedFilesSection = if (server.activeSharedFiles.isNotEmpty()) {
        """
                            <div class="card" style="border: 2px solid #10b981; background: #064e3b15;">
                              <div class="badge badge-download">Files Ready from ${server.deviceName.escapeHtml()}</div>
                              <h2>Incoming Downloads</h2>
                              <div class="desc" style="margin-bottom: 14px;">Tap below to download files shared from ${server.deviceName.escapeHtml()}:</div>
                              $filesHtml
                            </div>
                            """.trimIndent()
    } else {
        ""
    }
    
    val html = """
                            <!DOCTYPE html>
                            <html lang="en">
                            <head>
                              <meta charset="utf-8">
                              <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
                              <title>OmniFiles - Web Drop</title>
                              <style>
                                * { box-sizing: border-box; margin: 0; padding: 0; }
                                body { font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif; background: #0b1120; color: #f8fafc; padding: 24px 16px; min-height: 100vh; display: flex; flex-direction: column; align-items: center; }
                                .container { width: 100%; max-width: 440px; }
                                .header { text-align: center; margin-bottom: 24px; }
                                .header h1 { font-size: 26px; font-weight: 800; letter-spacing: -0.5px; background: linear-gradient(135deg, #38bdf8, #818cf8); -webkit-background-clip: text; -webkit-text-fill-color: transparent; }
                                .header p { font-size: 13px; color: #94a3b8; margin-top: 4px; }
                                .card { background: #1e293b; border: 1px solid #334155; border-radius: 20px; padding: 22px; margin-bottom: 20px; box-shadow: 0 10px 25px -5px rgba(0,0,0,0.5); }
                                .badge { display: inline-block; font-size: 11px; font-weight: 700; text-transform: uppercase; padding: 4px 10px; border-radius: 9999px; margin-bottom: 12px; }
                                .badge-upload { background: #0284c7; color: #e0f2fe; }
                                .badge-download { background: #059669; color: #d1fae5; }
                                .card h2 { font-size: 19px; font-weight: 700; color: #f1f5f9; margin-bottom: 6px; word-break: break-all; }
                                .desc { font-size: 13px; color: #94a3b8; margin-bottom: 18px; line-height: 1.4; }
                                .size { font-size: 14px; color: #94a3b8; margin-bottom: 20px; }
                                .btn { display: inline-flex; align-items: center; justify-content: center; width: 100%; padding: 14px 20px; border-radius: 14px; font-size: 16px; font-weight: 600; text-decoration: none; cursor: pointer; border: none; transition: transform 0.1s, opacity 0.2s, background 0.2s; user-select: none; }
                                .btn:active { transform: scale(0.98); }
                                .btn-choose { background: #0f172a; border: 2px dashed #0284c7; color: #38bdf8; gap: 8px; font-size: 15px; }
                                .btn-choose:hover, .btn-choose:active { background: #1e293b; border-color: #38bdf8; }
                                .btn-send { background: linear-gradient(135deg, #0284c7, #2563eb); color: #fff; font-weight: 700; font-size: 16px; box-shadow: 0 4px 16px rgba(37,99,235,0.45); gap: 8px; }
                                .btn-send:disabled { background: #475569; color: #94a3b8; box-shadow: none; cursor: not-allowed; transform: none; }
                                .btn-download { background: linear-gradient(135deg, #059669, #10b981); color: #fff; box-shadow: 0 4px 14px rgba(16,185,129,0.3); }
                                .hint { color: #64748b; font-size: 12px; margin-top: 14px; text-align: center; }
                                .visually-hidden { position: absolute; width: 1px; height: 1px; padding: 0; margin: -1px; overflow: hidden; clip: rect(0, 0, 0, 0); border: 0; opacity: 0; }
                                .staged-list { max-height: 260px; overflow-y: auto; margin-bottom: 14px; display: flex; flex-direction: column; gap: 8px; padding-right: 2px; }
                                .staged-item { display: flex; align-items: center; background: #0f172a; border: 1px solid #334155; border-radius: 12px; padding: 8px 12px; gap: 10px; }
                                .staged-thumb { width: 40px; height: 40px; border-radius: 8px; object-fit: cover; background: #1e293b; display: flex; align-items: center; justify-content: center; font-size: 20px; flex-shrink: 0; }
                                .staged-meta { flex: 1; min-width: 0; }
                                .staged-name { font-size: 13px; font-weight: 600; color: #f1f5f9; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
                                .staged-size { font-size: 11px; color: #94a3b8; margin-top: 2px; }
                                .staged-remove { background: transparent; border: none; color: #64748b; font-size: 16px; cursor: pointer; padding: 4px 6px; border-radius: 6px; }
                                .staged-remove:hover { color: #f87171; background: rgba(239, 68, 68, 0.15); }
                                .progress-card { background: #0f172a; border: 1px solid #334155; border-radius: 12px; padding: 12px 14px; margin-top: 10px; font-size: 13px; }
                                .file-info { display: flex; justify-content: space-between; align-items: center; margin-bottom: 6px; }
                                .file-name { font-weight: 600; max-width: 220px; overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
                                .file-status { color: #38bdf8; font-size: 12px; font-weight: 600; }
                                .progress-bar-bg { width: 100%; height: 6px; background: #334155; border-radius: 9999px; overflow: hidden; }
                                .progress-bar-fill { height: 100%; width: 0%; background: #38bdf8; transition: width 0.1s; border-radius: 9999px; }
                                .success-banner { background: rgba(16, 185, 129, 0.15); border: 1px solid #10b981; border-radius: 14px; padding: 14px; text-align: center; color: #34d399; font-weight: 700; font-size: 14px; margin-top: 14px; }
                                .footer { text-align: center; font-size: 12px; color: #64748b; margin-top: 20px; }
                              </style>
                            </head>
                            <body>
                              <div class="container">
                                <div class="header">
                                  <h1>OmniFiles</h1>
                                  <p>High-Speed Local Wi-Fi Drop</p>
                                </div>

                                <!-- Send to Android / Target Device -->
                                <div class="card">
                                  <div class="badge badge-upload">Send to ${server.deviceName.escapeHtml()}</div>
                                  <h2>Send Files to ${server.deviceName.escapeHtml()}</h2>
                                  <div class="desc">Select files or documents on your iPhone to transfer directly at high speed.</div>

                                  <!-- Step by step guidance for iOS Safari -->
                                  <div style="background: rgba(56, 189, 248, 0.08); border: 1px solid rgba(56, 189, 248, 0.25); border-radius: 12px; padding: 12px 14px; margin-bottom: 16px;">
                                    <div style="font-size: 13px; font-weight: 700; color: #38bdf8; margin-bottom: 6px;">📱 How to Send from iPhone:</div>
                                    <div style="font-size: 12px; color: #cbd5e1; line-height: 1.6;">
                                      1. Tap <b>"Choose Files to Send"</b> below.<br>
                                      2. In the iOS menu, select <b>"Choose Files"</b>.<br>
                                      3. Tap <b>"Browse"</b> to navigate your folders (Downloads, On My iPhone, iCloud).<br>
                                      4. Select your files and tap <b>"Open"</b> — transfer starts automatically!
                                    </div>
                                  </div>

                                  <!-- 1-Tap iOS Safari Compatible File Picker Target -->
                                  <div id="emptySelectBox" style="position: relative; overflow: hidden; border-radius: 14px;">
                                    <div class="btn btn-choose" style="position: relative; pointer-events: none;">
                                      <span style="font-size: 20px;">📁</span>
                                      <span>Choose Files to Send</span>
                                    </div>
                                    <input type="file" id="fileSelector" multiple style="position: absolute; top: 0; left: 0; width: 100%; height: 100%; opacity: 0; cursor: pointer; font-size: 100px;">
                                  </div>

                                  <!-- Staged Selection Box: Appears once files are selected -->
                                  <div id="stagedBox" style="display:none; margin-top: 12px;">
                                    <div style="display: flex; justify-content: space-between; align-items: center; margin-bottom: 10px;">
                                      <span id="stagedCount" style="font-size: 13px; font-weight: 700; color: #38bdf8;">0 files selected</span>
                                      <div style="position: relative; overflow: hidden; display: inline-block;">
                                        <span style="font-size: 12px; font-weight: 600; color: #94a3b8; text-decoration: underline; cursor: pointer;">+ Add More</span>
                                        <input type="file" id="fileSelectorMore" multiple style="position: absolute; top: 0; left: 0; width: 100%; height: 100%; opacity: 0; cursor: pointer;">
                                      </div>
                                    </div>

                                    <div id="stagedList" class="staged-list"></div>

                                    <!-- Prominent Action Button: SEND FILES -->
                                    <button id="sendBtn" class="btn btn-send" onclick="startSending()">
                                      <span>🚀</span> <span id="sendBtnLabel">Send to ${server.deviceName.escapeHtml()}</span>
                                    </button>
                                  </div>

                                  <!-- Live Transfer Progress Box -->
                                  <div id="progressBox" style="display:none; margin-top: 14px;">
                                    <div id="overallStatus" style="font-size: 13px; font-weight: 700; color: #38bdf8; margin-bottom: 8px;">
                                      Transferring...
                                    </div>
                                    <div id="progressList"></div>
                                    <div id="completeBanner" class="success-banner" style="display:none;">
                                      🎉 All files transferred successfully to ${server.deviceName.escapeHtml()}!
                                    </div>
                                    <button id="sendMoreBtn" class="btn btn-choose" onclick="resetToChoose()" style="display:none; margin-top: 14px;">
                                      <span style="font-size: 20px;">📁</span> <span>Choose More Files to Send</span>
                                    </button>
                                  </div>

                                  <div class="hint">No cloud storage • Direct peer-to-peer Wi-Fi speed</div>
                                </div>

                                <div id="incomingContainer">
                                  $existingSharedFilesSection
                                </div>

                                <div class="footer">
                                  Connected to ${server.deviceName.escapeHtml()} (PIN: ${server.devicePin})
                                </div>
                              </div>

                              <script>
                                try { fetch('/info').catch(() => {}); } catch(e) {}
                                const fileSelector = document.getElementById('fileSelector');
                                const emptySelectBox = document.getElementById('emptySelectBox');
                                const stagedBox = document.getElementById('stagedBox');
                                const stagedCount = document.getElementById('stagedCount');
                                const stagedList = document.getElementById('stagedList');
                                const sendBtn = document.getElementById('sendBtn');
                                const sendBtnLabel = document.getElementById('sendBtnLabel');
                                const progressBox = document.getElementById('progressBox');
                                const overallStatus = document.getElementById('overallStatus');
                                const progressList = document.getElementById('progressList');
                                const completeBanner = document.getElementById('completeBanner');
                                const sendMoreBtn = document.getElementById('sendMoreBtn');

                                let stagedFiles = [];
                                let isUploading = false;

                                function formatBytes(bytes) {
                                  if (!bytes || bytes <= 0) return '0 B';
                                  const k = 1024;
                                  const dm = 1;
                                  const sizes = ['B', 'KB', 'MB', 'GB', 'TB'];
                                  const i = Math.floor(Math.log(bytes) / Math.log(k));
                                  return parseFloat((bytes / Math.pow(k, i)).toFixed(dm)) + ' ' + sizes[i];
                                }

                                function getFileIcon(file) {
                                  if (file.type && file.type.startsWith('image/')) return '📷';
                                  if (file.type && file.type.startsWith('video/')) return '🎥';
                                  if (file.type && file.type.startsWith('audio/')) return '🎵';
                                  if (file.type && (file.type.includes('pdf') || file.type.includes('document') || file.type.includes('text'))) return '📄';
                                  if (file.type && (file.type.includes('zip') || file.type.includes('tar') || file.type.includes('compressed'))) return '📦';
                                  return '📁';
                                }

                                function onFilesPicked(e) {
                                  const incoming = Array.from(e.target.files || []);
                                  if (!incoming.length) return;

                                  for (const f of incoming) {
                                    const duplicate = stagedFiles.some(existing => existing.name === f.name && existing.size === f.size && existing.lastModified === f.lastModified);
                                    if (!duplicate) {
                                      stagedFiles.push(f);
                                    }
                                  }
                                  fileSelector.value = '';
                                  // Automatically initiate sending upon selection to provide instant feedback
                                  startSending();
                                }

                                fileSelector.addEventListener('change', onFilesPicked);
                                fileSelector.addEventListener('input', onFilesPicked);

                                function escapeHtml(str) {
                                  if (!str) return '';
                                  return str.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
                                }

                                async function pollIncoming() {
                                  try {
                                    const res = await fetch('/poll');
                                    if (!res.ok) return;
                                    const data = await res.json();
                                    const files = data.files || [];
                                    renderIncoming(files);
                                  } catch (e) {}
                                }

                                function renderIncoming(files) {
                                  const container = document.getElementById('incomingContainer');
                                  if (!container) return;
                                  if (!files || files.length === 0) {
                                    container.innerHTML = '';
                                    return;
                                  }
                                  let itemsHtml = files.map(f => `
                                    <div style="background: #0f172a; border: 1px solid #334155; border-radius: 14px; padding: 12px 14px; margin-bottom: 10px; display: flex; align-items: center; justify-content: space-between;">
                                      <div style="min-width: 0; flex: 1; margin-right: 12px;">
                                        <div style="font-weight: 700; font-size: 14px; color: #f1f5f9; overflow: hidden; text-overflow: ellipsis; white-space: nowrap;">` + escapeHtml(f.name) + `</div>
                                        <div style="font-size: 12px; color: #94a3b8; margin-top: 2px;">` + formatBytes(f.size) + `</div>
                                      </div>
                                      <a class="btn btn-download" style="width: auto; padding: 8px 16px; font-size: 13px;" href="/download?name=` + encodeURIComponent(f.name) + `" download="` + escapeHtml(f.name) + `">Download</a>
                                    </div>
                                  `).join('');

                                  container.innerHTML = `
                                    <div class="card" style="border: 2px solid #10b981; background: #064e3b15;">
                                      <div class="badge badge-download">Files Ready from ${server.deviceName.escapeHtml()}</div>
                                      <h2>Incoming Downloads</h2>
                                      <div class="desc" style="margin-bottom: 14px;">Tap below to download files shared from ${server.deviceName.escapeHtml()}:</div>
                                      ` + itemsHtml + `
                                    </div>
                                  `;
                                }

                                setInterval(pollIncoming, 2000);

                                function removeStaged(idx) {
                                  if (isUploading) return;
                                  stagedFiles.splice(idx, 1);
                                  renderStaged();
                                }

                                function renderStaged() {
                                  if (!stagedFiles.length) {
                                    stagedBox.style.display = 'none';
                                    emptySelectBox.style.display = 'block';
                                    return;
                                  }

                                  emptySelectBox.style.display = 'none';
                                  stagedBox.style.display = 'block';

                                  const totalBytes = stagedFiles.reduce((acc, f) => acc + (f.size || 0), 0);
                                  const totalCount = stagedFiles.length;
                                  stagedCount.textContent = totalCount + (totalCount === 1 ? ' file' : ' files') + ' (' + formatBytes(totalBytes) + ')';
                                  sendBtnLabel.textContent = 'Send ' + totalCount + (totalCount === 1 ? ' File' : ' Files') + ' to ${server.deviceName.escapeJs()} (' + formatBytes(totalBytes) + ')';

                                  stagedList.innerHTML = '';
                                  stagedFiles.forEach((f, idx) => {
                                    const item = document.createElement('div');
                                    item.className = 'staged-item';

                                    const thumb = document.createElement('div');
                                    thumb.className = 'staged-thumb';
                                    if (f.type && f.type.startsWith('image/')) {
                                      const img = document.createElement('img');
                                      img.className = 'staged-thumb';
                                      img.src = URL.createObjectURL(f);
                                      thumb.appendChild(img);
                                    } else {
                                      thumb.textContent = getFileIcon(f);
                                    }

                                    const meta = document.createElement('div');
                                    meta.className = 'staged-meta';
                                    meta.innerHTML = '<div class="staged-name"></div><div class="staged-size">' + formatBytes(f.size) + '</div>';
                                    meta.querySelector('.staged-name').textContent = f.name;

                                    const removeBtn = document.createElement('button');
                                    removeBtn.className = 'staged-remove';
                                    removeBtn.innerHTML = '✕';
                                    removeBtn.title = 'Remove';
                                    removeBtn.onclick = () => removeStaged(idx);

                                    item.appendChild(thumb);
                                    item.appendChild(meta);
                                    item.appendChild(removeBtn);
                                    stagedList.appendChild(item);
                                  });
                                }

                                async function startSending() {
                                  if (isUploading || !stagedFiles.length) return;
                                  isUploading = true;

                                  stagedBox.style.display = 'none';
                                  emptySelectBox.style.display = 'none';
                                  progressBox.style.display = 'block';
                                  completeBanner.style.display = 'none';
                                  sendMoreBtn.style.display = 'none';
                                  progressList.innerHTML = '';

                                  const totalCount = stagedFiles.length;
                                  overallStatus.textContent = 'Sending 1 of ' + totalCount + ' files to ${server.deviceName.escapeJs()}...';

                                  let successCount = 0;
                                  let failCount = 0;

                                  for (let i = 0; i < stagedFiles.length; i++) {
                                    const f = stagedFiles[i];
                                    overallStatus.textContent = 'Sending ' + (i + 1) + ' of ' + totalCount + ': ' + f.name;

                                    const itemEl = document.createElement('div');
                                    itemEl.className = 'progress-card';
                                    itemEl.innerHTML = '<div class="file-info"><span class="file-name"></span><span class="file-status">0%</span></div><div class="progress-bar-bg"><div class="progress-bar-fill"></div></div>';
                                    itemEl.querySelector('.file-name').textContent = f.name;
                                    progressList.appendChild(itemEl);

                                    const statusEl = itemEl.querySelector('.file-status');
                                    const fillEl = itemEl.querySelector('.progress-bar-fill');

                                    try {
                                      await uploadFile(f, (pct) => {
                                        statusEl.textContent = pct + '%';
                                        fillEl.style.width = pct + '%';
                                      });
                                      statusEl.textContent = '✔ Sent';
                                      statusEl.style.color = '#34d399';
                                      fillEl.style.background = '#34d399';
                                      successCount++;
                                    } catch (err) {
                                      statusEl.textContent = 'Failed';
                                      statusEl.style.color = '#f87171';
                                      failCount++;
                                    }
                                  }

                                  isUploading = false;
                                  if (failCount === 0) {
                                    overallStatus.textContent = '✔ Finished! ' + totalCount + ' files transferred to ${server.deviceName.escapeJs()}.';
                                    overallStatus.style.color = '#34d399';
                                    completeBanner.style.display = 'block';
                                  } else {
                                    overallStatus.textContent = 'Transferred ' + successCount + ' files, ' + failCount + ' failed.';
                                    overallStatus.style.color = '#f59e0b';
                                  }
                                  sendMoreBtn.style.display = 'flex';
                                }

                                function resetToChoose() {
                                  stagedFiles = [];
                                  isUploading = false;
                                  progressBox.style.display = 'none';
                                  stagedBox.style.display = 'none';
                                  emptySelectBox.style.display = 'block';
                                  fileSelector.value = '';
                                }

                                function uploadFile(file, onProgress) {
                                  return new Promise((resolve, reject) => {
                                    const xhr = new XMLHttpRequest();
                                    xhr.open('POST', '/transfer', true);
                                    xhr.setRequestHeader('X-Filename', encodeURIComponent(file.name));
                                    xhr.setRequestHeader('X-Sender-Name', 'iPhone');
                                    xhr.setRequestHeader('X-Filesize', file.size.toString());

                                    xhr.upload.onprogress = (e) => {
                                      if (e.lengthComputable) {
                                        const pct = Math.round((e.loaded / e.total) * 100);
                                        onProgress(pct);
                                      }
                                    };

                                    xhr.onload = () => {
                                      if (xhr.status >= 200 && xhr.status < 300) resolve();
                                      else reject(new Error('Status: ' + xhr.status));
                                    };
                                    xhr.onerror = () => reject(new Error('Network error'));
                                    xhr.send(file);
                                  });
                                }
                              </script>
                            </body>
                            </html>
                        """.trimIndent()
    // The whole page is sent as text/html in one response. The page declares UTF-8 through its own
    // meta charset tag.
    call.respondText(html, ContentType.Text.Html)
}
