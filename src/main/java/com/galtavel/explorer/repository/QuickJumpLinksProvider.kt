package com.galtavel.explorer.repository

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.model.QuickJumpType
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serves the URLS type and uses fileRepository only to find folders and recent downloads.
 */
class QuickJumpLinksProvider(
    private val fileRepository: FileRepository
) : QuickJumpProvider {

    override val type = QuickJumpType.URLS

    companion object {
        /**
         * Seeds the default file and the in-memory fallback; parseContent skips the '#' lines, and
         * each 'URL | Name' line parses because parseLine tests which column is the URL.
         */
        val DEFAULT_LINKS_CONTENT = """
            # OmniFiles Quick Jump Links
            # Format: URL or Name | URL
            https://github.com | GitHub
            https://google.com | Google
            https://wikipedia.org | Wikipedia
            https://reddit.com | Reddit
            https://youtube.com | YouTube
        """.trimIndent()
    }

    /**
     * Runs on the IO dispatcher because it reads and may write files; source order decides which
     * entry survives for a duplicated URL.
     */
    override suspend fun getItems(): List<QuickJumpItem> = withContext(Dispatchers.IO) {
        val results = mutableListOf<QuickJumpItem.Url>()
        val seenUrls = mutableSetOf<String>()

        // 1. Look for quickjump.links or link files in common directories
        val candidateFiles = mutableListOf<File>()
        
        // Possible link file names to check
        val linkFileNames = listOf(
            "quickjump.links",
            "quickjump.link",
            "quickjump.url",
            "quickjump.txt",
            "links.txt",
            "urls.txt"
        )
        
        // Directories to search in
        val searchDirectories = mutableListOf<File>()
        
        // Default download folder
        val downloadPath = fileRepository.getDefaultDownloadPath()
        // Added first, so link files in the download folder are read before those in any other
        // folder.
        searchDirectories.add(File(downloadPath))
        
        // Root directories
        fileRepository.getRootDirectories().forEach {
            val rootDir = File(it.path)
            // Folders are compared by absolute path, so a root equal to the download folder is not
            // searched twice.
            if (!searchDirectories.any { it.absolutePath == rootDir.absolutePath }) {
                searchDirectories.add(rootDir)
            }
        }
        
        // Home directory
        val homeDir = System.getProperty("user.home")?.let { File(it) }
        // The user.home property can be null, and then the home folder is skipped.
        if (homeDir != null && !searchDirectories.any { it.absolutePath == homeDir.absolutePath }) {
            searchDirectories.add(homeDir)
        }

        // Candidates are ordered folder by folder and then by the order of linkFileNames, giving
        // six paths per folder.
        searchDirectories.forEach { dir ->
            linkFileNames.forEach { linkName ->
                val file = File(dir, linkName)
                if (!candidateFiles.any { it.absolutePath == file.absolutePath }) {
                    candidateFiles.add(file)
                }
            }
        }

        // Default quickjump.links file in the download path
        val defaultLinksFile = File(downloadPath, "quickjump.links")

        // Check all candidate files
        var foundAnyFile = false
        for (file in candidateFiles) {
            // Paths that do not exist or are folders are skipped without error.
            if (file.exists() && file.isFile) {
                val parsedItems = parseLinksFile(file)
                // A file that holds only comments or unparseable lines does not count as found.
                if (parsedItems.isNotEmpty()) {
                    foundAnyFile = true
                    parsedItems.forEach { item ->
                        if (seenUrls.add(item.url.lowercase())) {
                            results.add(item)
                        }
                    }
                }
            }
        }

        // If no links file was found anywhere, attempt to write the default one to the download path.
        // A quickjump.links that exists but yields no link is the user's own and is left as it is.
        if (!foundAnyFile && !defaultLinksFile.exists()) {
            // Any I/O failure here is swallowed, leaving results as they are.
            try {
                // The file is written only if its parent folder exists or mkdirs creates it.
                if (defaultLinksFile.parentFile?.exists() == true || defaultLinksFile.parentFile?.mkdirs() == true) {
                    defaultLinksFile.writeText(DEFAULT_LINKS_CONTENT)
                    // Parsing the written file makes the timestamps start from the file's
                    // lastModified time.
                    val parsedItems = parseLinksFile(defaultLinksFile)
                    parsedItems.forEach { item ->
                        if (seenUrls.add(item.url.lowercase())) {
                            results.add(item)
                        }
                    }
                }
            } catch (e: Exception) {
                // Writing the default file is best-effort
            }
        }

        // 2. Discover .links or .url or shortcut files inside recent downloads
        // These files can be standard link list text files or .url shortcut files.
        try {
            // An exception from any download stops the scan of the remaining ones, but links
            // already collected are kept.
            val downloads = fileRepository.getRecentDownloads()
            downloads.forEach { item ->
                val file = File(item.path)
                if (file.isFile) {
                    when {
                        // .url shortcuts reach parseLine's "URL=" branch, and .webloc XML is split
                        // on tags in its last branch.
                        file.extension.equals("links", ignoreCase = true) || 
                        file.extension.equals("url", ignoreCase = true) || 
                        file.extension.equals("webloc", ignoreCase = true) -> {
                            val parsedItems = parseLinksFile(file)
                            parsedItems.forEach { linkItem ->
                                if (seenUrls.add(linkItem.url.lowercase())) {
                                    results.add(linkItem)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Recent downloads are optional
        }

        // Fallback: if results are completely empty, add default samples
        if (results.isEmpty()) {
            // Uses the current time as the base because no file timestamp exists here.
            val sampleItems = parseContent(DEFAULT_LINKS_CONTENT, System.currentTimeMillis())
            sampleItems.forEach { linkItem ->
                if (seenUrls.add(linkItem.url.lowercase())) {
                    results.add(linkItem)
                }
            }
        }

        // Order: fixed link files, then the written default file, then recent downloads, then the
        // sample fallback.
        results
    }

    /**
     * A read failure gives an empty list, which getItems treats the same as a file with no links.
     */
    private fun parseLinksFile(file: File): List<QuickJumpItem.Url> {
        return try {
            val content = file.readText()
            parseContent(content, file.lastModified())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Timestamps step down by one second per accepted link: base T gives T, T-1000, T-2000; index
     * counts only parsed links, so skipped lines leave no gaps.
     */
    private fun parseContent(content: String, baseTimestamp: Long): List<QuickJumpItem.Url> {
        val results = mutableListOf<QuickJumpItem.Url>()
        val lines = content.lines()
        var index = 0
        
        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.isBlank() || line.startsWith("#") || line.startsWith("//")) continue

            val item = parseLine(line, baseTimestamp - (index * 1000L), index)
            if (item != null) {
                results.add(item)
                index++
            }
        }
        return results
    }

    /**
     * The branches are tried in order: markdown, pipe, comma, "URL=", then token search, and the
     * first whose test matches decides the line.
     */
    private fun parseLine(line: String, timestamp: Long, index: Int): QuickJumpItem.Url? {
        var name: String? = null
        var urlStr: String? = null

        // 1. Markdown link: [Name](URL)
        val mdRegex = """^\[(.*?)\]\((.*?)\)$""".toRegex()
        val mdMatch = mdRegex.find(line)
        if (mdMatch != null) {
            name = mdMatch.groupValues[1].trim()
            urlStr = mdMatch.groupValues[2].trim()
        } else if (line.contains("|")) {
            // 2. Name | URL
            val parts = line.split("|", limit = 2)
            // split with limit 2 on a line that contains "|" always gives two parts, and only the
            // first column is tested with isUrl.
            val col1 = parts[0].trim()
            val col2 = parts[1].trim()
            
            // Determine which part is URL and which is Name
            if (isUrl(col1)) {
                urlStr = col1
                name = if (col2.isEmpty()) null else col2
            } else {
                name = if (col1.isEmpty()) null else col1
                urlStr = col2
            }
        } else if (line.contains(",") && (line.startsWith("http://") || line.startsWith("https://") || line.contains("http"))) {
            // 3. Name, URL (common CSV style)
            val parts = line.split(",", limit = 2)
            val col1 = parts[0].trim()
            val col2 = parts[1].trim()
            
            if (isUrl(col1)) {
                urlStr = col1
                name = if (col2.isEmpty()) null else col2
            } else {
                name = if (col1.isEmpty()) null else col1
                urlStr = col2
            }
        } else if (line.startsWith("URL=", ignoreCase = true)) {
            // 4. Windows .url shortcut content parsing (URL=https://...)
            urlStr = line.substringAfter("=").trim()
        } else {
            // 5. Just a URL or text containing a URL
            // Let's extract any token that looks like a URL. XML tags, as in a .webloc file's
            // <string>URL</string>, separate tokens like white space.
            val tokens = line.split(Regex("\\s+|<[^>]*>"))
            val urlToken = tokens.find { isUrl(it) }
            if (urlToken != null) {
                urlStr = urlToken
                // The rest of the string is the potential label
                name = tokens.filter { it != urlToken }.joinToString(" ").takeIf { it.isNotBlank() }
            } else if (line.contains(".") && !line.contains(" ")) {
                // It could just be a raw domain string without protocol (e.g. github.com)
                urlStr = "https://$line"
            }
        }

        // For "Name |" the URL column is empty, so the line yields no item.
        if (urlStr.isNullOrBlank()) return null

        val cleanUrl = urlStr.trim()
        val normalizedUrl = if (cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://")) {
            cleanUrl
        } else {
            "https://$cleanUrl"
        }

        val domain = extractDomain(normalizedUrl)
        // A blank or missing name falls back to a title made from the domain.
        val title = name?.takeIf { it.isNotBlank() } ?: deriveTitle(domain)
        
        // The id joins the index within its file with the URL's hashCode, for example url_0_
        // followed by that hash.
        return QuickJumpItem.Url(
            id = "url_${index}_${normalizedUrl.hashCode()}",
            title = title,
            subtitle = domain,
            timestamp = timestamp,
            url = normalizedUrl
        )
    }

    /**
     * A string counts as a URL if it has an http, https or ftp prefix or ends in one of the listed
     * suffixes: "github.com" passes, "example.co.uk" does not.
     */
    private fun isUrl(str: String): Boolean {
        val lower = str.lowercase()
        return lower.startsWith("http://") || 
               lower.startsWith("https://") || 
               lower.startsWith("ftp://") || 
               (lower.contains(".") && (lower.endsWith(".com") || lower.endsWith(".org") || lower.endsWith(".net") || lower.endsWith(".io") || lower.endsWith(".dev") || lower.endsWith(".app") || lower.endsWith(".ai") || lower.endsWith(".edu") || lower.endsWith(".gov") || lower.endsWith(".co") || lower.endsWith(".me")))
    }

    private fun extractDomain(url: String): String {
        return try {
            val uri = URI(url)
            val host = uri.host ?: ""
            host.removePrefix("www.")
        } catch (e: Exception) {
            url.substringAfter("://").substringBefore("/").removePrefix("www.")
        }
    }

    /**
     * Drops only the last dot segment: "github.com" gives GitHub, "news.ycombinator.com" gives
     * Hacker News, and "docs.python.org" gives "Docs.python".
     */
    private fun deriveTitle(domain: String): String {
        val name = domain.substringBeforeLast(".")
        return when (name.lowercase()) {
            "github" -> "GitHub"
            "google" -> "Google"
            "youtube" -> "YouTube"
            "twitter" -> "Twitter"
            "x" -> "X"
            "reddit" -> "Reddit"
            "stackoverflow" -> "Stack Overflow"
            "medium" -> "Medium"
            "linkedin" -> "LinkedIn"
            "wikipedia" -> "Wikipedia"
            "slack" -> "Slack"
            "news.ycombinator" -> "Hacker News"
            else -> name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
    }
}
