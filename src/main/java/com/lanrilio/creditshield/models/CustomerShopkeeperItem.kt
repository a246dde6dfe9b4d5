/*
 * Immutable record of shop, owner, due amount, timestamp, report and risk fields, all defaulted so
 * it can be built without arguments.
 */
package com.lanrilio.creditshield.models

data class CustomerShopkeeperItem(
    val ownerUid: String = "",
    val shopName: String = "",
    val ownerName: String = "",
    val city: String = "",
    val shopContact: String = "",
    val savedCustomerName: String = "",
    val dueAmount: Double = 0.0,
    val updatedAtMs: Long = 0L,
    val reportCount: Int = 0,
    val reviewStatus: String = "",
    val riskScore: Int = 0
)
