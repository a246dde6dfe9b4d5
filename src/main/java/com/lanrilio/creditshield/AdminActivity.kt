/*
 * Gives an admin screen over the Firestore users collection: it loads every user document, turns
 * each into an AdminUserItem whose status is derived from the plan, the premium flag and the trial
 * and subscription end times, and lists them in a RecyclerView. A search box and four filter
 * buttons narrow the list. allUsers holds the last full load, and filteredUsers is the same list
 * instance the adapter reads, so each filter pass rewrites it and then notifies the adapter. One
 * selected user drives a detail card and the monthly, yearly, deactivate and refund actions. The
 * first three actions write directly to the user document, refund goes through a callable Cloud
 * Function, and each success reloads the list. Counts for dispute reports, customers and search
 * logs are read once on creation.
 */
package com.lanrilio.creditshield

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All view references are lateinit fields filled by bindViews. They only become usable after
 * onCreate passes the admin check, because a non-admin finishes before any view is bound.
 */
class AdminActivity : AppCompatActivity() {

    private lateinit var db: FirebaseFirestore
    private lateinit var functions: FirebaseFunctions

    private lateinit var etUserEmail: TextInputEditText
    private lateinit var btnSearch: MaterialButton
    private lateinit var btnRefreshUsers: MaterialButton

    private lateinit var btnFilterAll: MaterialButton
    private lateinit var btnFilterTrial: MaterialButton
    private lateinit var btnFilterPaid: MaterialButton
    private lateinit var btnFilterExpired: MaterialButton

    private lateinit var tvUserInfo: TextView
    private lateinit var tvStatusChip: TextView
    private lateinit var tvPlanChip: TextView
    private lateinit var tvUsersCount: TextView
    private lateinit var tvEmptyState: TextView

    private lateinit var tvTotalUsersValue: TextView
    private lateinit var tvTrialUsersValue: TextView
    private lateinit var tvPremiumUsersValue: TextView
    private lateinit var tvExpiredUsersValue: TextView

    private lateinit var btnMonthly: MaterialButton
    private lateinit var btnYearly: MaterialButton
    private lateinit var btnDeactivate: MaterialButton
    private lateinit var btnRefund: MaterialButton

    private lateinit var btnRefundHistory: MaterialButton

    private lateinit var cardSelectedUser: MaterialCardView
    private lateinit var rvUsers: RecyclerView
    private lateinit var btnOpenAddNotice: MaterialButton
    private lateinit var btnManageNotices: MaterialButton
    private lateinit var cardDisputeReports: MaterialCardView
    private lateinit var tvDisputePendingBadge: TextView
    private lateinit var tvLastUpdated: TextView

    private lateinit var tvTotalCustomersValue: TextView
    private lateinit var tvTotalReportsValue: TextView
    private lateinit var tvTotalSearchesValue: TextView

    private lateinit var adapter: AdminUserAdapter

    /**
     * allUsers keeps every user from the last successful load, sorted newest first. filteredUsers
     * is the subset currently shown and is the very list instance the adapter reads, so it must
     * only change together with an adapter notification.
     */
    private val allUsers = mutableListOf<AdminUserItem>()
    private val filteredUsers = mutableListOf<AdminUserItem>()

    /**
     * selectedUser is the row whose details and actions are active. It is a snapshot object, so
     * after a reload it is swapped for the fresh copy with the same uid.
     */
    private var selectedUser: AdminUserItem? = null
    /**
     * isRefreshing blocks overlapping loadUsers calls and keeps the refresh button disabled until
     * the current load finishes.
     */
    private var isRefreshing = false
    private var currentFilter: UserFilter = UserFilter.ALL

    /**
     * Durations are plain day counts in milliseconds. 30 days is 30 × 86,400,000 = 2,592,000,000
     * ms and 365 days is 31,536,000,000 ms. Both exceed Int's maximum of 2,147,483,647, which is
     * why every factor is a Long literal.
     */
    private val monthlyDurationMs: Long = 30L * 24L * 60L * 60L * 1000L
    private val yearlyDurationMs: Long = 365L * 24L * 60L * 60L * 1000L
    /**
     * This flag is true while a premium update or a refund request is in flight. The action button
     * handlers and submitRefund return early while it is set.
     */
    private var isAdminActionLoading: Boolean = false

