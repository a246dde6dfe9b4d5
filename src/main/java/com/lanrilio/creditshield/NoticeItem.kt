/*
 * Holds one notice, and every field has a default, so it can be built without arguments.
 */
package com.lanrilio.creditshield

data class NoticeItem(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val imageUrl: String = "",
    val videoUrl: String = "",
    val isActive: Boolean = true,
    val createdAtMs: Long = 0L
)
