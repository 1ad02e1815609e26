/*
 * Renders a string as a QR code on a white, rounded, padded card. ZXing encodes the text into a
 * bit matrix once for each distinct content. The matrix is then copied into rows of booleans that
 * are kept across recompositions. The Canvas draws one black rectangle for every set module. If
 * encoding throws, the card shows nothing.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

@Composable
fun QrCodeView(content: String, modifier: Modifier = Modifier, size: Dp = 200.dp) {
    // Keyed on content, so encoding reruns only when the text changes; the result is null on
    // failure.
    val qrData = remember(content) {
        try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
            )
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 256, 256, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // Outer index is y and inner is x, so qrData[row][col] holds bitMatrix[col, row].
            Array(height) { y ->
                BooleanArray(width) { x ->
                    bitMatrix[x, y]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        if (qrData != null) {
            Canvas(modifier = Modifier.size(size)) {
                val rows = qrData.size
                val cols = qrData[0].size
                // Uses DrawScope pixel size, not the Dp parameter; e.g. 512 px over 256 columns
                // gives 2 px cells.
                val cellWidth = this.size.width / cols
                val cellHeight = this.size.height / rows

                for (row in 0 until rows) {
                    for (col in 0 until cols) {
                        if (qrData[row][col]) {
                            // The extra half pixel overlaps neighbours, hiding hairline gaps from
                            // fractional cell sizes.
                            drawRect(
                                color = Color.Black,
                                topLeft = Offset(col * cellWidth, row * cellHeight),
                                size = Size(cellWidth + 0.5f, cellHeight + 0.5f)
                            )
                        }
                    }
                }
            }
        }
    }
}
