package com.lanrilio.creditshield

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import com.lanrilio.creditshield.models.CustomerLedgerItem
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import java.util.Locale
import kotlin.math.abs

class CustomerDetailActivity : AppCompatActivity() {

    private lateinit var tvCustomerName: TextView
    private lateinit var tvCustomerMobile: TextView
    private lateinit var tvDueAmount: TextView
    private lateinit var tvRunningBalance: TextView

    private lateinit var tvProfession: TextView
    private lateinit var tvProfessionLabel: TextView
    private lateinit var tvLastVisitDate: TextView
    private lateinit var ivProfessionIcon: ImageView
    private lateinit var ivCustomerPhoto: ImageView

    private lateinit var tvTotalEntries: TextView
    private lateinit var tvTotalCredit: TextView
    private lateinit var tvTotalDebit: TextView

    private lateinit var tvDueCaption: TextView
    private lateinit var tvBalanceStatusLabel: TextView
    private lateinit var tvBalanceStatusHint: TextView
    private lateinit var tvTxnCount: TextView
    private lateinit var cardDueAmount: MaterialCardView
    private lateinit var cardProfession: MaterialCardView

    private var dueAmountValue: Double = 0.0
    private var displayedAmountValue: Double = 0.0

    private var customerNameValue: String = ""
    private var mobileValue: String = ""
    private var professionValue: String = ""
    private var professionKeyValue: String = ""
    private var lastVisitDateValue: String = ""
    private var photoUriValue: String = ""

    private fun bindDataToUi(animateAmount: Boolean) {
        tvCustomerName.text = customerNameValue.ifBlank {
            getString(R.string.unnamed_customer)
        }

        tvCustomerMobile.text = mobileValue.ifBlank {
            getString(R.string.dash)
        }

        // The stored key is replaced by its resolved form, so applyProfessionStyle and later
        // rebinds resolve from that result rather than the raw key.
        professionKeyValue = resolveProfessionKey(
            rawKey = professionKeyValue,
            rawProfession = professionValue
        )

        val professionLabelText = getProfessionLabelFromResolvedData(
            rawKey = professionKeyValue,
            rawProfession = professionValue
        )

        tvProfession.text = professionLabelText
        applyProfessionStyle(professionLabelText)

        tvLastVisitDate.text = lastVisitDateValue.ifBlank { getString(R.string.dash) }

        updateBalanceVisuals(
            balance = dueAmountValue,
            animate = animateAmount
        )

        // A blank URI shows the built-in camera icon. Anything else is handed to Glide and cropped
        // to fill the view.
        if (photoUriValue.isNotBlank()) {
            Glide.with(this)
                .load(photoUriValue)
                .centerCrop()
                .into(ivCustomerPhoto)
        } else {
            ivCustomerPhoto.setImageResource(android.R.drawable.ic_menu_camera)
        }
    }

    private fun applyProfessionStyle(professionText: String) {
        // This resolves the key again from the stored fields instead of taking it as a parameter,
        // so it reads whatever bindDataToUi stored first.
        val professionKey = resolveProfessionKey(
            rawKey = professionKeyValue,
            rawProfession = professionValue
        )
        // Keyword checks are substring matches on this lowercased text, so any label containing
        // "farmer" or "kisan" gets the farmer style.
        val text = professionText.trim().lowercase(Locale.getDefault())

        val backgroundColor: Int
        val strokeColor: Int
        val textColor: Int
        val iconRes: Int

        // Branches are checked top to bottom and the first match wins, so order decides overlaps:
        // "auto mechanic" contains "auto" and gets the driver style before the mechanic branch is
        // reached.
        when {
            professionKey == "farmer" ||
                    text.contains("farmer") ||
                    text.contains("kisan") -> {
                backgroundColor = "#ECFDF3".toColorInt()
                strokeColor = "#BBF7D0".toColorInt()
                textColor = "#15803D".toColorInt()
                iconRes = android.R.drawable.ic_menu_compass
            }

            professionKey == "driver" ||
                    text.contains("driver") ||
                    text.contains("tempo") ||
                    text.contains("auto") ||
                    text.contains("rickshaw") -> {
                backgroundColor = "#EFF6FF".toColorInt()
                strokeColor = "#BFDBFE".toColorInt()
                textColor = "#2563EB".toColorInt()
                iconRes = android.R.drawable.ic_menu_directions
            }

            // The contractor keys, including "labour_contractor", are caught here, before the
            // labour branch below can match them.
            professionKey == "shopkeeper" ||
                    professionKey == "supplier" ||
                    professionKey == "contractor" ||
                    professionKey == "civil_contractor" ||
                    professionKey == "interior_contractor" ||
                    professionKey == "labour_contractor" ||
                    text.contains("shopkeeper") ||
                    text.contains("supplier") ||
                    text.contains("wholesaler") ||
                    text.contains("business") ||
                    text.contains("trader") -> {
                backgroundColor = "#F5F3FF".toColorInt()
                strokeColor = "#DDD6FE".toColorInt()
                textColor = "#7C3AED".toColorInt()
                iconRes = android.R.drawable.ic_menu_agenda
            }

            professionKey == "daily_labour" ||
                    professionKey == "mechanic" ||
                    professionKey == "technician" ||
                    professionKey == "mason" ||
                    professionKey == "tile_worker" ||
                    professionKey == "welder" ||
                    professionKey == "fabricator" ||
                    professionKey == "plumber" ||
                    professionKey == "wireman" ||
                    professionKey == "electrician" ||
                    professionKey == "painter" ||
                    professionKey == "carpenter" ||
                    text.contains("worker") ||
                    text.contains("labour") ||
                    text.contains("labor") ||
                    text.contains("mistri") ||
                    text.contains("mechanic") -> {
                backgroundColor = "#FFF7ED".toColorInt()
                strokeColor = "#FED7AA".toColorInt()
                textColor = "#EA580C".toColorInt()
                iconRes = android.R.drawable.ic_menu_manage
            }

            // The neutral style applies only when no key or keyword matched above, so a dash
            // placeholder still gets this style.
            text == "-" || text.isBlank() -> {
                backgroundColor = "#F8FAFC".toColorInt()
                strokeColor = "#E2E8F0".toColorInt()
                textColor = "#64748B".toColorInt()
                iconRes = android.R.drawable.ic_menu_help
            }

            else -> {
                backgroundColor = "#EEF4FF".toColorInt()
                strokeColor = "#D7E7FF".toColorInt()
                // Only this fallback takes its text colour from the app's brand colour resource.
                // The other branches use fixed hex values.
                textColor = ContextCompat.getColor(this, R.color.brand_primary)
                iconRes = android.R.drawable.ic_menu_manage
            }
        }

        cardProfession.setCardBackgroundColor(backgroundColor)
        cardProfession.strokeColor = strokeColor
        tvProfession.setTextColor(textColor)
        tvProfessionLabel.alpha = 0.92f
        ivProfessionIcon.setImageResource(iconRes)
        // The icon is tinted with the same colour as the text so the pair stays consistent.
        ivProfessionIcon.setColorFilter(textColor)
    }