    /**
     * Admin access is granted by membership in this set, compared after trimming and lowercasing
     * both sides.
     */
    private val adminEmails = setOf(
        "admin@mail.example"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The admin check runs before setContentView, so a rejected user gets only a toast and the
        // activity finishes without inflating or binding anything.
        if (!isCurrentUserAdmin()) {
            Toast.makeText(
                this,
                getString(R.string.admin_access_denied),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        setContentView(R.layout.activity_admin)

        db = FirebaseFirestore.getInstance()
        // The Functions client is bound to one region, and submitRefund looks up its callable in
        // that region.
        functions = FirebaseFunctions.getInstance("asia-south1")

        // The order matters. Views must be bound before the adapter is attached to rvUsers, and
        // setupDefaultUi calls renderSelectedUser, which touches the adapter, so setupRecycler has
        // to run before it.
        bindViews()
        setupRecycler()
        setupListeners()
        setupDefaultUi()

        // These three loads are independent asynchronous Firestore reads, and their callbacks may
        // finish in any order.
        loadUsers()
        loadPendingDisputeCount()
        loadAdminGlobalAnalytics()
    }

    /**
     * Reads the signed-in Firebase user's email. A missing user or email becomes an empty string,
     * which is rejected before the set lookup.
     */
    private fun isCurrentUserAdmin(): Boolean {
        val user = FirebaseAuth.getInstance().currentUser
        val email = user?.email
            ?.trim()
            ?.lowercase(Locale.getDefault())
            .orEmpty()

        return email.isNotBlank() && adminEmails
            .map { it.trim().lowercase(Locale.getDefault()) }
            .contains(email)
    }

    private fun bindViews() {
        etUserEmail = findViewById(R.id.etUserEmail)
        btnSearch = findViewById(R.id.btnSearch)
        btnRefreshUsers = findViewById(R.id.btnRefreshUsers)

        btnFilterAll = findViewById(R.id.btnFilterAll)
        btnFilterTrial = findViewById(R.id.btnFilterTrial)
        btnFilterPaid = findViewById(R.id.btnFilterPaid)
        btnFilterExpired = findViewById(R.id.btnFilterExpired)

        tvUserInfo = findViewById(R.id.tvUserInfo)
        tvStatusChip = findViewById(R.id.tvStatusChip)
        tvPlanChip = findViewById(R.id.tvPlanChip)
        tvUsersCount = findViewById(R.id.tvUsersCount)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        tvLastUpdated = findViewById(R.id.tvLastUpdated)

        tvTotalUsersValue = findViewById(R.id.tvTotalUsersValue)
        tvTrialUsersValue = findViewById(R.id.tvTrialUsersValue)
        tvPremiumUsersValue = findViewById(R.id.tvPremiumUsersValue)
        tvExpiredUsersValue = findViewById(R.id.tvExpiredUsersValue)

        btnMonthly = findViewById(R.id.btnMonthly)
        btnYearly = findViewById(R.id.btnYearly)
        btnDeactivate = findViewById(R.id.btnDeactivate)
        btnRefund = findViewById(R.id.btnRefund)

        btnRefundHistory = findViewById(R.id.btnRefundHistory)

        cardSelectedUser = findViewById(R.id.cardSelectedUser)

        rvUsers = findViewById(R.id.rvUsers)

        btnOpenAddNotice = findViewById(R.id.btnOpenAddNotice)
        btnManageNotices = findViewById(R.id.btnManageNotices)
        cardDisputeReports = findViewById(R.id.cardDisputeReports)
        tvDisputePendingBadge = findViewById(R.id.tvDisputePendingBadge)

        tvTotalCustomersValue = findViewById(R.id.tvTotalCustomersValue)
        tvTotalReportsValue = findViewById(R.id.tvTotalReportsValue)
        tvTotalSearchesValue = findViewById(R.id.tvTotalSearchesValue)
    }

    /**
     * The adapter receives filteredUsers itself, not a copy, so later edits to that list appear
     * once the adapter is notified. A tap only selects the user and refreshes the card; a long
     * press also opens the details dialog.
     */
    private fun setupRecycler() {
        adapter = AdminUserAdapter(
            items = filteredUsers,
            onClick = { user ->
                selectedUser = user
                renderSelectedUser(user)
            },
            onLongClick = { user ->
                selectedUser = user
                renderSelectedUser(user)
                showUserDetailDialog(user)
            }
        )

        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.adapter = adapter
    }

    private fun setupListeners() {
        // Search runs both on this button and on every text change, so the button mostly
        // re-applies the current query.
        btnSearch.setOnClickListener {
            applySearchAndFilter()
        }

        btnRefreshUsers.setOnClickListener {
            loadUsers()
        }

        // Each filter button stores the new filter, restyles all four buttons and re-filters
        // allUsers in memory. Nothing is reloaded from Firestore.
        btnFilterAll.setOnClickListener {
            currentFilter = UserFilter.ALL
            updateFilterButtonsUi()
            applySearchAndFilter()
        }

        btnFilterTrial.setOnClickListener {
            currentFilter = UserFilter.TRIAL
            updateFilterButtonsUi()
            applySearchAndFilter()
        }

        btnFilterPaid.setOnClickListener {
            currentFilter = UserFilter.PAID
            updateFilterButtonsUi()
            applySearchAndFilter()
        }

        btnFilterExpired.setOnClickListener {
            currentFilter = UserFilter.EXPIRED
            updateFilterButtonsUi()
            applySearchAndFilter()
        }

        btnOpenAddNotice.setOnClickListener {
            startActivity(Intent(this, AddNoticeActivity::class.java))
        }

        btnManageNotices.setOnClickListener {
            startActivity(Intent(this, ManageNoticesActivity::class.java))
        }

        cardDisputeReports.setOnClickListener {
            startActivity(Intent(this, AdminDisputeReportsActivity::class.java))
        }

        btnRefundHistory.setOnClickListener {
            startActivity(Intent(this, RefundHistoryActivity::class.java))
        }

        etUserEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                applySearchAndFilter()
            }
        })

        // Each action handler is ignored while another action runs and needs a selected user. The
        // actual write only happens after the confirmation dialog's positive button.
        btnMonthly.setOnClickListener {
            if (isAdminActionLoading) return@setOnClickListener

            val user = selectedUser
            if (user == null) {
                toast(getString(R.string.admin_select_user_first))
                return@setOnClickListener
            }

            confirmPremiumAction(
                title = getString(R.string.activate_monthly),
                message = getString(R.string.admin_confirm_monthly, user.displayName())
            ) {
                activatePremium(user, isYearly = false)
            }
        }

        btnYearly.setOnClickListener {
            if (isAdminActionLoading) return@setOnClickListener

            val user = selectedUser
            if (user == null) {
                toast(getString(R.string.admin_select_user_first))
                return@setOnClickListener
            }

            confirmPremiumAction(
                title = getString(R.string.activate_yearly),
                message = getString(R.string.admin_confirm_yearly, user.displayName())
            ) {
                activatePremium(user, isYearly = true)
            }
        }

        btnDeactivate.setOnClickListener {
            if (isAdminActionLoading) return@setOnClickListener

            val user = selectedUser
            if (user == null) {
                toast(getString(R.string.admin_select_user_first))
                return@setOnClickListener
            }

            confirmPremiumAction(
                title = getString(R.string.deactivate_premium),
                message = getString(R.string.admin_confirm_deactivate, user.displayName())
            ) {
                deactivatePremium(user)
            }
        }

