package com.galrevik.dahadaha.helpers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Moshi adapter for java.util.Date. It writes ISO-8601 local time, e.g. "2024-05-17T14:30:00",
 * in the device's time zone, and reads that form as well as the API's and the web sign-in page's
 * others: with milliseconds, with a zone ("Z" or "+03:00"), or a date alone ("1990-05-17").
 * JSON null is read and written as null, because Moshi.Builder.add(type, adapter) does not wrap
 * the adapter null-safe.
 */
class DateJsonAdapter : JsonAdapter<Date>() {

    override fun fromJson(reader: JsonReader): Date? {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }
        val text = reader.nextString()
        for (pattern in READ_PATTERNS) {
            val position = ParsePosition(0)
            val date = formatter(pattern).parse(text, position)
            // A pattern counts only when it takes the whole text.
            if (date != null && position.index == text.length) {
                return date
            }
        }
        throw JsonDataException("Expected a date but was $text at path ${reader.path}")
    }

    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value == null) {
            writer.nullValue()
        } else {
            writer.value(formatter(WRITE_PATTERN).format(value))
        }
    }

    companion object {
        const val WRITE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

        // Longest first, since a shorter pattern would stop early on a longer text.
        private val READ_PATTERNS = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            WRITE_PATTERN,
            "yyyy-MM-dd"
        )

        /**
         * SimpleDateFormat is not thread-safe, so every call gets its own.
         */
        private fun formatter(pattern: String) =
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
    }
}
