/*
 * Robolectric tests for the settings screen: the subscription card, checkout, notices, support
 * mail, logout, account deletion, the admin gesture and the navigation rows. Each test resets
 * TestSupport and the shared RazorpayPaymentHelper.CurrentPaymentSession, signs in and may seed
 * the user document. It then opens the activity through open(), which idles so loads finish.
 * Payment tests click a plan row to create an order and launch checkout, then feed results
 * straight into onPaymentError or onPaymentSuccess. Verification goes through FirebaseFunctions,
 * with a handler installed by the test, and assertions read back the views, the seeded store and
 * PremiumAccessHelper.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.content.Intent
import android.net.MailTo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.razorpay.Checkout
import com.razorpay.PaymentData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
        // The payment session is held outside any activity, so an order id or listener left by an
        // earlier test would otherwise carry over.
        RazorpayPaymentHelper.CurrentPaymentSession.clear()
    }

    /**
     * Takes an intent so tests can pass extras such as open_subscription_section. setup() runs
     * through resume before idling.
     */
    private fun open(intent: Intent = Intent(app, SettingsActivity::class.java)): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        TestSupport.idle()
        return activity
    }

    @Test
    fun newAccountSeesItsEmailAndTrialCard() {
        TestSupport.signUp("trial@example.com")
        val activity = open()

        assertEquals("trial@example.com", activity.text(R.id.tvSettingsSubtitle))
        assertEquals("FREE TRIAL", activity.text(R.id.tvSubscriptionBadge))
        assertEquals("90 days left in your free premium trial.", activity.text(R.id.tvSubscriptionSub))
        assertEquals("90 Days Trial", activity.text(R.id.tvPlanValue))
        // The expiry shows the trial end computed by PremiumAccessHelper, formatted with the same
        // date helper that the assertion uses.
        assertEquals(date(PremiumAccessHelper.getTrialEndMs(activity)!!), activity.text(R.id.tvExpiryValue))
        assertFalse(activity.shown(R.id.cardExpiredBanner))
        // Full alpha marks the search row as usable; an expired account dims it to 0.58.
        assertEquals(1f, activity.findViewById<View>(R.id.rowSearchCustomers).alpha)
    }

    @Test
    fun endedTrialShowsExpiredAndTurnsTheUserExpired() {
        val uid = TestSupport.signUp("late@example.com").uid
        // This trial started 91 days ago and its end is a day in the past, while status and
        // isPremium still say trial.
        TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "trial", "isPremium" to true,
            "trialStartMs" to now - 91 * day, "subscriptionEndMs" to now - day))
        val activity = open()

        assertEquals("EXPIRED", activity.text(R.id.tvSubscriptionBadge))
        assertEquals("No active plan", activity.text(R.id.tvPlanValue))
        assertEquals(date(now - day), activity.text(R.id.tvExpiryValue))
        assertTrue(activity.shown(R.id.cardExpiredBanner))
        assertEquals(0.58f, activity.findViewById<View>(R.id.rowSearchCustomers).alpha)
        // Opening the screen writes the expiry back: status becomes expired and isPremium false in
        // the user document.
        assertEquals("expired", TestSupport.doc("users/$uid").getString("subscriptionStatus"))
        assertEquals(false, TestSupport.doc("users/$uid").getBoolean("isPremium"))

        // With no access, the search row starts no activity, so click returns null, and it shows
        // the premium dialog instead.
        assertNull(activity.click(R.id.rowSearchCustomers))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun paidPlanShowsActiveWithItsPlanAndEnd() {
        val uid = TestSupport.signUp("paid@example.com").uid
        TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "active", "planType" to "monthly", "isPremium" to true,
            "subscriptionStartMs" to now - day, "subscriptionEndMs" to now + 29 * day))
        val activity = open()

        assertEquals("ACTIVE", activity.text(R.id.tvSubscriptionBadge))
        assertEquals("Monthly", activity.text(R.id.tvPlanValue))
        assertEquals(date(now + 29 * day), activity.text(R.id.tvExpiryValue))
        assertFalse(activity.shown(R.id.cardExpiredBanner))
        assertTrue(PremiumAccessHelper.isPaidPremiumActive(activity))

        // An end of Long.MAX_VALUE is shown as Auto renew rather than as a date.
        TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "active", "planType" to "yearly", "isPremium" to true,
            "subscriptionStartMs" to now - day, "subscriptionEndMs" to Long.MAX_VALUE))
        val renewing = open()
        assertEquals("Yearly", renewing.text(R.id.tvPlanValue))
        assertEquals("Auto renew", renewing.text(R.id.tvExpiryValue))
    }

    @Test
    fun planRowsMakeAnOrderOpenCheckoutAndPayNothing() {
        TestSupport.signUp("buyer@example.com")
        val activity = open()

        // Both plan rows go through the same sequence. The row is disabled with a progress
        // subtitle, an order is created, checkout is launched and the row is restored.
        for ((row, sub, plan) in listOf(Triple(R.id.rowPlanMonthly, R.id.tvPlanMonthlySub, "monthly"),
                Triple(R.id.rowPlanYearly, R.id.tvPlanYearlySub, "yearly"))) {
            activity.findViewById<View>(row).performClick()
            assertEquals("Opening secure payment...", activity.text(sub))
            assertFalse(activity.findViewById<View>(row).isEnabled)
            // Before idling, the order request is still pending, which is why the row is disabled
            // and the subtitle changed.
            TestSupport.idle()

            val checkout = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.razorpay.CheckoutActivity", checkout.intent.component!!.className)
            val options = org.json.JSONObject(checkout.intent.getStringExtra("OPTIONS")!!)
            // Razorpay amounts are in paise, so 9900 is ₹99 and 89100 is ₹891, the yearly price
            // shown in the plan title.
            assertEquals(if (plan == "monthly") 9900 else 89100, options.getInt("amount"))
            assertEquals("INR", options.getString("currency"))
            // The order id sent to checkout is the one kept in the session, so a later result can
            // be matched to it.
            assertEquals(RazorpayPaymentHelper.CurrentPaymentSession.pendingOrderId, options.getString("order_id"))
            assertEquals(plan, RazorpayPaymentHelper.CurrentPaymentSession.pendingPlanType)
            assertTrue(RazorpayPaymentHelper.CurrentPaymentSession.pendingOrderId.startsWith("order_"))
            assertTrue(activity.findViewById<View>(row).isEnabled)
            assertEquals(1f, activity.findViewById<View>(R.id.rowPlanMonthly).alpha)
            assertEquals(1f, activity.findViewById<View>(R.id.rowPlanYearly).alpha)
            assertFalse(activity.text(sub).startsWith("Opening"))
        }
        // Launching checkout grants nothing: the account stays on its trial until a payment is
        // verified.
        assertFalse(PremiumAccessHelper.isPaidPremiumActive(activity))
        assertEquals("FREE TRIAL", activity.text(R.id.tvSubscriptionBadge))
    }

    /** What Razorpay's checkout hands back after a payment (its setters are package-private). */
    private fun paymentData(orderId: String) = PaymentData().apply {
        for ((setter, value) in listOf("setOrderId" to orderId, "setSignature" to "signature_1")) {
            // Calls each package-private setter by reflection, with isAccessible lifting the
            // access check, to build the PaymentData that checkout would return.
            PaymentData::class.java.getDeclaredMethod(setter, String::class.java).apply { isAccessible = true }.invoke(this, value)
        }
    }

    @Test
    fun checkoutResultIsCancelledRefusedByTheStandInOrConfirmedByTestCode() {
        val uid = TestSupport.signUp("buyer@example.com").uid
        val activity = open()
        activity.click(R.id.rowPlanYearly)
        // A cancellation clears the pending order id to an empty string and shows a toast.
        activity.onPaymentError(Checkout.PAYMENT_CANCELED, null, null)
        assertEquals("Payment cancelled or failed.", ShadowToast.getTextOfLatestToast())
        assertEquals("", RazorpayPaymentHelper.CurrentPaymentSession.pendingOrderId)

        activity.click(R.id.rowPlanYearly)
        val orderId = RazorpayPaymentHelper.CurrentPaymentSession.pendingOrderId
        // With no handler installed for verifyRazorpayPayment, the success callback is not
        // verified and premium stays off.
        activity.onPaymentSuccess("pay_1", paymentData(orderId))
        TestSupport.idle()
        assertEquals("Payment could not be verified.", ShadowToast.getTextOfLatestToast())
        assertFalse(PremiumAccessHelper.isPaidPremiumActive(activity))

        // Only test code confirms a payment: it plays the server's part here.
        val end = now + 365 * day
        FirebaseFunctions.setHandlerForTest("verifyRazorpayPayment") { data ->
            assertEquals(mapOf("orderId" to orderId, "paymentId" to "pay_1", "signature" to "signature_1"), data)
            TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "active", "planType" to "yearly", "isPremium" to true,
                "subscriptionStartMs" to now, "subscriptionEndMs" to end, "gatewayOrderId" to orderId, "gatewayPaymentId" to "pay_1"))
            // The returned map supplies the plan and end date that the activity shows in its
            // confirmation dialog.
            mapOf("planType" to "yearly", "subscriptionStartMs" to now, "subscriptionEndMs" to end, "orderId" to orderId, "paymentId" to "pay_1")
        }
        activity.onPaymentSuccess("pay_1", paymentData(orderId))
        TestSupport.idle()

        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // The dialog names the plan and the end date that came back from the verification call.
        assertEquals("Yearly Plan is now active.\n\nValid till: ${date(end)}", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("ACTIVE", activity.text(R.id.tvSubscriptionBadge))
        assertTrue(PremiumAccessHelper.isPaidPremiumActive(activity))
        assertEquals("pay_1", PremiumAccessHelper.getPremiumGatewayPaymentId(activity))
        // After a verified payment, the session's listener is cleared.
        assertNull(RazorpayPaymentHelper.CurrentPaymentSession.listener)
    }

    @Test
    fun marathiAndGujaratiTextsAreInTheirOwnScripts() {
        val uid = TestSupport.signUp("late@example.com").uid
        TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "trial", "isPremium" to true,
            "trialStartMs" to now - 91 * day, "subscriptionEndMs" to now - day))
        // The saved language applies when the next activity is created, so each open() after a
        // save renders in that language.
        LanguageManager.saveLanguage(app, "mr")
        val marathi = open()
        assertEquals("कस्टमर स्मार्ट सर्च अनलॉक करण्यासाठी अपग्रेड करा.", marathi.text(R.id.tvExpiredSub))
        // The yearly price of ₹891 matches the 89100 paise sent to checkout.
        assertEquals("वार्षिक प्लॅन • ₹891", marathi.text(R.id.tvPlanYearlyTitle))
        assertEquals("तुमची प्रीमियम ऍक्सेस सध्या निष्क्रिय आहे.", marathi.text(R.id.tvSubscriptionSub))

        LanguageManager.saveLanguage(app, "gu")
        val gujarati = open()
        gujarati.click(R.id.rowPlanYearly)
        val orderId = RazorpayPaymentHelper.CurrentPaymentSession.pendingOrderId
        FirebaseFunctions.setHandlerForTest("verifyRazorpayPayment") {
            mapOf("planType" to "yearly", "subscriptionStartMs" to now, "subscriptionEndMs" to now + day, "orderId" to orderId, "paymentId" to "pay_1")
        }
        gujarati.onPaymentSuccess("pay_1", paymentData(orderId))
        TestSupport.idle()
        assertEquals("પ્રીમિયમ સક્રિય થયું", latestDialog().findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Sets the JVM default locale back to English so the tests that follow read English texts.
        Locale.setDefault(Locale.ENGLISH)
    }

    /** Lets the smooth scroll end; Robolectric draws no frames, so the scroller is read once here. */
    private fun scrollOf(activity: Activity): Int {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = activity.findViewById<NestedScrollView>(R.id.settingsRoot)
        // computeScroll moves the scroller's current position into scrollY.
        root.computeScroll()
        return root.scrollY
    }

    @Test
    fun manageAndOpeningWithTheSubscriptionExtraScrollToThePlans() {
        TestSupport.signUp("scroll@example.com")
        val upgrade = open(Intent(app, SettingsActivity::class.java).putExtra("open_subscription_section", true))
        val plansTop = upgrade.findViewById<View>(R.id.rowPlanMonthly).top
        // A positive top keeps the scroll assertion meaningful, because a zero top would also
        // match an unscrolled view.
        assertTrue(plansTop > 0)
        assertEquals(plansTop, scrollOf(upgrade))

        val plain = open()
        // Without the extra, the screen stays at the top until the manage button is pressed.
        assertEquals(0, scrollOf(plain))
        plain.findViewById<View>(R.id.btnManageSubscription).performClick()
        assertEquals(plansTop, scrollOf(plain))
    }

    @Test
    fun noticeCenterBadgeShowsNewUntilTheNoticeIsRead() {
        TestSupport.signUp("badge@example.com")
        TestSupport.seed("app_updates/n1", mapOf("title" to "Hello", "message" to "x", "isActive" to true, "createdAt" to 1L))
        // n2 is scheduled a day ahead, so only n1 counts as the latest notice.
        TestSupport.seed("app_updates/n2", mapOf("title" to "Soon", "message" to "x", "isActive" to true,
            "scheduledAtMs" to now + day, "createdAt" to 2L))
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        TestSupport.idle()
        val activity = controller.get()
        assertTrue(activity.shown(R.id.tvNoticeCenterBadge))
        assertEquals("NEW", activity.text(R.id.tvNoticeCenterBadge))

        // Marking n1 read is enough to clear the badge, since n2 is not yet due.
        NoticeReadHelper.markLatestReadEverywhere(activity, "n1")
        // Pausing and resuming makes the screen check the read state again.
        controller.pause().resume()
        TestSupport.idle()
        assertFalse(activity.shown(R.id.tvNoticeCenterBadge))
    }

    @Test
    fun supportSheetWritesAMailForEachKind() {
        TestSupport.signUp("help@example.com")
        val activity = open()

        for ((row, subject) in listOf(R.id.rowSupportGeneral to "CreditShield General Support",
                R.id.rowSupportPayment to "CreditShield Payment Issue", R.id.rowSupportRefund to "CreditShield Refund Request")) {
            // The sheet is reopened for each kind because picking a row dismisses it.
            activity.click(R.id.rowContactSupport)
            val sheet = ShadowDialog.getLatestDialog()
            sheet.findViewById<View>(row).performClick()
            TestSupport.idle()
            assertFalse(sheet.isShowing)

            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Contact support", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            val mailTo = MailTo.parse(mail.dataString!!)
            assertEquals("support@mail.example", mailTo.to)
            // A trial account has no order, so the subject carries the Free Trial status and
            // no-order-id.
            assertEquals("$subject - Free Trial - no-order-id", mailTo.subject)
            // The body puts the account email on its own line.
            assertTrue(mailTo.body.contains("E-mail: help@example.com\n"))
        }
    }

    @Test
    fun logoutSignsOutAndOpensLogin() {
        TestSupport.signUp("bye@example.com")
        val activity = open()

        // click returns the started intent, which here is the login screen.
        val login = activity.click(R.id.rowLogout)!!

        assertEquals(MainActivity::class.java.name, login.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteAccountNeedsDeleteThenRemovesTheDataAndTheAccount() {
        val uid = TestSupport.signUp("gone@example.com").uid
        TestSupport.seed("users/$uid", mapOf("fullName" to "Gone"))
        // Seeds the account's own documents: its nested ledger and token collections and its entry
        // under a shared customer. It also seeds another user's data that must survive.
        TestSupport.seed("users/$uid/my_customers/9000000001", mapOf("customerName" to "A"))
        TestSupport.seed("users/$uid/my_customers/9000000001/ledger/l1", mapOf("amount" to 10.0))
        TestSupport.seed("users/$uid/fcm_tokens/t1", mapOf("token" to "t1"))
        TestSupport.seed("customers/9000000001", mapOf("customerName" to "A"))
        TestSupport.seed("customers/9000000001/entries/$uid", mapOf("dueAmount" to 10.0))
        TestSupport.seed("customers/9000000001/entries/other", mapOf("dueAmount" to 5.0))
        TestSupport.seed("users/other", mapOf("fullName" to "Other"))
        // A photo under the account's storage path in filesDir, which deletion must remove as
        // well.
        val photo = File(app.filesDir, "firebase-storage/users/$uid/customers/9000000001/profile_1.jpg")
        photo.parentFile!!.mkdirs()
        photo.writeBytes(byteArrayOf(1))
        // A saved notice id that deletion is expected to wipe from local preferences.
        app.getSharedPreferences("latest_notice_prefs", 0).edit().putString("last_seen_notice_id", "n1").commit()
        val activity = open()

        activity.click(R.id.rowDeleteAccount)
        val dialog = ShadowDialog.getLatestDialog()
        val confirm = dialog.findViewById<EditText>(R.id.etConfirmDelete)
        // Empty, lower-case and mixed-case input are each refused with an error on the field. The
        // dialog stays open and the user document stays intact.
        for (typed in listOf("", "delete", "Delete")) {
            confirm.setText(typed)
            dialog.findViewById<View>(R.id.btnConfirmDelete).performClick()
            assertEquals("Type DELETE to confirm", confirm.error.toString())
            assertTrue(dialog.isShowing)
        }
        assertTrue(TestSupport.doc("users/$uid").exists())

        // Surrounding spaces are trimmed, so " DELETE " is accepted.
        confirm.setText(" DELETE ")
        dialog.findViewById<View>(R.id.btnConfirmDelete).performClick()
        TestSupport.idle()

        assertEquals("Account deleted successfully", ShadowToast.getTextOfLatestToast())
        assertFalse(TestSupport.doc("users/$uid").exists())
        assertTrue(TestSupport.docs("users/$uid/my_customers").isEmpty())
        assertTrue(TestSupport.docs("users/$uid/my_customers/9000000001/ledger").isEmpty())
        assertTrue(TestSupport.docs("users/$uid/fcm_tokens").isEmpty())
        // Only the account's own entry is removed from the shared customer, and the other owner's
        // entry stays.
        assertEquals(listOf("other"), TestSupport.docs("customers/9000000001/entries").map { it.id })
        assertTrue(TestSupport.doc("users/other").exists())
        assertFalse(photo.exists())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing in again with the old credentials leaves no current user, so the account itself
        // is gone.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gone@example.com", "secret123")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(app.getSharedPreferences("latest_notice_prefs", 0).contains("last_seen_notice_id"))

        val login = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, login.component!!.className)
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK, which clears the back stack.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fiveQuickHeaderTapsOpenTheAdminPanelOnlyForTheAdmin() {
        TestSupport.signUp("shop@example.com")
        val shop = open()
        // Five taps from a non-admin account give a toast and open nothing.
        repeat(5) { shop.findViewById<View>(R.id.settingsHeaderCard).performClick() }
        assertEquals("Access denied. Admin only.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(shop).nextStartedActivity)

        TestSupport.signUp("admin@mail.example")
        val admin = open()
        // For the admin account, four taps are not enough and the fifth opens the admin panel.
        repeat(4) { admin.findViewById<View>(R.id.settingsHeaderCard).performClick() }
        assertNull(shadowOf(admin).nextStartedActivity)
        admin.findViewById<View>(R.id.settingsHeaderCard).performClick()
        assertEquals("Opening admin panel", ShadowToast.getTextOfLatestToast())
        assertEquals(AdminActivity::class.java.name, shadowOf(admin).nextStartedActivity.component!!.className)
    }

    @Test
    fun rowsOpenTheirScreens() {
        TestSupport.signUp("rows@example.com")
        val activity = open()

        // Each row opens its own screen: click returns the started intent, and its class name is
        // compared.
        for ((row, screen) in listOf(R.id.rowMyProfile to MyProfileActivity::class.java, R.id.rowSearchCustomers to SearchCustomerActivity::class.java,
                R.id.rowMyCustomers to MyCustomersActivity::class.java, R.id.rowNoticeCenter to NoticeCenterActivity::class.java,
                R.id.rowAboutApp to AboutActivity::class.java, R.id.rowPrivacyPolicy to PrivacyPolicyActivity::class.java,
                R.id.rowRefundPolicy to RefundPolicyActivity::class.java, R.id.rowTermsConditions to TermsConditionsActivity::class.java)) {
            assertEquals(screen.name, activity.click(row)!!.component!!.className)
        }

        // The language row opens a bottom sheet rather than a screen.
        activity.click(R.id.rowLanguage)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is com.google.android.material.bottomsheet.BottomSheetDialog && sheet.isShowing)
    }
}
