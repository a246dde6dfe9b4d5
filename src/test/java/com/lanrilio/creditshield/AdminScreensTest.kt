package com.lanrilio.creditshield

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {

    /**
     * now is taken once per test instance, so every seeded time is an offset from the moment the
     * class was built.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    /**
     * There is one user per status. t1 is on a trial that ends in 80 days, p1 is on a paid monthly
     * plan with gateway ids, and e1 has an expired trial. Their createdAt values are 3000, 2000
     * and 1000, and the list test expects rows in that order.
     */
    private fun seedUsers() {
        TestSupport.seed("users/t1", mapOf("fullName" to "Ravi Kumar", "email" to "ravi@example.com", "mobile" to "9876500001",
            "shopName" to "Ravi Stores", "city" to "Pune", "subscriptionStatus" to "trial", "planType" to "trial", "isPremium" to true,
            "trialStartMs" to now - 10 * day, "trialEndMs" to now + 80 * day, "subscriptionEndMs" to now + 80 * day, "createdAt" to 3000L))
        TestSupport.seed("users/p1", mapOf("fullName" to "Sita Devi", "email" to "sita@example.com", "mobile" to "9876500002",
            "shopName" to "Sita General", "city" to "Surat", "subscriptionStatus" to "active", "planType" to "monthly", "isPremium" to true,
            "subscriptionStartMs" to now - 5 * day, "subscriptionEndMs" to now + 25 * day,
            "gatewayOrderId" to "order_p1", "gatewayPaymentId" to "pay_p1", "createdAt" to 2000L))
        TestSupport.seed("users/e1", mapOf("fullName" to "Amit Shah", "email" to "amit@example.com", "mobile" to "9876500003",
            "shopName" to "Amit Mart", "city" to "Nagpur", "subscriptionStatus" to "expired", "planType" to "none", "isPremium" to false,
            "trialEndMs" to now - 5 * day, "createdAt" to 1000L))
    }

    private fun openAdmin(): AdminActivity {
        // The admin address is signed in before the activity is built, because the gate test shows
        // that any other account is refused.
        TestSupport.signUp("admin@mail.example")
        val activity = Robolectric.buildActivity(AdminActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AdminActivity::class.java)).setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * Returns the layoutUserRowRoot inside the first row whose texts include the name. That is the
     * view the click and long-click handlers are exercised through.
     */
    private fun userRow(activity: AdminActivity, name: String): View =
        rows(activity.findViewById(R.id.rvUsers)).first { name in texts(it) }.findViewById(R.id.layoutUserRowRoot)

    private fun confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children in index order. Returns null if there is none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun adminGateRefusesOthersAndOpensForTheAdminAddress() {
        TestSupport.signUp("shop@example.com")
        // Both admin screens refuse a non-admin account in the same way: they finish at once and
        // show the same toast.
        for (screen in listOf(AdminActivity::class.java, AdminDisputeReportsActivity::class.java)) {
            val refused = Robolectric.buildActivity(screen).setup().get()
            assertTrue(refused.isFinishing)
            assertEquals("Access denied. Admin only.", ShadowToast.getTextOfLatestToast())
        }

        // A mixed-case form of the admin address is accepted, so the check ignores case.
        TestSupport.signUp("Admin@Mail.Example")
        for (screen in listOf(AdminActivity::class.java, AdminDisputeReportsActivity::class.java)) {
            val opened = Robolectric.buildActivity(screen).setup().get()
            TestSupport.idle()
            assertFalse(opened.isFinishing)
        }
    }

    @Test
    fun allUsersAreListedWithTheCountsOfTheApp() {
        seedUsers()
        TestSupport.seed("customers/c1", mapOf("customerName" to "A"))
        TestSupport.seed("customers/c2", mapOf("customerName" to "B"))
        TestSupport.seed("dispute_reports/r1", mapOf("status" to "pending"))
        TestSupport.seed("dispute_reports/r2", mapOf("status" to "approved"))
        TestSupport.seed("search_logs/s1", mapOf("mobile" to "1"))

        val activity = openAdmin()

        // The second text of each row is the user's name.
        val names = rows(activity.findViewById(R.id.rvUsers)).map { texts(it)[1] }
        assertEquals(listOf("Ravi Kumar", "Sita Devi", "Amit Shah"), names)
        assertEquals("3", activity.text(R.id.tvTotalUsersValue))
        // t1 also has isPremium true, yet the counts come out as one trial, one premium and one
        // expired.
        assertEquals("1", activity.text(R.id.tvTrialUsersValue))
        assertEquals("1", activity.text(R.id.tvPremiumUsersValue))
        assertEquals("1", activity.text(R.id.tvExpiredUsersValue))
        assertEquals("2", activity.text(R.id.tvTotalCustomersValue))
        assertEquals("2", activity.text(R.id.tvTotalReportsValue))
        // The pending badge counts only reports with status pending, which is 1 of the 2.
        assertEquals("1", activity.text(R.id.tvDisputePendingBadge))
        assertEquals("1", activity.text(R.id.tvTotalSearchesValue))
        assertTrue(activity.text(R.id.tvLastUpdated).startsWith("Last updated: "))
    }

    @Test
    fun searchMatchesNameEmailMobileShopAndCity() {
        seedUsers()
        val activity = openAdmin()
        val search = activity.findViewById<TextInputEditText>(R.id.etUserEmail)

        // Each query matches exactly one user: by name, by e-mail regardless of case, by a piece
        // of the mobile number, by shop name and by city.
        for ((query, name) in listOf("sita" to "Sita Devi", "AMIT@" to "Amit Shah", "500001" to "Ravi Kumar", "general" to "Sita Devi", "nagpur" to "Amit Shah")) {
            search.setText(query)
            activity.findViewById<View>(R.id.btnSearch).performClick()
            assertEquals(query, "1", activity.text(R.id.tvUsersCount))
            assertEquals(query, listOf(name), rows(activity.findViewById(R.id.rvUsers)).map { texts(it)[1] })
        }
    }

    @Test
    fun filtersShowTrialPaidExpiredAndAll() {
        seedUsers()
        val activity = openAdmin()

        for ((button, name) in listOf(R.id.btnFilterTrial to "Ravi Kumar", R.id.btnFilterPaid to "Sita Devi", R.id.btnFilterExpired to "Amit Shah")) {
            activity.findViewById<View>(button).performClick()
            assertEquals(listOf(name), rows(activity.findViewById(R.id.rvUsers)).map { texts(it)[1] })
            // Filtering down to one user also selects that user, so the info block starts with
            // "Name: " followed by that user.
            assertEquals(name, activity.text(R.id.tvUserInfo).lines().first().removePrefix("Name: "))
        }
        activity.findViewById<View>(R.id.btnFilterAll).performClick()
        assertEquals("3", activity.text(R.id.tvUsersCount))
    }

    @Test
    fun selectingAUserShowsDetailsAndALongPressOpensThem() {
        seedUsers()
        val activity = openAdmin()

        userRow(activity, "Sita Devi").performClick()
        assertTrue(activity.text(R.id.tvUserInfo).contains("Shop name: Sita General\nCity: Surat"))
        assertTrue(activity.text(R.id.tvUserInfo).contains("Order ID: order_p1\nPayment ID: pay_p1"))
        assertEquals("Paid active", activity.text(R.id.tvStatusChip))
        assertEquals("Monthly", activity.text(R.id.tvPlanChip))
        // Refund is enabled for p1, the paid user with gateway order and payment ids.
        assertTrue(activity.findViewById<View>(R.id.btnRefund).isEnabled)

        // A long press opens the details dialog and also selects Amit Shah, which changes the
        // status chip.
        userRow(activity, "Amit Shah").performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("User details", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.startsWith("Name: Amit Shah\n"))
        assertEquals("Trial expired", activity.text(R.id.tvStatusChip))
    }

    @Test
    fun grantMonthlyThenYearlyPremiumUpdatesTheUser() {
        seedUsers()
        val activity = openAdmin()
        userRow(activity, "Ravi Kumar").performClick()

        activity.findViewById<View>(R.id.btnMonthly).performClick()
        assertEquals("Activate monthly premium for Ravi Kumar?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        confirmLatestDialog()
        val monthly = TestSupport.doc("users/t1")
        assertEquals("active", monthly.getString("subscriptionStatus"))
        assertEquals("monthly", monthly.getString("planType"))
        assertEquals(true, monthly.getBoolean("isPremium"))
        // A monthly grant spans exactly 30 days between start and end, and the yearly grant below
        // spans 365.
        assertEquals(30 * day, monthly.getLong("subscriptionEndMs")!! - monthly.getLong("subscriptionStartMs")!!)
        assertEquals("Monthly premium activated.", ShadowToast.getTextOfLatestToast())
        assertEquals("Paid active", activity.text(R.id.tvStatusChip))

        activity.findViewById<View>(R.id.btnYearly).performClick()
        confirmLatestDialog()
        val yearly = TestSupport.doc("users/t1")
        assertEquals("yearly", yearly.getString("planType"))
        assertEquals(365 * day, yearly.getLong("subscriptionEndMs")!! - yearly.getLong("subscriptionStartMs")!!)
        assertEquals("Yearly", activity.text(R.id.tvPlanChip))
        // Converting the trial user raises the premium count from 1 to 2.
        assertEquals("2", activity.text(R.id.tvPremiumUsersValue))
    }

    @Test
    fun deactivateRemovesPremium() {
        seedUsers()
        val activity = openAdmin()
        userRow(activity, "Sita Devi").performClick()

        activity.findViewById<View>(R.id.btnDeactivate).performClick()
        confirmLatestDialog()

        val user = TestSupport.doc("users/p1")
        assertEquals("expired", user.getString("subscriptionStatus"))
        assertEquals("none", user.getString("planType"))
        assertEquals(false, user.getBoolean("isPremium"))
        // Deactivation zeroes subscriptionEndMs and disables Refund. The chip then reads "Paid
        // expired".
        assertEquals(0L, user.getLong("subscriptionEndMs"))
        assertEquals("Premium deactivated.", ShadowToast.getTextOfLatestToast())
        assertEquals("Paid expired", activity.text(R.id.tvStatusChip))
        assertFalse(activity.findViewById<View>(R.id.btnRefund).isEnabled)
    }

    @Test
    fun refundRemovesPremiumAndShowsInRefundHistory() {
        seedUsers()
        val activity = openAdmin()
        userRow(activity, "Sita Devi").performClick()

        activity.findViewById<View>(R.id.btnRefund).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The reason field is found by type inside the dialog's view tree. It starts with a
        // default text that the test replaces.
        val reason = find(dialog.window!!.decorView, TextInputEditText::class.java)!!
        assertEquals("Manual refund by admin", reason.text.toString())
        reason.setText("Customer asked")
        confirmLatestDialog()

        assertEquals("Refund recorded and premium removed.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, TestSupport.doc("users/p1").getBoolean("isPremium"))
        assertFalse(activity.findViewById<View>(R.id.btnRefund).isEnabled)
        assertNotEquals("Paid active", activity.text(R.id.tvStatusChip))

        activity.findViewById<View>(R.id.btnRefundHistory).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RefundHistoryActivity::class.java.name, started.component?.className)
        val history = Robolectric.buildActivity(RefundHistoryActivity::class.java, started).setup().get()
        val row = texts(rows(history.findViewById(R.id.rvRefundHistory)).single())
        // For the monthly plan the amount shows as ₹99.00. The sixth text begins with the payment
        // id and the admin e-mail, and the rest of it is not checked.
        assertEquals(listOf("Monthly", "Refunded", "Order ID: order_p1", "Amount: ₹99.00", "Customer asked"), row.take(5))
        assertTrue(row[5].startsWith("Payment ID: pay_p1 • By: admin@mail.example • "))
        assertEquals("Refunds marked by admin • 1", history.text(R.id.tvRefundHistorySubtitle))
    }

    @Test
    fun panelButtonsOpenTheAdminScreens() {
        val activity = openAdmin()
        val targets = listOf(
            R.id.btnOpenAddNotice to AddNoticeActivity::class.java,
            R.id.btnManageNotices to ManageNoticesActivity::class.java,
            R.id.cardDisputeReports to AdminDisputeReportsActivity::class.java,
            R.id.btnRefundHistory to RefundHistoryActivity::class.java
        )
        for ((id, screen) in targets) {
            activity.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun panelRulesEmptySearchNoSelectionAndEmptyRefundHistory() {
        seedUsers()
        val activity = openAdmin()
        // Only setText is called and Search is never pressed, yet the list is expected to empty
        // and the selection to clear.
        activity.findViewById<TextInputEditText>(R.id.etUserEmail).setText("nobody-like-this")

        assertEquals("0", activity.text(R.id.tvUsersCount))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyState).visibility)
        assertEquals("No user selected. Tap a user in the list below.", activity.text(R.id.tvUserInfo))
        assertFalse(activity.findViewById<View>(R.id.btnMonthly).isEnabled)

        // Clearing the query brings the users back. Ravi has no gateway ids, so Refund stays
        // disabled for him.
        activity.findViewById<TextInputEditText>(R.id.etUserEmail).setText("")
        userRow(activity, "Ravi Kumar").performClick()
        assertFalse(activity.findViewById<View>(R.id.btnRefund).isEnabled)

        // With no refunds stored, the history screen shows its empty message, and its back arrow
        // finishes the screen.
        val history = Robolectric.buildActivity(RefundHistoryActivity::class.java).setup().get()
        TestSupport.idle()
        assertEquals("No refunds yet.", history.text(R.id.tvEmptyRefundHistory))
        history.findViewById<View>(R.id.ivBackRefundHistory).performClick()
        assertTrue(history.isFinishing)
    }

    @Test
    fun pendingDisputeReportsAreListedNewestFirst() {
        TestSupport.seed("dispute_reports/r1", mapOf("reportedShopName" to "Old Shop", "reportedOwnerName" to "Om", "reportedShopContact" to "9000000001",
            "reason" to "Wrong due", "reportedByEmail" to "a@example.com", "status" to "pending", "createdAtMs" to now - day))
        // r2 has no owner, contact, reason or reporter e-mail. Its row shows "-" for the first
        // three and falls back to reportedByUid for the reporter.
        TestSupport.seed("dispute_reports/r2", mapOf("reportedShopName" to "New Shop", "reportedByUid" to "uid9", "status" to "pending", "createdAtMs" to now))
        // r3 is already approved, so only the two pending reports are listed, newest createdAtMs
        // first.
        TestSupport.seed("dispute_reports/r3", mapOf("reportedShopName" to "Done Shop", "status" to "approved", "createdAtMs" to now))
        TestSupport.signUp("admin@mail.example")

        val activity = Robolectric.buildActivity(AdminDisputeReportsActivity::class.java).setup().get()

        val list = rows(activity.findViewById(R.id.rvDisputeReports)).map { texts(it) }
        assertEquals(listOf("Shop: New Shop", "Owner: -", "Contact: -", "Reason: -", "Reported by: uid9"), list[0].take(5))
        assertEquals(listOf("Shop: Old Shop", "Owner: Om", "Contact: 9000000001", "Reason: Wrong due", "Reported by: a@example.com"), list[1].take(5))
        assertEquals(2, list.size)
    }

    @Test
    fun approveRejectAndResolveSetTheStatusAndTheReportLeaves() {
        // With createdAtMs set to 1000, 2000 and 3000, the top row is r3, then r2, then r1, as
        // each handled report leaves the list.
        for (i in 1..3) TestSupport.seed("dispute_reports/r$i", mapOf("reportedShopName" to "Shop $i", "status" to "pending", "createdAtMs" to i * 1000L))
        TestSupport.signUp("admin@mail.example")
        val activity = Robolectric.buildActivity(AdminDisputeReportsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvDisputeReports)

        val actions = listOf(Triple(R.id.btnApproveReport, "r3", "approved"), Triple(R.id.btnRejectReport, "r2", "rejected"), Triple(R.id.btnResolveReport, "r1", "resolved"))
        for ((button, id, status) in actions) {
            rows(rv).first().findViewById<View>(button).performClick()
            TestSupport.idle()
            val report = TestSupport.doc("dispute_reports/$id")
            assertEquals(status, report.getString("status"))
            assertEquals("admin@mail.example", report.getString("reviewedBy"))
            assertEquals("Report updated.", ShadowToast.getTextOfLatestToast())
            // A handled report disappears from the list right after its button is pressed.
            assertTrue(rows(rv).none { "Shop ${id.last()}" in texts(it).first() })
        }
        // Once all three reports are handled, the empty-state text is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyReports).visibility)
    }
}
