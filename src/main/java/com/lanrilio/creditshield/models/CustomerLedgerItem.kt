/*
 * Holds one customer ledger entry; every field has a default value.
 */
package com.lanrilio.creditshield.models

data class CustomerLedgerItem(
    val id: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    val note: String = "",
    val createdAtMs: Long = 0,
    val balanceAfter: Double = 0.0
)
