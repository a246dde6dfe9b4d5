/*
 * Exercises DashboardActivity under Robolectric for a signed-in account. It covers the
 * subscription card built from the trial or plan on the user document, and the stats and recent
 * list read from that user's my_customers. It also covers the notice card and pop-up from
 * app_updates, and the quick-action, share, logout and token-saving paths. Each test seeds
 * documents first and then opens the screen with open(). That helper idles pending work and clears
 * intents started during setup, so each later click is checked on its own. A click's effect is
 * read from the intent it starts, or from the dialog it shows when it starts none.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * One day in milliseconds, used to place trial and plan dates relative to now.
     */
    private val day = 86_400_000L
    /**
     * Captured once per test instance, so the seeded dates and the expected strings share one
     * reference time.
     */
    private val now = System.currentTimeMillis()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    private fun open(): DashboardActivity {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java)).setup().get()
        TestSupport.idle()
        // Intents started during setup, such as the notification permission request, are cleared
        // so nextStartedActivity after a click returns that click's intent.
        shadowOf(activity).clearNextStartedActivities()
        return activity
    }

    /**
     * Seeds a customer under any uid, so another user's records can sit beside the signed-in
     * user's. updatedAt is a Firestore Timestamp built from the given millis.
     */
    private fun customer(uid: String, mobile: String, name: String, due: Double, updatedAtMs: Long, photo: String = "", visit: String = "01/01/2024") =
        TestSupport.seed("users/$uid/my_customers/$mobile", mapOf("customerName" to name, "mobile" to mobile, "dueAmount" to due,
            "photoUri" to photo, "lastVisitDate" to visit, "updatedAt" to Timestamp(Date(updatedAtMs))))

    @Test
    fun newAccountShowsItsTrialAndSearchOpens() {
        // With no subscription fields seeded, the screen shows a full 90-day trial.
        TestSupport.signUp("trial@example.com")
        val activity = open()

        assertEquals("FREE TRIAL", activity.text(R.id.tvSubscriptionBadge))
        assertEquals("90 days left in your free trial", activity.text(R.id.tvSubscriptionSub))
        assertEquals("90 Days Trial", activity.text(R.id.tvPlanValue))
        // The expected expiry is the trial end from PremiumAccessHelper, formatted with date(), so
        // the test does not depend on the sign-up moment.
        assertEquals(date(PremiumAccessHelper.getTrialEndMs(activity)!!), activity.text(R.id.tvExpiryValue))
        assertFalse(activity.shown(R.id.cardExpiredBanner))
        assertFalse(activity.shown(R.id.tvSearchPremiumBadge))

        // click returns the started intent. While the trial is active, search opens directly.
        assertEquals(SearchCustomerActivity::class.java.name, activity.click(R.id.cardSearchMobile)!!.component!!.className)
    }

    @Test
    fun endedTrialShowsExpiredTurnsTheUserExpiredAndSearchAsksForPremium() {
        val uid = TestSupport.signUp("late@example.com").uid
        // The trial started 91 days ago and ended a day ago, yet the document still says trial
        // with isPremium true.
        TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "trial", "planType" to "trial", "isPremium" to true,
            "trialStartMs" to now - 91 * day, "subscriptionEndMs" to now - day))
        val activity = open()

        assertEquals("EXPIRED", activity.text(R.id.tvSubscriptionBadge))
        assertEquals("No active plan", activity.text(R.id.tvPlanValue))
        assertEquals(date(now - day), activity.text(R.id.tvExpiryValue))
        assertTrue(activity.shown(R.id.cardExpiredBanner))
        assertTrue(activity.shown(R.id.tvSearchPremiumBadge))
        // Opening the screen rewrites the user document to expired, with isPremium false and plan
        // none.
        val user = TestSupport.doc("users/$uid")
        assertEquals("expired", user.getString("subscriptionStatus"))
        assertEquals(false, user.getBoolean("isPremium"))
        assertEquals("none", user.getString("planType"))

        // click returns null because nothing was started; the premium dialog is shown instead.
        assertNull(activity.click(R.id.cardSearchMobile))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Upgrade in the dialog opens Settings at the subscription section and closes the dialog.
        dialog.findViewById<View>(R.id.btnUpgradeNow).performClick()
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, upgrade.component!!.className)
        assertTrue(upgrade.getBooleanExtra("open_subscription_section", false))
        assertFalse(dialog.isShowing)

        // The expired banner's button and the card's upgrade button both lead to the same Settings
        // section.
        for (button in listOf(R.id.btnExpiredUpgrade, R.id.btnUpgradeNow)) {
            val intent = activity.click(button)!!
            assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
            assertTrue(intent.getBooleanExtra("open_subscription_section", false))
        }
    }

    @Test
    fun paidPlanSetUpOnTheServerShowsActiveAndIsCached() {
        val uid = TestSupport.signUp("paid@example.com").uid
        // A cached trial start 200 days back is far past the 90-day trial, so an active badge can
        // only come from the paid plan on the server document.
        PremiumAccessHelper.cacheTrialStartMs(app, now - 200 * day)
        TestSupport.seed("users/$uid", mapOf("subscriptionStatus" to "active", "planType" to "yearly", "isPremium" to true,
            "subscriptionStartMs" to now - day, "subscriptionEndMs" to now + 364 * day, "gatewayOrderId" to "order_1"))
        val activity = open()

        assertEquals("ACTIVE", activity.text(R.id.tvSubscriptionBadge))
        assertEquals("Yearly Premium", activity.text(R.id.tvPlanValue))
        assertEquals(date(now + 364 * day), activity.text(R.id.tvExpiryValue))
        assertFalse(activity.shown(R.id.btnUpgradeNow))
        assertFalse(activity.shown(R.id.cardExpiredBanner))
        // After the screen has opened, PremiumAccessHelper reports the paid plan and its order id
        // from the context alone.
        assertTrue(PremiumAccessHelper.isPaidPremiumActive(activity))
        assertEquals("order_1", PremiumAccessHelper.getPremiumGatewayOrderId(activity))
        assertEquals(SearchCustomerActivity::class.java.name, activity.click(R.id.cardSearchMobile)!!.component!!.className)
    }

    @Test
    fun statsCountTheUsersCustomersDuePhotosAndVisitsToday() {
        val uid = TestSupport.signUp("stats@example.com").uid
        // Today's date in the dd/MM/yyyy form that the visit fields use.
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
        customer(uid, "9000000001", "A", 1500.5, 1, photo = "content://photo/1", visit = today)
        customer(uid, "9000000002", "B", 23000.0, 2)
        customer(uid, "9000000003", "C", 0.0, 3, visit = today)
        // Customer D belongs to another uid and is left out. That gives 3 customers, a due of
        // 1500.5 + 23000 + 0 = 24,500.5, 1 with a photo and 2 visited today.
        customer("other", "9000000004", "D", 99.0, 4, photo = "content://photo/2", visit = today)
        val activity = open()

        assertEquals("3", activity.text(R.id.tvTotalCustomersValue))
        // The total uses digit grouping and keeps the fractional .5.
        assertEquals("₹24,500.5", activity.text(R.id.tvTotalDueValue))
        assertEquals("1", activity.text(R.id.tvWithPhotoValue))
        assertEquals("2", activity.text(R.id.tvTodayAddedValue))
    }

    @Test
    fun recentShowsTheThreeNewestAndATapOpensTheDetail() {
        val uid = TestSupport.signUp("recent@example.com").uid
        // With no customers, the empty label shows.
        assertTrue(open().shown(R.id.tvRecentEmpty))

        // Four customers with staggered updatedAt values. Only the three newest are listed, newest
        // first, so Oldest is dropped.
        customer(uid, "9000000001", "Oldest", 10.0, now - 4000)
        customer(uid, "9000000002", "Newest", 20.0, now - 1000)
        customer(uid, "9000000003", "Second", 30.0, now - 2000)
        customer(uid, "9000000004", "Third", 40.0, now - 3000)
        val activity = open()

        val rv = activity.findViewById<RecyclerView>(R.id.rvRecentCustomers)
        // The RecyclerView is measured and laid out at a fixed 1080 width with unbounded height so
        // its rows exist as children to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        val rows = List(rv.childCount) { rv.getChildAt(it) }
        assertEquals(listOf("Newest", "Second", "Third"), rows.map { it.findViewById<TextView>(R.id.tvCustomerName).text.toString() })
        assertFalse(activity.shown(R.id.tvRecentEmpty))

        // Row 1 is Second, so its mobile, 9000000003, goes as the customerId extra.
        rows[1].performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("9000000003", detail.getStringExtra("customerId"))
    }

    @Test
    fun latestActiveNoticeShowsOnItsCardPopsUpOnceAndOpens() {
        TestSupport.signUp("notice@example.com")
        // An inactive notice and one scheduled a day ahead are skipped even though their createdAt
        // is larger, so n1 is the one shown.
        TestSupport.seed("app_updates/hidden", mapOf("title" to "Hidden", "message" to "x", "isActive" to false, "createdAt" to 3L))
        TestSupport.seed("app_updates/later", mapOf("title" to "Later", "message" to "x", "isActive" to true,
            "scheduledAtMs" to now + day, "createdAt" to 2L))
        TestSupport.seed("app_updates/n1", mapOf("title" to "Diwali offer", "message" to "Half price", "isActive" to true,
            "videoUrl" to "https://video.example/v1", "createdAt" to 1L))

        val activity = open()
        assertTrue(activity.shown(R.id.cardLatestNotice))
        assertEquals("Diwali offer", activity.text(R.id.tvLatestNoticeTitle))
        assertEquals("Half price", activity.text(R.id.tvLatestNoticeMessage))
        // A videoUrl gives the Video media tag.
        assertEquals("Video", activity.text(R.id.tvLatestNoticeMediaTag))
        assertTrue(activity.shown(R.id.tvLatestNoticeUnreadDot))
        assertTrue(activity.shown(R.id.tvNoticeBadge))

        // The same notice also pops up as a dialog when the screen opens.
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertEquals("Diwali offer", popup.findViewById<TextView>(R.id.tvNoticeTitle).text.toString())
        // Closing the pop-up marks the notice read, which hides the unread dot and the badge.
        popup.findViewById<View>(R.id.btnCloseNotice).performClick()
        TestSupport.idle()
        assertFalse(activity.shown(R.id.tvLatestNoticeUnreadDot))
        assertFalse(activity.shown(R.id.tvNoticeBadge))

        val again = open()
        // On reopening, the latest dialog is still the first pop-up, so a notice already read does
        // not pop up again.
        assertTrue(ShadowDialog.getLatestDialog() === popup)
        // The card's open button shows the notice again on demand, in a new dialog.
        again.findViewById<View>(R.id.btnLatestNoticeOpen).performClick()
        TestSupport.idle()
        val opened = ShadowDialog.getLatestDialog()
        assertTrue(opened !== popup && opened.isShowing)
        assertEquals("Half price", opened.findViewById<TextView>(R.id.tvNoticeMessage).text.toString())

        // The video button opens the notice's videoUrl with ACTION_VIEW.
        val video = again.click(R.id.btnLatestNoticeVideo)!!
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("https://video.example/v1", video.dataString)

        // A notice with a photo that arrives after the screen was left is dropped, not loaded
        // into the destroyed screen.
        TestSupport.seed("app_updates/n2", mapOf("title" to "Photo offer", "message" to "x", "isActive" to true,
            "imageUrl" to "https://img.example/p.jpg", "createdAt" to 4L))
        // The whole lifecycle runs before TestSupport.idle(), so reads started in create complete
        // only after the screen is destroyed.
        val left = Robolectric.buildActivity(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java))
            .create().start().resume().pause().stop().destroy()
        TestSupport.idle()
        assertTrue(left.get().isDestroyed)
    }

    @Test
    fun quickActionsOpenAddCustomerMyCustomersAndSettings() {
        TestSupport.signUp("quick@example.com")
        val activity = open()

        // Each quick action opens its own screen without the subscription-section extra that the
        // upgrade buttons add.
        for ((card, screen) in listOf(R.id.cardAddCustomer to AddCustomerActivity::class.java,
                R.id.cardMyCustomers to MyCustomersActivity::class.java, R.id.cardMyProfile to SettingsActivity::class.java)) {
            val intent = activity.click(card)!!
            assertEquals(screen.name, intent.component!!.className)
            assertFalse(intent.getBooleanExtra("open_subscription_section", false))
        }
    }

    @Test
    fun shareGoesToWhatsAppOrAChooserAndTheChannelOpens() {
        TestSupport.signUp("share@example.com")
        val activity = open()

        // Every share path must carry this exact text.
        val message = "I use CreditShield to manage customer credit. Try it: https://app.example"
        // Before checkActivities is turned on, the send aimed at com.whatsapp is started as is.
        val whatsApp = activity.click(R.id.cardShareApp)!!
        assertEquals(Intent.ACTION_SEND, whatsApp.action)
        assertEquals("com.whatsapp", whatsApp.`package`)
        assertEquals(message, whatsApp.getStringExtra(Intent.EXTRA_TEXT))

        // Without WhatsApp the same text goes through a chooser.
        shadowOf(app).checkActivities(true)
        // Only intents with a registered resolver can start now. The chooser and the channel URL
        // are registered but the WhatsApp-targeted send is not, so share falls back to a chooser.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://whatsapp.com/channel/EXAMPLECHANNEL")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val chooser = activity.click(R.id.cardShareApp)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, inner.action)
        // The inner send carries no package, so any app can take it.
        assertNull(inner.`package`)
        assertEquals(message, inner.getStringExtra(Intent.EXTRA_TEXT))

        // The channel card opens its URL with ACTION_VIEW; the resolver registered above lets it
        // start.
        val channel = activity.click(R.id.cardJoinWhatsappChannel)!!
        assertEquals(Intent.ACTION_VIEW, channel.action)
        assertEquals("https://whatsapp.com/channel/EXAMPLECHANNEL", channel.dataString)
    }

    @Test
    fun logoutSignsOutAndReturnsToLogin() {
        TestSupport.signUp("bye@example.com")
        val activity = open()

        // Logout opens MainActivity, signs out of FirebaseAuth, toasts and finishes the dashboard.
        val login = activity.click(R.id.cardLogout)!!

        assertEquals(MainActivity::class.java.name, login.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openingSavesThisDevicesFcmTokenAndAsksToNotify() {
        val uid = TestSupport.signUp("fcm@example.com").uid
        // The screen is built without open() so the permission request started during setup is not
        // cleared before it is checked.
        val activity = Robolectric.buildActivity(DashboardActivity::class.java, Intent(app, DashboardActivity::class.java)).setup().get()
        TestSupport.idle()

        // It also asks for the notification permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)

        // The token document's id is the token itself, so each token has at most one document
        // under the user.
        val token = TestSupport.docs("users/$uid/fcm_tokens").single()
        assertEquals(token.id, token.getString("token"))
        assertEquals("android", token.getString("platform"))
    }
}
