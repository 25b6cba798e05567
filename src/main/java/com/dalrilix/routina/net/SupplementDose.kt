/*
 * Holds one supplement entry parsed from the getSupplements reply.
 */
package com.dalrilix.routina.net

data class SupplementDose(
    val id: String,
    val name: String,
    val dose: String?,
    val schedule: String?,
    val taken: Boolean,
)
