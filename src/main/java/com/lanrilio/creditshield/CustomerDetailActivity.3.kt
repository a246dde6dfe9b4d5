package com.lanrilio.creditshield

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerShopkeeperItem
import com.google.android.material.card.MaterialCardView
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class CustomerDetailActivity : AppCompatActivity() {

    private lateinit var shopkeeperAdapter: ShopkeeperDetailsAdapter
    private lateinit var rvShopkeeperDetails: RecyclerView
    private lateinit var tvAddedByShopkeeperCount: TextView
    private lateinit var tvNoShopkeeperData: TextView
    private lateinit var tvBiggestDueShop: TextView
    private lateinit var tvBiggestDueAmount: TextView
    private lateinit var tvCustomerTimelineBody: TextView
    private lateinit var cardBiggestDue: MaterialCardView
    private lateinit var cardCustomerTimeline: MaterialCardView
    private var globalDueAmountValue: Double = 0.0
    /**
     * Loads this customer's ledger entries, newest first, and fills the summary, the biggest-due
     * card and the shop list. An empty result and a failed read reset the screen to the same zero
     * state.
     */
    private fun loadShopkeeperDetails(customerId: String) {
        getDb()
            .collection("customers")
            .document(customerId)
            .collection("entries")
            .orderBy("updatedAtMs", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    globalDueAmountValue = 0.0
                    updateGlobalBalanceVisuals(0.0, false)
                    shopkeeperAdapter.replaceAll(emptyList())
                    rvShopkeeperDetails.visibility = View.GONE
                    tvNoShopkeeperData.visibility = View.VISIBLE
                    tvAddedByShopkeeperCount.text = getString(R.string.customer_detail_shop_count_zero)
                    return@addOnSuccessListener
                }

                val rows = mutableListOf<CustomerShopkeeperItem>()
                // Amounts are signed, so positive and negative dues offset each other in the
                // total.
                var totalDue = 0.0
                snapshot.documents.forEach { entry ->
                    val dueAmount = entry.getDouble("dueAmount") ?: 0.0
                    totalDue += dueAmount

                    rows.add(
                        CustomerShopkeeperItem(
                            ownerUid = entry.getString("ownerUid").orEmpty(),
                            shopName = entry.getString("shopName").orEmpty(),
                            ownerName = entry.getString("ownerName").orEmpty(),
                            city = entry.getString("city").orEmpty(),
                            shopContact = entry.getString("shopContact").orEmpty(),
                            savedCustomerName = entry.getString("savedCustomerName").orEmpty(),
                            dueAmount = dueAmount,
                            updatedAtMs = entry.getLong("updatedAtMs")
                                ?: entry.getTimestamp("updatedAt")?.toDate()?.time
                                ?: 0L
                        )
                    )
                }
                globalDueAmountValue = totalDue
                updateGlobalBalanceVisuals(totalDue, true)

                // Picks the largest amount by absolute value. For entries of 300.0 and -500.0 it
                // picks -500.0, shows 500.0 and colours it success_dark.
                val biggestDue = rows.maxByOrNull { abs(it.dueAmount) }
                if (biggestDue != null) {
                    cardBiggestDue.visibility = View.VISIBLE
                    tvBiggestDueShop.text = biggestDue.shopName
                    tvBiggestDueAmount.text = getCurrencyText(abs(biggestDue.dueAmount))
                    val dueColor = when {
                        biggestDue.dueAmount > 0.0 -> ContextCompat.getColor(this, R.color.danger)
                        biggestDue.dueAmount < 0.0 -> ContextCompat.getColor(this, R.color.success_dark)
                        else -> ContextCompat.getColor(this, R.color.text_muted)
                    }
                    tvBiggestDueAmount.setTextColor(dueColor)
                } else {
                    cardBiggestDue.visibility = View.GONE
                }

                bindShopkeeperListWithLatestProfiles(rows)
            }
            .addOnFailureListener {
                globalDueAmountValue = 0.0
                updateGlobalBalanceVisuals(0.0, false)
                shopkeeperAdapter.replaceAll(emptyList())
                rvShopkeeperDetails.visibility = View.GONE
                tvNoShopkeeperData.visibility = View.VISIBLE
                tvAddedByShopkeeperCount.text = getString(R.string.customer_detail_shop_count_zero)
            }
    }

    /**
     * Refreshes each row from the owner's profile and dispute reports, then binds the list once
     * every lookup with an owner uid has finished.
     */
    private fun bindShopkeeperListWithLatestProfiles(items: List<CustomerShopkeeperItem>) {
        if (items.isEmpty()) {
            bindShopkeeperList(items)
            return
        }

        val rows = items.toMutableList()
        // Rows with a blank ownerUid start no lookup, so they are left out of the count. Otherwise
        // the list would never bind.
        var pending = rows.count { it.ownerUid.isNotBlank() }
        if (pending == 0) {
            bindShopkeeperList(rows)
            return
        }

        // Lookups run at the same time and finish in any order. Each one writes only its own
        // index, so the final list keeps the entries' order.
        rows.forEachIndexed { index, row ->
            val ownerUid = row.ownerUid
            if (ownerUid.isBlank()) return@forEachIndexed

            getDb().collection("users")
                .document(ownerUid)
                .get()
                .continueWithTask { task ->
                    val ownerDoc = task.result
                    // A blank profile field keeps the value stored on the entry.
                    val latestShopName = ownerDoc?.getString("shopName").orEmpty()
                    val latestOwnerName = ownerDoc?.getString("fullName").orEmpty()
                    val latestCity = ownerDoc?.getString("city").orEmpty()
                    val latestShopContact = ownerDoc?.getString("mobile").orEmpty()

                    rows[index] = row.copy(
                        shopName = latestShopName.ifBlank { row.shopName },
                        ownerName = latestOwnerName.ifBlank { row.ownerName },
                        city = latestCity.ifBlank { row.city },
                        shopContact = latestShopContact.ifBlank { row.shopContact }
                    )

                    // Fetch risk score
                    getDb().collection("dispute_reports")
                        .whereEqualTo("reportedOwnerUid", ownerUid)
                        .get()
                }
                .addOnSuccessListener { reportsSnapshot ->
                    val reports = reportsSnapshot.documents
                    // Only "pending" and "approved" reports count, and any other status is
                    // ignored.
                    val pendingReports = reports.count { it.getString("status") == "pending" }
                    val approvedReports = reports.count { it.getString("status") == "approved" }
                    
                    val score = pendingReports + approvedReports
                    // Approved reports take priority over pending ones. With 2 approved and 4
                    // pending, the score is 6 and the label is "reported", not "under_review".
                    val rLabel = when {
                        approvedReports >= 5 -> "high_risk"
                        approvedReports >= 1 -> "reported"
                        pendingReports >= 3 -> "under_review"
                        else -> ""
                    }
                    
                    // Copies rows[index] rather than row, so the profile fields written above are
                    // kept.
                    rows[index] = rows[index].copy(
                        riskScore = score,
                        riskLabel = rLabel
                    )
                }
                .addOnCompleteListener {
                    // The completion listener runs on success and on failure, so a failed lookup
                    // still counts down. That row then binds with whatever it held at that point.
                    pending -= 1
                    if (pending <= 0) {
                        bindShopkeeperList(rows)
                    }
                }
        }
    }

    private fun bindShopkeeperList(items: List<CustomerShopkeeperItem>) {
        shopkeeperAdapter.replaceAll(items)

        val hasData = items.isNotEmpty()
        rvShopkeeperDetails.visibility = if (hasData) View.VISIBLE else View.GONE
        tvNoShopkeeperData.visibility = if (hasData) View.GONE else View.VISIBLE

        tvAddedByShopkeeperCount.text = when (items.size) {
            0 -> getString(R.string.customer_detail_shop_count_zero)
            1 -> getString(R.string.customer_detail_shop_count_one)
            else -> getString(R.string.customer_detail_shop_count_many, items.size)
        }
        updateLiveRiskUi(items)
        bindCustomerTimeline(items)
    }

    /**
     * Shows the five most recently updated entries with unsigned amounts. An updatedAtMs of 0
     * means no time was stored: such entries sort last and show a dash instead of a date.
     */
    private fun bindCustomerTimeline(items: List<CustomerShopkeeperItem>) {
        if (items.isEmpty()) {
            cardCustomerTimeline.visibility = View.GONE
            return
        }

        val timelineText = items
            .sortedByDescending { it.updatedAtMs }
            .take(5)
            .joinToString(separator = "\n\n") { item ->
                val shopName = item.shopName.ifBlank { getString(R.string.shopkeeper_detail_unnamed_shop) }
                val amount = getCurrencyText(abs(item.dueAmount))
                val dateText = if (item.updatedAtMs > 0L) {
                    SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(item.updatedAtMs))
                } else {
                    getString(R.string.dash)
                }
                getString(R.string.customer_history_timeline_item, shopName, amount, dateText)
            }

        tvCustomerTimelineBody.text = timelineText
        cardCustomerTimeline.visibility = View.VISIBLE
    }

}
