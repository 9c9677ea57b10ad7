/*
 * Checks DateJsonAdapter's JSON round trips: null, its own output, the server's zoneless local
 * form, and zoned and date-only inputs.
 */
package com.galrevik.dahadaha.helpers

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DateJsonAdapterTest {

    private val adapter = DateJsonAdapter()

    @Test
    fun nullIsReadAndWritten() {
        assertNull(adapter.fromJson("null"))
        assertEquals("null", adapter.toJson(null))
    }

    @Test
    fun whatItWritesReadsBackTheSame() {
        // An instant with whole seconds, read back after writing, must equal the original.
        val date = Date(1_700_000_000_000)
        assertEquals(date, adapter.fromJson(adapter.toJson(date)))
        // The server's own form, in the device's zone, goes both ways unchanged.
        assertEquals("\"2026-01-01T00:00:00\"", adapter.toJson(adapter.fromJson("\"2026-01-01T00:00:00\"")))
    }

    @Test
    fun readsZonedAndDateOnlyForms() {
        // Both strings name one instant, since 14:30 UTC is 17:30 at +03:00, so both read as
        // 1715956200000 ms.
        assertEquals(1715956200000, adapter.fromJson("\"2024-05-17T14:30:00Z\"")!!.time)
        assertEquals(1715956200000, adapter.fromJson("\"2024-05-17T17:30:00.000+03:00\"")!!.time)
        // A date-only string reads as local midnight and writes back with a zero time.
        assertEquals("\"1990-05-17T00:00:00\"", adapter.toJson(adapter.fromJson("\"1990-05-17\"")))
    }
}
