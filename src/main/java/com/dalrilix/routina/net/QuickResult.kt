/*
 * Success carries the typed value. The other variants extend QuickResult<Nothing>, so each
 * instance fits any QuickResult<T>.
 */
package com.dalrilix.routina.net

/** Outcome of a quick API operation. */
sealed class QuickResult<out T> {
    data class Success<T>(val data: T) : QuickResult<T>()

    object LoggedOut : QuickResult<Nothing>()

    object Unauthorized : QuickResult<Nothing>()

    object ScopeMissing : QuickResult<Nothing>()
    object Offline : QuickResult<Nothing>()
    data class Error(val message: String) : QuickResult<Nothing>()
}
