/*
 * Robolectric tests for the global customer search screen, run against documents seeded through
 * TestSupport. Each test resets shared state, signs a user in, seeds customers with per-shop
 * entries and dispute reports, then opens the activity through open(), which idles so loaded data
 * reaches the list before any assertion. Results are read back through the rows helper and the
 * text ids on each row. Searches go through setText on the search field, so filtering and logging
 * are driven by text changes alone. Later tests cover the voice button with its permission flow
 * and the ended-trial dialog.
 */
package com.lanrilio.creditshield

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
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
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SearchCustomerTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to place trial starts relative to now.
     */
    private val day = 86_400_000L
    /**
     * Read once per test instance, so every seeded timestamp in a test shares the same reference
     * point.
     */
    private val now = System.currentTimeMillis()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test so each one seeds its own documents and signs in its own user
        // after TestSupport is reset.
        TestSupport.reset()
    }

    /** A customer of all shops: entries are (owner uid, due). */
    private fun customer(mobile: String, name: String, profession: String, ageMs: Long, vararg entries: Pair<String, Double>) {
        // The top-level document takes its ownerUid from the first entry, so at least one entry is
        // required: entries.first() throws on an empty vararg. Its dueAmount of 1.0 is not what
        // the list shows, because the rows expect the sum of the entry dues.
        TestSupport.seed("customers/$mobile", mapOf("customerName" to name, "mobile" to mobile, "profession" to profession,
            "ownerUid" to entries.first().first, "lastVisitDate" to "01/02/2025", "dueAmount" to 1.0,
            "updatedAt" to Timestamp(Date(now - ageMs))))
        // Each entry gets updatedAtMs of now minus its index, so the first entry listed is the
        // newest. The detail test expects that entry's owner and photo to be passed on.
        entries.forEachIndexed { i, (owner, due) ->
            TestSupport.seed("customers/$mobile/entries/$owner", mapOf("ownerUid" to owner, "dueAmount" to due,
                "updatedAtMs" to now - i, "photoUrl" to "content://photos/$mobile/$owner"))
        }
    }

    private fun seedCustomers() {
        // Ages of 1000, 2000 and 3000 ms give distinct updatedAt values, with Ramesh the newest.
        // Ramesh's dues sum to 7,000 and Mohan's three entries to 60,000.
        customer("9876543210", "Ramesh Kumar", "Kirana", 1000, "shopA" to 3000.0, "shopB" to 4000.0)
        customer("8123456789", "Sita Devi", "Tailor", 2000, "shopC" to 500.0)
        customer("7000000001", "Mohan Lal", "Mechanic", 3000, "shopA" to 20000.0, "shopB" to 20000.0, "shopC" to 20000.0)
        // One report against shopB is approved and one against shopC is rejected. Both are shops
        // that hold entries for these customers.
        TestSupport.seed("dispute_reports/r1", mapOf("reportedOwnerUid" to "shopB", "status" to "approved"))
        TestSupport.seed("dispute_reports/r2", mapOf("reportedOwnerUid" to "shopC", "status" to "rejected"))
    }

    private fun open(): SearchCustomerActivity {
        // setup() carries the activity through create, start and resume with an explicit intent.
        // Idling then lets pending work finish before the activity is returned.
        val activity = Robolectric.buildActivity(SearchCustomerActivity::class.java, Intent(app, SearchCustomerActivity::class.java)).setup().get()
        TestSupport.idle()
        return activity
    }

    private fun names(activity: Activity) = rows(activity.findViewById(R.id.rvSearchResults)).map { it.text(R.id.tvCustomerName) }

    private fun search(activity: Activity, query: String) = activity.findViewById<EditText>(R.id.etSearchGlobal).setText(query)

    @Test
    fun customersOfAllShopsAreListedWithShopCountDueAndRisk() {
        TestSupport.signUp("shop@example.com")
        seedCustomers()
        val rows = rows(open().findViewById(R.id.rvSearchResults))

        assertEquals(listOf("Ramesh Kumar", "Sita Devi", "Mohan Lal"), rows.map { it.text(R.id.tvCustomerName) })
        assertEquals(listOf("₹7,000", "₹500", "₹60,000"), rows.map { it.text(R.id.tvDueAmount) })
        // The shop count comes from the entries: Ramesh has entries from shopA and shopB, so the
        // row shows "2 shops" and their summed due.
        assertEquals("2 shops · Due ₹7,000 · MEDIUM risk (score 32)", rows[0].text(R.id.tvSearchRiskWarning))
        assertEquals("1 shops · Due ₹500 · LOW risk (score 10)", rows[1].text(R.id.tvSearchRiskWarning))
        // Mohan's row shows the verify warning in place of the shop, due and risk summary that the
        // other two rows get.
        assertEquals("\u26a0 Udhar dene se pehle customer ki details verify kare", rows[2].text(R.id.tvSearchRiskWarning))
    }

    @Test
    fun typingFiltersByNameProfessionOrMobileDigitsAndATapOpensTheGlobalDetail() {
        TestSupport.signUp("shop@example.com")
        seedCustomers()
        val activity = open()

        // The cases show the matching rules. Surrounding spaces are trimmed and case is ignored. A
        // digit prefix matches the mobile, and a Devanagari query matches the Latin name. An empty
        // query lists every customer again.
        for ((query, expected) in listOf("  sita " to listOf("Sita Devi"), "MECHANIC" to listOf("Mohan Lal"),
                "98765" to listOf("Ramesh Kumar"), "रमेश" to listOf("Ramesh Kumar"), "" to listOf("Ramesh Kumar", "Sita Devi", "Mohan Lal"))) {
            search(activity, query)
            assertEquals(query, expected, names(activity))
        }
        // A query with no match leaves the list empty and makes the empty-search layout visible.
        search(activity, "nobody")
        assertTrue(rows(activity.findViewById(R.id.rvSearchResults)).isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutEmptySearch).visibility)

        search(activity, "Mohan")
        // single() also checks that "Mohan" narrows the list to exactly one row before the tap.
        rows(activity.findViewById(R.id.rvSearchResults)).single().performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("7000000001", detail.getStringExtra("customerId"))
        assertTrue(detail.getBooleanExtra("sourceIsGlobal", false))
        // The extras carry the newest entry: shopA is Mohan's first entry and so has the highest
        // updatedAtMs. dueAmount is the 60,000 total across all three shops.
        assertEquals("shopA", detail.getStringExtra("entryOwnerUid"))
        assertEquals("Mohan Lal", detail.getStringExtra("customerName"))
        assertEquals("Mechanic", detail.getStringExtra("profession"))
        assertEquals(60000.0, detail.getDoubleExtra("dueAmount", 0.0), 0.0)
        assertEquals("01/02/2025", detail.getStringExtra("lastVisitDate"))
        assertEquals("content://photos/7000000001/shopA", detail.getStringExtra("photoUri"))
    }

    @Test
    fun searchesOfThreeOrMoreCharactersAreLoggedWithoutQuickRepeats() {
        val user = TestSupport.signUp("logger@example.com")
        seedCustomers()
        val activity = open()

        // "ra" has two characters and is not logged, while "ram" is. "ram " trims to the same
        // query as the previous one and is dropped as a repeat.
        search(activity, "ra")
        search(activity, "ram")
        search(activity, "ram ")
        search(activity, "98765")
        val logs = TestSupport.docs("search_logs")
        assertEquals(setOf("ram", "98765"), logs.map { it.getString("query") }.toSet())
        val digits = logs.single { it.getString("query") == "98765" }
        assertEquals(user.uid, digits.getString("searchedByUid"))
        assertEquals("logger@example.com", digits.getString("searchedByEmail"))
        assertEquals("98765", digits.getString("queryDigits"))
        // Only Ramesh's mobile starts with 98765, so the logged result count is one.
        assertEquals(1L, digits.getLong("resultCount"))

        // Searching "ram" again after "98765" logs it a second time, giving three logs. So only a
        // repeat of the immediately previous query is suppressed.
        search(activity, "ram")
        assertEquals(3, TestSupport.docs("search_logs").size)
    }

    @Test
    fun voiceButtonAsksForTheMicrophoneAndSearchesTheRecognisedWords() {
        TestSupport.signUp("voice@example.com")
        seedCustomers()
        // Adds a customer whose name is used in the last part of this test.
        customer("9000000009", "Pooja Bhosale", "Tailor", 4000, "shopA" to 100.0)
        val activity = open()
        val voice = activity.findViewById<View>(R.id.btnVoiceSearch)

        voice.performClick()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
        // The denial is delivered by hand with the request code and permissions that were asked
        // for. The activity answers with a toast.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone permission is needed for voice search", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Clears the queue so the next started-for-result activity is the recogniser launched
        // after the grant.
        shadowOf(activity).clearNextStartedActivities()
        voice.performClick()
        val listen = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.action)
        assertEquals("en-IN", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(5, listen.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))

        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("nobody here", "eight one two three"))
        shadowOf(activity).receiveResult(listen, Activity.RESULT_OK, heard)
        TestSupport.idle()
        // Two alternatives came back, and the field ends up as 8123, the digits of the number
        // words in the second one. That matches Sita Devi's mobile by prefix.
        assertEquals("8123", activity.findViewById<EditText>(R.id.etSearchGlobal).text.toString())
        assertEquals(listOf("Sita Devi"), names(activity))

        // A spoken name stays a name: number words count only as whole words ("o" in "Pooja" stays).
        voice.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Pooja Bhosale")))
        TestSupport.idle()
        assertEquals(listOf("Pooja Bhosale"), names(activity))
    }

    @Test
    fun endedTrialGetsThePremiumDialogWhoseButtonOpensThePlans() {
        TestSupport.signUp("late@example.com")
        // The trial start is cached 91 days back, one day past the 90-day trial shown on the
        // settings screen, so search is locked on open.
        PremiumAccessHelper.cacheTrialStartMs(app, now - 91 * day)
        seedCustomers()
        val activity = open()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // No search is logged while the dialog blocks the screen.
        assertTrue(TestSupport.docs("search_logs").isEmpty())
        dialog.findViewById<View>(R.id.btnUpgradeNow).performClick()
        val plans = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, plans.component!!.className)
        assertTrue(plans.getBooleanExtra("open_subscription_section", false))
        // The upgrade button sends the user to the subscription section of settings and closes
        // search.
        assertTrue(activity.isFinishing)

        val cancelled = open()
        // Cancelling the dialog also closes search, but it starts no other screen.
        ShadowDialog.getLatestDialog().cancel()
        TestSupport.idle()
        assertTrue(cancelled.isFinishing)
        assertNull(shadowOf(cancelled).nextStartedActivity)
    }
}
