/*
 * Shows pending dispute reports to an admin and lets them approve, reject or resolve each one in
 * Firestore. onCreate first checks the signed-in user's email against a fixed set and closes the
 * screen for anyone else. It then sets up the list and refresh button and loads. loadReports
 * refills the shared reports list and notifies the adapter. Each adapter action calls
 * updateReportStatus, which writes the new status with reviewer fields and then reloads, so the
 * handled report leaves the pending list.
 */
package com.lanrilio.creditshield

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdminDisputeReportsActivity : AppCompatActivity() {

    /**
     * loadReports builds every item, filling a missing string field with "" and a missing
     * createdAtMs with 0L, so items never hold nulls.
     */
    data class DisputeReportItem(
        val id: String = "",
        val customerId: String = "",
        val reportedOwnerUid: String = "",
        val reportedShopName: String = "",
        val reportedOwnerName: String = "",
        val reportedShopContact: String = "",
        val reportedByUid: String = "",
        val reportedByEmail: String = "",
        val reason: String = "",
        val status: String = "",
        val createdAtMs: Long = 0L
    )

    /**
     * Both these entries and the user's email are trimmed and lowercased before comparing, so the
     * case used here does not matter.
     */
    private val adminEmails = setOf(
        "admin@mail.example"
    )

    private val db by lazy { FirebaseFirestore.getInstance() }

    private lateinit var rvReports: RecyclerView
    private lateinit var tvEmptyReports: TextView
    private lateinit var btnRefreshReports: MaterialButton
    private lateinit var adapter: AdminDisputeReportsAdapter

    /**
     * This one list is passed to the adapter and is only cleared and refilled in place, never
     * reassigned, before the adapter is notified.
     */
    private val reports = mutableListOf<DisputeReportItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check runs before setContentView, so a non-admin never gets the layout. The return
        // is needed because finish() does not stop the rest of onCreate.
        if (!isCurrentUserAdmin()) {
            Toast.makeText(this, getString(R.string.admin_access_denied), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        setContentView(R.layout.activity_admin_dispute_reports)

        rvReports = findViewById(R.id.rvDisputeReports)
        tvEmptyReports = findViewById(R.id.tvEmptyReports)
        btnRefreshReports = findViewById(R.id.btnRefreshReports)

        // Each action passes the tapped item and a fixed status string to updateReportStatus.
        adapter = AdminDisputeReportsAdapter(
            items = reports,
            onApprove = { updateReportStatus(it, "approved") },
            onReject = { updateReportStatus(it, "rejected") },
            onResolved = { updateReportStatus(it, "resolved") }
        )

        rvReports.layoutManager = LinearLayoutManager(this)
        rvReports.adapter = adapter

        btnRefreshReports.setOnClickListener {
            loadReports()
        }

        loadReports()
    }

    /**
     * A missing user or email becomes an empty string, which the blank check turns into false.
     */
    private fun isCurrentUserAdmin(): Boolean {
        val currentEmail = FirebaseAuth.getInstance().currentUser?.email
            ?.trim()
            ?.lowercase(Locale.getDefault())
            .orEmpty()

        if (currentEmail.isNotBlank()) {
            val normalizedAdmins = adminEmails.map { it.trim().lowercase(Locale.getDefault()) }
            if (currentEmail in normalizedAdmins) {
                return true
            }
        }

        return false
    }

    private fun loadReports() {
        // The button stays disabled while the query runs, so repeated taps cannot start
        // overlapping loads. Both the success and failure listeners turn it back on.
        btnRefreshReports.isEnabled = false
        btnRefreshReports.text = getString(R.string.loading)

        // Only documents whose status is exactly "pending" are fetched, so any report given
        // another status is gone after the next load.
        db.collection("dispute_reports")
            .whereEqualTo("status", "pending")
            .get()
            .addOnSuccessListener { snapshot ->
                reports.clear()

                for (doc in snapshot.documents) {
                    reports.add(
                        DisputeReportItem(
                            id = doc.id,
                            customerId = doc.getString("customerId").orEmpty(),
                            reportedOwnerUid = doc.getString("reportedOwnerUid").orEmpty(),
                            reportedShopName = doc.getString("reportedShopName").orEmpty(),
                            reportedOwnerName = doc.getString("reportedOwnerName").orEmpty(),
                            reportedShopContact = doc.getString("reportedShopContact").orEmpty(),
                            reportedByUid = doc.getString("reportedByUid").orEmpty(),
                            reportedByEmail = doc.getString("reportedByEmail").orEmpty(),
                            reason = doc.getString("reason").orEmpty(),
                            status = doc.getString("status").orEmpty(),
                            createdAtMs = doc.getLong("createdAtMs") ?: 0L
                        )
                    )
                }

                // Newest reports first
                reports.sortByDescending { it.createdAtMs }

                // The whole list is refreshed, because clearing, refilling and sorting can move
                // any row.
                adapter.notifyDataSetChanged()

                // The empty message and the list are shown in turn, so exactly one of them is
                // visible after each successful load.
                tvEmptyReports.isVisible = reports.isEmpty()
                rvReports.isVisible = reports.isNotEmpty()
                btnRefreshReports.isEnabled = true
                btnRefreshReports.text = getString(R.string.refresh)
            }
            .addOnFailureListener { error ->
                btnRefreshReports.isEnabled = true
                btnRefreshReports.text = getString(R.string.refresh)
                Toast.makeText(
                    this,
                    error.localizedMessage ?: getString(R.string.something_went_wrong),
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * update changes only these four fields and fails if the document does not exist. reviewedAt
     * is set by the server, but reviewedAtMs comes from the device clock, so the two can differ. A
     * missing admin email is stored as "".
     */
    private fun updateReportStatus(item: DisputeReportItem, newStatus: String) {
        val auth = FirebaseAuth.getInstance()
        val adminEmail = auth.currentUser?.email

        db.collection("dispute_reports")
            .document(item.id)
            .update(
                mapOf(
                    "status" to newStatus,
                    "reviewedAt" to FieldValue.serverTimestamp(),
                    "reviewedAtMs" to System.currentTimeMillis(),
                    "reviewedBy" to (adminEmail ?: "")
                )
            )
            .addOnSuccessListener {
                Toast.makeText(this, getString(R.string.admin_report_updated), Toast.LENGTH_SHORT).show()
                // Reloading removes the item, because its status is no longer "pending".
                loadReports()
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    error.localizedMessage ?: getString(R.string.admin_report_update_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * A value of zero or less, such as the 0L given to a report without createdAtMs, prints "-".
     * Other values are formatted with a 12-hour clock and AM/PM, in the device's default locale
     * and time zone.
     */
    fun formatDate(ms: Long): String {
        if (ms <= 0) return "-"
        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        return sdf.format(Date(ms))
    }
}
