/*
 * Binds customer rows into item_my_customer cards for a RecyclerView. The adapter reads the list
 * it is given, not a copy, so the owner can refill that list and call a notify method, or call
 * updateList, which refills it in place. Each bind sets the name, mobile, formatted due, risk chip
 * and photo, so a recycled row keeps nothing from its previous customer. It also attaches a click
 * that passes the bound item to onItemClick.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerListItem
import com.bumptech.glide.Glide
import java.text.NumberFormat
import java.util.Locale

class MyCustomersAdapter(
    private val items: MutableList<CustomerListItem>,
    private val onItemClick: (CustomerListItem) -> Unit
) : RecyclerView.Adapter<MyCustomersAdapter.CustomerVH>() {

    /**
     * Looks up the five row views once per inflated row, so binding does not search the hierarchy
     * again.
     */
    inner class CustomerVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCustomer: ImageView = itemView.findViewById(R.id.imgCustomer)
        val tvCustomerName: TextView = itemView.findViewById(R.id.tvCustomerName)
        val tvCustomerMobile: TextView = itemView.findViewById(R.id.tvCustomerMobile)
        val tvDueAmount: TextView = itemView.findViewById(R.id.tvDueAmount)
        val tvSearchRiskWarning: TextView = itemView.findViewById(R.id.tvSearchRiskWarning)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_customer, parent, false)
        return CustomerVH(view)
    }

    override fun onBindViewHolder(holder: CustomerVH, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context

        // Blank values fall back to placeholder strings, so the row never shows empty text.
        holder.tvCustomerName.text = item.name.ifBlank {
            ctx.getString(R.string.unnamed_customer)
        }
        holder.tvCustomerMobile.text = item.mobile.ifBlank {
            ctx.getString(R.string.dashboard_placeholder_dash)
        }
        holder.tvDueAmount.text = formatDue(ctx, item.dueAmount)

        // The risk chip shows only when shopCount is positive; zero or negative hides it.
        if (item.shopCount <= 0) {
            holder.tvSearchRiskWarning.visibility = View.GONE
        } else {
            holder.tvSearchRiskWarning.visibility = View.VISIBLE
            // HIGH and EXTREME share the high-risk background, MEDIUM has its own, and any other
            // level, including an unknown one, gets the success chip.
            holder.tvSearchRiskWarning.setBackgroundResource(
                when (item.riskLevel) {
                    "HIGH", "EXTREME" -> R.drawable.bg_risk_high
                    "MEDIUM" -> R.drawable.bg_risk_medium
                    else -> R.drawable.bg_success_chip
                }
            )
            // For HIGH or EXTREME the chip shows fixed text in place of the formatted summary, so
            // shop count, due and score are not shown there.
            holder.tvSearchRiskWarning.text = if (item.riskLevel == "HIGH" || item.riskLevel == "EXTREME") {
                "\u26a0 Udhar dene se pehle customer ki details verify kare"
            } else {
                ctx.getString(
                    R.string.search_result_warning_format,
                    item.shopCount,
                    formatDue(ctx, item.dueAmount),
                    item.riskLevel,
                    item.riskScore
                )
            }
        }

        // Both branches set an image, and the else branch also cancels a load still pending for
        // this row, so a recycled row never keeps or later gets a previous customer's photo.
        if (item.photoUrl.isNotBlank()) {
            Glide.with(ctx)
                .load(item.photoUrl)
                .centerCrop()
                .placeholder(android.R.drawable.ic_menu_camera)
                .error(android.R.drawable.ic_menu_camera)
                .into(holder.imgCustomer)
        } else {
            Glide.with(ctx).clear(holder.imgCustomer)
            holder.imgCustomer.setImageResource(android.R.drawable.ic_menu_camera)
        }

        // The lambda captures this item, so the click reports the customer bound at this time.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    /**
     * Reads the live size of the shared list, so it matches whatever the owner last put in it.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Replaces the contents of the shared list, so the owner's list changes too. newList is copied
     * first, so passing that same list keeps its rows.
     */
    fun updateList(newList: List<CustomerListItem>) {
        val copy = newList.toList()
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    /**
     * A new formatter is built on each call; with at most two fraction digits and the default
     * minimum of zero, 150.456 becomes 150.46 and 150.0 becomes 150, before going into the
     * currency string resource.
     */
    private fun formatDue(context: Context, amount: Double): String {
        val formatter = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
            maximumFractionDigits = 2
        }
        return context.getString(R.string.dashboard_currency_format, formatter.format(amount))
    }
}
