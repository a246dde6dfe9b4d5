/*
 * Notice record whose fields all have defaults, so it can be built with no arguments.
 */
package com.lanrilio.creditshield

data class ManageNoticeItem(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val imageUrl: String = "",
    val videoUrl: String = "",
    val isActive: Boolean = true,
    val createdAtMs: Long = 0L,
    val scheduledAtMs: Long = 0L
)
