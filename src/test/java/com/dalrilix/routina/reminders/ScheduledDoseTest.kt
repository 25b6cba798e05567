/*
 * Checks ScheduledDose.nextOccurrence from Wednesday 16 December 2026 at 10:00 local time. A later
 * time lands today, a passed time rolls to the next allowed day, and a missing time or empty day
 * list gives null.
 */
package com.dalrilix.routina.reminders

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScheduledDoseTest {
    /** Wednesday 16 December 2026, local time. */
    private fun wednesday(day: Int = 16, hour: Int, minute: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, day, hour, minute) }.timeInMillis

    /**
     * From Wednesday 10:00, days [5, 6] give Friday the 18th. Days [3] with 09:00 already passed
     * give the 23rd, so 1 means Monday.
     */
    private fun next(at: String?, days: List<Int>? = null): Long? =
        ScheduledDose("d", "med", "Dose", null, at, days).nextOccurrence(wednesday(hour = 10))

    @Test
    fun nextOccurrence() {
        assertEquals("later today", wednesday(hour = 12, minute = 30), next("12:30"))
        assertEquals("tomorrow", wednesday(day = 17, hour = 9), next("09:00"))
        assertEquals("the next listed weekday", wednesday(day = 18, hour = 9), next("09:00", listOf(5, 6)))
        assertEquals("today's weekday, time passed", wednesday(day = 23, hour = 9), next("09:00", listOf(3)))
        assertNull("no time", next(null))
        assertNull("no day", next("09:00", emptyList()))
    }
}
