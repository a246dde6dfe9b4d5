package com.lanrilio.creditshield

// Data model for a refund history entry.
data class RefundHistoryItem(
    val id: String = "",
    val targetUid: String = "",
    val orderId: String = "",
    val paymentId: String = "",
    val planType: String = "",
    val reason: String = "",
    val actionBy: String = "",
    val amount: Double = 0.0,
    val createdAtMs: Long = 0L
)
