/*
 * Renders a customer's ledger entries as animated cards. A "credit" entry gets red styling and a
 * minus amount, and every other type gets green styling and a plus amount. Each row shows its
 * amount, note, timestamp and the balance after that entry. The adapter owns a mutable list that
 * replaceAll refills in place. lastAnimatedPosition records how far down the entrance animation
 * has already played, so rows scrolled back into view do not animate again until replaceAll resets
 * it. The private helpers drop decimals from whole amounts and turn the balance sign into "You
 * Get" or "You Give" text.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanrilio.creditshield.models.CustomerLedgerItem
import com.google.android.material.card.MaterialCardView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

class CustomerLedgerAdapter(
    private val items: MutableList<CustomerLedgerItem>
) : RecyclerView.Adapter<CustomerLedgerAdapter.VH>() {

    /**
     * A value of -1 means no row has animated yet, so position 0 passes the check in animateRow.
     */
    private var lastAnimatedPosition = -1

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardTxnRoot: MaterialCardView = itemView.findViewById(R.id.cardTxnRoot)
        val cardTxnIcon: MaterialCardView = itemView.findViewById(R.id.cardTxnIcon)
        val ivTxnIcon: ImageView = itemView.findViewById(R.id.ivTxnIcon)

        val tvTxnType: TextView = itemView.findViewById(R.id.tvTxnType)
        val tvTxnSubtitle: TextView = itemView.findViewById(R.id.tvTxnSubtitle)
        val tvTxnAmount: TextView = itemView.findViewById(R.id.tvTxnAmount)
        val tvTxnNote: TextView = itemView.findViewById(R.id.tvTxnNote)
        val cardTxnNote: MaterialCardView = itemView.findViewById(R.id.cardTxnNote)
        val tvTxnDateTime: TextView = itemView.findViewById(R.id.tvTxnDateTime)
        val tvTxnBalanceAfter: TextView = itemView.findViewById(R.id.tvTxnBalanceAfter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_customer_ledger, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val context = holder.itemView.context

        // The match ignores case, so "CREDIT" counts as credit. Any other value, including an
        // empty one, falls into the payment branch.
        if (item.type.equals("credit", ignoreCase = true)) {
            holder.tvTxnType.text = context.getString(R.string.udhaar_added)
            holder.tvTxnSubtitle.text = context.getString(R.string.txn_subtitle_credit)
            holder.tvTxnAmount.text = context.getString(
                R.string.ledger_amount_minus_format,
                formatAmount(item.amount)
            )

            holder.cardTxnIcon.setCardBackgroundColor(
                ContextCompat.getColor(context, R.color.danger_soft)
            )
            holder.cardTxnIcon.strokeColor =
                ContextCompat.getColor(context, R.color.danger_border)
            holder.ivTxnIcon.setImageResource(android.R.drawable.ic_input_add)
            holder.ivTxnIcon.setColorFilter(
                ContextCompat.getColor(context, R.color.danger)
            )

            holder.tvTxnAmount.setTextColor(
                ContextCompat.getColor(context, R.color.danger)
            )
            holder.tvTxnAmount.background =
                ContextCompat.getDrawable(context, R.drawable.bg_card_soft)

        } else {
            holder.tvTxnType.text = context.getString(R.string.payment_received)
            holder.tvTxnSubtitle.text = "Customer se payment mili"
            holder.tvTxnAmount.text = context.getString(
                R.string.ledger_amount_plus_format,
                formatAmount(item.amount)
            )

            holder.cardTxnIcon.setCardBackgroundColor(
                ContextCompat.getColor(context, R.color.success_soft)
            )
            holder.cardTxnIcon.strokeColor =
                ContextCompat.getColor(context, R.color.success)
            holder.ivTxnIcon.setImageResource(android.R.drawable.ic_menu_save)
            holder.ivTxnIcon.setColorFilter(
                ContextCompat.getColor(context, R.color.success_dark)
            )

            holder.tvTxnAmount.setTextColor(
                ContextCompat.getColor(context, R.color.success_dark)
            )
            holder.tvTxnAmount.background =
                ContextCompat.getDrawable(context, R.drawable.bg_card_soft)
        }

        // A blank note shows the no_note placeholder, and further down the note card is dimmed to
        // 0.88 alpha for that case.
        holder.tvTxnNote.text =
            if (item.note.isBlank()) context.getString(R.string.no_note) else item.note

        holder.tvTxnDateTime.text = formatDateTime(context, item.createdAtMs)
        holder.tvTxnBalanceAfter.text = buildBalanceText(context, item.balanceAfter)

        holder.cardTxnNote.alpha = if (item.note.isBlank()) 0.88f else 1f
        animateRow(holder, position)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The adapter's own list is cleared and refilled in place, so a caller holding that list sees
     * the change. newItems is copied first, so passing that same list keeps its rows. Resetting
     * the animation marker lets the new rows animate from the top.
     */
    fun replaceAll(newItems: List<CustomerLedgerItem>) {
        val copy = newItems.toList()
        items.clear()
        items.addAll(copy)
        lastAnimatedPosition = -1
        notifyDataSetChanged()
    }

    private fun animateRow(holder: VH, position: Int) {
        // Only positions past the furthest one animated so far will play. Rebinding an earlier
        // position while scrolling up leaves that view's alpha, translation and scale as they are.
        if (position <= lastAnimatedPosition) return

        // The row starts transparent, 28 px lower and slightly shrunk, and then eases back to its
        // resting state.
        holder.itemView.alpha = 0f
        holder.itemView.translationY = 28f
        holder.itemView.scaleX = 0.98f
        holder.itemView.scaleY = 0.98f

        holder.itemView.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay((position * 35L).coerceAtMost(180L))
            .setDuration(260L)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // This value only ever grows here, because smaller positions returned early above.
        lastAnimatedPosition = position
    }

    private fun buildBalanceText(context: Context, balanceAfter: Double): String {
        // The sign of the balance picks the wording, so only the magnitude is formatted. For
        // example, -250.5 becomes "You Give ₹250.50" in an English locale.
        val amount = formatAmount(abs(balanceAfter))
        return when {
            balanceAfter > 0.0 -> "You Get ₹$amount"
            balanceAfter < 0.0 -> "You Give ₹$amount"
            else -> context.getString(R.string.balance_after_format, "0")
        }
    }

    private fun formatDateTime(context: Context, ms: Long): String {
        // A zero or negative timestamp is treated as missing and shows the dash string.
        if (ms <= 0L) return context.getString(R.string.dash)

        // The pattern uses the device's default locale and time zone, with a 12-hour clock and an
        // AM/PM marker.
        return SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            .format(Date(ms))
    }

    private fun formatAmount(amount: Double): String {
        // A whole value such as 1200.0 leaves remainder 0 and prints "1200". A value such as 99.5
        // prints "99.50", with the decimal separator taken from the default locale.
        return if (amount % 1.0 == 0.0) {
            amount.toLong().toString()
        } else {
            String.format(Locale.getDefault(), "%.2f", amount)
        }
    }
}
