/*
 * Shows dispute reports as cards in a RecyclerView and passes each button tap back to the caller.
 * The caller supplies a fixed list and three callbacks, and the adapter only binds text and
 * forwards the tapped item to the matching callback. Binding relies on the row's context being
 * AdminDisputeReportsActivity, because the date text comes from that activity's formatDate.
 */
package com.lanrilio.creditshield

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

class AdminDisputeReportsAdapter(
    private val items: List<AdminDisputeReportsActivity.DisputeReportItem>,
    private val onApprove: (AdminDisputeReportsActivity.DisputeReportItem) -> Unit,
    private val onReject: (AdminDisputeReportsActivity.DisputeReportItem) -> Unit,
    private val onResolved: (AdminDisputeReportsActivity.DisputeReportItem) -> Unit
) : RecyclerView.Adapter<AdminDisputeReportsAdapter.ReportVH>() {

    /**
     * Each child view is looked up once, when the row is inflated, so repeated binds of a recycled
     * row skip the findViewById searches.
     */
    inner class ReportVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvShopName: TextView = itemView.findViewById(R.id.tvReportShopName)
        val tvOwnerName: TextView = itemView.findViewById(R.id.tvReportOwnerName)
        val tvContact: TextView = itemView.findViewById(R.id.tvReportContact)
        val tvReason: TextView = itemView.findViewById(R.id.tvReportReason)
        val tvReportedBy: TextView = itemView.findViewById(R.id.tvReportedBy)
        val tvDate: TextView = itemView.findViewById(R.id.tvReportDate)
        val btnApprove: MaterialButton = itemView.findViewById(R.id.btnApproveReport)
        val btnReject: MaterialButton = itemView.findViewById(R.id.btnRejectReport)
        val btnResolved: MaterialButton = itemView.findViewById(R.id.btnResolveReport)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_dispute_report, parent, false)
        return ReportVH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ReportVH, position: Int) {
        val item = items[position]
        // The cast throws ClassCastException if this adapter is ever attached to a RecyclerView
        // whose view context is a different class.
        val activity = holder.itemView.context as AdminDisputeReportsActivity

        // A blank field is shown as "-", so each label still renders its full format string and
        // never shows an empty value.
        holder.tvShopName.text = activity.getString(
            R.string.admin_report_shop_format,
            item.reportedShopName.ifBlank { "-" }
        )
        holder.tvOwnerName.text = activity.getString(
            R.string.admin_report_owner_format,
            item.reportedOwnerName.ifBlank { "-" }
        )
        holder.tvContact.text = activity.getString(
            R.string.admin_report_contact_format,
            item.reportedShopContact.ifBlank { "-" }
        )
        holder.tvReason.text = activity.getString(
            R.string.admin_report_reason_format,
            item.reason.ifBlank { "-" }
        )
        // The reporter falls back from email to uid to "-". For example, an empty email with uid
        // "u42" shows "u42", and both empty shows "-".
        holder.tvReportedBy.text = activity.getString(
            R.string.admin_report_by_format,
            item.reportedByEmail.ifBlank { item.reportedByUid.ifBlank { "-" } }
        )
        holder.tvDate.text = activity.getString(
            R.string.admin_report_date_format,
            activity.formatDate(item.createdAtMs)
        )

        // Listeners are replaced on every bind. A recycled holder therefore forwards the item
        // bound at this position, not the item it showed earlier.
        holder.btnApprove.setOnClickListener { onApprove(item) }
        holder.btnReject.setOnClickListener { onReject(item) }
        holder.btnResolved.setOnClickListener { onResolved(item) }
    }
}
