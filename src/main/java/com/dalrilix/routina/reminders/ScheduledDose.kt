package com.dalrilix.routina.reminders

import java.util.Calendar

/** One scheduled reminder entry. */
data class ScheduledDose(
    val id: String,
    val kind: String,
    val name: String,
    val detail: String?,
    /** Local "HH:mm" wall-clock time. */
    val at: String?,
    /** ISO weekdays (1 = Monday .. 7 = Sunday); null = every day. */
    val days: List<Int>?,
) {

    /** A deterministic id so a reminder can be re-armed or cancelled later. */
    val requestCode: Int get() = "$kind:$id".hashCode()

    /**
     * The next moment this dose is due, strictly after [fromMillis], or null when
     * it cannot be scheduled (no time, or active on no day).
     */
    fun nextOccurrence(fromMillis: Long): Long? {
        val time = at ?: return null
        val parts = time.split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: return null
        // Null means every day; an empty list means no day at all.
        if (days != null && days.isEmpty()) return null

        val calendar = Calendar.getInstance().apply {
            timeInMillis = fromMillis
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // A week covers every weekday; a daily dose lands "tomorrow".
        repeat(8) {
            // Calendar.DAY_OF_WEEK is 1 = Sunday .. 7 = Saturday; we want ISO.
            val iso = ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1
            // ISO mapping: Sunday 1 gives ((1+5)%7)+1 = 7, and Monday 2 gives 1. Eight passes
            // cover a dose due only today whose time has passed; it lands seven days on.
            if ((days == null || iso in days) && calendar.timeInMillis > fromMillis) {
                return calendar.timeInMillis
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Reached only when no listed day falls within 1..7.
        return null
    }
}