        // Refund skips the shared confirmation because showRefundDialog is itself a confirmation,
        // with a reason field.
        btnRefund.setOnClickListener {
            if (isAdminActionLoading) return@setOnClickListener

            val user = selectedUser
            if (user == null) {
                toast(getString(R.string.admin_select_user_first))
                return@setOnClickListener
            }

            showRefundDialog(user)
        }
    }

    /**
     * Sets the initial state before data arrives: the ALL filter highlighted, an empty selection
     * card with disabled actions, and a placeholder timestamp.
     */
    private fun setupDefaultUi() {
        updateFilterButtonsUi()
        renderSelectedUser(null)
        tvLastUpdated.text = getString(R.string.admin_last_updated_default)
    }

    /**
     * Enables or dims the action buttons as one group. Monthly, yearly and deactivate need only a
     * selected user. Refund also needs that user to be premium with a non-blank order id. Refresh
     * stays off while a load is in progress even after the action ends. An alpha of 0.7 marks all
     * six buttons as busy.
     */
    private fun setAdminActionLoading(loading: Boolean) {
        isAdminActionLoading = loading

        btnMonthly.isEnabled = !loading && selectedUser != null
        btnYearly.isEnabled = !loading && selectedUser != null
        btnDeactivate.isEnabled = !loading && selectedUser != null

        val canRefund = !loading &&
                selectedUser?.isPremium == true &&
                selectedUser?.lastOrderId?.isNotBlank() == true
        btnRefund.isEnabled = canRefund

        btnRefreshUsers.isEnabled = !loading && !isRefreshing
        btnSearch.isEnabled = !loading

        btnMonthly.alpha = if (loading) 0.7f else 1f
        btnYearly.alpha = if (loading) 0.7f else 1f
        btnDeactivate.alpha = if (loading) 0.7f else 1f
        btnRefund.alpha = if (loading) 0.7f else 1f
        btnRefreshUsers.alpha = if (loading) 0.7f else 1f
        btnSearch.alpha = if (loading) 0.7f else 1f
    }

    /**
     * Counts pending dispute reports by fetching the matching documents and using the snapshot
     * size. On any failure the badge shows 0, so an error and an empty result look the same.
     */
    private fun loadPendingDisputeCount() {
        db.collection("dispute_reports")
            .whereEqualTo("status", "pending")
            .get()
            .addOnSuccessListener { snapshot ->
                tvDisputePendingBadge.text = snapshot.size().toString()
            }
            .addOnFailureListener {
                tvDisputePendingBadge.text = "0"
            }
    }

    /**
     * Each total is the size of a full collection fetch, so every document in customers,
     * dispute_reports and search_logs is downloaded to produce one number. Failures also display
     * 0.
     */
    private fun loadAdminGlobalAnalytics() {
        db.collection("customers")
            .get()
            .addOnSuccessListener { snapshot ->
                tvTotalCustomersValue.text = snapshot.size().toString()
            }
            .addOnFailureListener {
                tvTotalCustomersValue.text = "0"
            }

        db.collection("dispute_reports")
            .get()
            .addOnSuccessListener { snapshot ->
                tvTotalReportsValue.text = snapshot.size().toString()
            }
            .addOnFailureListener {
                tvTotalReportsValue.text = "0"
            }

        db.collection("search_logs")
            .get()
            .addOnSuccessListener { snapshot ->
                tvTotalSearchesValue.text = snapshot.size().toString()
            }
            .addOnFailureListener {
                tvTotalSearchesValue.text = "0"
            }
    }

    /**
     * Returns at once if a load is running, so repeated taps give one request. Both callbacks
     * clear isRefreshing and restore the button, but they re-enable it only if no admin action is
     * in flight.
     */
    private fun loadUsers() {
        if (isRefreshing) return
        isRefreshing = true
        btnRefreshUsers.isEnabled = false
        btnRefreshUsers.text = getString(R.string.loading)

        db.collection("users")
            .get()
            .addOnSuccessListener { snapshot ->
                allUsers.clear()

                // allUsers was cleared just above and is rebuilt from scratch, so users deleted in
                // Firestore disappear and none are duplicated.
                for (doc in snapshot.documents) {
                    allUsers.add(doc.toAdminUserItem())
                }

                // Sorts by most recent activity, using updatedAtMs and falling back to createdAtMs
                // when updatedAt is missing or non-positive. For example, a user with updatedAtMs
                // 0 and createdAtMs 500 sorts by 500, ahead of a user updated at 400.
                allUsers.sortByDescending { it.updatedAtMs.takeIf { ts -> ts > 0L } ?: it.createdAtMs }

                // Filtering runs before the selection is re-bound, so it still sees the old
                // selected object. It matches rows by uid, which is the same in the fresh copy.
                applySearchAndFilter()
                updateAnalytics()
                updateLastUpdated()

                // Re-bind the selection to the freshly loaded copy of the same user
                val selectedId = selectedUser?.uid
                if (!selectedId.isNullOrBlank()) {
                    // When the filter pass kept the old object because its uid is still shown,
                    // this lookup swaps in the freshly loaded copy, so the card shows the new
                    // status and dates.
                    selectedUser = allUsers.firstOrNull { it.uid == selectedId }
                    renderSelectedUser(selectedUser)
                }

                isRefreshing = false
                btnRefreshUsers.isEnabled = !isAdminActionLoading
                btnRefreshUsers.text = getString(R.string.refresh)
            }
            .addOnFailureListener { e ->
                isRefreshing = false
                btnRefreshUsers.isEnabled = !isAdminActionLoading
                btnRefreshUsers.text = getString(R.string.refresh)
                // A failure leaves allUsers and the visible list as they were; only a toast with
                // the exception message is shown.
                toast("${getString(R.string.admin_load_users_failed)}\n${e.localizedMessage ?: getString(R.string.something_went_wrong)}")
            }
    }

    /**
     * Rebuilds filteredUsers from allUsers using the trimmed, lowercased query and the current
     * filter, and a user must match both. The EXPIRED filter accepts both expired trial and
     * expired paid users. NONE users appear only under ALL.
     */
    private fun applySearchAndFilter() {
        val search = etUserEmail.text?.toString()
            ?.trim()
            ?.lowercase(Locale.getDefault())
            .orEmpty()

        filteredUsers.clear()

        for (user in allUsers) {
            val matchesSearch = if (search.isBlank()) {
                true
            } else {
                user.matchesSearch(search)
            }

            val matchesFilter = when (currentFilter) {
                UserFilter.ALL -> true
                UserFilter.TRIAL -> user.derivedStatus == DerivedStatus.TRIAL_ACTIVE
                UserFilter.PAID -> user.derivedStatus == DerivedStatus.PAID_ACTIVE
                UserFilter.EXPIRED -> {
                    user.derivedStatus == DerivedStatus.TRIAL_EXPIRED ||
                            user.derivedStatus == DerivedStatus.PAID_EXPIRED
                }
            }

            if (matchesSearch && matchesFilter) {
                filteredUsers.add(user)
            }
        }

        // A full notify is used because the list is rebuilt wholesale. The visibility swap shows
        // the empty-state text instead of the list when nothing matches.
        adapter.notifyDataSetChanged()
        tvUsersCount.text = filteredUsers.size.toString()
        tvEmptyState.visibility = if (filteredUsers.isEmpty()) View.VISIBLE else View.GONE
        rvUsers.visibility = if (filteredUsers.isEmpty()) View.GONE else View.VISIBLE

        // With no selection, the first shown user is picked. An empty result clears the selection.
        // A selection hidden by the new search or filter moves to the first shown user. A
        // selection that is still visible is left alone.
        if (filteredUsers.isNotEmpty() && selectedUser == null) {
            selectedUser = filteredUsers.first()
            renderSelectedUser(selectedUser)
        } else if (filteredUsers.isEmpty()) {
            selectedUser = null
            renderSelectedUser(null)
        } else {
            val selectedId = selectedUser?.uid
            if (!selectedId.isNullOrBlank() && filteredUsers.none { it.uid == selectedId }) {
                selectedUser = filteredUsers.firstOrNull()
                renderSelectedUser(selectedUser)
            }
        }

        // setSelectedUserId triggers another full rebind, so the highlighted row matches the final
        // selection.
        adapter.setSelectedUserId(selectedUser?.uid)
    }

    /**
     * Counts come from allUsers, not filteredUsers, so the summary cards ignore the current search
     * and filter.
     */
    private fun updateAnalytics() {
        val totalUsers = allUsers.size
        val trialUsers = allUsers.count { it.derivedStatus == DerivedStatus.TRIAL_ACTIVE }
        val paidUsers = allUsers.count { it.derivedStatus == DerivedStatus.PAID_ACTIVE }
        val expiredUsers = allUsers.count {
            it.derivedStatus == DerivedStatus.TRIAL_EXPIRED || it.derivedStatus == DerivedStatus.PAID_EXPIRED
        }

        tvTotalUsersValue.text = totalUsers.toString()
        tvTrialUsersValue.text = trialUsers.toString()
        tvPremiumUsersValue.text = paidUsers.toString()
        tvExpiredUsersValue.text = expiredUsers.toString()
    }

    /**
     * The shown time is the device clock when the load completed, not a server time.
     */
    private fun updateLastUpdated() {
        val formatted = formatDateTime(System.currentTimeMillis())
        tvLastUpdated.text = getString(R.string.admin_last_updated_format, formatted)
    }

    /**
     * Fills the detail card and chips for one user, or resets them to a neutral placeholder when
     * the user is null. The null branch disables every action button. Otherwise refund stays
     * disabled unless the user is premium and has an order id, the same rule setAdminActionLoading
     * applies.
     */
    private fun renderSelectedUser(user: AdminUserItem?) {
        if (user == null) {
            tvUserInfo.text = getString(R.string.admin_no_user_selected)
            tvStatusChip.text = getString(R.string.status_none)
            tvPlanChip.text = getString(R.string.plan_none)

            applyChipStyle(
                textView = tvStatusChip,
                bgColor = "#E2E8F0",
                textColor = "#0F172A"
            )
            applyChipStyle(
                textView = tvPlanChip,
                bgColor = "#E2E8F0",
                textColor = "#0F172A"
            )

            btnMonthly.isEnabled = false
            btnYearly.isEnabled = false
            btnDeactivate.isEnabled = false
            btnRefund.isEnabled = false
            adapter.setSelectedUserId(null)
            return
        }

        // Blank text fields show as a dash, and zero or negative times go through
        // formatDateOrDash. The Order ID and Payment ID labels are fixed English text rather than
        // string resources.
        val info = buildString {
            append(getString(R.string.name_label)).append(": ").append(user.displayName()).append('\n')
            append(getString(R.string.email_label)).append(": ").append(user.email.ifBlank { "-" }).append('\n')
            append(getString(R.string.mobile_label)).append(": ").append(user.mobile.ifBlank { "-" }).append('\n')
            append(getString(R.string.shop_name_label)).append(": ").append(user.shopName.ifBlank { "-" }).append('\n')
            append(getString(R.string.city_label)).append(": ").append(user.city.ifBlank { "-" }).append('\n')
            append(getString(R.string.status_label)).append(": ").append(user.statusLabel(this@AdminActivity)).append('\n')
            append(getString(R.string.plan_label)).append(": ").append(user.planLabel(this@AdminActivity)).append('\n')
            append(getString(R.string.trial_start_label)).append(": ").append(formatDateOrDash(user.trialStartMs)).append('\n')
            append(getString(R.string.trial_end_label)).append(": ").append(formatDateOrDash(user.trialEndMs)).append('\n')
            append(getString(R.string.subscription_start_label)).append(": ").append(formatDateOrDash(user.subscriptionStartMs)).append('\n')
            append(getString(R.string.subscription_end_label)).append(": ").append(formatDateOrDash(user.subscriptionEndMs)).append('\n')
            append("Order ID").append(": ").append(user.lastOrderId.ifBlank { "-" }).append('\n')
            append("Payment ID").append(": ").append(user.lastPaymentId.ifBlank { "-" }).append('\n')
            append(getString(R.string.created_at_label)).append(": ").append(formatDateOrDash(user.createdAtMs))
        }

        tvUserInfo.text = info
        tvStatusChip.text = user.statusLabel(this)
        tvPlanChip.text = user.planLabel(this)

        // The status chip follows derivedStatus while the plan chip follows the raw planType. A
        // user can therefore show a PAID_EXPIRED status next to a monthly plan chip.
        val statusUi = statusStyleFor(user.derivedStatus)
        applyChipStyle(tvStatusChip, statusUi.bgColor, statusUi.textColor)

        val planUi = planStyleFor(user.planType)
        applyChipStyle(tvPlanChip, planUi.bgColor, planUi.textColor)

        btnMonthly.isEnabled = !isAdminActionLoading
        btnYearly.isEnabled = !isAdminActionLoading
        btnDeactivate.isEnabled = !isAdminActionLoading
        btnRefund.isEnabled = !isAdminActionLoading && user.isPremium && user.lastOrderId.isNotBlank()
        adapter.setSelectedUserId(user.uid)
    }

    /**
     * Writes an active plan straight to the user document, starting now on the device clock and
     * ending 30 or 365 days later. For example, a yearly activation at 1,000,000 ms ends at
     * 31,537,000,000 ms. Firestore update() fails if the document does not exist, and the failure
     * path only re-enables the buttons and shows the error. A success reloads all users, so
     * derivedStatus is recomputed from the stored values.
     */
    private fun activatePremium(user: AdminUserItem, isYearly: Boolean) {
        setAdminActionLoading(true)
        val now = System.currentTimeMillis()
        val end = now + if (isYearly) yearlyDurationMs else monthlyDurationMs
        val planType = if (isYearly) "yearly" else "monthly"

        // isPremium true with planType monthly or yearly and a future end is exactly what
        // deriveStatus tests first, so the user shows as PAID_ACTIVE after the reload. updatedAt
        // is a server timestamp, which getAnyTimeMs reads back from its Timestamp value.
        val updateMap = hashMapOf<String, Any>(
            "subscriptionStatus" to "active",
            "planType" to planType,
            "isPremium" to true,
            "subscriptionStartMs" to now,
            "subscriptionEndMs" to end,
            "updatedAt" to FieldValue.serverTimestamp(),
            "adminNote" to if (isYearly) "Yearly premium activated by admin" else "Monthly premium activated by admin"
        )

        db.collection("users")
            .document(user.uid)
            .update(updateMap)
            .addOnSuccessListener {
                setAdminActionLoading(false)
                val msg = if (isYearly) {
                    getString(R.string.admin_yearly_activated_success)
                } else {
                    getString(R.string.admin_monthly_activated_success)
                }
                toast(msg)
                loadUsers()
            }
            .addOnFailureListener { e ->
                setAdminActionLoading(false)
                toast(
                    getString(R.string.admin_action_failed) +
                            "\n" +
                            (e.localizedMessage ?: getString(R.string.something_went_wrong))
                )
            }
    }

    /**
     * Clears the paid plan by zeroing both subscription times and setting planType to none. After
     * the reload, deriveStatus skips both paid checks because of planType. A user with a past
     * trialEndMs then shows as TRIAL_EXPIRED, and one with trialEndMs 0 reaches the expired
     * subscriptionStatus check and shows as PAID_EXPIRED.
     */
    private fun deactivatePremium(user: AdminUserItem) {
        setAdminActionLoading(true)
        val updateMap = hashMapOf<String, Any>(
            "subscriptionStatus" to "expired",
            "planType" to "none",
            "isPremium" to false,
            "subscriptionStartMs" to 0L,
            "subscriptionEndMs" to 0L,
            "updatedAt" to FieldValue.serverTimestamp(),
            "adminNote" to "Premium deactivated by admin"
        )

        db.collection("users")
            .document(user.uid)
            .update(updateMap)
            .addOnSuccessListener {
                setAdminActionLoading(false)
                toast(getString(R.string.admin_premium_deactivated_success))
                loadUsers()
            }
            .addOnFailureListener { e ->
                setAdminActionLoading(false)
                toast(
                    getString(R.string.admin_action_failed) +
                            "\n" +
                            (e.localizedMessage ?: getString(R.string.something_went_wrong))
                )
            }
    }

    /**
     * Builds its own confirmation dialog with an editable reason field, prefilled in the saved
     * language. The admin may clear the field, in which case an empty reason is sent.
     */
    private fun showRefundDialog(user: AdminUserItem) {
        val input = TextInputEditText(this).apply {
            hint = t(
                "Enter refund reason (optional)",
                "रिफंड कारण लिखें (वैकल्पिक)",
                "રિફંડનું કારણ લખો (વૈકલ્પિક)",
                "रिफंडचे कारण लिहा (ऐच्छिक)"
            )
            setText(
                t(
                    "Manual refund by admin",
                    "एडमिन द्वारा मैनुअल रिफंड",
                    "એડમિન દ્વારા મેન્યુઅલ રિફંડ",
                    "अॅडमिनद्वारे मॅन्युअल रिफंड"
                )
            )
        }

        val message = buildString {
            append(
                t(
                    "Refund and remove premium for ${user.displayName()}?",
                    "${user.displayName()} के लिए रिफंड करके प्रीमियम हटाना है?",
                    "${user.displayName()} માટે રિફંડ કરીને પ્રીમિયમ દૂર કરવું છે?",
                    "${user.displayName()} साठी रिफंड करून प्रीमियम काढायचे आहे?"
                )
            )
            append("\n\n")
            append("Order ID: ").append(user.lastOrderId.ifBlank { "-" }).append('\n')
            append("Payment ID: ").append(user.lastPaymentId.ifBlank { "-" }).append('\n')
        }

        AlertDialog.Builder(this)
            .setTitle(
                t(
                    "Confirm Refund",
                    "रिफंड की पुष्टि करें",
                    "રિફંડની પુષ્ટિ કરો",
                    "रिफंडची पुष्टी करा"
                )
            )
            .setMessage(message)
            .setView(input)
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                val orderId = user.lastOrderId

                // The order id is read from the same user object when Yes is pressed. A blank id
                // stops here with a toast, and no request is made.
                if (orderId.isBlank()) {
                    toast(
                        t(
                            "No order found for this user.",
                            "इस यूज़र के लिए कोई ऑर्डर नहीं मिला।",
                            "આ યુઝર માટે કોઈ ઓર્ડર મળ્યો નથી.",
                            "या युजरसाठी कोणताही ऑर्डर सापडला नाही."
                        )
                    )
                    return@setPositiveButton
                }

                val reason = input.text?.toString()?.trim().orEmpty()
                // Surrounding spaces are trimmed, and a null text becomes an empty reason.
                submitRefund(user, orderId, reason)
            }
            .setNegativeButton(getString(R.string.no), null)
            .show()
    }

    /**
     * Calls the adminMarkRefund callable with the target uid, order id and reason. The guard drops
     * a second submission while any admin action is running.
     */
    private fun submitRefund(user: AdminUserItem, orderId: String, reason: String) {
        if (isAdminActionLoading) return
        setAdminActionLoading(true)

        functions
            .getHttpsCallable("adminMarkRefund")
            .call(
                hashMapOf(
                    "targetUid" to user.uid,
                    "orderId" to orderId,
                    "reason" to reason
                )
            )
            .addOnSuccessListener { result ->
                setAdminActionLoading(false)

                // A result that is not a map, or flags that are missing or not Booleans, fall back
                // to false, and a missing message becomes empty text.
                val data = result.data as? Map<*, *>
                val alreadyProcessed = (data?.get("alreadyProcessed") as? Boolean) ?: false
                val premiumRemoved = (data?.get("premiumRemoved") as? Boolean) ?: false
                val rawMessage = data?.get("message")?.toString().orEmpty()

                // A non-blank server message wins, then alreadyProcessed, then premiumRemoved,
                // then a generic success text. For example, alreadyProcessed true and
                // premiumRemoved true with no message shows the already-processed text.
                val finalMessage = when {
                    rawMessage.isNotBlank() -> rawMessage
                    alreadyProcessed -> t(
                        "Refund already processed earlier.",
                        "रिफंड पहले ही प्रोसेस हो चुका है।",
                        "રિફંડ પહેલેથી પ્રોસેસ થઈ ગયો છે.",
                        "रिफंड आधीच प्रोसेस झाला आहे."
                    )
                    premiumRemoved -> t(
                        "Refund successful and premium removed.",
                        "रिफंड सफल रहा और प्रीमियम हट गया।",
                        "રિફંડ સફળ થયો અને પ્રીમિયમ દૂર થયું.",
                        "रिफंड यशस्वी झाला आणि प्रीमियम काढले गेले."
                    )
                    else -> t(
                        "Refund successful.",
                        "रिफंड सफल रहा।",
                        "રિફંડ સફળ થયો.",
                        "रिफंड यशस्वी झाला."
                    )
                }

                toast(finalMessage)
                // The list reloads on every success, including the already-processed case, so any
                // server-side change to the user appears.
                loadUsers()
            }
            .addOnFailureListener { e ->
                setAdminActionLoading(false)
                toast(
                    t(
                        "Refund failed",
                        "रिफंड असफल रहा",
                        "રિફંડ નિષ્ફળ થયું",
                        "रिफंड अयशस्वी झाला"
                    ) + "\n" +
                            (e.localizedMessage ?: getString(R.string.something_went_wrong))
                )
            }
    }

    /**
     * Shared Yes/No dialog for the monthly, yearly and deactivate actions. onYes runs only from
     * the positive button, and the negative button just dismisses.
     */
    private fun confirmPremiumAction(title: String, message: String, onYes: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    /**
     * Shorter than the detail card: it shows only the end dates, without the trial start,
     * subscription start or creation time.
     */
    private fun showUserDetailDialog(user: AdminUserItem) {
        val text = buildString {
            append(getString(R.string.name_label)).append(": ").append(user.displayName()).append('\n')
            append(getString(R.string.email_label)).append(": ").append(user.email.ifBlank { "-" }).append('\n')
            append(getString(R.string.mobile_label)).append(": ").append(user.mobile.ifBlank { "-" }).append('\n')
            append(getString(R.string.shop_name_label)).append(": ").append(user.shopName.ifBlank { "-" }).append('\n')
            append(getString(R.string.city_label)).append(": ").append(user.city.ifBlank { "-" }).append('\n')
            append(getString(R.string.status_label)).append(": ").append(user.statusLabel(this@AdminActivity)).append('\n')
            append(getString(R.string.plan_label)).append(": ").append(user.planLabel(this@AdminActivity)).append('\n')
            append(getString(R.string.trial_end_label)).append(": ").append(formatDateOrDash(user.trialEndMs)).append('\n')
            append(getString(R.string.subscription_end_label)).append(": ").append(formatDateOrDash(user.subscriptionEndMs)).append('\n')
            append("Order ID").append(": ").append(user.lastOrderId.ifBlank { "-" }).append('\n')
            append("Payment ID").append(": ").append(user.lastPaymentId.ifBlank { "-" })
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_user_details))
            .setMessage(text)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Exactly one of the four enum values equals currentFilter, so exactly one button gets the
     * selected style.
     */
    private fun updateFilterButtonsUi() {
        updateSingleFilterButton(btnFilterAll, currentFilter == UserFilter.ALL)
        updateSingleFilterButton(btnFilterTrial, currentFilter == UserFilter.TRIAL)
        updateSingleFilterButton(btnFilterPaid, currentFilter == UserFilter.PAID)
        updateSingleFilterButton(btnFilterExpired, currentFilter == UserFilter.EXPIRED)
    }

    /**
     * Selected buttons are filled with no stroke. Unselected ones are transparent with a 1 dp grey
     * outline converted to pixels.
     */
    private fun updateSingleFilterButton(button: MaterialButton, selected: Boolean) {
        if (selected) {
            button.setBackgroundColor(Color.parseColor("#111827"))
            button.setTextColor(Color.WHITE)
            button.strokeWidth = 0
        } else {
            button.setBackgroundColor(Color.TRANSPARENT)
            button.setTextColor(Color.parseColor("#111827"))
            button.strokeWidth = dpToPx(1)
            button.strokeColor = ContextCompat.getColorStateList(this, android.R.color.darker_gray)
        }
    }

    /**
     * Maps one user document to an AdminUserItem. Missing strings become empty text, a missing or
     * blank planType becomes none, and a missing isPremium counts as false. Stored times go
     * through getLongSafe and the two audit times through getAnyTimeMs, so mixed storage types
     * still parse. The gateway order and payment ids become lastOrderId and lastPaymentId.
     * derivedStatus is added with copy afterwards because deriveStatus needs the finished item.
     */
    private fun DocumentSnapshot.toAdminUserItem(): AdminUserItem {
        val item = AdminUserItem(
            uid = id,
            fullName = getString("fullName").orEmpty(),
            email = getString("email").orEmpty(),
            mobile = getString("mobile").orEmpty(),
            normalizedMobile = getString("normalizedMobile").orEmpty(),
            shopName = getString("shopName").orEmpty(),
            city = getString("city").orEmpty(),
            subscriptionStatus = getString("subscriptionStatus").orEmpty(),
            planType = getString("planType").orEmpty().ifBlank { "none" },
            trialStartMs = getLongSafe("trialStartMs"),
            trialEndMs = getLongSafe("trialEndMs"),
            subscriptionStartMs = getLongSafe("subscriptionStartMs"),
            subscriptionEndMs = getLongSafe("subscriptionEndMs"),
            isPremium = getBoolean("isPremium") == true,
            createdAtMs = getAnyTimeMs("createdAt"),
            updatedAtMs = getAnyTimeMs("updatedAt"),
            lastOrderId = getString("gatewayOrderId").orEmpty(),
            lastPaymentId = getString("gatewayPaymentId").orEmpty()
        )

        return item.copy(derivedStatus = deriveStatus(item))
    }

    /**
     * Accepts a field stored as any of the listed numeric types, a numeric string or a Timestamp,
     * and returns milliseconds or 0. Doubles are truncated, so 1.9 becomes 1. A string such as
     * abc, or a missing field, becomes 0, which the rest of the class treats as unset.
     */
    private fun DocumentSnapshot.getLongSafe(field: String): Long {
        return when (val value = get(field)) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            is Timestamp -> value.toDate().time
            else -> 0L
        }
    }

    /**
     * Performs the same conversions as getLongSafe, with Timestamp tested first.
     */
    private fun DocumentSnapshot.getAnyTimeMs(field: String): Long {
        return when (val value = get(field)) {
            is Timestamp -> value.toDate().time
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    // Paid plan state is checked before trial state, then the raw status field is used as fallback
    private fun deriveStatus(user: AdminUserItem): DerivedStatus {
        // The device time is captured once per mapping, so statuses stay fixed until the next load
        // even if an end time passes while the screen is open.
        val now = System.currentTimeMillis()

        // A paid active state needs all three conditions: isPremium, a monthly or yearly plan, and
        // a future end time.
        if (
            user.isPremium &&
            (user.planType == "monthly" || user.planType == "yearly") &&
            user.subscriptionEndMs > now
        ) {
            return DerivedStatus.PAID_ACTIVE
        }

        // The range 1 until now excludes 0, so an unset end time never counts as expired, and an
        // end exactly equal to now falls through. For example, planType monthly with isPremium
        // false, end 1,000 and now 5,000 gives PAID_EXPIRED here. The same user with end 9,000
        // skips both paid checks and is caught later if subscriptionStatus is active.
        if (
            (user.planType == "monthly" || user.planType == "yearly") &&
            user.subscriptionEndMs in 1 until now
        ) {
            return DerivedStatus.PAID_EXPIRED
        }

        // Any positive trialEndMs marks the user as a trial user, whatever subscriptionStatus
        // says.
        val isTrial =
            user.subscriptionStatus == "trial" || user.trialEndMs > 0L

        if (isTrial && user.trialEndMs > now) {
            return DerivedStatus.TRIAL_ACTIVE
        }

        if (isTrial && user.trialEndMs in 1 until now) {
            return DerivedStatus.TRIAL_EXPIRED
        }

        // Fallback for documents whose raw status is active but that failed the earlier paid
        // checks, such as isPremium false with a future end. The status text is compared ignoring
        // case.
        if (user.subscriptionStatus.equals("active", true) && user.subscriptionEndMs > now) {
            return DerivedStatus.PAID_ACTIVE
        }

        // An expired raw status counts as PAID_EXPIRED regardless of the stored times. This
        // includes users reset by deactivatePremium who had no trial end.
        if (user.subscriptionStatus.equals("expired", true)) {
            return DerivedStatus.PAID_EXPIRED
        }

        // Everything else is NONE, for example a trial status with trialEndMs 0.
        return DerivedStatus.NONE
    }

    /**
     * Both expired states share one style, and NONE uses the same neutral style as an empty
     * selection.
     */
    private fun statusStyleFor(status: DerivedStatus): ChipStyle {
        return when (status) {
            DerivedStatus.TRIAL_ACTIVE -> ChipStyle("#FEF3C7", "#92400E")
            DerivedStatus.TRIAL_EXPIRED -> ChipStyle("#FEE2E2", "#991B1B")
            DerivedStatus.PAID_ACTIVE -> ChipStyle("#DCFCE7", "#166534")
            DerivedStatus.PAID_EXPIRED -> ChipStyle("#FEE2E2", "#991B1B")
            DerivedStatus.NONE -> ChipStyle("#E2E8F0", "#0F172A")
        }
    }

    /**
     * Matches planType case-insensitively. Trial and any other value get the neutral style, unlike
     * planLabel, which has a separate trial label.
     */
    private fun planStyleFor(planType: String): ChipStyle {
        return when (planType.lowercase(Locale.getDefault())) {
            "monthly" -> ChipStyle("#DBEAFE", "#1D4ED8")
            "yearly" -> ChipStyle("#DCFCE7", "#166534")
            else -> ChipStyle("#E2E8F0", "#0F172A")
        }
    }

    /**
     * Builds a new rounded background on each call, so chips never share one drawable. The radius
     * is 14 dp in pixels, and the colour strings must be valid for Color.parseColor, which throws
     * otherwise.
     */
    private fun applyChipStyle(textView: TextView, bgColor: String, textColor: String) {
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPxF(14f)
            setColor(Color.parseColor(bgColor))
        }

        textView.background = bg
        textView.setTextColor(Color.parseColor(textColor))
    }

    /**
     * Zero and negative values mean unset throughout the class and show as a dash.
     */
    private fun formatDateOrDash(timeMs: Long): String {
        return if (timeMs <= 0L) "-" else formatDateTime(timeMs)
    }

    /**
     * Not private because AdminUserItem.rowDateInfo calls it through the activity. The pattern is
     * day, month, year and a 12-hour time with an AM/PM marker in the default locale. Any
     * formatting exception becomes a dash.
     */
    fun formatDateTime(timeMs: Long): String {
        return try {
            val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            sdf.format(Date(timeMs))
        } catch (_: Exception) {
            "-"
        }
    }

    /**
     * The result is truncated toward zero, so 1 dp at density 2.625 gives 2 px.
     */
    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun dpToPxF(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Chooses among four inline translations by the saved language code: hi, gu and mr select
     * their own text, and any other value falls back to English. Used for the refund texts, which
     * have no string resources.
     */
    private fun t(en: String, hi: String, gu: String, mr: String): String {
        return when (LanguageManager.getSavedLanguage(this)) {
            "hi" -> hi
            "gu" -> gu
            "mr" -> mr
            else -> en
        }
    }

    /**
     * Immutable view of one user document. Every field has a default so partial documents still
     * map, and toAdminUserItem fills in derivedStatus through copy.
     */
    data class AdminUserItem(
        val uid: String = "",
        val fullName: String = "",
        val email: String = "",
        val mobile: String = "",
        val normalizedMobile: String = "",
        val shopName: String = "",
        val city: String = "",
        val subscriptionStatus: String = "",
        val planType: String = "none",
        val trialStartMs: Long = 0L,
        val trialEndMs: Long = 0L,
        val subscriptionStartMs: Long = 0L,
        val subscriptionEndMs: Long = 0L,
        val isPremium: Boolean = false,
        val createdAtMs: Long = 0L,
        val updatedAtMs: Long = 0L,
        val lastOrderId: String = "",
        val lastPaymentId: String = "",
        val derivedStatus: DerivedStatus = DerivedStatus.NONE
    ) {
        fun displayName(): String {
            return if (fullName.isNotBlank()) fullName else "Unknown User"
        }

        /**
         * The query is normalised again here, so callers can pass raw text, and a blank query
         * matches everyone. Matching is a substring test over six fields, so a query of 98 finds
         * any user whose mobile or normalized mobile contains those digits.
         */
        fun matchesSearch(query: String): Boolean {
            val q = query.trim().lowercase(Locale.getDefault())
            if (q.isBlank()) return true

            return fullName.lowercase(Locale.getDefault()).contains(q) ||
                    email.lowercase(Locale.getDefault()).contains(q) ||
                    mobile.lowercase(Locale.getDefault()).contains(q) ||
                    normalizedMobile.lowercase(Locale.getDefault()).contains(q) ||
                    shopName.lowercase(Locale.getDefault()).contains(q) ||
                    city.lowercase(Locale.getDefault()).contains(q)
        }

        /**
         * The activity is used only for string resources. The label follows derivedStatus, not the
         * raw subscriptionStatus.
         */
        fun statusLabel(activity: AdminActivity): String {
            return when (derivedStatus) {
                DerivedStatus.NONE -> activity.getString(R.string.status_none)
                DerivedStatus.TRIAL_ACTIVE -> activity.getString(R.string.status_trial_active)
                DerivedStatus.TRIAL_EXPIRED -> activity.getString(R.string.status_trial_expired)
                DerivedStatus.PAID_ACTIVE -> activity.getString(R.string.status_paid_active)
                DerivedStatus.PAID_EXPIRED -> activity.getString(R.string.status_paid_expired)
            }
        }

        fun planLabel(activity: AdminActivity): String {
            return when (planType.lowercase(Locale.getDefault())) {
                "monthly" -> activity.getString(R.string.plan_monthly)
                "yearly" -> activity.getString(R.string.plan_yearly)
                "trial" -> activity.getString(R.string.plan_trial)
                else -> activity.getString(R.string.plan_none)
            }
        }

        /**
         * Picks the date that fits the status: the trial end for trial states and the subscription
         * end for paid states. An unset time, or the NONE status, yields the no-date text.
         */
        fun rowDateInfo(activity: AdminActivity): String {
            return when (derivedStatus) {
                DerivedStatus.TRIAL_ACTIVE -> {
                    if (trialEndMs > 0L) {
                        activity.getString(R.string.admin_trial_ends_on, activity.formatDateTime(trialEndMs))
                    } else {
                        activity.getString(R.string.admin_no_date_available)
                    }
                }

                DerivedStatus.TRIAL_EXPIRED -> {
                    if (trialEndMs > 0L) {
                        activity.getString(R.string.admin_trial_expired_on, activity.formatDateTime(trialEndMs))
                    } else {
                        activity.getString(R.string.admin_no_date_available)
                    }
                }

                DerivedStatus.PAID_ACTIVE -> {
                    if (subscriptionEndMs > 0L) {
                        activity.getString(R.string.admin_subscription_ends_on, activity.formatDateTime(subscriptionEndMs))
                    } else {
                        activity.getString(R.string.admin_no_date_available)
                    }
                }

                DerivedStatus.PAID_EXPIRED -> {
                    if (subscriptionEndMs > 0L) {
                        activity.getString(R.string.admin_subscription_expired_on, activity.formatDateTime(subscriptionEndMs))
                    } else {
                        activity.getString(R.string.admin_no_date_available)
                    }
                }

                DerivedStatus.NONE -> activity.getString(R.string.admin_no_date_available)
            }
        }

        /**
         * Trims before taking the first character, so a name of two spaces followed by x gives X.
         * Char.uppercase returns a String, which can be longer than one character for some
         * letters.
         */
        fun initial(): String {
            return when {
                fullName.isNotBlank() -> fullName.trim().first().uppercase()
                email.isNotBlank() -> email.trim().first().uppercase()
                else -> "U"
            }
        }
    }

    /**
     * Filter choices for the list. EXPIRED covers both the expired trial and the expired paid
     * statuses.
     */
    enum class UserFilter {
        ALL,
        TRIAL,
        PAID,
        EXPIRED
    }

    /**
     * Computed by deriveStatus at load time and never read from or written to Firestore.
     */
    enum class DerivedStatus {
        NONE,
        TRIAL_ACTIVE,
        TRIAL_EXPIRED,
        PAID_ACTIVE,
        PAID_EXPIRED
    }

    /**
     * The colour pair is kept as strings and parsed only when a chip or badge is styled.
     */
    data class ChipStyle(
        val bgColor: String,
        val textColor: String
    )

    /**
     * Reads items by reference to the activity's filteredUsers and holds no data of its own beyond
     * the selected uid, so every change needs a notify call from outside.
     */
    class AdminUserAdapter(
        private val items: List<AdminUserItem>,
        private val onClick: (AdminUserItem) -> Unit,
        private val onLongClick: (AdminUserItem) -> Unit
    ) : RecyclerView.Adapter<AdminUserAdapter.AdminUserViewHolder>() {

        private var selectedUserId: String? = null

        /**
         * Rebinds every row, so both the previously selected row and the newly selected row update
         * their highlight.
         */
        fun setSelectedUserId(uid: String?) {
            selectedUserId = uid
            notifyDataSetChanged()
        }

        /**
         * The row is inflated with attachToRoot false so RecyclerView can attach it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminUserViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_admin_user, parent, false)
            return AdminUserViewHolder(view)
        }

        /**
         * Selection is compared by uid, so a row stays highlighted even after a reload replaced
         * its object.
         */
        override fun onBindViewHolder(holder: AdminUserViewHolder, position: Int) {
            holder.bind(
                item = items[position],
                selected = items[position].uid == selectedUserId,
                onClick = onClick,
                onLongClick = onLongClick
            )
        }

        override fun getItemCount(): Int = items.size

        /**
         * bind relies on two things: the row layout's root must be a MaterialCardView, and the
         * parent's context must be the AdminActivity, because bind casts both.
         */
        class AdminUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val root: LinearLayout = itemView.findViewById(R.id.layoutUserRowRoot)
            private val tvUserInitial: TextView = itemView.findViewById(R.id.tvUserInitial)
            private val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
            private val tvUserEmail: TextView = itemView.findViewById(R.id.tvUserEmail)
            private val tvUserMobile: TextView = itemView.findViewById(R.id.tvUserMobile)
            private val tvStatusBadge: TextView = itemView.findViewById(R.id.tvStatusBadge)
            private val tvPlanBadge: TextView = itemView.findViewById(R.id.tvPlanBadge)
            private val tvDateInfo: TextView = itemView.findViewById(R.id.tvDateInfo)
            private val card: MaterialCardView = itemView as MaterialCardView

            fun bind(
                item: AdminUserItem,
                selected: Boolean,
                onClick: (AdminUserItem) -> Unit,
                onLongClick: (AdminUserItem) -> Unit
            ) {
                // The cast lets the row reuse the activity's string resources, date formatting and
                // chip style rules.
                val activity = itemView.context as AdminActivity

                tvUserInitial.text = item.initial()
                tvUserName.text = item.displayName()
                tvUserEmail.text = item.email.ifBlank { "-" }
                tvUserMobile.text = item.mobile.ifBlank { "-" }

                tvStatusBadge.text = item.statusLabel(activity)
                tvPlanBadge.text = item.planLabel(activity)
                tvDateInfo.text = item.rowDateInfo(activity)

                val statusUi = activity.statusStyleFor(item.derivedStatus)
                applyBadgeStyle(tvStatusBadge, statusUi.bgColor, statusUi.textColor)

                val planUi = activity.planStyleFor(item.planType)
                applyBadgeStyle(tvPlanBadge, planUi.bgColor, planUi.textColor)

                // Both branches set every styled property, because a recycled view keeps whatever
                // the previous bind left.
                if (selected) {
                    card.strokeColor = Color.parseColor("#2563EB")
                    card.strokeWidth = itemView.dp(2)
                    card.setCardBackgroundColor(Color.parseColor("#F8FBFF"))
                    tvUserName.setTypeface(null, Typeface.BOLD)
                } else {
                    card.strokeColor = Color.parseColor("#E5E7EB")
                    card.strokeWidth = itemView.dp(1)
                    card.setCardBackgroundColor(Color.WHITE)
                    tvUserName.setTypeface(null, Typeface.NORMAL)
                }

                // Listeners are reattached on each bind so the lambdas capture the item now in
                // this row. The long click returns true to consume the event, so no regular click
                // follows it.
                root.setOnClickListener {
                    onClick(item)
                }

                root.setOnLongClickListener {
                    onLongClick(item)
                    true
                }
            }

            /**
             * Matches the activity's applyChipStyle but uses a 12 dp radius and reads the density
             * from the row's context.
             */
            private fun applyBadgeStyle(textView: TextView, bgColor: String, textColor: String) {
                textView.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = itemView.dpF(12f)
                    setColor(Color.parseColor(bgColor))
                }
                textView.setTextColor(Color.parseColor(textColor))
            }

            private fun View.dp(value: Int): Int {
                return (value * context.resources.displayMetrics.density).toInt()
            }

            private fun View.dpF(value: Float): Float {
                return value * context.resources.displayMetrics.density
            }
        }
    }
}
