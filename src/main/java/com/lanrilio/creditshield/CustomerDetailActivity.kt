/*
 * Shows one customer's credit account in one of two modes, chosen by the sourceIsGlobal extra. In
 * the default mode it reads the signed-in shopkeeper's own record and ledger from Firestore. New
 * credit or payment entries are then written in turn to the ledger, the record and a shared
 * per-customer entry. In global mode the header comes from intent extras and only the shared
 * per-shop entries are read. Both modes add each shop owner's profile and dispute reports to the
 * shop rows, then score risk and fill the banner, timeline and shop list; the fields cache the
 * loaded customer for the dialogs, balance checks and edit intent.
 */
package com.lanrilio.creditshield

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerLedgerItem
import com.lanrilio.creditshield.models.CustomerShopkeeperItem
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class CustomerDetailActivity : AppCompatActivity() {

    private val auth by lazy { FirebaseAuth.getInstance() }

    private val db by lazy { FirebaseFirestore.getInstance() }

    /**
     * Callable functions are looked up in the asia-south1 region, so the delete call in
     * deleteCustomer reaches the function deployed under that region.
     */
    private val functions by lazy { FirebaseFunctions.getInstance("asia-south1") }

    private lateinit var detailRoot: NestedScrollView
    private lateinit var ivBack: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutContent: LinearLayout

    // Hero header card.
    private lateinit var cardHeroHeader: MaterialCardView
    private lateinit var cardDueAmount: MaterialCardView
    private lateinit var cardBiggestDue: MaterialCardView
    private lateinit var tvBiggestDueShop: TextView
    private lateinit var tvBiggestDueAmount: TextView

    // Global due card.
    private lateinit var cardGlobalDueAmount: MaterialCardView

    private lateinit var ivCustomerPhoto: ImageView
    private lateinit var tvCustomerName: TextView
    private lateinit var tvCustomerMobile: TextView
    private lateinit var tvProfession: TextView

    private lateinit var tvDueCaption: TextView
    private lateinit var tvDueAmount: TextView
    private lateinit var tvGlobalDueCaption: TextView
    private lateinit var tvGlobalDueAmount: TextView
    private lateinit var tvGlobalBalanceStatusLabel: TextView
    private lateinit var tvGlobalBalanceStatusHint: TextView
    private lateinit var tvBalanceStatusLabel: TextView
    private lateinit var tvBalanceStatusHint: TextView
    private lateinit var tvLastVisitDate: TextView

    private lateinit var tvAddedByShopkeeperTitle: TextView
    private lateinit var tvAddedByShopkeeperCount: TextView
    private lateinit var tvNoShopkeeperData: TextView
    private lateinit var rvShopkeeperDetails: RecyclerView
    private lateinit var shopkeeperAdapter: ShopkeeperDetailsAdapter

    // Risk color banner UI.
    private lateinit var cardLiveRiskBanner: MaterialCardView
    private lateinit var viewLiveRiskDot: View
    private lateinit var tvLiveRiskLabel: TextView
    private lateinit var tvRiskLevelBadge: TextView
    private lateinit var tvRiskShopCountBig: TextView
    private lateinit var tvRiskMainMessage: TextView
    private lateinit var tvRiskTrustMessage: TextView

    // Customer timeline card.
    private lateinit var cardCustomerTimeline: MaterialCardView
    private lateinit var tvCustomerTimelineBody: TextView

    private lateinit var layoutRiskInfo: LinearLayout
    private lateinit var viewRiskMiniDot: View
    private lateinit var tvRiskMiniTitle: TextView
    private lateinit var tvRiskMiniSubtitle: TextView

    private lateinit var tvRunningBalance: TextView
    private lateinit var tvTotalEntries: TextView
    private lateinit var tvTotalCredit: TextView
    private lateinit var tvTotalDebit: TextView
    private lateinit var tvTxnCount: TextView
    private lateinit var tvNoTransactions: TextView
    private lateinit var layoutEmptyTransactions: LinearLayout

    private lateinit var rvTransactions: RecyclerView
    private lateinit var ledgerAdapter: CustomerLedgerAdapter

    private lateinit var btnAddEntry: MaterialCardView
    private lateinit var btnCall: MaterialCardView
    private lateinit var btnWhatsapp: MaterialCardView
    private lateinit var btnEditCustomer: MaterialButton
    private lateinit var btnDeleteCustomer: MaterialButton

    // Profession card views.
    private lateinit var tvProfessionLabel: TextView
    private lateinit var cardProfession: MaterialCardView
    private lateinit var ivProfessionIcon: ImageView

    /**
     * These same list instances are handed to the two adapters in setupRecycler; every load pushes
     * new rows through the adapters' replaceAll.
     */
    private val ledgerItems = mutableListOf<CustomerLedgerItem>()
    private val shopkeeperItems = mutableListOf<CustomerShopkeeperItem>()

    /**
     * Cached copy of the customer record. Loads fill it and bindDataToUi renders it.
     * openEditScreen, the contact buttons and the entry dialogs read it later, so a stale value
     * here shows up in all of them at once.
     */
    private var customerId: String = ""
    private var customerNameValue: String = ""
    private var mobileValue: String = ""
    private var professionValue: String = ""
    private var professionKeyValue: String = ""
    private var lastVisitDateValue: String = ""
    private var photoUriValue: String = ""

    /**
     * Signed balance for this shopkeeper. Credit entries add to it and payments subtract from it,
     * and a value above zero gets the danger styling. Receive payment is refused while it is zero
     * or below, and a single payment may not exceed it.
     */
    private var dueAmountValue: Double = 0.0
    /**
     * Amount the due counter currently shows, kept non-negative. animateAmountChange starts from
     * it, so consecutive updates count on from the last shown figure instead of restarting at
     * zero.
     */
    private var displayedAmountValue: Double = 0.0
    /**
     * Sum of the signed dueAmount values across all shared shop entries, as read by
     * loadShopkeeperDetails; it is reset to zero when that read is empty or fails.
     */
    private var globalDueAmountValue: Double = 0.0
    /**
     * Start point for the global counter animation, updated on every animation frame and on every
     * non-animated update.
     */
    private var displayedGlobalAmountValue: Double = 0.0
    /**
     * Set once the entrance animation has run, so reloads from onResume or after saving an entry
     * do not replay it.
     */
    private var hasPlayedIntro: Boolean = false
    /**
     * True when the screen is opened from the shared customer view. The shopkeeper's own record
     * and ledger are then skipped, and the entry dialogs return without opening.
     */
    private var sourceIsGlobal: Boolean = false
    /**
     * Owner of the shared entry this screen was opened from; in global mode edit, delete and add
     * are shown only when it equals the signed-in user's uid.
     */
    private var entryOwnerUid: String = ""
    /**
     * Held so the looping risk animations can be cancelled before a restart and when the activity
     * is destroyed, since animators set to repeat forever keep running on their views otherwise.
     */
    private var riskBannerAnimatorSet: AnimatorSet? = null
    private var riskDotAnimator: ObjectAnimator? = null
    private var riskMiniDotAnimator: ObjectAnimator? = null

    /**
     * Wraps the base context through LanguageManager before the activity attaches, so resources of
     * this activity are looked up through the wrapped context from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    /**
     * Order matters here. Views are bound before anything touches them, and customerId is read
     * from the intent before setupRecycler because the shop adapter is built with it. A blank id
     * closes the screen before any click listener is wired or data is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LanguageManager.setLocale(this)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)

        setContentView(R.layout.activity_customer_detail)
        bindViews()
        applyInsets()
        customerId = intent.getStringExtra("customerId").orEmpty()
        sourceIsGlobal = intent.getBooleanExtra("sourceIsGlobal", false)
        entryOwnerUid = intent.getStringExtra("entryOwnerUid").orEmpty()
        setupRecycler()
        setupInteractions()
        setupHeaderParallax()

        if (customerId.isBlank()) {
            toast(getString(R.string.customer_not_found))
            finish()
            return
        }

        // Each button only routes to its handler; checks such as a blank mobile number or global
        // mode are made inside the handlers.
        ivBack.setOnClickListener { finish() }
        btnEditCustomer.setOnClickListener { openEditScreen() }
        btnDeleteCustomer.setOnClickListener { confirmDeleteCustomer() }
        btnAddEntry.setOnClickListener { showEntryTypeChooser() }
        btnCall.setOnClickListener { openDialer() }
        btnWhatsapp.setOnClickListener { openWhatsApp() }

        // Customer photo এ click করলে full screen photo viewer খুলবে।
        ivCustomerPhoto.setOnClickListener {
            if (photoUriValue.isNotBlank()) {
                showFullScreenPhoto(photoUriValue)
            } else {
                toast(getString(R.string.no_photo_available))
            }
        }

        // Global mode renders the extras at once and only needs the shared entries. The default
        // mode loads the shopkeeper's record, and that load starts the ledger and shared-entry
        // reads once the record arrives.
        if (sourceIsGlobal) {
            loadFromIntentForGlobal()
            loadShopkeeperDetails(customerId)
        } else {
            loadCustomerDetail(customerId)
        }
    }

    /**
     * Runs after onCreate and on every return to the screen, for example back from the edit screen
     * or the dialer. It re-reads the data of the current mode so changes made elsewhere appear.
     */
    override fun onResume() {
        super.onResume()
        LanguageManager.setLocale(this)

        if (!sourceIsGlobal && customerId.isNotBlank()) {
            loadCustomerDetail(customerId)
        } else if (sourceIsGlobal && customerId.isNotBlank()) {
            loadShopkeeperDetails(customerId)
        }
    }

    /**
     * Cancels the animators that repeat forever before teardown and drops the references to them.
     */
    override fun onDestroy() {
        riskBannerAnimatorSet?.cancel()
        riskDotAnimator?.cancel()
        riskMiniDotAnimator?.cancel()
        riskBannerAnimatorSet = null
        riskDotAnimator = null
        riskMiniDotAnimator = null
        super.onDestroy()
    }

    private fun bindViews() {
        detailRoot = findViewById(R.id.detailRoot)
        ivBack = findViewById(R.id.ivBack)
        progressBar = findViewById(R.id.progressBarDetail)
        layoutContent = findViewById(R.id.layoutContent)

        cardHeroHeader = findViewById(R.id.cardHeroHeader)
        cardDueAmount = findViewById(R.id.cardDueAmount)
        cardBiggestDue = findViewById(R.id.cardBiggestDue)
        tvBiggestDueShop = findViewById(R.id.tvBiggestDueShop)
        tvBiggestDueAmount = findViewById(R.id.tvBiggestDueAmount)

        // Global due amount card.
        cardGlobalDueAmount = findViewById(R.id.cardGlobalDueAmount)

        ivCustomerPhoto = findViewById(R.id.ivCustomerPhoto)
        tvCustomerName = findViewById(R.id.tvCustomerName)
        tvCustomerMobile = findViewById(R.id.tvCustomerMobile)
        tvProfession = findViewById(R.id.tvProfession)

        tvDueCaption = findViewById(R.id.tvDueCaption)
        tvDueAmount = findViewById(R.id.tvDueAmount)
        tvGlobalDueCaption = findViewById(R.id.tvGlobalDueCaption)
        tvGlobalDueAmount = findViewById(R.id.tvGlobalDueAmount)
        tvGlobalBalanceStatusLabel = findViewById(R.id.tvGlobalBalanceStatusLabel)
        tvGlobalBalanceStatusHint = findViewById(R.id.tvGlobalBalanceStatusHint)
        tvBalanceStatusLabel = findViewById(R.id.tvBalanceStatusLabel)
        tvBalanceStatusHint = findViewById(R.id.tvBalanceStatusHint)
        tvLastVisitDate = findViewById(R.id.tvLastVisitDate)

        tvAddedByShopkeeperTitle = findViewById(R.id.tvAddedByShopkeeperTitle)
        tvAddedByShopkeeperCount = findViewById(R.id.tvAddedByShopkeeperCount)
        tvNoShopkeeperData = findViewById(R.id.tvNoShopkeeperData)
        rvShopkeeperDetails = findViewById(R.id.rvShopkeeperDetails)

        // Colored risk banner.
        cardLiveRiskBanner = findViewById(R.id.cardLiveRiskBanner)
        viewLiveRiskDot = findViewById(R.id.viewLiveRiskDot)
        tvLiveRiskLabel = findViewById(R.id.tvLiveRiskLabel)
        tvRiskLevelBadge = findViewById(R.id.tvRiskLevelBadge)
        tvRiskShopCountBig = findViewById(R.id.tvRiskShopCountBig)
        tvRiskMainMessage = findViewById(R.id.tvRiskMainMessage)
        tvRiskTrustMessage = findViewById(R.id.tvRiskTrustMessage)

        // Customer timeline
        cardCustomerTimeline = findViewById(R.id.cardCustomerTimeline)
        tvCustomerTimelineBody = findViewById(R.id.tvCustomerTimelineBody)

        layoutRiskInfo = findViewById(R.id.layoutRiskInfo)
        viewRiskMiniDot = findViewById(R.id.viewRiskMiniDot)
        tvRiskMiniTitle = findViewById(R.id.tvRiskMiniTitle)
        tvRiskMiniSubtitle = findViewById(R.id.tvRiskMiniSubtitle)

        tvRunningBalance = findViewById(R.id.tvRunningBalance)
        tvTotalEntries = findViewById(R.id.tvTotalEntries)
        tvTotalCredit = findViewById(R.id.tvTotalCredit)
        tvTotalDebit = findViewById(R.id.tvTotalDebit)
        tvTxnCount = findViewById(R.id.tvTxnCount)
        tvNoTransactions = findViewById(R.id.tvNoTransactions)
        layoutEmptyTransactions = findViewById(R.id.layoutEmptyTransactions)
        rvTransactions = findViewById(R.id.rvTransactions)

        btnAddEntry = findViewById(R.id.btnAddEntry)
        btnCall = findViewById(R.id.btnCall)
        btnWhatsapp = findViewById(R.id.btnWhatsapp)
        btnEditCustomer = findViewById(R.id.btnEditCustomer)
        btnDeleteCustomer = findViewById(R.id.btnDeleteCustomer)

        // Profession views
        tvProfessionLabel = findViewById(R.id.tvProfessionLabel)
        cardProfession = findViewById(R.id.cardProfession)
        ivProfessionIcon = findViewById(R.id.ivProfessionIcon)
    }

    /**
     * Both lists use a vertical LinearLayoutManager and are fed through replaceAll on their
     * adapters; the shop adapter also receives the context and the customer id read in onCreate.
     */
    private fun setupRecycler() {
        ledgerAdapter = CustomerLedgerAdapter(
            items = ledgerItems
        )

        rvTransactions.apply {
            layoutManager = LinearLayoutManager(this@CustomerDetailActivity)
            adapter = ledgerAdapter

            // Transaction list-এর item height variable, তাই false।
            setHasFixedSize(false)
        }

        shopkeeperAdapter = ShopkeeperDetailsAdapter(
            context = this,
            customerId = customerId,
            items = shopkeeperItems
        )

        rvShopkeeperDetails.apply {
            layoutManager = LinearLayoutManager(this@CustomerDetailActivity)
            adapter = shopkeeperAdapter

            // Transaction list-এর মতোই false।
            setHasFixedSize(false)
        }
    }


    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(detailRoot)
    }

    private fun setupInteractions() {
        applyPressAnimation(ivBack)
        applyPressAnimation(ivCustomerPhoto)
        applyPressAnimation(
            btnAddEntry,
            btnCall,
            btnWhatsapp,
            btnEditCustomer,
            btnDeleteCustomer,
            cardGlobalDueAmount
        )
    }

    /**
     * Lifts and shrinks the hero card as the page scrolls. It rises by 0.18 of the scroll offset
     * and shrinks by offset divided by 2600, capped at 6%. At scrollY 100 it sits 18 px higher at
     * about scale 0.962; from scrollY 156 on the scale stays at 0.94 while the lift keeps growing.
     */
    private fun setupHeaderParallax() {
        detailRoot.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val y = scrollY.toFloat()
            val shrinkDistance = 2600f

            val translateProgress = 0.18f * y
            val scaleProgress = minOf(0.06f, y / shrinkDistance)

            cardHeroHeader.translationY = -translateProgress
            cardHeroHeader.scaleX = 1f - scaleProgress
            cardHeroHeader.scaleY = 1f - scaleProgress
        }
    }

    /**
     * Global mode: the header comes from extras passed by the caller, so the content is shown at
     * once without a progress state. The ledger totals start at zero entries and the global due
     * card at zero until loadShopkeeperDetails fills it.
     */
    private fun loadFromIntentForGlobal() {
        progressBar.visibility = View.GONE
        layoutContent.visibility = View.VISIBLE

        customerNameValue = intent.getStringExtra("customerName").orEmpty()
        mobileValue = intent.getStringExtra("mobile").orEmpty()
        professionValue = intent.getStringExtra("profession").orEmpty()
        professionKeyValue = intent.getStringExtra("professionKey").orEmpty()
        // A missing dueAmount extra yields 0.0, which shows the settled styling.
        dueAmountValue = intent.getDoubleExtra("dueAmount", 0.0)
        lastVisitDateValue = intent.getStringExtra("lastVisitDate").orEmpty()
        photoUriValue = intent.getStringExtra("photoUri").orEmpty()

        bindDataToUi(animateAmount = false)
        bindLedgerSummary(emptyList(), animateAmount = false)
        updateGlobalBalanceVisuals(0.0, animateAmount = false)

        // Edit, delete and add are offered only when the entry's owner id is present and matches
        // the current user. A signed-out user gets an empty uid and never matches.
        val currentUid = auth.currentUser?.uid.orEmpty()
        val relatedEntryOwned = entryOwnerUid.isNotBlank() && entryOwnerUid == currentUid

        btnEditCustomer.visibility = if (relatedEntryOwned) View.VISIBLE else View.GONE
        btnDeleteCustomer.visibility = if (relatedEntryOwned) View.VISIBLE else View.GONE
        btnAddEntry.visibility = if (relatedEntryOwned) View.VISIBLE else View.GONE

        updateQuickContactButtons()
        playIntroAnimationIfNeeded()
    }

    /**
     * Default mode: reads users/{uid}/my_customers/{customerId}. The content stays hidden behind
     * the progress bar until the document arrives. A signed-out user, a missing document or a
     * failed read closes the screen with a toast.
     */
    private fun loadCustomerDetail(customerId: String) {
        Log.e("PROF_TEST", "STEP_1 loadCustomerDetail entered, customerId=$customerId")

        val uid = auth.currentUser?.uid
        if (uid.isNullOrBlank()) {
            toast(getString(R.string.user_not_logged_in))
            finish()
            return
        }

        progressBar.visibility = View.VISIBLE
        layoutContent.visibility = View.GONE

        db.collection("users")
            .document(uid)
            .collection("my_customers")
            .document(customerId)
            .get()
            .addOnSuccessListener { doc ->
                progressBar.visibility = View.GONE

                if (!doc.exists()) {
                    toast(getString(R.string.customer_not_found))
                    finish()
                    return@addOnSuccessListener
                }

                // Absent fields fall back to empty text or 0.0, so the bind methods never receive
                // null.
                customerNameValue = doc.getString("customerName").orEmpty()
                mobileValue = doc.getString("mobile").orEmpty()
                professionValue = doc.getString("profession").orEmpty()
                professionKeyValue = doc.getString("professionKey").orEmpty()
                dueAmountValue = doc.getDouble("dueAmount") ?: 0.0
                lastVisitDateValue = doc.getString("lastVisitDate").orEmpty()
                photoUriValue = doc.getString("photoUri").orEmpty()

                Log.d("PROF_TEST", "customerId = $customerId")
                Log.d("PROF_TEST", "profession = $professionValue")
                Log.d("PROF_TEST", "professionKey = $professionKeyValue")

                // The header and due card are drawn from the record first; the ledger read may
                // then replace dueAmountValue with the newest balanceAfter.
                bindDataToUi(animateAmount = false)
                updateGlobalBalanceVisuals(0.0, animateAmount = false)

                btnEditCustomer.visibility = View.VISIBLE
                btnDeleteCustomer.visibility = View.VISIBLE
                // The content must be visible before playIntroAnimationIfNeeded runs, because that
                // method skips the intro when it is hidden.
                layoutContent.visibility = View.VISIBLE
                updateQuickContactButtons()
                playIntroAnimationIfNeeded()

                // The ledger and shared-entry reads start together and finish independently of
                // each other.
                loadLedgerTransactions(uid, customerId)
                loadShopkeeperDetails(customerId)
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                toast(error.message ?: getString(R.string.failed_to_load_customer))
                finish()
            }
    }

    /**
     * Reads the ledger newest first by createdAtMs, and bindLedgerSummary relies on that order to
     * take the current balance from the first row. On failure the totals fall back to zero entries
     * and the balance to dueAmountValue.
     */
    private fun loadLedgerTransactions(uid: String, customerId: String) {
        db.collection("users")
            .document(uid)
            .collection("my_customers")
            .document(customerId)
            .collection("ledger")
            .orderBy("createdAtMs", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                val items = result.documents.map { doc ->
                    CustomerLedgerItem(
                        id = doc.id,
                        type = doc.getString("type").orEmpty(),
                        amount = doc.getDouble("amount") ?: 0.0,
                        note = doc.getString("note").orEmpty(),
                        createdAtMs = doc.getLong("createdAtMs") ?: 0L,
                        balanceAfter = doc.getDouble("balanceAfter") ?: 0.0
                    )
                }

                // Missing ledger fields became empty text or zero above, so a row without
                // createdAtMs carries time 0.
                ledgerAdapter.replaceAll(items)
                bindLedgerSummary(items, animateAmount = true)

                val isEmpty = items.isEmpty()
                layoutEmptyTransactions.visibility = if (isEmpty) View.VISIBLE else View.GONE
                rvTransactions.visibility = if (isEmpty) View.GONE else View.VISIBLE

                // The list fades in and slides up 20 px only when there are rows to show.
                if (!isEmpty) {
                    rvTransactions.alpha = 0f
                    rvTransactions.translationY = 20f
                    rvTransactions.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(280)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }
            }
            .addOnFailureListener {
                bindLedgerSummary(emptyList(), animateAmount = false)
                layoutEmptyTransactions.visibility = View.VISIBLE
                rvTransactions.visibility = View.GONE
            }
    }

    /**
     * Loads this customer's per-shop entries, newest first, and fills the global due card, the
     * biggest-due card and the shop list. An empty result and a failed read reset the screen to
     * the same zero state.
     */
    private fun loadShopkeeperDetails(customerId: String) {
        db
            .collection("customers")
            .document(customerId)
            .collection("entries")
            .orderBy("updatedAtMs", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    globalDueAmountValue = 0.0
                    updateGlobalBalanceVisuals(0.0, false)
                    shopkeeperAdapter.replaceAll(emptyList())
                    rvShopkeeperDetails.visibility = View.GONE
                    tvNoShopkeeperData.visibility = View.VISIBLE
                    tvAddedByShopkeeperCount.text = getString(R.string.customer_detail_shop_count_zero)
                    return@addOnSuccessListener
                }

                val rows = mutableListOf<CustomerShopkeeperItem>()
                var totalDue = 0.0
                // Signed dues are summed. A shop owed 500 and one recorded at -200 give a total of
                // 300, which the global card shows with the above-zero styling.
                snapshot.documents.forEach { entry ->
                    val dueAmount = entry.getDouble("dueAmount") ?: 0.0
                    totalDue += dueAmount

                    // updatedAtMs prefers the stored millisecond field, then the updatedAt
                    // Timestamp converted to milliseconds, and otherwise 0.
                    rows.add(
                        CustomerShopkeeperItem(
                            ownerUid = entry.getString("ownerUid").orEmpty(),
                            shopName = entry.getString("shopName").orEmpty(),
                            ownerName = entry.getString("ownerName").orEmpty(),
                            city = entry.getString("city").orEmpty(),
                            shopContact = entry.getString("shopContact").orEmpty(),
                            savedCustomerName = entry.getString("savedCustomerName").orEmpty(),
                            dueAmount = dueAmount,
                            updatedAtMs = entry.getLong("updatedAtMs")
                                ?: entry.getTimestamp("updatedAt")?.toDate()?.time
                                ?: 0L
                        )
                    )
                }
                globalDueAmountValue = totalDue
                updateGlobalBalanceVisuals(totalDue, true)

                // The largest due is picked by absolute size, so -800 beats 500. The card then
                // shows 800 in the success colour because the sign is negative.
                val biggestDue = rows.maxByOrNull { abs(it.dueAmount) }
                if (biggestDue != null) {
                    cardBiggestDue.visibility = View.VISIBLE
                    tvBiggestDueShop.text = biggestDue.shopName
                    tvBiggestDueAmount.text = getCurrencyText(abs(biggestDue.dueAmount))
                    val dueColor = when {
                        biggestDue.dueAmount > 0.0 -> ContextCompat.getColor(this, R.color.danger)
                        biggestDue.dueAmount < 0.0 -> ContextCompat.getColor(this, R.color.success_dark)
                        else -> ContextCompat.getColor(this, R.color.text_muted)
                    }
                    tvBiggestDueAmount.setTextColor(dueColor)
                } else {
                    cardBiggestDue.visibility = View.GONE
                }

                // The shop rows go through a second round of profile and report reads before the
                // list, count, risk banner and timeline are bound.
                bindShopkeeperListWithLatestProfiles(rows)
            }
            .addOnFailureListener {
                globalDueAmountValue = 0.0
                updateGlobalBalanceVisuals(0.0, false)
                shopkeeperAdapter.replaceAll(emptyList())
                rvShopkeeperDetails.visibility = View.GONE
                tvNoShopkeeperData.visibility = View.VISIBLE
                tvAddedByShopkeeperCount.text = getString(R.string.customer_detail_shop_count_zero)
            }
    }

    /**
     * Refreshes each row with its owner's current profile and dispute reports, then binds the
     * whole list once. Rows are replaced by index, so their order is kept. pending counts the rows
     * with an owner id, and each of those lowers it in its completion listener. Rows without an
     * owner id are bound as stored.
     */
    private fun bindShopkeeperListWithLatestProfiles(items: List<CustomerShopkeeperItem>) {
        if (items.isEmpty()) {
            bindShopkeeperList(items)
            return
        }

        val rows = items.toMutableList()
        var pending = rows.count { it.ownerUid.isNotBlank() }
        if (pending == 0) {
            bindShopkeeperList(rows)
            return
        }

        rows.forEachIndexed { index, row ->
            val ownerUid = row.ownerUid
            if (ownerUid.isBlank()) return@forEachIndexed

            db.collection("users")
                .document(ownerUid)
                .get()
                .continueWithTask { task ->
                    val ownerDoc = task.result
                    val latestShopName = ownerDoc?.getString("shopName").orEmpty()
                    val latestOwnerName = ownerDoc?.getString("fullName").orEmpty()
                    val latestCity = ownerDoc?.getString("city").orEmpty()
                    val latestShopContact = ownerDoc?.getString("mobile").orEmpty()

                    // Blank profile fields keep the values saved in the shared entry.
                    rows[index] = row.copy(
                        shopName = latestShopName.ifBlank { row.shopName },
                        ownerName = latestOwnerName.ifBlank { row.ownerName },
                        city = latestCity.ifBlank { row.city },
                        shopContact = latestShopContact.ifBlank { row.shopContact }
                    )

                    // Fetch risk score
                    db.collection("dispute_reports")
                        .whereEqualTo("reportedOwnerUid", ownerUid)
                        .get()
                }
                .addOnSuccessListener { reportsSnapshot ->
                    val reports = reportsSnapshot.documents
                    // Only reports with status pending or approved are counted; any other status
                    // is ignored.
                    val pendingReports = reports.count { it.getString("status") == "pending" }
                    val approvedReports = reports.count { it.getString("status") == "approved" }
                    
                    val score = pendingReports + approvedReports
                    // Checks run from strongest to weakest and the first match wins. Two approved
                    // and four pending reports give reported with score 6; no approved and three
                    // pending give under_review; one approved alone gives reported.
                    val reviewStatus = when {
                        approvedReports >= 5 -> "high_risk"
                        approvedReports >= 1 -> "reported"
                        pendingReports >= 3 -> "under_review"
                        else -> ""
                    }
                    
                    // Reads rows[index] again rather than row, so the profile fields copied in
                    // above are kept.
                    rows[index] = rows[index].copy(
                        riskScore = score,
                        reportCount = score,
                        reviewStatus = reviewStatus
                    )
                }
                .addOnCompleteListener {
                    // Runs after success or failure, so a failed read still counts toward
                    // completion and the list is bound with whatever that row holds by then.
                    pending -= 1
                    if (pending <= 0) {
                        bindShopkeeperList(rows)
                    }
                }
        }
    }

    /**
     * Binds the final rows and derives the rest of the shop-based UI from them; updateLiveRiskUi
     * and bindCustomerTimeline both read this same list.
     */
    private fun bindShopkeeperList(items: List<CustomerShopkeeperItem>) {
        shopkeeperAdapter.replaceAll(items)

        val hasData = items.isNotEmpty()
        rvShopkeeperDetails.visibility = if (hasData) View.VISIBLE else View.GONE
        tvNoShopkeeperData.visibility = if (hasData) View.GONE else View.VISIBLE

        // Zero, one and many use separate strings; only the many form takes the count as an
        // argument.
        tvAddedByShopkeeperCount.text = when (items.size) {
            0 -> getString(R.string.customer_detail_shop_count_zero)
            1 -> getString(R.string.customer_detail_shop_count_one)
            else -> getString(R.string.customer_detail_shop_count_many, items.size)
        }
        updateLiveRiskUi(items)
        bindCustomerTimeline(items)
    }

    /**
     * Joins up to five entries into one text block, separated by blank lines, in the order set by
     * CustomerTimelineComparator. Each entry shows the shop name or an unnamed placeholder, the
     * absolute due and the update date, or the dash string when the time is 0.
     */
    private fun bindCustomerTimeline(items: List<CustomerShopkeeperItem>) {
        if (items.isEmpty()) {
            cardCustomerTimeline.visibility = View.GONE
            return
        }

        val timelineText = items
            .sortedWith(CustomerTimelineComparator())
            .take(5)
            .joinToString(separator = "\n\n") { item ->
                val shopName = item.shopName.ifBlank { getString(R.string.shopkeeper_detail_unnamed_shop) }
                val amount = getCurrencyText(abs(item.dueAmount))
                val dateText = if (item.updatedAtMs > 0L) {
                    // The date pattern is formatted with the device locale, so month names follow
                    // the default locale.
                    SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(item.updatedAtMs))
                } else {
                    getString(R.string.dash)
                }
                getString(R.string.customer_history_timeline_item, shopName, amount, dateText)
            }

        tvCustomerTimelineBody.text = timelineText
        cardCustomerTimeline.visibility = View.VISIBLE
    }

    /**
     * Sums the shop rows into the inputs of calculateRiskScore. Report counts come only from rows
     * marked reported or high_risk, and pending disputes only from rows marked under_review.
     * Because reportCount holds pending plus approved reports, a reported row with 1 approved and
     * 2 pending adds 3 to the report count.
     */
    private fun updateLiveRiskUi(items: List<CustomerShopkeeperItem>) {
        val totalShops = items.size
        val totalDueAmount = items.sumOf { it.dueAmount }
        val totalReportCount = items
            .filter { it.reviewStatus == "reported" || it.reviewStatus == "high_risk" }
            .sumOf { it.reportCount }

        val pendingDisputeCount = items
            .filter { it.reviewStatus == "under_review" }
            .sumOf { it.reportCount }

        // With no rows both the banner and the mini risk row are hidden.
        if (totalShops <= 0) {
            cardLiveRiskBanner.visibility = View.GONE
            layoutRiskInfo.visibility = View.GONE
            return
        }

        val riskScore = calculateRiskScore(
            shopCount = totalShops,
            totalDueAmount = totalDueAmount,
            reportCount = totalReportCount,
            pendingDisputeCount = pendingDisputeCount
        )

        val riskLevel = getRiskLevelFromScore(riskScore)

        layoutRiskInfo.visibility = View.VISIBLE

        // The banner appears with two or more shops, or with a single shop that scores HIGH or
        // EXTREME; the mini row shows whenever there is at least one shop.
        cardLiveRiskBanner.visibility = if (totalShops >= 2 || riskLevel == "HIGH" || riskLevel == "EXTREME") {
            View.VISIBLE
        } else {
            View.GONE
        }

        tvRiskShopCountBig.text = getString(
            R.string.customer_detail_shop_count_many,
            totalShops
        )

        // Only HIGH and EXTREME fill the banner badge and its two messages; MEDIUM and LOW update
        // just the mini row's score and category text.
        when (riskLevel) {
            "EXTREME" -> {
                val extremeText = getString(R.string.risk_category_extreme)

                tvRiskMainMessage.text = getString(R.string.risk_verify_before_credit)
                tvRiskLevelBadge.text = extremeText

                tvRiskTrustMessage.text = getString(
                    R.string.risk_category_format,
                    extremeText
                )

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, extremeText)
            }

            "HIGH" -> {
                val highText = getString(R.string.risk_category_high)

                tvRiskMainMessage.text = getString(R.string.risk_verify_before_credit)
                tvRiskLevelBadge.text = highText

                tvRiskTrustMessage.text = getString(
                    R.string.risk_category_format,
                    highText
                )

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, highText)
            }

            "MEDIUM" -> {
                val mediumText = getString(R.string.risk_category_medium)

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, mediumText)
            }

            else -> {
                val lowText = getString(R.string.risk_category_low)

                tvRiskMiniTitle.text = getString(R.string.risk_score_format, riskScore)
                tvRiskMiniSubtitle.text = getString(R.string.risk_category_format, lowText)
            }
        }

        // The pulse and entry animation start only for HIGH and EXTREME.
        if (riskLevel == "HIGH" || riskLevel == "EXTREME") {
            startRiskPulseAnimation()
        }
    }
    /**
     * Risk Score Engine:
     * Score range: 0 to 100
     *
     * Weight:
     * Shops            = 30
     * Due Amount       = 30
     * Reports          = 25
     * Disputes         = 15
     */
    private fun calculateRiskScore(
        shopCount: Int,
        totalDueAmount: Double,
        reportCount: Int,
        pendingDisputeCount: Int
    ): Int {
        // 1. Shop Factor
        val shopScore = when {
            // Branches are checked top down, so four shops fall into the band of three or more and
            // score 22.
            shopCount >= 5 -> 30
            shopCount >= 3 -> 22
            shopCount == 2 -> 14
            shopCount == 1 -> 6
            else -> 0
        }

        // 2. Due Factor
        val absDue = abs(totalDueAmount)

        // The due factor uses the absolute total, so a negative net balance scores like a positive
        // one of the same size. Exactly 5,000 gives 8, while 4,999 gives 4.
        val dueScore = when {
            absDue >= 100_000 -> 30
            absDue >= 50_000 -> 24
            absDue >= 15_000 -> 16
            absDue >= 5_000 -> 8
            absDue > 0 -> 4
            else -> 0
        }

        // 3. Report Factor
        val reportScore = when {
            // Bands start at their lower bounds: one or two reports give 10, three or four give
            // 18, and five or more give the full 25.
            reportCount >= 5 -> 25
            reportCount >= 3 -> 18
            reportCount >= 1 -> 10
            else -> 0
        }

        // 4. Dispute Factor
        val disputeScore = when {
            // Disputes use the same banding: one or two give 6, three or four give 10, and five or
            // more give 15.
            pendingDisputeCount >= 5 -> 15
            pendingDisputeCount >= 3 -> 10
            pendingDisputeCount >= 1 -> 6
            else -> 0
        }

        // Worked example: 3 shops with a total due of -20,000, 2 reports and no disputes give 22 +
        // 16 + 10 + 0 = 48, which is MEDIUM.
        val totalScore = shopScore + dueScore + reportScore + disputeScore

        return totalScore.coerceIn(0, 100)
    }

    /**
     * Risk Level Thresholds:
     * 0 - 29   = LOW
     * 30 - 54  = MEDIUM
     * 55 - 79  = HIGH
     * 80 - 100 = EXTREME
     */
    private fun getRiskLevelFromScore(score: Int): String {
        // Checked from the top, so the first threshold met decides: 48 is MEDIUM, 55 is HIGH and
        // 80 is EXTREME.
        return when {
            score >= 80 -> "EXTREME"
            score >= 55 -> "HIGH"
            score >= 30 -> "MEDIUM"
            else -> "LOW"
        }
    }

    private fun startRiskPulseAnimation() {
        // The fields are null on the first call, so each one is cancelled only when set.
        // Cancelling first stops repeated calls from stacking endless animators on the same views.
        riskBannerAnimatorSet?.cancel()
        riskDotAnimator?.cancel()
        riskMiniDotAnimator?.cancel()

        // Resets scale and alpha, so a restart begins from the resting state rather than partway
        // through a pulse.
        cardLiveRiskBanner.scaleX = 1f
        cardLiveRiskBanner.scaleY = 1f
        viewLiveRiskDot.alpha = 1f
        viewRiskMiniDot.alpha = 1f

        // The banner grows to 1.018 and back over 1700 ms and repeats forever; the X and Y scales
        // are started together by the AnimatorSet below.
        val scaleXAnim = ObjectAnimator.ofFloat(
            cardLiveRiskBanner,
            View.SCALE_X,
            1f,
            1.018f,
            1f
        ).apply {
            duration = 1700
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val scaleYAnim = ObjectAnimator.ofFloat(
            cardLiveRiskBanner,
            View.SCALE_Y,
            1f,
            1.018f,
            1f
        ).apply {
            duration = 1700
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // The two dots blink at different periods, 850 and 950 ms, so they drift in and out of
        // step.
        riskDotAnimator = ObjectAnimator.ofFloat(
            viewLiveRiskDot,
            View.ALPHA,
            1f,
            0.25f,
            1f
        ).apply {
            duration = 850
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        riskMiniDotAnimator = ObjectAnimator.ofFloat(
            viewRiskMiniDot,
            View.ALPHA,
            1f,
            0.35f,
            1f
        ).apply {
            duration = 950
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        riskBannerAnimatorSet = AnimatorSet().apply {
            playTogether(scaleXAnim, scaleYAnim)
            start()
        }

        // Each call also replays the banner's fade-in from 18 px above, and the risk row follows
        // 120 ms later from 16 px below.
        cardLiveRiskBanner.alpha = 0f
        cardLiveRiskBanner.translationY = -18f

        cardLiveRiskBanner.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(420)
            .setInterpolator(DecelerateInterpolator())
            .start()

        layoutRiskInfo.alpha = 0f
        layoutRiskInfo.translationY = 16f

        layoutRiskInfo.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(120)
            .setDuration(360)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Renders the cached customer fields, with placeholders for a blank name or mobile number.
     * professionKeyValue is overwritten with the resolved key, so openEditScreen later passes a
     * key even when the record only had a profession name.
     */
    private fun bindDataToUi(animateAmount: Boolean) {
        tvCustomerName.text = customerNameValue.ifBlank {
            getString(R.string.unnamed_customer)
        }

        tvCustomerMobile.text = mobileValue.ifBlank {
            getString(R.string.dash)
        }

        professionKeyValue = resolveProfessionKey(
            rawKey = professionKeyValue,
            rawProfession = professionValue
        )

        val professionLabelText = getProfessionLabelFromResolvedData(
            rawKey = professionKeyValue,
            rawProfession = professionValue
        )

        tvProfession.text = professionLabelText
        applyProfessionStyle(professionLabelText)

        tvLastVisitDate.text = lastVisitDateValue.ifBlank { getString(R.string.dash) }

        // The balance styling starts from dueAmountValue, which the ledger read may later replace
        // with the newest balance.
        updateBalanceVisuals(
            balance = dueAmountValue,
            animate = animateAmount
        )

        // Glide loads the stored photo URI cropped to fill the view; without a URI the system
        // camera icon is shown.
        if (photoUriValue.isNotBlank()) {
            Glide.with(this)
                .load(photoUriValue)
                .centerCrop()
                .into(ivCustomerPhoto)
        } else {
            ivCustomerPhoto.setImageResource(android.R.drawable.ic_menu_camera)
        }
    }

    /**
     * Picks a palette and icon for the profession card. Branches are tried in order and the first
     * match wins, testing the resolved key and then substrings of the lowercased label. The
     * substring checks only catch labels containing these Latin words, so localized labels depend
     * on the key. A blank key with the label Auto driver matches the second branch, and
     * labour_contractor matches the third before the labour checks.
     */
    private fun applyProfessionStyle(professionText: String) {
        val professionKey = resolveProfessionKey(
            rawKey = professionKeyValue,
            rawProfession = professionValue
        )
        val text = professionText.trim().lowercase(Locale.getDefault())

        val backgroundColor: Int
        val strokeColor: Int
        val textColor: Int
        val iconRes: Int

        when {
            professionKey == "farmer" ||
                    text.contains("farmer") ||
                    text.contains("kisan") -> {
                backgroundColor = "#ECFDF3".toColorInt()
                strokeColor = "#BBF7D0".toColorInt()
                textColor = "#15803D".toColorInt()
                iconRes = android.R.drawable.ic_menu_compass
            }

            professionKey == "driver" ||
                    text.contains("driver") ||
                    text.contains("tempo") ||
                    text.contains("auto") ||
                    text.contains("rickshaw") -> {
                backgroundColor = "#EFF6FF".toColorInt()
                strokeColor = "#BFDBFE".toColorInt()
                textColor = "#2563EB".toColorInt()
                iconRes = android.R.drawable.ic_menu_directions
            }

            professionKey == "shopkeeper" ||
                    professionKey == "supplier" ||
                    professionKey == "contractor" ||
                    professionKey == "civil_contractor" ||
                    professionKey == "interior_contractor" ||
                    professionKey == "labour_contractor" ||
                    text.contains("shopkeeper") ||
                    text.contains("supplier") ||
                    text.contains("wholesaler") ||
                    text.contains("business") ||
                    text.contains("trader") -> {
                backgroundColor = "#F5F3FF".toColorInt()
                strokeColor = "#DDD6FE".toColorInt()
                textColor = "#7C3AED".toColorInt()
                iconRes = android.R.drawable.ic_menu_agenda
            }

            professionKey == "daily_labour" ||
                    professionKey == "mechanic" ||
                    professionKey == "technician" ||
                    professionKey == "mason" ||
                    professionKey == "tile_worker" ||
                    professionKey == "welder" ||
                    professionKey == "fabricator" ||
                    professionKey == "plumber" ||
                    professionKey == "wireman" ||
                    professionKey == "electrician" ||
                    professionKey == "painter" ||
                    professionKey == "carpenter" ||
                    text.contains("worker") ||
                    text.contains("labour") ||
                    text.contains("labor") ||
                    text.contains("mistri") ||
                    text.contains("mechanic") -> {
                backgroundColor = "#FFF7ED".toColorInt()
                strokeColor = "#FED7AA".toColorInt()
                textColor = "#EA580C".toColorInt()
                iconRes = android.R.drawable.ic_menu_manage
            }

            // A blank label or exactly a hyphen gets the neutral palette; any other unmatched
            // label falls through to the brand palette below.
            text == "-" || text.isBlank() -> {
                backgroundColor = "#F8FAFC".toColorInt()
                strokeColor = "#E2E8F0".toColorInt()
                textColor = "#64748B".toColorInt()
                iconRes = android.R.drawable.ic_menu_help
            }

            else -> {
                backgroundColor = "#EEF4FF".toColorInt()
                strokeColor = "#D7E7FF".toColorInt()
                textColor = ContextCompat.getColor(this, R.color.brand_primary)
                iconRes = android.R.drawable.ic_menu_manage
            }
        }

        cardProfession.setCardBackgroundColor(backgroundColor)
        cardProfession.strokeColor = strokeColor
        tvProfession.setTextColor(textColor)
        // Each palette ends by setting the card colours, tinting the icon with the text colour and
        // dimming the caption slightly.
        tvProfessionLabel.alpha = 0.92f
        ivProfessionIcon.setImageResource(iconRes)
        ivProfessionIcon.setColorFilter(textColor)
    }

    /**
     * Totals the ledger: entries of type credit add to the credit sum and entries of type debit to
     * the debit sum, while every entry counts toward the total. With rows whose balanceAfter is
     * 700 then 1000, the balance becomes 700. The result is written back to dueAmountValue, which
     * the payment dialogs check.
     */
    private fun bindLedgerSummary(
        items: List<CustomerLedgerItem>,
        animateAmount: Boolean
    ) {
        val entryCount = items.size

        val totalCreditAmount = items
            .filter { it.type == "credit" }
            .sumOf { it.amount }

        val totalDebitAmount = items
            .filter { it.type == "debit" }
            .sumOf { it.amount }

        // The first item carries the most recent running balance.
        val latestDueAmount = if (items.isNotEmpty()) {
            items.first().balanceAfter
        } else {
            dueAmountValue
        }

        tvTotalEntries.text = entryCount.toString()
        tvTotalCredit.text = getCurrencyText(totalCreditAmount)
        tvTotalDebit.text = getCurrencyText(totalDebitAmount)
        tvTxnCount.text = entryCount.toString()
        dueAmountValue = latestDueAmount

        updateBalanceVisuals(
            balance = latestDueAmount,
            animate = animateAmount
        )
    }

    /**
     * Shows the absolute balance and colours it by sign. Above zero uses the danger palette with
     * the you_get strings, below zero the success palette with you_give, and zero the brand
     * palette with settled. A balance of -250 is shown as 250 in success colours.
     */
    private fun updateBalanceVisuals(
        balance: Double,
        animate: Boolean
    ) {
        val absBalance = abs(balance)
        val amountText = getCurrencyText(absBalance)

        // Without animation the counter jumps straight to the new value and its start point is
        // updated to match.
        if (animate) {
            animateAmountChange(
                from = displayedAmountValue,
                to = absBalance
            )
        } else {
            displayedAmountValue = absBalance
            tvDueAmount.text = amountText
        }

        // The running balance gets the final text at once; when animating, animateAmountChange
        // overwrites it on each frame until it reaches the same value.
        tvRunningBalance.text = amountText
        tvDueCaption.text = getString(R.string.current_balance_label)

        when {
            balance > 0 -> {
                val dangerColor = ContextCompat.getColor(this, R.color.danger)
                val dangerBg = ContextCompat.getColor(this, R.color.danger_soft)
                val dangerStroke = ContextCompat.getColor(this, R.color.danger_border)

                cardDueAmount.setCardBackgroundColor(dangerBg)
                cardDueAmount.strokeColor = dangerStroke

                tvDueAmount.setTextColor(dangerColor)
                tvRunningBalance.setTextColor(dangerColor)

                tvBalanceStatusLabel.setTextColor(dangerColor)
                tvBalanceStatusLabel.text = getString(R.string.balance_status_you_get)
                tvBalanceStatusHint.text = getString(R.string.balance_hint_you_get)
            }

            balance < 0 -> {
                val successColor = ContextCompat.getColor(this, R.color.success_dark)
                val successBg = ContextCompat.getColor(this, R.color.success_soft)
                val successStroke = ContextCompat.getColor(this, R.color.success)

                cardDueAmount.setCardBackgroundColor(successBg)
                cardDueAmount.strokeColor = successStroke

                tvDueAmount.setTextColor(successColor)
                tvRunningBalance.setTextColor(successColor)

                tvBalanceStatusLabel.setTextColor(successColor)
                tvBalanceStatusLabel.text = getString(R.string.balance_status_you_give)
                tvBalanceStatusHint.text = getString(R.string.balance_hint_you_give)
            }

            else -> {
                val primaryColor = ContextCompat.getColor(this, R.color.brand_primary)
                val primarySoft = ContextCompat.getColor(this, R.color.brand_soft)
                val primaryStroke = ContextCompat.getColor(this, R.color.border_soft_blue)

                cardDueAmount.setCardBackgroundColor(primarySoft)
                cardDueAmount.strokeColor = primaryStroke

                tvDueAmount.setTextColor(primaryColor)
                tvRunningBalance.setTextColor(primaryColor)

                tvBalanceStatusLabel.setTextColor(primaryColor)
                tvBalanceStatusLabel.text = getString(R.string.balance_status_settled)
                tvBalanceStatusHint.text = getString(R.string.balance_hint_settled)
            }
        }

        pulseDueCard()
    }

    // ── Global balance ────────────────────────────────────────────────────────
    /**
     * Updates the global due card with the absolute balance and a status colour and label:
     *   balance > 0  →  danger red
     *   balance < 0  →  success green
     *   balance == 0 →  brand blue
     */
    private fun updateGlobalBalanceVisuals(
        balance: Double,
        animateAmount: Boolean
    ) {
        val absBalance = abs(balance)
        val amountText = getCurrencyText(absBalance)

        tvGlobalDueCaption.text = getString(R.string.global_due_across_shops_label)

        // The counter animates from the last shown global figure; the path without animation
        // resets that start point instead.
        if (animateAmount) {
            animateGlobalAmountChange(from = displayedGlobalAmountValue, to = absBalance)
        } else {
            displayedGlobalAmountValue = absBalance
            tvGlobalDueAmount.text = amountText
        }

        when {
            balance > 0 -> {
                val tc = ContextCompat.getColor(this, R.color.danger)
                val bg = ContextCompat.getColor(this, R.color.danger_soft)
                val br = ContextCompat.getColor(this, R.color.danger_border)
                cardGlobalDueAmount.setCardBackgroundColor(bg)
                cardGlobalDueAmount.strokeColor = br
                tvGlobalDueAmount.setTextColor(tc)
                tvGlobalBalanceStatusLabel.setTextColor(tc)
                tvGlobalBalanceStatusLabel.text = getString(R.string.balance_status_you_get)
                tvGlobalBalanceStatusHint.text = getString(R.string.global_balance_hint_you_get)
            }
            balance < 0 -> {
                val tc = ContextCompat.getColor(this, R.color.success_dark)
                val bg = ContextCompat.getColor(this, R.color.success_soft)
                val br = ContextCompat.getColor(this, R.color.success)
                cardGlobalDueAmount.setCardBackgroundColor(bg)
                cardGlobalDueAmount.strokeColor = br
                tvGlobalDueAmount.setTextColor(tc)
                tvGlobalBalanceStatusLabel.setTextColor(tc)
                tvGlobalBalanceStatusLabel.text = getString(R.string.balance_status_you_give)
                tvGlobalBalanceStatusHint.text = getString(R.string.global_balance_hint_you_give)
            }
            else -> {
                val tc = ContextCompat.getColor(this, R.color.brand_primary)
                val bg = ContextCompat.getColor(this, R.color.brand_soft)
                val br = ContextCompat.getColor(this, R.color.border_soft_blue)
                cardGlobalDueAmount.setCardBackgroundColor(bg)
                cardGlobalDueAmount.strokeColor = br
                tvGlobalDueAmount.setTextColor(tc)
                tvGlobalBalanceStatusLabel.setTextColor(tc)
                tvGlobalBalanceStatusLabel.text = getString(R.string.balance_status_settled)
                tvGlobalBalanceStatusHint.text = getString(R.string.global_balance_hint_settled)
            }
        }

        pulseGlobalDueCard()
    }

    /**
     * Counts the global amount from the last shown figure to the new one over 480 ms with
     * deceleration, for example from 300 to 800. Each frame's value is stored, so a later call
     * starts where this one stands, and inputs below zero are clamped to 0.
     */
    private fun animateGlobalAmountChange(from: Double, to: Double) {
        val animator = ValueAnimator.ofFloat(
            from.coerceAtLeast(0.0).toFloat(),
            to.coerceAtLeast(0.0).toFloat()
        )
        animator.duration = 480L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { anim ->
            val v = (anim.animatedValue as Float).toDouble()
            displayedGlobalAmountValue = v
            tvGlobalDueAmount.text = getCurrencyText(v)
        }
        animator.start()
    }

    /**
     * Cancels any running scale animation and snaps the scale back to 1 before the next pulse, so
     * rapid updates do not compound it. The card grows to 1.02 over 130 ms and returns over 160
     * ms.
     */
    private fun pulseGlobalDueCard() {
        cardGlobalDueAmount.animate().cancel()
        cardGlobalDueAmount.scaleX = 1f
        cardGlobalDueAmount.scaleY = 1f
        cardGlobalDueAmount.animate()
            .scaleX(1.02f).scaleY(1.02f).setDuration(130L)
            .withEndAction {
                cardGlobalDueAmount.animate()
                    .scaleX(1f).scaleY(1f).setDuration(160L).start()
            }.start()
    }

    // ── Animation helpers ─────────────────────────────────────────────────────

    private fun animateAmountChange(from: Double, to: Double) {
        // Counts the same way as the global version, but updates both the due amount and the
        // running balance text on each frame.
        val anim = ValueAnimator.ofFloat(from.coerceAtLeast(0.0).toFloat(), to.coerceAtLeast(0.0).toFloat())
        anim.duration = 480L
        anim.interpolator = DecelerateInterpolator()
        anim.addUpdateListener { animation ->
            val v = (animation.animatedValue as Float).toDouble()
            displayedAmountValue = v
            val formatted = getCurrencyText(v)
            tvDueAmount.text = formatted
            tvRunningBalance.text = formatted
        }
        anim.start()
    }

    /**
     * Gives the due card the same short pulse as the global card, restarting from scale 1 each
     * time.
     */
    private fun pulseDueCard() {
        cardDueAmount.animate().cancel()
        cardDueAmount.scaleX = 1f
        cardDueAmount.scaleY = 1f
        cardDueAmount.animate()
            .scaleX(1.02f).scaleY(1.02f).setDuration(130L)
            .withEndAction {
                cardDueAmount.animate().scaleX(1f).scaleY(1f).setDuration(160L).start()
            }.start()
    }

    private fun updateQuickContactButtons() {
        val canUse = mobileValue.isNotBlank()
        // Call and WhatsApp buttons are disabled and dimmed when no mobile number is set
        btnCall.isEnabled = canUse
        btnWhatsapp.isEnabled = canUse
        btnCall.alpha = if (canUse) 1f else 0.45f
        btnWhatsapp.alpha = if (canUse) 1f else 0.45f
    }

    /**
     * Runs at most once per activity instance and only while the content is visible, so callers
     * make layoutContent visible first. The content fades in from 40 px below while the hero card
     * grows from 0.97, all over 420 ms.
     */
    private fun playIntroAnimationIfNeeded() {
        if (hasPlayedIntro || layoutContent.visibility != View.VISIBLE) return
        hasPlayedIntro = true

        layoutContent.alpha = 0f
        layoutContent.translationY = 40f
        cardHeroHeader.scaleX = 0.97f
        cardHeroHeader.scaleY = 0.97f

        val contentAlpha = ObjectAnimator.ofFloat(layoutContent, View.ALPHA, 0f, 1f)
        val contentY     = ObjectAnimator.ofFloat(layoutContent, View.TRANSLATION_Y, 40f, 0f)
        val headerX      = ObjectAnimator.ofFloat(cardHeroHeader, View.SCALE_X, 0.97f, 1f)
        val headerY      = ObjectAnimator.ofFloat(cardHeroHeader, View.SCALE_Y, 0.97f, 1f)

        AnimatorSet().apply {
            playTogether(contentAlpha, contentY, headerX, headerY)
            duration = 420L
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /**
     * Adds a press effect to each view: it scales to 0.97 on touch down and back to 1 on release
     * or cancel. Returning false leaves the event unconsumed, so click listeners on these views
     * still fire.
     */
    private fun applyPressAnimation(vararg views: View) {
        for (v in views) {
            v.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> view.animate()
                        .scaleX(0.97f).scaleY(0.97f).setDuration(90L)
                        .setInterpolator(AccelerateDecelerateInterpolator()).start()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> view.animate()
                        .scaleX(1f).scaleY(1f).setDuration(120L)
                        .setInterpolator(AccelerateDecelerateInterpolator()).start()
                }
                false
            }
        }
    }

    // ── Entry type chooser ────────────────────────────────────────────────────

    private fun showEntryTypeChooser() {
        // Does nothing in global mode. Option 0 opens a credit entry; option 1 opens a payment
        // entry only when dueAmountValue is above zero, and shows a toast otherwise.
        if (sourceIsGlobal) return
        val options = arrayOf(
            getString(R.string.entry_type_add_udhaar),
            getString(R.string.entry_type_receive_payment)
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.entry_type_title))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showTxnDialog("credit")
                    1 -> {
                        if (dueAmountValue <= 0.0) {
                            toast(getString(R.string.receive_payment_due_required))
                            return@setItems
                        }
                        showTxnDialog("debit")
                    }
                }
            }
            .show()
    }

    /**
     * Builds the entry sheet styled for its type: credit uses the danger palette and an add icon,
     * and any other type the success palette. Save validates the input before anything is written.
     */
    private fun showTxnDialog(type: String) {
        if (sourceIsGlobal) return
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_add_customer_txn, null)
        sheet.setContentView(view)
        sheet.setCancelable(true)

        val cardTxnIcon = view.findViewById<MaterialCardView>(R.id.cardTxnIcon)
        val ivTxnIcon = view.findViewById<ImageView>(R.id.ivTxnIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvTxnDialogTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvTxnDialogSubtitle)
        val etAmount = view.findViewById<EditText>(R.id.etTxnAmount)
        val etNote = view.findViewById<EditText>(R.id.etTxnNote)
        val btnCancel = view.findViewById<MaterialButton>(R.id.btnTxnCancel)
        val btnSave = view.findViewById<MaterialButton>(R.id.btnTxnSave)

        if (type == "credit") {
            tvTitle.text = getString(R.string.add_udhaar)
            tvSubtitle.text = getString(R.string.add_udhaar_subtitle)
            cardTxnIcon.setCardBackgroundColor(ContextCompat.getColor(this, R.color.danger_soft))
            cardTxnIcon.strokeColor = ContextCompat.getColor(this, R.color.danger_border)
            ivTxnIcon.setImageResource(android.R.drawable.ic_input_add)
            ivTxnIcon.setColorFilter(ContextCompat.getColor(this, R.color.danger))
            btnSave.text = getString(R.string.save)
            btnSave.backgroundTintList = ContextCompat.getColorStateList(this, R.color.danger)
        } else {
            tvTitle.text = getString(R.string.receive_payment)
            tvSubtitle.text = getString(R.string.receive_payment_subtitle)
            cardTxnIcon.setCardBackgroundColor(ContextCompat.getColor(this, R.color.success_soft))
            cardTxnIcon.strokeColor = ContextCompat.getColor(this, R.color.success)
            ivTxnIcon.setImageResource(android.R.drawable.ic_menu_save)
            ivTxnIcon.setColorFilter(ContextCompat.getColor(this, R.color.success_dark))
            btnSave.text = getString(R.string.save)
            btnSave.backgroundTintList = ContextCompat.getColorStateList(this, R.color.success)
        }

        btnCancel.setOnClickListener { sheet.dismiss() }

        btnSave.setOnClickListener {
            val amountText = etAmount.text.toString().trim()
            val noteText = etNote.text.toString().trim()
            val amount = amountText.toDoubleOrNull()

            // Rejects text that is not a number, as well as zero or negative amounts, and keeps
            // the sheet open with an error on the field.
            if (amount == null || amount <= 0.0) {
                etAmount.error = getString(R.string.enter_valid_amount)
                etAmount.requestFocus()
                return@setOnClickListener
            }

            // A payment may not exceed the current balance: with 500 due, 600 is refused and 500
            // brings the balance to 0.
            if (type == "debit" && amount > dueAmountValue) {
                etAmount.error = getString(R.string.payment_exceeds_due)
                etAmount.requestFocus()
                return@setOnClickListener
            }

            saveLedgerTransaction(type, amount, noteText, sheet)
        }

        sheet.show()
    }

    /**
     * Computes the new balance from the cached dueAmountValue, so a due of 500 becomes 700 after a
     * credit of 200 or 300 after a payment of 200. On success the cache and due card update at
     * once and both lists are reloaded; on failure the sheet stays open for another try.
     */
    private fun saveLedgerTransaction(type: String, amount: Double, note: String, sheet: Dialog) {
        val user = auth.currentUser
        val shopkeeperUid = user?.uid

        if (shopkeeperUid.isNullOrBlank()) {
            toast(getString(R.string.user_not_logged_in))
            return
        }

        val newBalance = if (type == "credit") {
            dueAmountValue + amount
        } else {
            dueAmountValue - amount
        }

        progressBar.visibility = View.VISIBLE

        // createdAtMs takes the device clock and is the field the ledger is ordered by, while
        // createdAt receives the server time.
        val ledgerData = hashMapOf<String, Any>(
            "type" to type,
            "amount" to amount,
            "note" to note,
            "createdAt" to FieldValue.serverTimestamp(),
            "createdAtMs" to System.currentTimeMillis(),
            "balanceAfter" to newBalance,
            "customerId" to customerId,
            "ownerUid" to shopkeeperUid
        )

        // The writes run in sequence: the ledger entry, then the shopkeeper's customer record,
        // then the mirror under customers/{customerId}/entries/{uid}. All three carry the same
        // newBalance. Firestore update() fails if the target document does not exist. Each write
        // starts only after the one before it succeeded; a failure skips the rest and reaches the
        // failure listener.
        db.collection("users")
            .document(shopkeeperUid)
            .collection("my_customers")
            .document(customerId)
            .collection("ledger")
            .document()
            .set(ledgerData)
            .onSuccessTask {
                db.collection("users")
                    .document(shopkeeperUid)
                    .collection("my_customers")
                    .document(customerId)
                    .update(
                        mapOf(
                            "dueAmount" to newBalance,
                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to System.currentTimeMillis()
                        )
                    )
            }
            .onSuccessTask {
                // The shared entry is keyed by the shopkeeper's uid and also receives the current
                // customer name under two fields.
                db.collection("customers")
                    .document(customerId)
                    .collection("entries")
                    .document(shopkeeperUid)
                    .update(
                        mapOf<String, Any>(
                            "dueAmount" to newBalance,
                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to System.currentTimeMillis(),
                            "customerName" to customerNameValue,
                            "savedCustomerName" to customerNameValue
                        )
                    )
            }
            .addOnSuccessListener {
                // Both reloads run after a successful save, so the ledger totals and the shared
                // shop list pick up the new entry.
                progressBar.visibility = View.GONE
                dueAmountValue = newBalance
                updateBalanceVisuals(newBalance, true)
                sheet.dismiss()
                loadLedgerTransactions(shopkeeperUid, customerId)
                loadShopkeeperDetails(customerId)
                toast(
                    if (type == "credit") {
                        getString(R.string.udhaar_added_success)
                    } else {
                        getString(R.string.payment_received_success)
                    }
                )
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                toast(error.message ?: getString(R.string.transaction_save_failed))
            }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    private fun openDialer() {
        if (mobileValue.isBlank()) {
            toast(getString(R.string.mobile_not_available))
            return
        }

        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:${mobileValue.trim()}")
        }
        // Without a dialer app startActivity throws; a toast is shown instead.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.no_dialer_app_found))
        }
    }

    private fun openWhatsApp() {
        if (mobileValue.isBlank()) {
            toast(getString(R.string.mobile_not_available))
            return
        }

        // Keeps digits only, so +12 345-678 becomes 12345678 for the wa.me link; a number with no
        // digits is refused with a toast.
        val cleaned = mobileValue.filter { it.isDigit() }
        if (cleaned.isBlank()) {
            toast(getString(R.string.valid_mobile_not_found))
            return
        }

        val uri = Uri.parse("https://wa.me/$cleaned")
        // The first attempt targets the com.whatsapp package. If that app is missing, the same
        // link opens without a package so any handler of https links can take it, and a second
        // failure shows a toast.
        val whatsappIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage("com.whatsapp")
        }

        try {
            startActivity(whatsappIntent)
        } catch (_: ActivityNotFoundException) {
            val fallback = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(fallback)
            } catch (_: Exception) {
                toast(getString(R.string.whatsapp_open_failed))
            }
        }
    }

    /**
     * Hands the cached fields to AddCustomerActivity in edit mode. dueAmount is sent as text, so
     * 700.0 becomes the string 700.0, and professionKey carries the key resolved in bindDataToUi.
     */
    private fun openEditScreen() {
        val intent = Intent(this, AddCustomerActivity::class.java).apply {
            putExtra("isEditMode", true)
            putExtra("customerId", customerId)
            putExtra("customerName", customerNameValue)
            putExtra("mobile", mobileValue)
            putExtra("profession", professionValue)
            putExtra("professionKey", professionKeyValue)
            putExtra("dueAmount", dueAmountValue.toString())
            putExtra("lastVisitDate", lastVisitDateValue)
            putExtra("photoUri", photoUriValue)
        }
        startActivity(intent)
    }

    /**
     * The sheet closes before deleteCustomer starts, so the progress bar is the only feedback
     * while the delete runs.
     */
    private fun confirmDeleteCustomer() {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_delete_customer, null)
        sheet.setContentView(view)

        val btnCancel = view.findViewById<MaterialButton>(R.id.btnDeleteCustomerCancel)
        val btnDelete = view.findViewById<MaterialButton>(R.id.btnDeleteCustomerConfirm)

        btnCancel.setOnClickListener { sheet.dismiss() }

        btnDelete.setOnClickListener {
            sheet.dismiss()
            deleteCustomer()
        }

        sheet.show()
    }

    /**
     * Forces a token refresh with getIdToken(true), then calls deleteCustomerCascade with the
     * customer id. The delete button stays disabled from the start until either call ends, which
     * blocks repeat taps; success closes the screen.
     */
    private fun deleteCustomer() {
        val user = auth.currentUser

        if (user == null) {
            toast(getString(R.string.user_not_logged_in))
            return
        }

        Log.d("CustomerDetail", "delete uid = ${user.uid}")
        Log.d("CustomerDetail", "delete email = ${user.email}")

        progressBar.visibility = View.VISIBLE
        btnDeleteCustomer.isEnabled = false

        user.getIdToken(true)
            .addOnSuccessListener {
                val data = hashMapOf("customerId" to customerId)

                functions
                    .getHttpsCallable("deleteCustomerCascade")
                    .call(data)
                    .addOnSuccessListener {
                        progressBar.visibility = View.GONE
                        btnDeleteCustomer.isEnabled = true
                        toast(getString(R.string.customer_deleted_successfully))
                        finish()
                    }
                    .addOnFailureListener { error ->
                        progressBar.visibility = View.GONE
                        btnDeleteCustomer.isEnabled = true
                        toast(error.message ?: getString(R.string.failed_to_delete_customer))
                    }
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                btnDeleteCustomer.isEnabled = true
                toast(error.message ?: getString(R.string.authentication_refresh_failed))
            }
    }

    /**
     * Opens a full-screen dialog holding a PhotoView, which supports pinch zoom, and loads the
     * photo fitted inside it; the back key or the close icon dismisses it.
     */
    private fun showFullScreenPhoto(photoUri: String) {
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_customer_photo_preview)
        dialog.setCancelable(true)

        val ivPreviewPhoto = dialog.findViewById<PhotoView>(R.id.ivPreviewPhoto)
        val ivClosePreview = dialog.findViewById<ImageView>(R.id.ivClosePreview)

        Glide.with(this)
            .load(photoUri)
            .fitCenter()
            .into(ivPreviewPhoto)

        ivClosePreview.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    // Uses the stored key when present, otherwise maps an English, Hindi or Gujarati profession name to a key.
    private fun resolveProfessionKey(rawKey: String, rawProfession: String): String {
        // A stored key wins after trimming and lowercasing, even one not listed below, so Farmer
        // with spaces around it becomes farmer. Otherwise the profession text is matched whole
        // after the same trimming. Display names and snake_case keys both match, labor contractor
        // maps to labour_contractor, and anything else returns an empty string.
        val key = rawKey.trim().lowercase()
        if (key.isNotBlank()) return key

        return when (rawProfession.trim().lowercase()) {
            "mason", "मिस्त्री", "મેસન" -> "mason"
            "wireman", "वायरमैन", "વાયરમેન" -> "wireman"
            "electrician", "इलेक्ट्रिशियन", "ઇલેક્ટ્રિશિયન" -> "electrician"
            "carpenter", "\u092c\u0922\u093c\u0908", "सुतार", "સુથાર" -> "carpenter"
            "painter", "पेंटर", "પેઇન્ટર" -> "painter"
            "welder", "वेल्डर", "વેલ્ડર" -> "welder"
            "plumber", "प्लंबर", "પ્લમ્બર" -> "plumber"
            "daily labour", "\u0926\u0948\u0928\u093f\u0915 \u092e\u091c\u093c\u0926\u0942\u0930", "દૈનિક મજૂર" -> "daily_labour"
            "tile worker", "टाइल वर्कर", "ટાઇલ કામદાર" -> "tile_worker"
            "daily_labour" -> "daily_labour"
            "tile_worker" -> "tile_worker"
            "labour contractor", "\u092e\u091c\u093c\u0926\u0942\u0930 \u0920\u0947\u0915\u0947\u0926\u093e\u0930", "મજૂર કોન્ટ્રાક્ટર" -> "labour_contractor"
            "civil contractor", "सिविल कॉन्ट्रैक्टर", "સિવિલ કોન્ટ્રાક્ટર" -> "civil_contractor"
            "daily customer", "दैनिक ग्राहक", "દૈનિક ગ્રાહક" -> "daily_customer"
            "labour_contractor" -> "labour_contractor"
            "civil_contractor" -> "civil_contractor"
            "daily_customer" -> "daily_customer"
            "farmer", "किसान", "ખેડૂત" -> "farmer"
            "driver", "ड्राइवर", "ડ્રાઈવર" -> "driver"
            "mechanic", "मैकेनिक", "મિકેનિક" -> "mechanic"
            "technician", "\u091f\u0947\u0915\u094d\u0928\u0940\u0936\u093f\u092f\u0928", "ટેક્નિશિયન" -> "technician"
            "contractor", "कॉन्ट्रैक्टर", "કોન્ટ્રાક્ટર" -> "contractor"
            "supplier", "सप्लायर", "સપ્લાયર" -> "supplier"
            "fabricator", "फैब्रिकेटर", "ફેબ્રિકેટર" -> "fabricator"
            "shopkeeper", "दुकानदार", "દુકાનદાર" -> "shopkeeper"
            "other", "अन्य", "અન્ય" -> "other"
            "labor contractor" -> "labour_contractor"
            "interior contractor", "इंटीरियर कॉन्ट्रैक्टर", "ઇન્ટિરિયર કોન્ટ્રાક્ટર" -> "interior_contractor"
            "interior_contractor" -> "interior_contractor"
            else -> ""
        }
    }

    /**
     * Turns the resolved key into its localized label. An unknown or empty key falls back to the
     * raw profession text, so a profession Tailor with no key is shown as typed, and a blank
     * profession shows the dash string.
     */
    private fun getProfessionLabelFromResolvedData(rawKey: String, rawProfession: String): String {
        return when (resolveProfessionKey(rawKey, rawProfession)) {
            "mason" -> getString(R.string.profession_key_mason)
            "wireman" -> getString(R.string.profession_key_wireman)
            "electrician" -> getString(R.string.profession_key_electrician)
            "carpenter" -> getString(R.string.profession_key_carpenter)
            "painter" -> getString(R.string.profession_key_painter)
            "welder" -> getString(R.string.profession_key_welder)
            "plumber" -> getString(R.string.profession_key_plumber)
            "daily_labour" -> getString(R.string.profession_key_daily_labour)
            "tile_worker" -> getString(R.string.profession_key_tile_worker)
            "labour_contractor" -> getString(R.string.profession_key_labour_contractor)
            "civil_contractor" -> getString(R.string.profession_key_civil_contractor)
            "daily_customer" -> getString(R.string.profession_key_daily_customer)
            "farmer" -> getString(R.string.profession_key_farmer)
            "driver" -> getString(R.string.profession_key_driver)
            "mechanic" -> getString(R.string.profession_key_mechanic)
            "technician" -> getString(R.string.profession_key_technician)
            "contractor" -> getString(R.string.profession_key_contractor)
            "supplier" -> getString(R.string.profession_key_supplier)
            "fabricator" -> getString(R.string.profession_key_fabricator)
            "shopkeeper" -> getString(R.string.profession_key_shopkeeper)
            "other" -> getString(R.string.profession_key_other)
            "interior_contractor" -> getString(R.string.profession_key_interior_contractor)
            else -> if (rawProfession.isBlank()) getString(R.string.dash) else rawProfession
        }
    }

    /**
     * Maps a key straight to its label without resolving it first; unlike the method above, an
     * unknown key yields the dash string rather than any raw text.
     */
    private fun getProfessionLabelFromKey(key: String): String {
        return when (key.trim().lowercase()) {
            "mason" -> getString(R.string.profession_key_mason)
            "wireman" -> getString(R.string.profession_key_wireman)
            "electrician" -> getString(R.string.profession_key_electrician)
            "carpenter" -> getString(R.string.profession_key_carpenter)
            "painter" -> getString(R.string.profession_key_painter)
            "welder" -> getString(R.string.profession_key_welder)
            "plumber" -> getString(R.string.profession_key_plumber)
            "daily_labour" -> getString(R.string.profession_key_daily_labour)
            "tile_worker" -> getString(R.string.profession_key_tile_worker)
            "labour_contractor" -> getString(R.string.profession_key_labour_contractor)
            "civil_contractor" -> getString(R.string.profession_key_civil_contractor)
            "daily_customer" -> getString(R.string.profession_key_daily_customer)
            "farmer" -> getString(R.string.profession_key_farmer)
            "driver" -> getString(R.string.profession_key_driver)
            "mechanic" -> getString(R.string.profession_key_mechanic)
            "technician" -> getString(R.string.profession_key_technician)
            "contractor" -> getString(R.string.profession_key_contractor)
            "supplier" -> getString(R.string.profession_key_supplier)
            "fabricator" -> getString(R.string.profession_key_fabricator)
            "shopkeeper" -> getString(R.string.profession_key_shopkeeper)
            "other" -> getString(R.string.profession_key_other)
            "interior_contractor" -> getString(R.string.profession_key_interior_contractor)
            else -> getString(R.string.dash)
        }
    }

    /**
     * Inserts the formatted number into the currency format string resource.
     */
    private fun getCurrencyText(amount: Double): String {
        return getString(R.string.currency_amount_format, formatAmount(amount))
    }

    /**
     * Whole amounts drop the decimals and others keep two: 1500.0 gives 1500 and 1500.5 gives
     * 1500.50, with the decimal separator of the default locale.
     */
    private fun formatAmount(amount: Double): String {
        return if (amount % 1.0 == 0.0) {
            amount.toLong().toString()
        } else {
            String.format(Locale.getDefault(), "%.2f", amount)
        }
    }

    /**
     * Every message on this screen is shown with the long toast duration.
     */
    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

}
