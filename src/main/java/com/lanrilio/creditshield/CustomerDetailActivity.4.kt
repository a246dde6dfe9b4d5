package com.lanrilio.creditshield

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanrilio.creditshield.models.CustomerShopkeeperItem
import com.google.android.material.card.MaterialCardView
import kotlin.math.abs

class CustomerDetailActivity : AppCompatActivity() {

    // Phone / basic views
    private lateinit var tvCustomerNameDetail: TextView
    private lateinit var tvCustomerPhoneDetail: TextView

    // Risk banner views
    private lateinit var layoutRiskInfo: LinearLayout
    private lateinit var cardLiveRiskBanner: MaterialCardView
    private lateinit var tvRiskShopCountBig: TextView
    private lateinit var tvRiskMainMessage: TextView
    private lateinit var tvRiskTrustMessage: TextView

    private lateinit var viewLiveRiskDot: View
    private lateinit var tvRiskLevelBadge: TextView
    private lateinit var tvRiskMiniTitle: TextView
    private lateinit var tvRiskMiniSubtitle: TextView
    private lateinit var viewRiskMiniDot: View

    private lateinit var riskBannerAnimatorSet: AnimatorSet
    private lateinit var riskDotAnimator: ObjectAnimator
    private lateinit var riskMiniDotAnimator: ObjectAnimator
    private fun updateLiveRiskUi(items: List<CustomerShopkeeperItem>) {
        val totalShops = items.size
        val totalDueAmount = items.sumOf { it.dueAmount }
        // Only "reported" and "high_risk" rows count as reports and only "under_review" rows count
        // as disputes, so rows with any other status add to shops and dues but not to either
        // count.
        val totalReportCount = items
            .filter { it.reviewStatus == "reported" || it.reviewStatus == "high_risk" }
            .sumOf { it.reportCount }

        val pendingDisputeCount = items
            .filter { it.reviewStatus == "under_review" }
            .sumOf { it.reportCount }

        // An empty list hides both views and returns before scoring, so no pulse animation is
        // started.
        if (totalShops <= 0) {
            cardLiveRiskBanner.visibility = View.GONE
            layoutRiskInfo.visibility = View.GONE
            return
        }

        val riskScore = calculateRiskScore(
            shopCount = totalShops,
            totalDueAmount = totalDueAmount,
            reportCount = totalReportCount,
            pendingDisputeCount = pendingDisputeCount
        )

        val riskLevel = getRiskLevelFromScore(riskScore)

        layoutRiskInfo.visibility = View.VISIBLE

        // A single shop can still reach HIGH, since its maximum is 6 + 30 + 25 + 15 = 76. With one
        // shop at LOW or MEDIUM, the info layout stays visible while the card is hidden.
        cardLiveRiskBanner.visibility = if (totalShops >= 2 || riskLevel == "HIGH" || riskLevel == "EXTREME") {
            View.VISIBLE
        } else {
            View.GONE
        }

        tvRiskShopCountBig.text = getString(
            R.string.customer_detail_shop_count_many,
            totalShops
        )

        // The MEDIUM and LOW branches set only the mini title and subtitle. The main message,
        // badge and trust message keep whatever text they had before.
        when (riskLevel) {
            "EXTREME" -> {
                val extremeText = getString(R.string.risk_category_extreme)

                tvRiskMainMessage.text = getString(R.string.risk_verify_before_credit)
                tvRiskLevelBadge.text = extremeText

                tvRiskTrustMessage.text = getString(
                    R.string.risk_category_format,
                    extremeText
                )

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, extremeText)
            }

            "HIGH" -> {
                val highText = getString(R.string.risk_category_high)

                tvRiskMainMessage.text = getString(R.string.risk_verify_before_credit)
                tvRiskLevelBadge.text = highText

                tvRiskTrustMessage.text = getString(
                    R.string.risk_category_format,
                    highText
                )

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, highText)
            }

