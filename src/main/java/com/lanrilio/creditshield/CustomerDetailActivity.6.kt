package com.lanrilio.creditshield

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.abs

// Visual logic for the global balance and due-amount cards: colour and label updates,
// animated amount counters, the pulse effect on cards, quick-contact button state,
// the intro animation, press feedback, and the entry type chooser.
class CustomerDetailActivity : AppCompatActivity() {

    // ── UI references ─────────────────────────────────────────────────────────
    private lateinit var layoutContent: LinearLayout
    private lateinit var btnCall: MaterialCardView
    private lateinit var btnWhatsapp: MaterialCardView
    private lateinit var tvGlobalDueAmount: TextView
    private lateinit var tvGlobalDueCaption: TextView
    private lateinit var tvGlobalBalanceStatusLabel: TextView
    private lateinit var tvGlobalBalanceStatusHint: TextView
    private lateinit var tvDueAmount: TextView
    private lateinit var tvRunningBalance: TextView
    private lateinit var cardHeroHeader: MaterialCardView
    private lateinit var cardGlobalDueAmount: MaterialCardView
    private lateinit var cardDueAmount: MaterialCardView

    // ── Animation state ───────────────────────────────────────────────────────
    private var hasPlayedIntro = false
    private var displayedAmountValue = 0.0
    private var displayedGlobalAmountValue = 0.0

    // ── Customer data ─────────────────────────────────────────────────────────
    private var sourceIsGlobal = false
    private var dueAmountValue = 0.0
    private var mobileValue = ""

    // ── Global balance ────────────────────────────────────────────────────────
    /**
     * Updates the global due card with the absolute balance and a status colour and label:
     *   balance > 0  →  danger red
     *   balance < 0  →  success green
     *   balance == 0 →  brand blue
     */
    private fun updateGlobalBalanceVisuals(
        balance: Double,
        animateAmount: Boolean
    ) {
        // The sign is carried only by the colour and label, so the amount is shown unsigned. For
        // example, -250.0 and 250.0 both show as 250, in green and red respectively.
        val safeAmount = abs(balance)
        val safeAmountText = getCurrencyText(safeAmount)

        tvGlobalDueCaption.text = getString(R.string.global_due_across_shops_label)

        if (animateAmount) {
            // The counter starts from the value currently on screen. Because the update listener
            // keeps displayedGlobalAmountValue current every frame, a change made mid-count
            // continues from the visible number.
            animateGlobalAmountChange(from = displayedGlobalAmountValue, to = safeAmount)
        } else {
            // Keep the tracked value in step with the text, so the next animated change starts
            // from what is actually shown.
            displayedGlobalAmountValue = safeAmount
            tvGlobalDueAmount.text = safeAmountText
        }

        when {
            // Any positive balance, however small, takes the danger styling. Only an exact 0.0
            // reaches the settled branch.
            balance > 0 -> {
                val tc = ContextCompat.getColor(this, R.color.danger)
                val bg = ContextCompat.getColor(this, R.color.danger_soft)
                val br = ContextCompat.getColor(this, R.color.danger_border)
                cardGlobalDueAmount.setCardBackgroundColor(bg)
                cardGlobalDueAmount.strokeColor = br
                tvGlobalDueAmount.setTextColor(tc)
                tvGlobalBalanceStatusLabel.setTextColor(tc)
                tvGlobalBalanceStatusLabel.text = getString(R.string.balance_status_you_get)
                tvGlobalBalanceStatusHint.text = getString(R.string.global_balance_hint_you_get)
            }
            balance < 0 -> {
                val tc = ContextCompat.getColor(this, R.color.success_dark)
                val bg = ContextCompat.getColor(this, R.color.success_soft)
                val br = ContextCompat.getColor(this, R.color.success)
                cardGlobalDueAmount.setCardBackgroundColor(bg)
                cardGlobalDueAmount.strokeColor = br
                tvGlobalDueAmount.setTextColor(tc)
                tvGlobalBalanceStatusLabel.setTextColor(tc)
                tvGlobalBalanceStatusLabel.text = getString(R.string.balance_status_you_give)
                tvGlobalBalanceStatusHint.text = getString(R.string.global_balance_hint_you_give)
            }
            else -> {
                val tc = ContextCompat.getColor(this, R.color.brand_primary)
                val bg = ContextCompat.getColor(this, R.color.brand_soft)
                val br = ContextCompat.getColor(this, R.color.border_soft_blue)
                cardGlobalDueAmount.setCardBackgroundColor(bg)
                cardGlobalDueAmount.strokeColor = br
                tvGlobalDueAmount.setTextColor(tc)
                tvGlobalBalanceStatusLabel.setTextColor(tc)
                tvGlobalBalanceStatusLabel.text = getString(R.string.balance_status_settled)
                tvGlobalBalanceStatusHint.text = getString(R.string.global_balance_hint_settled)
            }
        }

        // The pulse runs on every update, whether or not the amount was animated.
        pulseGlobalDueCard()
    }

    private fun animateGlobalAmountChange(from: Double, to: Double) {
        // Both ends are clamped to zero or above, so a negative input counts from or to 0.
        val animator = ValueAnimator.ofFloat(
            from.coerceAtLeast(0.0).toFloat(),
            to.coerceAtLeast(0.0).toFloat()
        )
        animator.duration = 480L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { anim ->
            val v = (anim.animatedValue as Float).toDouble()
            displayedGlobalAmountValue = v
            tvGlobalDueAmount.text = getCurrencyText(v)
        }
        animator.start()
    }

