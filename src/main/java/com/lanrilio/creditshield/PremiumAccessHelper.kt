/*
 * Tracks premium access in one private SharedPreferences file, combining a paid subscription
 * record with a per-user free trial. savePaidPremium and clearPaidPremium write the paid state,
 * and syncPaidPremiumFromServer picks one of them from server values. The checks read that state
 * back and compare its end time with the device clock. The trial runs from a start time stored
 * under a key built from the signed-in Firebase user's uid, set by cacheTrialStartMs or else taken
 * from the account's creation time; with no signed-in user there is no trial.
 */
package com.lanrilio.creditshield

import android.content.Context

import com.google.firebase.auth.FirebaseAuth

import java.util.Locale

import kotlin.math.ceil

object PremiumAccessHelper {
    private const val PREFS_NAME = "AppSettings"
    private const val KEY_PREMIUM_ACTIVE = "is_premium_active"
    private const val KEY_PREMIUM_END_MS = "premium_end_ms"
    private const val KEY_PREMIUM_PLAN = "premium_plan"
    private const val KEY_PREMIUM_START_MS = "premium_start_ms"
    private const val KEY_PREMIUM_GATEWAY_ORDER_ID = "premium_gateway_order_id"
    private const val KEY_PREMIUM_GATEWAY_PAYMENT_ID = "premium_gateway_payment_id"
    private const val KEY_PREMIUM_LAST_REFRESH_MS = "premium_last_refresh_ms"
    private const val ONE_DAY_MS = 86_400_000L
    /**
     * Trial length; 90 days is 7,776,000,000 ms added to the start time.
     */
    private const val TRIAL_DAYS = 90L

    fun isPremiumActive(context: Context): Boolean {
        return isPaidPremiumActive(context) || isTrialActive(context)
    }

    fun isPaidPremiumActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val active = prefs.getBoolean(KEY_PREMIUM_ACTIVE, false)
        val endMs = prefs.getLong(KEY_PREMIUM_END_MS, 0L)
        val now = System.currentTimeMillis()

        // The active flag is checked first. An end of Long.MAX_VALUE never expires, and any other
        // end must be strictly after now, so a stored end of 0 counts as inactive.
        if (!active) return false
        if (endMs == Long.MAX_VALUE) return true
        return endMs > now
    }

    fun isTrialActive(context: Context): Boolean {
        // Paid premium suppresses the trial, so isPremiumActive never counts both at once.
        if (isPaidPremiumActive(context)) return false

        val now = System.currentTimeMillis()
        val trialStartMs = resolveTrialStartMs(context) ?: return false
        // A start at 1,000,000,000,000 ms gives an end of 1,007,776,000,000 ms.
        val trialEndMs = trialStartMs + (TRIAL_DAYS * ONE_DAY_MS)
        return now < trialEndMs
    }

    fun getTrialDaysLeft(context: Context): Int {
        val trialStartMs = resolveTrialStartMs(context) ?: return 0
        val now = System.currentTimeMillis()
        // This ignores paid state, so a paid user can still show trial days left.
        val remainingMs = trialStartMs + (TRIAL_DAYS * ONE_DAY_MS) - now
        if (remainingMs <= 0) return 0
        // Partial days round up: 30 hours left is 108,000,000 / 86,400,000 = 1.25, which shows as
        // 2. maxOf keeps any positive remainder at 1 or more.
        return maxOf(1, ceil(remainingMs.toDouble() / ONE_DAY_MS.toDouble()).toInt())
    }

    fun getTrialEndMs(context: Context): Long? {
        val trialStartMs = resolveTrialStartMs(context) ?: return null
        return trialStartMs + (TRIAL_DAYS * ONE_DAY_MS)
    }

    fun getPremiumPlan(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREMIUM_PLAN, "")
            .orEmpty()
    }

    fun getPremiumStartMs(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_PREMIUM_START_MS, 0L)
    }

    fun getPremiumEndMs(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_PREMIUM_END_MS, 0L)
    }

    fun getPremiumGatewayOrderId(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREMIUM_GATEWAY_ORDER_ID, "")
            .orEmpty()
    }

    fun getPremiumGatewayPaymentId(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREMIUM_GATEWAY_PAYMENT_ID, "")
            .orEmpty()
    }

    fun getPremiumLastRefreshMs(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_PREMIUM_LAST_REFRESH_MS, 0L)
    }

    fun savePaidPremium(
        context: Context,
        planType: String,
        startMs: Long,
        endMs: Long,
        orderId: String = "",
        paymentId: String = ""
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PREMIUM_ACTIVE, true)
            .putString(KEY_PREMIUM_PLAN, planType.trim().lowercase(Locale.ROOT))
            .putLong(KEY_PREMIUM_START_MS, startMs)
            .putLong(KEY_PREMIUM_END_MS, endMs)
            .putLong(KEY_PREMIUM_LAST_REFRESH_MS, System.currentTimeMillis())
            .putString(KEY_PREMIUM_GATEWAY_ORDER_ID, orderId)
            .putString(KEY_PREMIUM_GATEWAY_PAYMENT_ID, paymentId)
            .apply()
    }

    fun syncPaidPremiumFromServer(
        context: Context,
        isPremium: Boolean,
        planType: String,
        startMs: Long,
        endMs: Long,
        orderId: String = "",
        paymentId: String = ""
    ) {
        // Server data is kept only if it is premium and its end is positive and still in the
        // future by the device clock; any other input wipes the paid record.
        if (isPremium && endMs > 0L && endMs > System.currentTimeMillis()) {
            savePaidPremium(context, planType, startMs, endMs, orderId, paymentId)
        } else {
            clearPaidPremium(context)
        }
    }

    /**
     * Resets every paid key to its default but leaves the per-user trial start keys alone, so
     * clearing paid premium neither restarts nor erases a trial.
     */
    fun clearPaidPremium(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PREMIUM_ACTIVE, false)
            .putString(KEY_PREMIUM_PLAN, "")
            .putLong(KEY_PREMIUM_START_MS, 0L)
            .putLong(KEY_PREMIUM_END_MS, 0L)
            .putLong(KEY_PREMIUM_LAST_REFRESH_MS, 0L)
            .putString(KEY_PREMIUM_GATEWAY_ORDER_ID, "")
            .putString(KEY_PREMIUM_GATEWAY_PAYMENT_ID, "")
            .apply()
    }

    fun cacheTrialStartMs(context: Context, trialStartMs: Long) {
        // Nothing is cached without a signed-in user or for a non-positive time, so the key always
        // names a real uid.
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        if (trialStartMs <= 0L) return

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(trialStartKey(currentUser.uid), trialStartMs)
            .apply()
    }

    private fun resolveTrialStartMs(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return null

        // A positive cached value, such as one from cacheTrialStartMs, wins over the account
        // creation time.
        val cachedStart = prefs.getLong(trialStartKey(currentUser.uid), 0L)
        if (cachedStart > 0L) {
            return cachedStart
        }

        // Falls back to the Firebase account's creation time and caches it, so later calls reuse
        // the same start.
        val firstInstallTime = currentUser.metadata?.creationTimestamp ?: 0L
        if (firstInstallTime > 0L) {
            prefs.edit().putLong(trialStartKey(currentUser.uid), firstInstallTime).apply()
            return firstInstallTime
        }

        // Null means no trial: isTrialActive returns false, getTrialDaysLeft returns 0 and
        // getTrialEndMs returns null.
        return null
    }

    /**
     * One key per uid, so each account on the device keeps its own trial start.
     */
    private fun trialStartKey(userId: String): String = "trial_start_ms_$userId"
}
