/*
 * Shows in-app notices read from the Firestore collection "app_updates", newest first by
 * createdAt, and tracks which ones the user has opened. onCreate binds views, builds the adapter
 * over the shared noticeList and then starts the load; the adapter must exist first because the
 * load's success listener notifies it. The load drops inactive and future-scheduled documents,
 * refills noticeList and switches between the list and the status text. Read flags live in private
 * SharedPreferences, written by markAsRead on tap and read by isRead for the subtitle count and
 * each row's badge.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoticeCenterActivity : AppCompatActivity() {

    private lateinit var root: NestedScrollView
    private lateinit var ivBack: ImageView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var rvNotices: RecyclerView

    /**
     * Created on first use, which is the query in loadNotices.
     */
    private val db by lazy { FirebaseFirestore.getInstance() }
    /**
     * The adapter holds this same list instance, so loadNotices clears and refills it in place and
     * then notifies the adapter instead of passing a new list.
     */
    private val noticeList = mutableListOf<NoticeItem>()
    private lateinit var adapter: NoticeCenterAdapter

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageManager.wrapContext(newBase)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_notice_center)

        bindViews()
        applyInsets()
        setupHeader()
        setupRecycler()
        setupClicks()
        loadNotices()
    }

    private fun bindViews() {
        root = findViewById(R.id.noticeCenterRoot)
        ivBack = findViewById(R.id.ivBackNoticeCenter)
        tvSubtitle = findViewById(R.id.tvNoticeCenterSubtitle)
        tvEmpty = findViewById(R.id.tvEmptyNoticeCenter)
        rvNotices = findViewById(R.id.rvNoticeCenter)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(root)
    }

    private fun setupHeader() {
        tvSubtitle.text = getString(R.string.notice_center_loading_subtitle)
    }

    private fun setupRecycler() {
        // A tap records the notice as read here and through NoticeReadHelper, then opens its
        // content in a dialog. All rows are then rebound so the tapped row switches to read
        // styling, and the unread count in the subtitle is recomputed.
        adapter = NoticeCenterAdapter(
            context = this,
            items = noticeList,
            onClick = { item ->
                markAsRead(item.id)

                NoticeReadHelper.markLatestReadEverywhere(this, item.id)

                NoticeDialogHelper.showLatestNoticeDialog(
                    context = this,
                    title = item.title,
                    message = item.message,
                    imageUrl = item.imageUrl,
                    videoUrl = item.videoUrl
                )

                adapter.notifyDataSetChanged()
                updateHeaderSubtitle(noticeList.size)
            }
        )

        rvNotices.layoutManager = LinearLayoutManager(this)
        rvNotices.adapter = adapter
        // The list sits inside the NestedScrollView root and leaves scrolling to that parent.
        rvNotices.isNestedScrollingEnabled = false
    }

    private fun setupClicks() {
        ivBack.setOnClickListener { finish() }
    }

    private fun loadNotices() {
        showLoadingState()

        db.collection("app_updates")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                noticeList.clear()

                // A document without an isActive field counts as active; only an explicit false
                // skips it.
                snapshot.documents.forEach { doc ->
                    val isActive = doc.getBoolean("isActive") ?: true
                    if (!isActive) return@forEach

                    val rawCreatedAt = doc.get("createdAt")
                    val rawScheduledAt = doc.get("scheduledAtMs")

                    // createdAt may be a Firestore Timestamp or a plain millisecond number; any
                    // other type or a missing field becomes 0, which formatDate shows as "-".
                    val createdAtMs = when (rawCreatedAt) {
                        is Timestamp -> rawCreatedAt.toDate().time
                        is Long -> rawCreatedAt
                        is Int -> rawCreatedAt.toLong()
                        else -> 0L
                    }

                    // Same conversion for scheduledAtMs, where 0 means no schedule, so such a
                    // notice is shown at once.
                    val scheduledAtMs = when (rawScheduledAt) {
                        is Timestamp -> rawScheduledAt.toDate().time
                        is Long -> rawScheduledAt
                        is Int -> rawScheduledAt.toLong()
                        else -> 0L
                    }

                    // Notices scheduled for the future are not shown yet
                    if (scheduledAtMs > 0L && scheduledAtMs > System.currentTimeMillis()) {
                        return@forEach
                    }

                    // Missing text fields become empty strings; the adapter shows placeholders for
                    // a blank title or message and hides the image or video parts when their URL
                    // is blank.
                    noticeList.add(
                        NoticeItem(
                            id = doc.id,
                            title = doc.getString("title") ?: "",
                            message = doc.getString("message") ?: "",
                            imageUrl = doc.getString("imageUrl") ?: "",
                            videoUrl = doc.getString("videoUrl") ?: "",
                            isActive = isActive,
                            createdAtMs = createdAtMs
                        )
                    )
                }

                adapter.notifyDataSetChanged()
                updateHeaderSubtitle(noticeList.size)

                // When no document exists or all were filtered out, the status text replaces the
                // list with the empty message.
                val isEmpty = noticeList.isEmpty()
                tvEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
                rvNotices.visibility = if (isEmpty) View.GONE else View.VISIBLE
                if (isEmpty) {
                    tvEmpty.text = getString(R.string.notice_center_empty_message)
                }
            }
            .addOnFailureListener {
                // On failure, whatever noticeList already held is left as it was but hidden behind
                // the error text.
                tvEmpty.visibility = View.VISIBLE
                rvNotices.visibility = View.GONE
                tvEmpty.text = getString(R.string.notice_center_load_failed)
                tvSubtitle.text = getString(R.string.notice_center_error_subtitle)
            }
    }

    private fun showLoadingState() {
        tvEmpty.visibility = View.VISIBLE
        rvNotices.visibility = View.GONE
        tvEmpty.text = getString(R.string.notice_center_loading_message)
        tvSubtitle.text = getString(R.string.notice_center_loading_subtitle)
    }

    /**
     * Unread rows are those with no read flag in preferences. For example, 5 notices with 2 never
     * tapped give the with-unread text filled with 5 and 2; once all 5 are tapped, the all-read
     * text with 5.
     */
    private fun updateHeaderSubtitle(totalCount: Int) {
        val unreadCount = noticeList.count { !isRead(it.id) }
        tvSubtitle.text = when {
            totalCount <= 0 -> getString(R.string.notice_center_empty_subtitle)
            unreadCount > 0 -> getString(R.string.notice_center_subtitle_with_unread, totalCount, unreadCount)
            else -> getString(R.string.notice_center_subtitle_all_read, totalCount)
        }
    }

    /**
     * Public because the adapter calls it on every bind; an id never marked reads as false, so new
     * notices show as unread.
     */
    fun isRead(noticeId: String): Boolean {
        return getSharedPreferences("notice_center_prefs", Context.MODE_PRIVATE)
            .getBoolean("read_$noticeId", false)
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so the
     * rebind and count right after in the click handler already see true.
     */
    private fun markAsRead(noticeId: String) {
        getSharedPreferences("notice_center_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("read_$noticeId", true)
            .apply()
    }

    /**
     * Called by the adapter for each row; a zero or negative time gives "-", otherwise day, short
     * month, year and 12-hour time with AM/PM in the device locale.
     */
    fun formatDate(timeMs: Long): String {
        if (timeMs <= 0L) return "-"
        return try {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(timeMs))
        } catch (_: Exception) {
            "-"
        }
    }
}