            "MEDIUM" -> {
                val mediumText = getString(R.string.risk_category_medium)

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, mediumText)
            }

            else -> {
                val lowText = getString(R.string.risk_category_low)

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, lowText)
            }
        }

        // The pulse is started only for HIGH and EXTREME.
        if (riskLevel == "HIGH" || riskLevel == "EXTREME") {
            startRiskPulseAnimation()
        }
    }
    /**
     * Risk Score Engine:
     * Score range: 0 to 100
     *
     * Weight:
     * Shops            = 30
     * Due Amount       = 30
     * Reports          = 25
     * Disputes         = 15
     */
    private fun calculateRiskScore(
        shopCount: Int,
        totalDueAmount: Double,
        reportCount: Int,
        pendingDisputeCount: Int
    ): Int {
        // 1. Shop Factor
        val shopScore = when {
            // Thresholds are checked from the top down and the first match wins, so 4 shops score
            // 22.
            shopCount >= 5 -> 30
            shopCount >= 3 -> 22
            shopCount == 2 -> 14
            shopCount == 1 -> 6
            else -> 0
        }

        // 2. Due Factor
        val safeDue = abs(totalDueAmount)

        // Because of abs, a negative total is scored by its size: -20,000 scores 16, the same as
        // 20,000.
        val dueScore = when {
            safeDue >= 100_000 -> 30
            safeDue >= 50_000 -> 24
            safeDue >= 15_000 -> 16
            safeDue >= 5_000 -> 8
            safeDue > 0 -> 4
            else -> 0
        }

        // 3. Report Factor
        val reportScore = when {
            reportCount >= 5 -> 25
            reportCount >= 3 -> 18
            reportCount >= 1 -> 10
            else -> 0
        }

        // 4. Dispute Factor
        val disputeScore = when {
            pendingDisputeCount >= 5 -> 15
            pendingDisputeCount >= 3 -> 10
            pendingDisputeCount >= 1 -> 6
            else -> 0
        }

        // The largest possible sum is 30 + 30 + 25 + 15 = 100, so the clamp only guards later
        // weight changes. For example, 3 shops, 20,000 due, 1 report and no disputes give 22 + 16
        // + 10 + 0 = 48, which is MEDIUM.
        val totalScore = shopScore + dueScore + reportScore + disputeScore

        return totalScore.coerceIn(0, 100)
    }

    /**
     * Risk Level Thresholds:
     * 0 - 29   = LOW
     * 30 - 54  = MEDIUM
     * 55 - 79  = HIGH
     * 80 - 100 = EXTREME
     */
    private fun getRiskLevelFromScore(score: Int): String {
        // The order matters here too. A score of 80 must hit EXTREME before the HIGH check is
        // reached.
        return when {
            score >= 80 -> "EXTREME"
            score >= 55 -> "HIGH"
            score >= 30 -> "MEDIUM"
            else -> "LOW"
        }
    }

    private fun startRiskPulseAnimation() {
        // The lateinit fields are unset on the first call, so each one is checked before
        // cancelling. Cancelling first stops repeated calls from stacking endless animators on the
        // same views.
        if (::riskBannerAnimatorSet.isInitialized) riskBannerAnimatorSet.cancel()
        if (::riskDotAnimator.isInitialized) riskDotAnimator.cancel()
        if (::riskMiniDotAnimator.isInitialized) riskMiniDotAnimator.cancel()

        // Cancel leaves views at mid-cycle values, so scale and alpha are reset before the new
        // animators start.
        cardLiveRiskBanner.scaleX = 1f
        cardLiveRiskBanner.scaleY = 1f
        viewLiveRiskDot.alpha = 1f
        viewRiskMiniDot.alpha = 1f

        val scaleXAnim = ObjectAnimator.ofFloat(
            cardLiveRiskBanner,
            View.SCALE_X,
            1f,
            1.018f,
            1f
        ).apply {
            // Each 1700 ms cycle grows the card from 1 to 1.018 and back.
            duration = 1700
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val scaleYAnim = ObjectAnimator.ofFloat(
            cardLiveRiskBanner,
            View.SCALE_Y,
            1f,
            1.018f,
            1f
        ).apply {
            duration = 1700
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        riskDotAnimator = ObjectAnimator.ofFloat(
            viewLiveRiskDot,
            View.ALPHA,
            1f,
            0.25f,
            1f
        ).apply {
            // The 850 ms and 950 ms periods differ, so the two dots drift out of step.
            duration = 850
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        riskMiniDotAnimator = ObjectAnimator.ofFloat(
            viewRiskMiniDot,
            View.ALPHA,
            1f,
            0.35f,
            1f
        ).apply {
            duration = 950
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        riskBannerAnimatorSet = AnimatorSet().apply {
            playTogether(scaleXAnim, scaleYAnim)
            start()
        }

        // The card fades in while sliding down from -18 px.
        cardLiveRiskBanner.alpha = 0f
        cardLiveRiskBanner.translationY = -18f

        cardLiveRiskBanner.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(420)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // The info layout follows 120 ms later, rising from 16 px below.
        layoutRiskInfo.alpha = 0f
        layoutRiskInfo.translationY = 16f

        layoutRiskInfo.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(120)
            .setDuration(360)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
}
