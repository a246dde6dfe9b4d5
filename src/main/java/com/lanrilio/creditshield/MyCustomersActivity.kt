/*
 * Shows the signed-in user's customers from the Firestore path users/{uid}/my_customers as a live,
 * searchable list. onCreate binds the views and builds the adapter over filteredList before wiring
 * search and starting the listener, since both the snapshot listener and the text watcher end in
 * filterCustomers, which notifies that adapter. Each snapshot rebuilds fullList, and
 * filterCustomers copies the matching rows into filteredList, the same list object the adapter
 * reads. The listener is removed before it is registered again and in onDestroy.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerListItem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class MyCustomersActivity : AppCompatActivity() {

    private lateinit var rootMyCustomers: View
    private lateinit var etSearchMobile: EditText
    private lateinit var rvCustomers: RecyclerView
    private lateinit var progressBarCustomers: ProgressBar
    private lateinit var layoutEmpty: LinearLayout

    private lateinit var adapter: MyCustomersAdapter

    private val db by lazy { FirebaseFirestore.getInstance() }
    private val auth by lazy { FirebaseAuth.getInstance() }

    private var customersListener: ListenerRegistration? = null

    /**
     * Every row from the latest successful snapshot, sorted; only the snapshot listener writes it.
     */
    private val fullList = mutableListOf<CustomerListItem>()
    /**
     * Shared by reference with MyCustomersAdapter, so it is cleared and refilled in place, never
     * replaced.
     */
    private val filteredList = mutableListOf<CustomerListItem>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_my_customers)

        initViews()
        applyInsets()
        // Must run before any snapshot or text change arrives, because filterCustomers uses the
        // lateinit adapter.
        setupRecycler()
        setupSearch()
        fetchCustomers()
    }

    private fun initViews() {
        rootMyCustomers = findViewById(R.id.rootMyCustomers)
        etSearchMobile = findViewById(R.id.etSearchMobile)
        rvCustomers = findViewById(R.id.rvCustomers)
        progressBarCustomers = findViewById(R.id.progressBarCustomers)
        layoutEmpty = findViewById(R.id.layoutEmpty)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(rootMyCustomers)
    }

    private fun setupRecycler() {
        // A click passes only the document id to CustomerDetailActivity, under the extra key
        // customerId.
        adapter = MyCustomersAdapter(filteredList) { selectedItem ->
            val intent = Intent(this, CustomerDetailActivity::class.java).apply {
                putExtra("customerId", selectedItem.customerId)
            }
            startActivity(intent)
        }

        rvCustomers.layoutManager = LinearLayoutManager(this)
        rvCustomers.adapter = adapter
    }

    private fun setupSearch() {
        etSearchMobile.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including clearing the field, which brings back the full
                // list.
                filterCustomers(s?.toString().orEmpty())
            }
        })
    }

    private fun fetchCustomers() {
        val uid = auth.currentUser?.uid
        // With no user there is no path to query, so the empty state shows and no listener is
        // registered.
        if (uid.isNullOrBlank()) {
            progressBarCustomers.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
            rvCustomers.visibility = View.GONE
            toast(getString(R.string.user_not_logged_in))
            return
        }

        progressBarCustomers.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        rvCustomers.visibility = View.GONE

        // Drops any earlier registration so a repeated call does not leave two listeners writing
        // to fullList.
        customersListener?.remove()
        customersListener = db.collection("users")
            .document(uid)
            .collection("my_customers")
            .addSnapshotListener { snapshot, error ->
                progressBarCustomers.visibility = View.GONE

                if (error != null) {
                    layoutEmpty.visibility = View.VISIBLE
                    rvCustomers.visibility = View.GONE
                    toast(
                        getString(
                            R.string.my_customers_load_failed_format,
                            error.message ?: getString(R.string.something_went_wrong)
                        )
                    )
                    // fullList keeps its earlier rows, but the empty view stays until
                    // filterCustomers runs again, for instance from a search edit.
                    return@addSnapshotListener
                }

                fullList.clear()
                // A missing mobile falls back to the document id, a missing dueAmount to 0.0, and
                // a missing name or photo to an empty string.
                snapshot?.documents?.forEach { doc ->
                    fullList.add(
                        CustomerListItem(
                            customerId = doc.id,
                            name = doc.getString("customerName").orEmpty(),
                            mobile = doc.getString("mobile") ?: doc.id,
                            photoUrl = doc.getString("photoUri").orEmpty(),
                            dueAmount = doc.getDouble("dueAmount") ?: 0.0
                        )
                    )
                }
                // Compares mobile as text, largest first, so "98" comes before "123" because '9'
                // is greater than '1'.
                fullList.sortByDescending { it.mobile }
                // Reapplies the current search text so a live update keeps the user's filter.
                filterCustomers(etSearchMobile.text?.toString().orEmpty())
            }
    }

    private fun filterCustomers(query: String) {
        // Trimmed so spaces alone count as no query; " 98 " matches any row whose mobile or name
        // contains "98".
        val q = query.trim()
        val result = if (q.isEmpty()) {
            fullList
        } else {
            fullList.filter {
                it.mobile.contains(q, ignoreCase = true) ||
                    it.name.contains(q, ignoreCase = true)
            }
        }
        // result may be fullList itself; copying into filteredList keeps the adapter's list
        // separate from fullList.
        filteredList.clear()
        filteredList.addAll(result)
        adapter.notifyDataSetChanged()

        // No customers and no matches both show the same empty view.
        layoutEmpty.visibility = if (filteredList.isEmpty()) View.VISIBLE else View.GONE
        rvCustomers.visibility = if (filteredList.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops snapshot callbacks, so they no longer touch this activity's views once it is
        // destroyed.
        customersListener?.remove()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
