/*
 * Runs under Robolectric and checks helper objects directly against an application context:
 * premium state in PremiumAccessHelper, the guard checks in RazorpayPaymentHelper.startPayment,
 * FCM token saving through FcmTokenHelper, and language choice through LanguageManager. Each test
 * begins with TestSupport.reset() and a cleared payment session, so saved premium values,
 * signed-in users and stored documents do not carry from one test into the next. Plan windows are
 * built from the current clock plus or minus whole days, so the assertions hold on whatever day
 * the suite runs.
 */
package com.lanrilio.creditshield

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds; the premium tests move System.currentTimeMillis() by multiples of
     * it to place plan windows in the past or the future.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        TestSupport.reset()
        // CurrentPaymentSession is reached without a helper instance, so whatever it holds would
        // outlive a test unless it is cleared here.
        RazorpayPaymentHelper.CurrentPaymentSession.clear()
    }

    @Test
    fun nobodySignedInHasNoTrial() {
        // No user is signed in after reset, and that alone must leave premium inactive.
        assertFalse(PremiumAccessHelper.isPremiumActive(context))
    }

    @Test
    fun paidPlanCountsUntilItsEndAndMaxValueNeverEnds() {
        val now = System.currentTimeMillis()
        // The plan is given with surrounding spaces and a capital letter, yet it reads back as
        // "monthly", so the stored plan is trimmed and lower-cased.
        PremiumAccessHelper.savePaidPremium(context, " Monthly ", now - day, now + day)
        assertTrue(PremiumAccessHelper.isPaidPremiumActive(context))
        assertEquals("monthly", PremiumAccessHelper.getPremiumPlan(context))

        // The end is one millisecond before now, so a plan that has only just ended already counts
        // as inactive.
        PremiumAccessHelper.savePaidPremium(context, "monthly", now - 31 * day, now - 1)
        assertFalse(PremiumAccessHelper.isPaidPremiumActive(context))

        // An end of Long.MAX_VALUE is a plan that never runs out.
        PremiumAccessHelper.savePaidPremium(context, "yearly", now, Long.MAX_VALUE)
        assertTrue(PremiumAccessHelper.isPaidPremiumActive(context))
    }

    @Test
    fun serverSyncWithAnEndedPlanClearsThePaidState() {
        val now = System.currentTimeMillis()
        PremiumAccessHelper.savePaidPremium(context, "yearly", now, now + 300 * day, "order_1", "pay_1")

        // The server reports a plan that ended a day ago. After the sync, the locally saved
        // 300-day plan no longer counts, and the stored gateway order id reads as empty.
        PremiumAccessHelper.syncPaidPremiumFromServer(context, true, "yearly", now - 400 * day, now - day)

        assertFalse(PremiumAccessHelper.isPaidPremiumActive(context))
        assertEquals("", PremiumAccessHelper.getPremiumGatewayOrderId(context))
    }

    /**
     * Records failure messages and loading flags. A success callback fails the test at once,
     * because no payment may go through in these checks.
     */
    private class RecordingListener : RazorpayPaymentHelper.PaymentListener {
        val failures = mutableListOf<String>()
        val loading = mutableListOf<Boolean>()
        override fun onPaymentLoading(isLoading: Boolean) { loading += isLoading }
        override fun onPaymentSuccess(planType: String, startMs: Long, endMs: Long, orderId: String, paymentId: String) {
            throw AssertionError("nothing is paid here")
        }
        override fun onPaymentFailed(message: String) { failures += message }
    }

    @Test
    fun paymentNeedsASignedInUserAndAKnownPlan() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val listener = RecordingListener()

        // The first call has no signed-in user and the second has a user but an unknown plan. Each
        // must fail with its own message, in that order.
        RazorpayPaymentHelper(activity).startPayment("monthly", listener)
        TestSupport.signUp("buyer@example.com")
        RazorpayPaymentHelper(activity).startPayment("weekly", listener)

        assertEquals(listOf("Login required. Please login again.", "Invalid plan selected."), listener.failures)
        // No loading flag was reported, so both checks reject the request before any loading state
        // is announced.
        assertTrue(listener.loading.isEmpty())
    }

    @Test
    fun fcmTokenIsSavedOncePerUserAndNotWithoutOne() {
        // This runs before anyone signs in, so no token document may be written.
        FcmTokenHelper.fetchAndSaveToken(context)
        TestSupport.idle()
        val user = TestSupport.signUp("token@example.com")
        assertTrue(TestSupport.docs("users/${user.uid}/fcm_tokens").isEmpty())

        FcmTokenHelper.fetchAndSaveToken(context)
        TestSupport.idle()
        val saved = TestSupport.docs("users/${user.uid}/fcm_tokens").single()
        // The document id equals the token it stores, so the token itself is the key under
        // users/<uid>/fcm_tokens.
        assertEquals(saved.id, saved.getString("token"))
        assertEquals("android", saved.getString("platform"))

        // Once the saved document is deleted, a further fetch leaves the collection empty, so the
        // helper does not write the token a second time for the same user.
        TestSupport.ref("users/${user.uid}/fcm_tokens/${saved.id}").delete()
        FcmTokenHelper.fetchAndSaveToken(context)
        TestSupport.idle()
        assertTrue(TestSupport.docs("users/${user.uid}/fcm_tokens").isEmpty())
    }

    @Test
    fun savedLanguageWrapsTheContextAndEnglishIsTheDefault() {
        // With nothing saved, the language falls back to "en", and the wrapped context's first
        // locale agrees.
        assertEquals("en", LanguageManager.getSavedLanguage(context))
        assertEquals("en", LanguageManager.wrapContext(context).resources.configuration.locales[0].language)

        LanguageManager.saveLanguage(context, "hi")
        val wrapped = LanguageManager.wrapContext(context)

        assertEquals("hi", wrapped.resources.configuration.locales[0].language)
        // Saving "hi" and wrapping also changes the JVM default locale. The next line resets it to
        // English so that later tests are not affected.
        assertEquals("hi", Locale.getDefault().language)
        Locale.setDefault(Locale.ENGLISH)
    }
}
