/*
 * Loads refund log records from the Firestore "refund_logs" collection, newest first, and shows
 * them in a list. onCreate binds views, builds the adapter, shows a loading state and runs the
 * first query; onResume runs the same query again. Each successful query clears and refills the
 * mutable items list that RefundHistoryAdapter reads by reference, then notifies the adapter.
 * Document fields are coerced defensively into RefundHistoryItem values, so missing or oddly typed
 * fields become empty strings or zero. The adapter calls back into formatDate to render
 * timestamps.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RefundHistoryActivity : AppCompatActivity() {

    /**
     * Lazy, so the Firestore instance is fetched only when the first query runs.
     */
    private val db by lazy { FirebaseFirestore.getInstance() }

    private lateinit var root: NestedScrollView
    private lateinit var ivBack: ImageView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var rvRefunds: RecyclerView

    /**
     * The adapter holds this same list object, so it must be changed in place (clear/add) and
     * never reassigned, or the adapter would keep showing the old list.
     */
    private val items = mutableListOf<RefundHistoryItem>()
    private lateinit var adapter: RefundHistoryAdapter

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_refund_history)

        // The order matters: every later step reads the lateinit views, and setupRecycler must run
        // before loadRefunds because its success listener calls adapter.notifyDataSetChanged.
        bindViews()
        applyInsets()
        setupHeader()
        setupRecycler()
        setupClicks()
        showLoadingState()
        loadRefunds()
    }

    /**
     * On first start this runs just after the query in onCreate, so two gets are issued. Each
     * success clears the list first, so the rows are not duplicated.
     */
    override fun onResume() {
        super.onResume()
        loadRefunds()
    }

    private fun bindViews() {
        root = findViewById(R.id.refundHistoryRoot)
        ivBack = findViewById(R.id.ivBackRefundHistory)
        tvSubtitle = findViewById(R.id.tvRefundHistorySubtitle)
        tvEmpty = findViewById(R.id.tvEmptyRefundHistory)
        rvRefunds = findViewById(R.id.rvRefundHistory)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(root)
    }

    private fun setupHeader() {
        tvSubtitle.text = getString(R.string.refund_history_subtitle)
    }

    private fun setupRecycler() {
        adapter = RefundHistoryAdapter(
            context = this,
            items = items
        )
        rvRefunds.layoutManager = LinearLayoutManager(this)
        rvRefunds.adapter = adapter
        rvRefunds.isNestedScrollingEnabled = false
        rvRefunds.setHasFixedSize(false)
    }

    private fun setupClicks() {
        ivBack.setOnClickListener {
            finish()
        }
    }

    private fun showLoadingState() {
        // The empty-state text view also serves as the loading message while the list is hidden.
        tvEmpty.visibility = View.VISIBLE
        rvRefunds.visibility = View.GONE
        tvEmpty.text = getString(R.string.loading)
        updateSubtitleCount(0, loading = true)
    }

    private fun loadRefunds() {
        db.collection("refund_logs")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                items.clear()

                snapshot.documents.forEach { doc ->
                    val createdAtMs = extractCreatedAtMs(doc)

                    val item = RefundHistoryItem(
                        id = doc.id,
                        targetUid = doc.getString("targetUid").orEmpty(),
                        orderId = doc.getString("orderId").orEmpty(),
                        paymentId = doc.getString("paymentId").orEmpty(),
                        planType = doc.getString("planType").orEmpty(),
                        reason = doc.getString("reason").orEmpty(),
                        actionBy = doc.getString("actionBy").orEmpty(),
                        amount = extractAmount(doc.get("amount")),
                        createdAtMs = createdAtMs
                    )

                    items.add(item)
                }

                // The whole list is rebuilt, so item-level change notifications would not apply.
                adapter.notifyDataSetChanged()

                val isEmpty = items.isEmpty()
                tvEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
                rvRefunds.visibility = if (isEmpty) View.GONE else View.VISIBLE
                // The empty text is set even when it is hidden, which replaces the loading message
                // left by showLoadingState.
                tvEmpty.text = getString(R.string.refund_history_empty)

                updateSubtitleCount(items.size, loading = false)
            }
            .addOnFailureListener { e ->
                tvEmpty.visibility = View.VISIBLE
                rvRefunds.visibility = View.GONE
                tvEmpty.text = getString(R.string.refund_history_load_failed)
                updateSubtitleCount(0, loading = false)
                // localizedMessage can be null, so a generic message is shown instead.
                toast(e.localizedMessage ?: getString(R.string.something_went_wrong))
            }
    }

    // Prefers the numeric "createdAtMs" field, falling back to "createdAt".
    private fun extractCreatedAtMs(doc: DocumentSnapshot): Long {
        // Firestore returns stored numbers as Long or Double, so a Double such as 1.7e12 is
        // truncated to a Long in milliseconds. If neither field holds a usable value, the result
        // is 0L, which formatDate shows as a dash.
        val raw = doc.get("createdAtMs")
        if (raw is Long) return raw
        if (raw is Int) return raw.toLong()
        if (raw is Double) return raw.toLong()

        val timestampValue = doc.get("createdAt")
        if (timestampValue is Timestamp) {
            return timestampValue.toDate().time
        }
        if (timestampValue is Long) return timestampValue
        if (timestampValue is Int) return timestampValue.toLong()
        if (timestampValue is Double) return timestampValue.toLong()

        return 0L
    }

    /**
     * Numeric strings are accepted as well, for example "12.50" gives 12.5. An unparsable string,
     * null, or any other type gives 0.0.
     */
    private fun extractAmount(value: Any?): Double {
        return when (value) {
            is Double -> value
            is Long -> value.toDouble()
            is Int -> value.toDouble()
            is Float -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * For example, a count of 3 shows the subtitle followed by "• 3". A count of 0 shows the plain
     * subtitle, and while loading the subtitle shows the loading text.
     */
    private fun updateSubtitleCount(count: Int, loading: Boolean) {
        tvSubtitle.text = when {
            loading -> getString(R.string.loading)
            count <= 0 -> getString(R.string.refund_history_subtitle)
            else -> "${getString(R.string.refund_history_subtitle)} • $count"
        }
    }

    /**
     * This is public because RefundHistoryAdapter calls it for each row. A value of 0 or less,
     * including the 0L fallback for a missing timestamp, shows a dash. A new formatter is built on
     * every call, so no formatter state is shared between rows.
     */
    fun formatDate(timeMs: Long): String {
        if (timeMs <= 0L) return getString(R.string.dash)
        return try {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(timeMs))
        } catch (_: Exception) {
            getString(R.string.dash)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
