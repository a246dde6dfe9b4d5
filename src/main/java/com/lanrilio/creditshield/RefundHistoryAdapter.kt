/*
 * Turns each RefundHistoryItem into one item_refund_history row. It reads the list it was given by
 * reference, so rows reflect whatever the activity last put in that list once notified.
 * onBindViewHolder casts the stored context to RefundHistoryActivity so the holder can use its
 * string resources and formatDate. Blank text fields become a dash, plan and reason values are
 * normalized into labels, the amount is formatted as rupees, and every row gets the same refunded
 * chip.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

class RefundHistoryAdapter(
    private val context: Context,
    private val items: List<RefundHistoryItem>
) : RecyclerView.Adapter<RefundHistoryAdapter.RefundHistoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RefundHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_refund_history, parent, false)
        return RefundHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RefundHistoryViewHolder, position: Int) {
        // The cast throws ClassCastException if the adapter was created with any other Context.
        // RefundHistoryActivity passes itself.
        holder.bind(context as RefundHistoryActivity, items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * The child views are looked up once, when the holder is created, and reused on every bind.
     */
    class RefundHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvRefundPlan: TextView = itemView.findViewById(R.id.tvRefundPlan)
        private val tvRefundOrderId: TextView = itemView.findViewById(R.id.tvRefundOrderId)
        private val tvRefundAmount: TextView = itemView.findViewById(R.id.tvRefundAmount)
        private val tvRefundReason: TextView = itemView.findViewById(R.id.tvRefundReason)
        private val tvRefundMeta: TextView = itemView.findViewById(R.id.tvRefundMeta)
        private val tvRefundChip: TextView = itemView.findViewById(R.id.tvRefundChip)

        fun bind(activity: RefundHistoryActivity, item: RefundHistoryItem) {
            val planText = getReadablePlan(activity, item.planType)
            // ifBlank also covers whitespace-only values, not just empty strings.
            val orderText = item.orderId.ifBlank { activity.getString(R.string.dash) }
            val paymentText = item.paymentId.ifBlank { activity.getString(R.string.dash) }
            val actionByText = item.actionBy.ifBlank { activity.getString(R.string.dash) }
            val reasonText = getReadableReason(activity, item.reason)

            tvRefundPlan.text = planText
            tvRefundOrderId.text = activity.getString(R.string.refund_history_order_id_format, orderText)
            tvRefundAmount.text = activity.getString(
                R.string.refund_history_amount_format,
                formatCurrency(item.amount)
            )

            tvRefundReason.text = reasonText

            tvRefundMeta.text = activity.getString(
                R.string.refund_history_meta_format,
                paymentText,
                actionByText,
                activity.formatDate(item.createdAtMs)
            )

            // A new drawable is built on every bind. The style never depends on the item, so every
            // row shows the same refunded chip.
            val chipBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 999f
                setColor(Color.parseColor("#FEE2E2"))
                setStroke(1, Color.parseColor("#FECACA"))
            }

            tvRefundChip.background = chipBg
            tvRefundChip.text = activity.getString(R.string.refund_history_chip_refunded)
            tvRefundChip.setTextColor(Color.parseColor("#991B1B"))
        }

        private fun getReadablePlan(activity: RefundHistoryActivity, planType: String): String {
            // Matching uses the trimmed, lowercased value, so " Yearly " counts as yearly. An
            // empty or unknown value falls to plan_none.
            return when (planType.trim().lowercase(Locale.getDefault())) {
                "monthly" -> activity.getString(R.string.plan_monthly)
                "yearly" -> {
                    val value = activity.getString(R.string.plan_yearly)
                    // Corrects a misspelled Hindi label for the yearly plan.
                    if (value.equals("वाषिक", ignoreCase = true)) "वार्षिक" else value
                }
                else -> activity.getString(R.string.plan_none)
            }
        }

        private fun getReadableReason(activity: RefundHistoryActivity, reason: String): String {
            // Both English spellings of a manual refund map to one fixed Hindi label. Any other
            // reason is shown as stored, with surrounding whitespace removed.
            val normalized = reason.trim()
            return when {
                normalized.isBlank() -> activity.getString(R.string.refund_history_no_reason)
                normalized.lowercase(Locale.getDefault()) == "manual refund" -> "एडमिन द्वारा मैनुअल रिफंड"
                normalized.lowercase(Locale.getDefault()) == "manual refund by admin" -> "एडमिन द्वारा मैनुअल रिफंड"
                else -> normalized
            }
        }

        private fun formatCurrency(amount: Double): String {
            return try {
                // Digits are grouped by the en-IN locale with exactly two decimals, so 1234.5
                // gives ₹1,234.50. If building the formatter throws, the catch falls back to an
                // ungrouped two-decimal string.
                val formatter = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
                    minimumFractionDigits = 2
                    maximumFractionDigits = 2
                }
                "₹" + formatter.format(amount)
            } catch (_: Exception) {
                "₹" + String.format(Locale.getDefault(), "%.2f", amount)
            }
        }
    }
}
