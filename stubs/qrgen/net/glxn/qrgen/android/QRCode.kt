/*
 * Stand-in for QRGen's net.glxn.qrgen.android.QRCode, which no registry here serves.
 * Only what the app calls (from, withSize, withHint, bitmap); the QR encoding itself is zxing's.
 */
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Unlike QRGen's QRCode, this stub offers no withColor, withCharset, withErrorCorrection, file or
 * stream, so its bitmaps are only black on white.
 */
class QRCode private constructor(private val text: String) {

    private var width = 125
    private var height = 125
    private val hints = HashMap<EncodeHintType, Any>()

    fun withSize(width: Int, height: Int): QRCode {
        this.width = width
        this.height = height
        return this
    }

    fun withHint(hintType: EncodeHintType, value: Any): QRCode {
        hints[hintType] = value
        return this
    }

    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        @JvmStatic
        fun from(text: String): QRCode = QRCode(text)
    }
}