    private fun bindLedgerSummary(
        items: List<CustomerLedgerItem>,
        animateAmount: Boolean
    ) {
        val entryCount = items.size

        // Types are compared exactly and case-sensitively. Entries of any other type count toward
        // entryCount but add to neither total.
        val totalCreditAmount = items
            .filter { it.type == "credit" }
            .sumOf { it.amount }

        val totalDebitAmount = items
            .filter { it.type == "debit" }
            .sumOf { it.amount }

        // The first item carries the most recent running balance.
        val latestDueAmount = if (items.isNotEmpty()) {
            items.first().balanceAfter
        } else {
            // An empty ledger keeps the current balance instead of resetting it to zero.
            dueAmountValue
        }

        tvTotalEntries.text = entryCount.toString()
        tvTotalCredit.text = getCurrencyText(totalCreditAmount)
        tvTotalDebit.text = getCurrencyText(totalDebitAmount)
        tvTxnCount.text = entryCount.toString()
        // Storing the ledger balance means a later bindDataToUi shows this value, not the one it
        // was first loaded with.
        dueAmountValue = latestDueAmount

        updateBalanceVisuals(
            balance = latestDueAmount,
            animate = animateAmount
        )
    }

    private fun updateBalanceVisuals(
        balance: Double,
        animate: Boolean
    ) {
        // The sign is dropped for the text because the status label carries the direction.
        val absBalance = abs(balance)
        val amountText = getCurrencyText(absBalance)

        if (animate) {
            // On this path tvDueAmount is left to animateAmountChange, while tvRunningBalance
            // below gets the final text at once.
            animateAmountChange(
                from = displayedAmountValue,
                to = absBalance
            )
        } else {
            // Recording the shown value here lets a later animated update start from what is on
            // screen.
            displayedAmountValue = absBalance
            tvDueAmount.text = amountText
        }

        tvRunningBalance.text = amountText
        tvDueCaption.text = getString(R.string.current_balance_label)

        // The sign decides the colours and labels, while the amount shown is always absolute. A
        // balance of -250.0 shows 250 in success colours with the "you give" texts. A value of
        // -0.0 is not below zero and falls to the settled branch.
        when {
            balance > 0 -> {
                val dangerColor = ContextCompat.getColor(this, R.color.danger)
                val dangerBg = ContextCompat.getColor(this, R.color.danger_soft)
                val dangerStroke = ContextCompat.getColor(this, R.color.danger_border)

                cardDueAmount.setCardBackgroundColor(dangerBg)
                cardDueAmount.strokeColor = dangerStroke

                tvDueAmount.setTextColor(dangerColor)
                tvRunningBalance.setTextColor(dangerColor)

                tvBalanceStatusLabel.setTextColor(dangerColor)
                tvBalanceStatusLabel.text = getString(R.string.balance_status_you_get)
                tvBalanceStatusHint.text = getString(R.string.balance_hint_you_get)
            }

            balance < 0 -> {
                val successColor = ContextCompat.getColor(this, R.color.success_dark)
                val successBg = ContextCompat.getColor(this, R.color.success_soft)
                val successStroke = ContextCompat.getColor(this, R.color.success)

                cardDueAmount.setCardBackgroundColor(successBg)
                cardDueAmount.strokeColor = successStroke

                tvDueAmount.setTextColor(successColor)
                tvRunningBalance.setTextColor(successColor)

                tvBalanceStatusLabel.setTextColor(successColor)
                tvBalanceStatusLabel.text = getString(R.string.balance_status_you_give)
                tvBalanceStatusHint.text = getString(R.string.balance_hint_you_give)
            }

            else -> {
                val primaryColor = ContextCompat.getColor(this, R.color.brand_primary)
                val primarySoft = ContextCompat.getColor(this, R.color.brand_soft)
                val primaryStroke = ContextCompat.getColor(this, R.color.border_soft_blue)

                cardDueAmount.setCardBackgroundColor(primarySoft)
                cardDueAmount.strokeColor = primaryStroke

                tvDueAmount.setTextColor(primaryColor)
                tvRunningBalance.setTextColor(primaryColor)

                tvBalanceStatusLabel.setTextColor(primaryColor)
                tvBalanceStatusLabel.text = getString(R.string.balance_status_settled)
                tvBalanceStatusHint.text = getString(R.string.balance_hint_settled)
            }
        }

        // The pulse runs on every balance update, animated or not.
        pulseDueCard()
    }

}
