/*
 * Shows a customer's linked shops as list rows and lets the viewer call or message a shop's
 * contact number or file a dispute about it. Each row carries owner details, the due amount, the
 * last update time, a review-status badge and two looping alpha pulses. onBindViewHolder fills a
 * row from the backing list and wires its buttons. The report button opens a bottom sheet whose
 * five options each close it and pass a reason to submitReport, which writes one new Firestore
 * document and toasts the outcome. The constructor's mutable list is shared state: replaceAll
 * refills it in place and getItemCount reads its size.
 */
package com.lanrilio.creditshield

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerShopkeeperItem
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * customerId never appears in a row; it is only copied into each dispute report this adapter
 * submits.
 */
class ShopkeeperDetailsAdapter(
    private val context: Context,
    private val customerId: String,
    private val items: MutableList<CustomerShopkeeperItem>
) : RecyclerView.Adapter<ShopkeeperDetailsAdapter.ShopkeeperVH>() {

    /**
     * Read once, on the first bind, and kept for the adapter's life, so a later sign-in or
     * sign-out does not change the own-shop badge; with nobody signed in it is an empty string.
     */
    private val currentUid by lazy {
        FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    }

    /**
     * Looks up every child view once per inflated row, so later binds of a recycled row reuse
     * these references instead of searching the view tree again.
     */
    inner class ShopkeeperVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvShopName: TextView = itemView.findViewById(R.id.tvShopName)
        val tvYourShopBadge: TextView = itemView.findViewById(R.id.tvYourShopBadge)
        val tvOwnerName: TextView = itemView.findViewById(R.id.tvOwnerName)
        val tvCity: TextView = itemView.findViewById(R.id.tvCity)
        val tvShopContact: TextView = itemView.findViewById(R.id.tvShopContact)
        val tvSavedCustomerName: TextView = itemView.findViewById(R.id.tvSavedCustomerName)
        val tvDueAmount: TextView = itemView.findViewById(R.id.tvDueAmount)
        val tvUpdatedAt: TextView = itemView.findViewById(R.id.tvUpdatedAt)

        val btnCallOwner: MaterialButton = itemView.findViewById(R.id.btnCallOwner)
        val btnWhatsappOwner: MaterialButton = itemView.findViewById(R.id.btnWhatsappOwner)
        val btnReportShopkeeper: MaterialButton = itemView.findViewById(R.id.btnReportShopkeeper)

        val tvReviewStatusBadge: TextView = itemView.findViewById(R.id.tvReviewStatusBadge)
        val viewShopLiveDot: View = itemView.findViewById(R.id.viewShopLiveDot)
        val tvLiveReported: TextView = itemView.findViewById(R.id.tvLiveReported)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopkeeperVH {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // while leaving the RecyclerView to attach it.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_shopkeeper_detail, parent, false)
        return ShopkeeperVH(view)
    }

    override fun onBindViewHolder(holder: ShopkeeperVH, position: Int) {
        val item = items[position]

        // The pulses do not depend on the item, so every row blinks whatever its data.
        startLiveReportAnimation(holder)

        // ifBlank also catches names made only of whitespace, which fall back to the placeholder
        // string.
        holder.tvShopName.text = item.shopName.ifBlank {
            context.getString(R.string.shopkeeper_detail_unnamed_shop)
        }
        // The blank check keeps a row with no owner uid from matching the empty current uid of a
        // signed-out viewer.
        val isOwnShop = item.ownerUid.isNotBlank() && item.ownerUid == currentUid
        holder.tvYourShopBadge.visibility = if (isOwnShop) View.VISIBLE else View.GONE

        // Owner, city, contact and saved-name lines below all fall back to the dash string when
        // their field is blank.
        holder.tvOwnerName.text = context.getString(
            R.string.shopkeeper_detail_owner_format,
            item.ownerName.ifBlank { context.getString(R.string.dash) }
        )

        holder.tvCity.text = context.getString(
            R.string.shopkeeper_detail_city_format,
            item.city.ifBlank { context.getString(R.string.dash) }
        )

        holder.tvShopContact.text = context.getString(
            R.string.shopkeeper_detail_contact_format,
            item.shopContact.ifBlank { context.getString(R.string.dash) }
        )

        holder.tvSavedCustomerName.text = context.getString(
            R.string.shopkeeper_detail_saved_as_format,
            item.savedCustomerName.ifBlank { context.getString(R.string.dash) }
        )

        // A whole amount loses its decimals, so 250.0 shows as 250 while 250.5 shows as 250.50.
        holder.tvDueAmount.text = context.getString(
            R.string.currency_amount_format,
            formatAmount(item.dueAmount)
        )

        holder.tvUpdatedAt.text = context.getString(
            R.string.shopkeeper_detail_updated_format,
            formatDate(item.updatedAtMs)
        )

        // Matched as exact strings; any other value, empty included, hides the badge. Each shown
        // branch sets VISIBLE again because a recycled holder may still carry GONE from an earlier
        // item.
        when (item.reviewStatus) {
            "under_review" -> {
                holder.tvReviewStatusBadge.visibility = View.VISIBLE
                holder.tvReviewStatusBadge.setBackgroundResource(R.drawable.bg_badge_orange)
                holder.tvReviewStatusBadge.text = context.getString(
                    R.string.shopkeeper_under_review_with_count,
                    item.reportCount
                )
            }

            "reported" -> {
                holder.tvReviewStatusBadge.visibility = View.VISIBLE
                holder.tvReviewStatusBadge.setBackgroundResource(R.drawable.bg_badge_orange)
                holder.tvReviewStatusBadge.text = context.getString(
                    R.string.shopkeeper_reported_with_count,
                    item.reportCount
                )
            }

            "high_risk" -> {
                holder.tvReviewStatusBadge.visibility = View.VISIBLE
                // Only high_risk uses the red background; the two lower states share orange.
                holder.tvReviewStatusBadge.setBackgroundResource(R.drawable.bg_badge_red)
                holder.tvReviewStatusBadge.text = context.getString(
                    R.string.shopkeeper_high_risk_with_count,
                    item.reportCount
                )
            }

            else -> {
                holder.tvReviewStatusBadge.visibility = View.GONE
            }
        }

        // Setting a listener on each bind replaces the old one, and the lambda captures this
        // bind's item, so a recycled row acts on its current shop.
        holder.btnCallOwner.setOnClickListener {
            if (item.shopContact.isBlank()) {
                toast(context.getString(R.string.shopkeeper_detail_contact_not_available))
                return@setOnClickListener
            }

            // ACTION_DIAL only opens the dialer with the number filled in; it places no call and
            // needs no call permission. The contact goes into the tel: URI as stored.
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:${item.shopContact}")
            }
            // Without a dialer app startActivity throws; a toast is shown instead.
            try {
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                toast(context.getString(R.string.no_dialer_app_found))
            }
        }

        holder.btnReportShopkeeper.setOnClickListener {
            showReportDialog(item)
        }

        holder.btnWhatsappOwner.setOnClickListener {
            if (item.shopContact.isBlank()) {
                toast(context.getString(R.string.shopkeeper_detail_contact_not_available))
                return@setOnClickListener
            }

            // Strips spaces, signs and dashes: "+91 12345 67890" becomes "911234567890", and
            // takeLast(10) below leaves "1234567890". A number shorter than ten digits is kept
            // whole.
            val digits = item.shopContact.filter { it.isDigit() }
            // Empty when the contact holds no digits at all, for example "N/A".
            if (digits.isBlank()) {
                toast(context.getString(R.string.shopkeeper_detail_invalid_whatsapp_number))
                return@setOnClickListener
            }

            try {
                // wa.me expects the number with its country code prefix. Only the last ten
                // digits are kept, so a contact saved with +91 does not get it twice.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://wa.me/91${digits.takeLast(10)}")
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                toast(context.getString(R.string.shopkeeper_detail_whatsapp_not_available))
            }
        }
    }

    /**
     * Inflated with a null root because the sheet has no parent view yet. Every option dismisses
     * the sheet before submitting, so it closes at once while the write finishes in the
     * background; backing out or tapping outside closes it with no report.
     */
    private fun showReportDialog(item: CustomerShopkeeperItem) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_report_dispute_premium, null)
        dialog.setContentView(view)
        dialog.setCancelable(true)

        val optionWrongEntry = view.findViewById<LinearLayout>(R.id.optionWrongEntry)
        val optionPaidAlready = view.findViewById<LinearLayout>(R.id.optionPaidAlready)
        val optionFakeShop = view.findViewById<LinearLayout>(R.id.optionFakeShop)
        val optionWrongAmount = view.findViewById<LinearLayout>(R.id.optionWrongAmount)
        val optionOther = view.findViewById<LinearLayout>(R.id.optionOther)

        optionWrongEntry.setOnClickListener {
            dialog.dismiss()
            // The saved reason is the localized resource text, so the stored wording follows the
            // reporting device's language.
            submitReport(item, context.getString(R.string.report_reason_wrong_entry))
        }

        optionPaidAlready.setOnClickListener {
            dialog.dismiss()
            submitReport(item, context.getString(R.string.report_reason_paid_already))
        }

        optionFakeShop.setOnClickListener {
            dialog.dismiss()
            submitReport(item, context.getString(R.string.report_reason_fake_shopkeeper))
        }

        optionWrongAmount.setOnClickListener {
            dialog.dismiss()
            submitReport(item, context.getString(R.string.report_reason_wrong_amount))
        }

        optionOther.setOnClickListener {
            dialog.dismiss()
            submitReport(item, context.getString(R.string.report_reason_other))
        }

        dialog.show()
    }

    /**
     * Runs on every bind, so a recycled row gets new pulses each time. Auto-cancel makes a new
     * pulse stop the one still running on the same view, so a rebound row never runs two. Alpha
     * is reset to 1 so each cycle starts from full opacity.
     */
    private fun startLiveReportAnimation(holder: ShopkeeperVH) {
        holder.viewShopLiveDot.animate().cancel()
        holder.tvLiveReported.animate().cancel()

        holder.viewShopLiveDot.alpha = 1f
        holder.tvLiveReported.alpha = 1f

        // The dot fades 1 to 0.25 and back over 900 ms, the label 1 to 0.45 and back over 1300 ms;
        // the unequal periods let the two drift out of step, and INFINITE keeps both running until
        // cancelled.
        val dotPulse = ObjectAnimator.ofFloat(
            holder.viewShopLiveDot,
            View.ALPHA,
            1f, 0.25f, 1f
        ).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            setAutoCancel(true)
            interpolator = AccelerateDecelerateInterpolator()
        }

        val textBlink = ObjectAnimator.ofFloat(
            holder.tvLiveReported,
            View.ALPHA,
            1f, 0.45f, 1f
        ).apply {
            duration = 1300L
            repeatCount = ObjectAnimator.INFINITE
            setAutoCancel(true)
            interpolator = AccelerateDecelerateInterpolator()
        }

        dotPulse.start()
        textBlink.start()
    }

    private fun submitReport(item: CustomerShopkeeperItem, reason: String) {
        // The user is read again at submit time rather than taken from currentUid, so a session
        // that ended after binding is caught here.
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            toast(context.getString(R.string.user_not_logged_in))
            return
        }

        val db = FirebaseFirestore.getInstance()

        // A missing email is stored as an empty string. createdAt is filled by the server on
        // write, while createdAtMs is the device clock at submit, so the two can differ.
        val data = hashMapOf(
            "customerId" to customerId,
            "reportedOwnerUid" to item.ownerUid,
            "reportedShopName" to item.shopName,
            "reportedOwnerName" to item.ownerName,
            "reportedShopContact" to item.shopContact,
            "reportedByUid" to user.uid,
            "reportedByEmail" to (user.email ?: ""),
            "reason" to reason,
            "status" to "pending",
            "createdAt" to FieldValue.serverTimestamp(),
            "createdAtMs" to System.currentTimeMillis()
        )

        // document() with no id makes a fresh random id, so repeated taps create separate reports
        // rather than overwriting one.
        db.collection("dispute_reports")
            .document()
            .set(data)
            .addOnSuccessListener {
                toast(context.getString(R.string.report_submitted_success))
            }
            .addOnFailureListener {
                toast(context.getString(R.string.report_submit_failed))
            }
    }

    /**
     * Reads the shared list directly, so replaceAll is needed to keep the count and notifications
     * in step with it.
     */
    override fun getItemCount(): Int = items.size

    /**
     * This mutates the same list passed to the constructor, so any caller holding that reference
     * sees the change. newItems is copied first, so passing that same list keeps its rows. Every
     * row is rebound.
     */
    fun replaceAll(newItems: List<CustomerShopkeeperItem>) {
        val copy = newItems.toList()
        items.clear()
        items.addAll(copy)
        notifyDataSetChanged()
    }

    /**
     * Zero or a negative time counts as missing and shows the dash. Otherwise the time is shown on
     * a twelve-hour clock with an AM/PM marker, using the device's default locale and time zone.
     */
    private fun formatDate(ms: Long): String {
        if (ms <= 0L) return context.getString(R.string.dash)
        return try {
            val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            sdf.format(Date(ms))
        } catch (e: Exception) {
            context.getString(R.string.dash)
        }
    }

    /**
     * Whole values print through toLong, so -40.0 gives "-40". Other values use two decimals with
     * the default locale's separator, which may be a comma.
     */
    private fun formatAmount(amount: Double): String {
        return if (amount % 1.0 == 0.0) {
            amount.toLong().toString()
        } else {
            String.format(Locale.getDefault(), "%.2f", amount)
        }
    }

    /**
     * Uses the adapter's context and the short duration for every message in this class.
     */
    private fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
