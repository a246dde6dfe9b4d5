/*
 * Shows every document in the Firestore "app_updates" collection, newest first, and lets the user
 * edit, show or hide, or delete each one. The activity owns the mutable items list, and the
 * adapter reads that same list directly. Each load clears the list, refills it and notifies the
 * adapter. onCreate binds views, builds the adapter with edit, toggle and delete callbacks, then
 * loads. Toggling writes isActive straight to the document, while deleting goes through a callable
 * Cloud Function; both reload the list on success. formatDate is public because the adapter's view
 * holder calls it through its context.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ManageNoticesActivity : AppCompatActivity() {

    private lateinit var root: NestedScrollView
    private lateinit var ivBack: ImageView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var rvNotices: RecyclerView

    private val db by lazy { FirebaseFirestore.getInstance() }
    /**
     * Callable functions are looked up in this named region; deleteNotice uses this instance.
     */
    private val functions by lazy { FirebaseFunctions.getInstance("asia-south1") }

    /**
     * Shared by reference with the adapter, so any change here must be followed by a notify call
     * before the list reflects it.
     */
    private val items = mutableListOf<ManageNoticeItem>()
    private lateinit var adapter: ManageNoticesAdapter

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_manage_notices)
        bindViews()
        applyInsets()
        setupHeader()
        setupRecycler()
        setupClicks()
        loadNotices()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate as well, and again when returning from AddNoticeActivity, so edits
        // made there show up here.
        loadNotices()
    }

    private fun bindViews() {
        root = findViewById(R.id.manageNoticesRoot)
        ivBack = findViewById(R.id.ivBackManageNotices)
        tvSubtitle = findViewById(R.id.tvManageNoticesSubtitle)
        tvEmpty = findViewById(R.id.tvEmptyManageNotices)
        rvNotices = findViewById(R.id.rvManageNotices)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(root)
    }

    private fun setupHeader() {
        tvSubtitle.text = getString(R.string.manage_notices_subtitle)
    }

    private fun setupRecycler() {
        // onEdit passes only the document id under "edit_notice_id", so the edit screen works from
        // that id.
        adapter = ManageNoticesAdapter(
            context = this,
            items = items,
            onEdit = { item ->
                val intent = Intent(this, AddNoticeActivity::class.java)
                intent.putExtra("edit_notice_id", item.id)
                startActivity(intent)
            },
            onToggle = { item ->
                toggleNoticeStatus(item)
            },
            onDelete = { item ->
                confirmDelete(item)
            }
        )

        rvNotices.layoutManager = LinearLayoutManager(this)
        rvNotices.adapter = adapter
        // The root NestedScrollView does the scrolling, so the list scrolls with the header as one
        // page.
        rvNotices.isNestedScrollingEnabled = false
    }

    private fun setupClicks() {
        ivBack.setOnClickListener { finish() }
    }

    private fun loadNotices() {
        // Sorting is by createdAt on the server; the query result replaces the whole list rather
        // than merging into it.
        db.collection("app_updates")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                items.clear()

                snapshot.documents.forEach { document ->
                    val createdAtRaw = document.get("createdAt")
                    // createdAt may be stored as a Timestamp or as a number. For example, a Long
                    // 1700000000000 is kept as is and an Int 5 becomes 5L. A missing field or any
                    // other type gives 0, which formatDate shows as a dash.
                    val createdAtMs = when (createdAtRaw) {
                        is Timestamp -> createdAtRaw.toDate().time
                        is Long -> createdAtRaw
                        is Int -> createdAtRaw.toLong()
                        else -> 0L
                    }

                    val scheduledAtRaw = document.get("scheduledAtMs")
                    // Same conversion rules as createdAt, applied to the scheduledAtMs field.
                    val scheduledAtMs = when (scheduledAtRaw) {
                        is Timestamp -> scheduledAtRaw.toDate().time
                        is Long -> scheduledAtRaw
                        is Int -> scheduledAtRaw.toLong()
                        else -> 0L
                    }

                    // Missing strings become empty, so the adapter can test them with isBlank. A
                    // missing isActive counts as active.
                    items.add(
                        ManageNoticeItem(
                            id = document.id,
                            title = document.getString("title").orEmpty(),
                            message = document.getString("message").orEmpty(),
                            imageUrl = document.getString("imageUrl").orEmpty(),
                            videoUrl = document.getString("videoUrl").orEmpty(),
                            isActive = document.getBoolean("isActive") ?: true,
                            createdAtMs = createdAtMs,
                            scheduledAtMs = scheduledAtMs
                        )
                    )
                }

                // A full rebind is needed because the list was rebuilt in place and no per-row
                // changes are tracked.
                adapter.notifyDataSetChanged()

                val isEmpty = items.isEmpty()
                // Exactly one of the empty message and the list is visible.
                tvEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
                rvNotices.visibility = if (isEmpty) View.GONE else View.VISIBLE
            }
            .addOnFailureListener { error ->
                tvEmpty.visibility = View.VISIBLE
                rvNotices.visibility = View.GONE
                // On failure the empty view is reused to show the load-failed text instead of the
                // list.
                tvEmpty.text = getString(R.string.notice_center_load_failed)
                toast(error.localizedMessage ?: getString(R.string.manage_notices_failed))
            }
    }

    private fun toggleNoticeStatus(item: ManageNoticeItem) {
        // The new value comes from the item as it was last loaded. The list is then refreshed from
        // Firestore, not patched locally.
        val newValue = !item.isActive

        db.collection("app_updates")
            .document(item.id)
            .update("isActive", newValue)
            .addOnSuccessListener {
                // The toast names the state the notice now has.
                toast(
                    if (newValue) {
                        getString(R.string.manage_notice_activated)
                    } else {
                        getString(R.string.manage_notice_hidden)
                    }
                )
                loadNotices()
            }
            .addOnFailureListener { error ->
                toast(error.localizedMessage ?: getString(R.string.manage_notices_failed))
            }
    }

    private fun confirmDelete(item: ManageNoticeItem) {
        // Deleting runs only from the positive button; cancel just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.manage_notice_delete_title))
            .setMessage(getString(R.string.manage_notice_delete_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                deleteNotice(item.id)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun deleteNotice(noticeId: String) {
        val data = hashMapOf(
            "noticeId" to noticeId
        )

        // The deletion itself runs server-side in the callable "deleteNoticeCascade", with the id
        // sent as "noticeId"; the list reloads only once that call succeeds.
        functions
            .getHttpsCallable("deleteNoticeCascade")
            .call(data)
            .addOnSuccessListener {
                toast(getString(R.string.manage_notice_deleted))
                loadNotices()
            }
            .addOnFailureListener { error ->
                toast(error.message ?: getString(R.string.manage_notice_delete_failed))
            }
    }

    /**
     * Zero or negative times show a dash, so a missing createdAt (0) renders as "-". Otherwise the
     * time is formatted day-month-year with a 12-hour clock and AM/PM marker in the device locale.
     */
    fun formatDate(timeMs: Long): String {
        if (timeMs <= 0L) return getString(R.string.dash)

        return try {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                .format(Date(timeMs))
        } catch (_: Exception) {
            // Any formatting exception also falls back to the dash.
            getString(R.string.dash)
        }
    }

    private fun toast(message: String) {
        // Shows a long toast, which is used for every success and error message on this screen.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