    private fun pulseGlobalDueCard() {
        // Cancel any running pulse and reset the scale first, so repeated calls restart at 1.0
        // instead of stacking. The pulse grows to 1.02 over 130 ms, then returns to 1.0 over 160
        // ms.
        cardGlobalDueAmount.animate().cancel()
        cardGlobalDueAmount.scaleX = 1f
        cardGlobalDueAmount.scaleY = 1f
        cardGlobalDueAmount.animate()
            .scaleX(1.02f).scaleY(1.02f).setDuration(130L)
            .withEndAction {
                cardGlobalDueAmount.animate()
                    .scaleX(1f).scaleY(1f).setDuration(160L).start()
            }.start()
    }

    // ── Animation helpers ─────────────────────────────────────────────────────

    private fun animateAmountChange(from: Double, to: Double) {
        val anim = ValueAnimator.ofFloat(from.coerceAtLeast(0.0).toFloat(), to.coerceAtLeast(0.0).toFloat())
        anim.duration = 480L
        anim.interpolator = DecelerateInterpolator()
        anim.addUpdateListener { animation ->
            val v = (animation.animatedValue as Float).toDouble()
            displayedAmountValue = v
            val formatted = getCurrencyText(v)
            tvDueAmount.text = formatted
            // The due card and the running balance always show the same counted value.
            tvRunningBalance.text = formatted
        }
        anim.start()
    }

    private fun pulseDueCard() {
        // Same restart rule as the global pulse: cancel, reset to 1.0, then 130 ms up and 160 ms
        // back.
        cardDueAmount.animate().cancel()
        cardDueAmount.scaleX = 1f
        cardDueAmount.scaleY = 1f
        cardDueAmount.animate()
            .scaleX(1.02f).scaleY(1.02f).setDuration(130L)
            .withEndAction {
                cardDueAmount.animate().scaleX(1f).scaleY(1f).setDuration(160L).start()
            }.start()
    }

    private fun updateQuickContactButtons() {
        val canUse = mobileValue.isNotBlank()
        // Call and WhatsApp buttons are disabled and dimmed when no mobile number is set
        btnCall.isEnabled = canUse
        btnWhatsapp.isEnabled = canUse
        // Dimmed buttons are also disabled, so the alpha is only a visual cue for the disabled
        // state.
        btnCall.alpha = if (canUse) 1f else 0.45f
        btnWhatsapp.alpha = if (canUse) 1f else 0.45f
    }

    private fun playIntroAnimationIfNeeded() {
        // The intro plays at most once. A call while the content is not visible returns without
        // setting the flag, so a later call can still play it.
        if (hasPlayedIntro || layoutContent.visibility != View.VISIBLE) return
        hasPlayedIntro = true

        // Start values are set before the animators run, so no frame shows the content at its
        // final position first.
        layoutContent.alpha = 0f
        layoutContent.translationY = 40f
        cardHeroHeader.scaleX = 0.97f
        cardHeroHeader.scaleY = 0.97f

        val contentAlpha = ObjectAnimator.ofFloat(layoutContent, View.ALPHA, 0f, 1f)
        val contentY     = ObjectAnimator.ofFloat(layoutContent, View.TRANSLATION_Y, 40f, 0f)
        val headerX      = ObjectAnimator.ofFloat(cardHeroHeader, View.SCALE_X, 0.97f, 1f)
        val headerY      = ObjectAnimator.ofFloat(cardHeroHeader, View.SCALE_Y, 0.97f, 1f)

        AnimatorSet().apply {
            playTogether(contentAlpha, contentY, headerX, headerY)
            // The set's duration and interpolator apply to all four animators together.
            duration = 420L
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    private fun applyPressAnimation(vararg views: View) {
        for (v in views) {
            v.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> view.animate()
                        .scaleX(0.97f).scaleY(0.97f).setDuration(90L)
                        .setInterpolator(AccelerateDecelerateInterpolator()).start()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> view.animate()
                        .scaleX(1f).scaleY(1f).setDuration(120L)
                        .setInterpolator(AccelerateDecelerateInterpolator()).start()
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs; the scale change is visual only.
                false
            }
        }
    }

    // ── Entry type chooser ────────────────────────────────────────────────────

    private fun showEntryTypeChooser() {
        // The chooser never opens when sourceIsGlobal is true.
        if (sourceIsGlobal) return
        val options = arrayOf(
            getString(R.string.entry_type_add_udhaar),
            getString(R.string.entry_type_receive_payment)
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.entry_type_title))
            .setItems(options) { _, which ->
                when (which) {
                    // Indexes follow the order of the options array: 0 is add, 1 is receive.
                    0 -> showTxnDialog("credit")
                    1 -> {
                        // Receiving a payment requires a positive due amount. The return only
                        // leaves this click handler, so no transaction dialog opens.
                        if (dueAmountValue <= 0.0) {
                            toast(getString(R.string.receive_payment_due_required))
                            return@setItems
                        }
                        showTxnDialog("debit")
                    }
                }
            }
            .show()
    }

}
