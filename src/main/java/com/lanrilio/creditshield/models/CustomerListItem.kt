/*
 * Holds one customer row for list display; every field has a default, with riskLevel LOW and every
 * count zero.
 */
package com.lanrilio.creditshield.models

data class CustomerListItem(
    val customerId: String = "",
    val name: String = "",
    val mobile: String = "",
    val photoUrl: String = "",
    val dueAmount: Double = 0.0,
    val profession: String = "",
    val lastVisitDate: String = "",
    val entryOwnerUid: String = "",
    val shopCount: Int = 0,
    val reportCount: Int = 0,
    val pendingDisputes: Int = 0,
    val riskLevel: String = "LOW",
    val riskScore: Int = 0
)
