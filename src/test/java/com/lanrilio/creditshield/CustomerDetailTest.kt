/*
 * Drives CustomerDetailActivity through Robolectric against customer data seeded for one signed-in
 * shop, and checks both what the screen shows and what it writes back. Each test seeds the
 * customer twice: under the shop's own list at users/<uid>/my_customers/<mobile>, and as that
 * shop's entry at customers/<mobile>/entries/<uid>. It then launches the screen with the mobile as
 * its customerId extra and lets pending work settle before asserting. Ledger entries, the
 * add-entry sheets, delete, call and WhatsApp intents, dispute reports and the photo preview are
 * all driven by clicks on views and dialogs. Results are read back from the views, toasts and
 * started intents, and from the stored documents.
 */
package com.lanrilio.creditshield

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomerDetailTest {

    /**
     * The mobile is the document id in both the shop's list and the cross-shop customers
     * collection, and it is also what the screen receives as its customerId extra.
     */
    private val mobile = "9876543210"
    /**
     * Set from each test's fresh sign-up, so every seeded path belongs to that account.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        // Each test starts from a reset store and a newly signed-up shop, whose profile supplies
        // the shop name, owner name and city.
        TestSupport.reset()
        uid = TestSupport.signUp("gupta@example.com").uid
        // The profile's shopName matches the name on the seeded own entry, so the own row reads
        // Gupta Traders whichever source the screen uses.
        TestSupport.seed("users/$uid", mapOf("shopName" to "Gupta Traders", "fullName" to "Ravi Gupta", "city" to "Pune"))
    }

    /** The customer in my list and my shop's entry; another shop's entry when [otherDue] is given. */
    private fun seedCustomer(due: Double = 600.0, photo: String = "", otherDue: Double? = null) {
        // The same due goes into the shop's record and into its cross-shop entry, so tests that
        // change the due can check that both stay in step.
        TestSupport.seed(
            "users/$uid/my_customers/$mobile",
            mapOf("customerName" to "Ramesh Kumar", "mobile" to mobile, "profession" to "Farmer", "professionKey" to "farmer",
                "dueAmount" to due, "lastVisitDate" to "01/05/2025", "photoUri" to photo)
        )
        // An updatedAtMs of 2000 is newer than the other shop's 1000, which is what puts this
        // entry first in the newest-first timeline.
        TestSupport.seed("customers/$mobile/entries/$uid", mapOf("ownerUid" to uid, "shopName" to "Gupta Traders", "dueAmount" to due, "updatedAtMs" to 2_000L))
        // A second shop is added only when otherDue is given, and it comes with a contact number
        // so its owner buttons have something to dial.
        if (otherDue != null) {
            TestSupport.seed(
                "customers/$mobile/entries/other1",
                mapOf("ownerUid" to "other1", "shopName" to "Sharma Store", "shopContact" to "98200 11122", "dueAmount" to otherDue, "updatedAtMs" to 1_000L)
            )
            // The other owner's profile name, Sharma Kirana, differs from the entry's shopName,
            // Sharma Store. Because of this, the tests can tell which views read the profile and
            // which read the entry.
            TestSupport.seed("users/other1", mapOf("shopName" to "Sharma Kirana", "fullName" to "Anil Sharma", "city" to "Surat"))
        }
    }

    /**
     * Opens the screen with the given id as the customerId extra, drives it to resumed with
     * setup(), and settles so the seeded reads have finished before any assertion.
     */
    private fun launch(id: String = mobile): CustomerDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CustomerDetailActivity::class.java).putExtra("customerId", id)
        return Robolectric.buildActivity(CustomerDetailActivity::class.java, intent).setup().get().also { settle() }
    }

    private fun shopRows(activity: CustomerDetailActivity) = rows(activity.findViewById(R.id.rvShopkeeperDetails))

    /** Add entry, pick the type in the chooser, type the amount and save. */
    private fun addEntry(activity: CustomerDetailActivity, choice: Int, amount: String): EditText {
        // Add-entry first shows a chooser dialog. The tests use index 0 for udhaar (credit) and
        // index 1 for payment (debit).
        activity.findViewById<View>(R.id.btnAddEntry).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
        // Idling lets the amount sheet opened by the chooser click become the latest dialog before
        // its fields are looked up.
        TestSupport.idle()
        val sheet = latestDialog()
        val amountField = sheet.findViewById<EditText>(R.id.etTxnAmount)
        amountField.setText(amount)
        sheet.findViewById<View>(R.id.btnTxnSave).performClick()
        settle()
        // The amount field is returned so the caller can read its validation error when the save
        // was refused.
        return amountField
    }

    @Test
    fun detailShowsHeaderLedgerShopsTimelineAndRisk() {
        // An otherDue of 60,000 makes the combined due 60,600, which is over the 50,000 level that
        // adds to the risk score.
        seedCustomer(otherDue = 60_000.0)
        val ledger = "users/$uid/my_customers/$mobile/ledger"
        // A credit of 1000 followed by a debit of 400 leaves a balance of 600, which matches the
        // seeded dueAmount. The later createdAtMs puts the debit first in the list.
        TestSupport.seed("$ledger/a", mapOf("type" to "credit", "amount" to 1000.0, "note" to "", "createdAtMs" to 1_000L, "balanceAfter" to 1000.0))
        TestSupport.seed("$ledger/b", mapOf("type" to "debit", "amount" to 400.0, "note" to "cash", "createdAtMs" to 2_000L, "balanceAfter" to 600.0))
        // Three approved reports against other1 produce that shop's Reported (3) badge and the
        // report share of the risk score.
        repeat(3) { TestSupport.seed("dispute_reports/r$it", mapOf("reportedOwnerUid" to "other1", "status" to "approved")) }

        val activity = launch()

        assertEquals("Ramesh Kumar", activity.text(R.id.tvCustomerName))
        assertEquals(mobile, activity.text(R.id.tvCustomerMobile))
        assertEquals("Farmer", activity.text(R.id.tvProfession))
        assertEquals("01/05/2025", activity.text(R.id.tvLastVisitDate))
        // Ledger newest first, with totals and the running balance.
        val txns = rows(activity.findViewById(R.id.rvTransactions))
        // Credit rows read Udhaar given and show a negative amount; debit rows read Payment
        // received and show a positive one.
        assertEquals(listOf("Payment received", "Udhaar given"), txns.map { it.text(R.id.tvTxnType) })
        assertEquals(listOf("+₹400", "-₹1000"), txns.map { it.text(R.id.tvTxnAmount) })
        assertEquals("cash", txns[0].text(R.id.tvTxnNote))
        // Totals are 2 entries, 1000 credited and 400 debited, so 1000 - 400 = 600 is the running
        // balance. A positive balance reads You will get.
        assertEquals("2", activity.text(R.id.tvTotalEntries))
        assertEquals("₹1000", activity.text(R.id.tvTotalCredit))
        assertEquals("₹400", activity.text(R.id.tvTotalDebit))
        assertEquals("₹600", activity.text(R.id.tvRunningBalance))
        assertEquals("You will get", activity.text(R.id.tvBalanceStatusLabel))
        // Cross-shop card: each shop's due (names refreshed from the owners' profiles), the global due, the biggest due.
        assertEquals("Added by 2 shops", activity.text(R.id.tvAddedByShopkeeperCount))
        val shops = shopRows(activity)
        assertEquals(listOf("Gupta Traders", "Sharma Kirana"), shops.map { it.text(R.id.tvShopName) })
        assertEquals(listOf("₹600", "₹60000"), shops.map { it.text(R.id.tvDueAmount) })
        // Only the signed-in shop's own row shows the your-shop badge.
        assertEquals(View.VISIBLE, shops[0].findViewById<View>(R.id.tvYourShopBadge).visibility)
        assertEquals("Owner: Anil Sharma", shops[1].text(R.id.tvOwnerName))
        assertEquals("Reported (3)", shops[1].text(R.id.tvReviewStatusBadge))
        // The global due is the sum over all shop entries: 600 + 60000 = 60600.
        assertEquals("₹60600", activity.text(R.id.tvGlobalDueAmount))
        // The biggest-due shop name is the entry's shopName, not the refreshed profile name shown
        // in the rows.
        assertEquals("Sharma Store", activity.text(R.id.tvBiggestDueShop))
        assertEquals("₹60000", activity.text(R.id.tvBiggestDueAmount))
        // Timeline: newest entry first.
        val timeline = activity.text(R.id.tvCustomerTimelineBody).split("\n\n")
        assertTrue(timeline[0].startsWith("Gupta Traders · ₹600 · "))
        assertTrue(timeline[1].startsWith("Sharma Kirana · ₹60000 · "))
        // Risk: 2 shops (14) + due over 50,000 (24) + 3 reports (18) = 56, HIGH.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardLiveRiskBanner).visibility)
        assertEquals("High risk", activity.text(R.id.tvRiskLevelBadge))
        assertEquals("Risk score: 56/100", activity.text(R.id.tvRiskMiniTitle))
        assertEquals("Verify this customer before giving credit", activity.text(R.id.tvRiskMainMessage))
    }

    @Test
    fun addUdhaarThenPaymentWritesEntriesAndUpdatesTheDue() {
        // The default due of 600 is the starting point for the arithmetic below.
        seedCustomer()
        val activity = launch()

        // An udhaar of 250 raises the due from 600 to 850, in the record, in the shop entry and in
        // the header.
        addEntry(activity, 0, "250")
        assertEquals("Udhaar added", ShadowToast.getTextOfLatestToast())
        assertEquals(850.0, TestSupport.doc("users/$uid/my_customers/$mobile").getDouble("dueAmount")!!, 0.0)
        assertEquals(850.0, TestSupport.doc("customers/$mobile/entries/$uid").getDouble("dueAmount")!!, 0.0)
        assertEquals("₹850", activity.text(R.id.tvDueAmount))

        // An empty amount is refused and nothing is written.
        val empty = addEntry(activity, 1, "")
        // The refused save leaves an error on the field, and the ledger still holds only the first
        // entry.
        assertEquals("Enter a valid amount", empty.error.toString())
        assertEquals(1, TestSupport.docs("users/$uid/my_customers/$mobile/ledger").size)
        // The refused sheet stays open. It is dismissed here so the next addEntry finds the
        // chooser as the latest dialog.
        latestDialog().dismiss()

        // A payment of 100 takes 850 down to 750. The two entries, oldest first, record
        // balanceAfter 850 and then 750.
        addEntry(activity, 1, "100")
        assertEquals("Payment received", ShadowToast.getTextOfLatestToast())
        val entries = TestSupport.docs("users/$uid/my_customers/$mobile/ledger").sortedBy { it.getLong("createdAtMs") }
        assertEquals(listOf("credit", "debit"), entries.map { it.getString("type") })
        assertEquals(listOf(850.0, 750.0), entries.map { it.getDouble("balanceAfter") })
        // Each entry also stores the customer's id as a field, not only through its path.
        assertEquals(mobile, entries[1].getString("customerId"))
        assertEquals(750.0, TestSupport.doc("users/$uid/my_customers/$mobile").getDouble("dueAmount")!!, 0.0)
        assertEquals(750.0, TestSupport.doc("customers/$mobile/entries/$uid").getDouble("dueAmount")!!, 0.0)

        // The customer removed meanwhile: the record's update fails, so the shop entry keeps its
        // due and no success is shown.
        TestSupport.ref("users/$uid/my_customers/$mobile").delete()
        addEntry(activity, 0, "50")
        // The toast carries the store's error text, which begins with the NOT_FOUND code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("NOT_FOUND"))
        assertEquals(750.0, TestSupport.doc("customers/$mobile/entries/$uid").getDouble("dueAmount")!!, 0.0)
    }

    @Test
    fun deleteAfterConfirmRemovesTheCustomerLedgerAndShopEntryAndCloses() {
        seedCustomer()
        // A ledger entry is seeded so the test can check that delete also clears the ledger
        // subcollection.
        TestSupport.seed("users/$uid/my_customers/$mobile/ledger/a", mapOf("type" to "credit", "amount" to 600.0, "createdAtMs" to 1L, "balanceAfter" to 600.0))
        val activity = launch()

        activity.findViewById<View>(R.id.btnDeleteCustomer).performClick()
        // Delete asks first in a dialog, and only its confirm button starts the removal.
        latestDialog().findViewById<View>(R.id.btnDeleteCustomerConfirm).performClick()
        settle()

        assertFalse(TestSupport.doc("users/$uid/my_customers/$mobile").exists())
        assertTrue(TestSupport.docs("users/$uid/my_customers/$mobile/ledger").isEmpty())
        assertFalse(TestSupport.doc("customers/$mobile/entries/$uid").exists())
        assertEquals("Customer deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callAndWhatsAppTheCustomerAndAShopOwner() {
        // A second shop with a contact number gives a row whose owner buttons can be exercised.
        seedCustomer(otherDue = 300.0)
        val activity = launch()
        // nextStartedActivity pops started intents in order, so each click is checked right after
        // it is made.
        val shadow = shadowOf(activity)

        activity.findViewById<View>(R.id.btnCall).performClick()
        val dial = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:$mobile"), dial.data)

        activity.findViewById<View>(R.id.btnWhatsapp).performClick()
        val whatsapp = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        assertEquals(Uri.parse("https://wa.me/$mobile"), whatsapp.data)
        // The WhatsApp intent is pinned to the com.whatsapp package.
        assertEquals("com.whatsapp", whatsapp.`package`)

        // Rows come own shop first, then the other shop.
        val (mine, other) = shopRows(activity)
        other.findViewById<View>(R.id.btnCallOwner).performClick()
        // Calling the owner uses the stored contact exactly as typed, spaces included.
        assertEquals(Uri.parse("tel:98200 11122"), shadow.nextStartedActivity.data)
        other.findViewById<View>(R.id.btnWhatsappOwner).performClick()
        // For WhatsApp the spaces are stripped and 91 is prefixed: 98200 11122 becomes
        // 919820011122.
        assertEquals(Uri.parse("https://wa.me/919820011122"), shadow.nextStartedActivity.data)

        // My own shop has no contact saved: a toast, and nothing is started.
        mine.findViewById<View>(R.id.btnCallOwner).performClick()
        assertEquals("Shop contact not available", ShadowToast.getTextOfLatestToast())
        assertNull(shadow.nextStartedActivity)

        // A contact saved with +91 gets the country code once.
        TestSupport.seed("customers/$mobile/entries/other2", mapOf("ownerUid" to "other2", "shopName" to "Patel Stores",
            "shopContact" to "+91 98200 33344", "dueAmount" to 100.0, "updatedAtMs" to 500L))
        // A fresh launch picks up the third entry, which the test expects at index 2.
        val again = launch()
        shopRows(again)[2].findViewById<View>(R.id.btnWhatsappOwner).performClick()
        // +91 98200 33344 becomes 919820033344, with the country code appearing only once.
        assertEquals(Uri.parse("https://wa.me/919820033344"), shadowOf(again).nextStartedActivity.data)

        // No dialer on the device: a toast instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.btnCall).performClick()
        assertEquals("No calling app found", ShadowToast.getTextOfLatestToast())
        // The toast is reset so the second check cannot pass on the first toast's text.
        ShadowToast.reset()
        other.findViewById<View>(R.id.btnCallOwner).performClick()
        assertEquals("No calling app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportingAShopkeeperSavesAPendingDisputeForThisCustomer() {
        seedCustomer(otherDue = 300.0)
        val activity = launch()

        // Row 1 is the other shop. It is reported from its own row, and the reason is picked from
        // the dialog that opens.
        shopRows(activity)[1].findViewById<View>(R.id.btnReportShopkeeper).performClick()
        latestDialog().findViewById<View>(R.id.optionPaidAlready).performClick()
        settle()

        // single() also asserts that exactly one report was written.
        val report = TestSupport.docs("dispute_reports").single()
        assertEquals("pending", report.getString("status"))
        assertEquals(mobile, report.getString("customerId"))
        assertEquals("other1", report.getString("reportedOwnerUid"))
        // The Paid already option is stored as the reason Already paid, and a new report starts as
        // pending.
        assertEquals("Already paid", report.getString("reason"))
        assertEquals(uid, report.getString("reportedByUid"))
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingThePhotoShowsItFullScreenAndWithoutAPhotoToasts() {
        // The file is created under the app's files directory so the customer's photoUri points at
        // a file that exists.
        val stored = File(RuntimeEnvironment.getApplication().filesDir, "firebase-storage/users/$uid/customers/$mobile/profile_1.jpg")
        stored.parentFile!!.mkdirs()
        stored.writeBytes(byteArrayOf(1, 2, 3))
        seedCustomer(photo = Uri.fromFile(stored).toString())
        val activity = launch()

        activity.findViewById<View>(R.id.ivCustomerPhoto).performClick()
        val preview = latestDialog()
        assertTrue(preview.isShowing)
        // The preview uses a PhotoView, which allows zooming.
        assertTrue(preview.findViewById<View>(R.id.ivPreviewPhoto) is PhotoView)
        preview.findViewById<View>(R.id.ivClosePreview).performClick()
        // The close button dismisses the preview dialog.
        assertFalse(preview.isShowing)

        // This customer has no photoUri field at all, so tapping the photo gives the no-photo
        // toast instead of a preview.
        TestSupport.seed("users/$uid/my_customers/8123456789", mapOf("customerName" to "Sita Devi", "mobile" to "8123456789"))
        launch("8123456789").findViewById<View>(R.id.ivCustomerPhoto).performClick()
        assertEquals("No photo available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rulesNoIdClosesAndPaymentsAreCappedByTheDue() {
        // An empty id finishes the screen with a toast, before any customer has been seeded.
        val noId = launch("")
        assertEquals("Customer not found", ShadowToast.getTextOfLatestToast())
        assertTrue(noId.isFinishing)

        seedCustomer(due = 500.0)
        val activity = launch()
        // A payment of 600 against a due of 500 is refused on the field, and nothing is written to
        // the ledger.
        val tooMuch = addEntry(activity, 1, "600")
        assertEquals("Payment cannot be more than the due amount", tooMuch.error.toString())
        assertTrue(TestSupport.docs("users/$uid/my_customers/$mobile/ledger").isEmpty())

        // With the due reseeded to 0, the payment choice is refused at the chooser with a toast,
        // before any amount sheet opens.
        seedCustomer(due = 0.0)
        val settled = launch()
        settled.findViewById<View>(R.id.btnAddEntry).performClick()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        assertEquals("There is no due amount to receive", ShadowToast.getTextOfLatestToast())
    }
}
