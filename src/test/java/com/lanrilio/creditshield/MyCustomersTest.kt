/*
 * Drives MyCustomersActivity under Robolectric against customers seeded through TestSupport,
 * covering the live list, the search box, the tap that opens a customer's detail, and the
 * signed-out state. Customers are stored under users/<uid>/my_customers/<mobile>, so one seeded
 * under a different uid must not appear. Every list check goes through names(), which settles
 * pending work before reading the rows, so each assertion sees the list after the latest change.
 */
package com.lanrilio.creditshield

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyCustomersTest {

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    /**
     * Settles before reading, so rows added by the live listener or by a search change are
     * present; the names come back in display order.
     */
    private fun names(activity: MyCustomersActivity): List<String> {
        settle()
        return rows(activity.findViewById(R.id.rvCustomers)).map { it.text(R.id.tvCustomerName) }
    }

    /**
     * The mobile number is both the document id and a field. This is why the detail intent later
     * carries the mobile as customerId.
     */
    private fun customer(uid: String, mobile: String, name: String, due: Double) =
        TestSupport.seed("users/$uid/my_customers/$mobile", mapOf("customerName" to name, "mobile" to mobile, "dueAmount" to due))

    @Test
    fun liveListShowsMyCustomersFiltersByMobileOrNameAndOpensTheDetail() {
        val uid = TestSupport.signUp("gupta@example.com").uid
        customer(uid, "8123456789", "Sita Devi", 0.0)
        customer(uid, "9876543210", "Ramesh Kumar", 1500.5)
        customer("someoneElse", "7000000002", "Not Mine", 10.0)
        val activity = Robolectric.buildActivity(MyCustomersActivity::class.java).setup().get()

        // The customer seeded under another uid is absent. The due amount shows a rupee sign and a
        // thousands separator, so 1500.5 becomes ₹1,500.5.
        assertEquals(listOf("Ramesh Kumar", "Sita Devi"), names(activity))
        assertEquals("₹1,500.5", rows(activity.findViewById(R.id.rvCustomers))[0].text(R.id.tvDueAmount))

        // The list is live: a customer saved meanwhile shows up.
        customer(uid, "7000000001", "Mohan Lal", 200.0)
        // The new row is appended after the existing ones and is not placed by name or amount.
        assertEquals(listOf("Ramesh Kumar", "Sita Devi", "Mohan Lal"), names(activity))

        val search = activity.findViewById<EditText>(R.id.etSearchMobile)
        // "sita" finds a name that starts with a capital, so name matching ignores case. The next
        // search shows that a partial mobile number also matches.
        search.setText("sita")
        assertEquals(listOf("Sita Devi"), names(activity))
        search.setText("98765")
        assertEquals(listOf("Ramesh Kumar"), names(activity))
        search.setText("nobody")
        // When no row matches, the empty-state layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutEmpty).visibility)

        // Clearing the search brings all three rows back. Row index 1 is the customer with mobile
        // 8123456789, and tapping it must start CustomerDetailActivity with that mobile as
        // customerId.
        search.setText("")
        settle()
        rows(activity.findViewById(R.id.rvCustomers))[1].performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, open.component!!.className)
        assertEquals("8123456789", open.getStringExtra("customerId"))
    }

    @Test
    fun signedOutShowsTheEmptyStateAndAToast() {
        val activity = Robolectric.buildActivity(MyCustomersActivity::class.java).setup().get()

        // With no signed-in user, the screen shows this toast and the empty layout, and it sets
        // the list to GONE rather than just leaving it empty.
        assertEquals("You are not logged in. Please log in again.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutEmpty).visibility)
        assertTrue(activity.findViewById<RecyclerView>(R.id.rvCustomers).visibility == View.GONE)
    }
}
