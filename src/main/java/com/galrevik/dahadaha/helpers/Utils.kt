/*
 * Stateless companion helpers for solid-color drawables, compact date strings, dp conversion,
 * phone-number spacing and digit extraction; only the color helper depends on the global
 * App.currentApp.
 */
package com.galrevik.dahadaha.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.galrevik.dahadaha.App
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Utils {

    companion object {

        /**
         * colorInt is a color resource ID resolved through ContextCompat, not a raw ARGB value,
         * and the result is a solid bitmap of the requested size.
         */
        fun colorToBitmap(colorInt: Int, width: Int, height: Int): Drawable {

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            canvas.drawColor(ContextCompat.getColor(App.currentApp, colorInt))

            return BitmapDrawable(App.currentApp.resources, bitmap)
        }

        /**
         * A null date gives an empty string; otherwise the output is eight digits, year then month
         * then day, with no separators.
         */
        fun convertDateToAnalytics(date: Date?): String {
            date ?: return ""

            val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            return sdf.format(date)
        }

        fun dpToPx(context: Context, dp: Float): Int {
            // Truncates toward zero: 10dp at density 2.75 gives 27.5, returned as 27.
            return (dp * context.resources.displayMetrics.density).toInt()
        }

        /**
         * For 5321234567 the result is 0532 123 45 67; input shorter than 8 characters makes
         * substring throw and is returned unchanged.
         */
        fun formattedNumber(number: String): String {

            return try {

                "0" + "${number.substring(0, 3)} " +
                        "${number.substring(3, 6)} " +
                        "${number.substring(6, 8)} " +
                        "${number.substring(8)}"
            } catch (e: Exception) {
                number
            }
        }

        /**
         * Removes every non-digit, so "Code: 48-21" gives 4821, while a null message stays null.
         */
        fun parseOneTimeCode(message: String?) = message?.replace("[^0-9]".toRegex(), "")

    }
}
