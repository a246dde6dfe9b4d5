package com.lanrilio.creditshield

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerLedgerItem
import com.lanrilio.creditshield.models.CustomerShopkeeperItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions

/**
 * Shows one customer. The "sourceIsGlobal" extra picks the mode: the header comes from the intent
 * and only shopkeeper details load, or the full customer record loads.
 */
class CustomerDetailActivity : AppCompatActivity() {

    private val auth by lazy { FirebaseAuth.getInstance() }

    private val db by lazy { FirebaseFirestore.getInstance() }

    /**
     * Callable functions are addressed per region, so calls from this screen go to the asia-south1
     * endpoints, not the SDK's default region.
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
     * Both lists are handed to their adapters in setupRecycler. They are vals, so the instance
     * never changes; update contents in place.
     */
    private val ledgerItems = mutableListOf<CustomerLedgerItem>()
    private val shopkeeperItems = mutableListOf<CustomerShopkeeperItem>()

    /**
     * These defaults stay "" until onCreate reads the intent. Code that runs earlier sees empty
     * values.
     */
    private var customerId: String = ""
    private var customerNameValue: String = ""
    private var mobileValue: String = ""
    private var professionValue: String = ""
    private var professionKeyValue: String = ""
    private var lastVisitDateValue: String = ""
    private var photoUriValue: String = ""

    private var dueAmountValue: Double = 0.0
    private var displayedAmountValue: Double = 0.0
    private var globalDueAmountValue: Double = 0.0
    private var displayedGlobalAmountValue: Double = 0.0
    private var hasPlayedIntro: Boolean = false
    private var sourceIsGlobal: Boolean = false
    private var entryOwnerUid: String = ""
    /**
     * These are kept in fields only so onDestroy can cancel them.
     */
    private var riskBannerAnimatorSet: AnimatorSet? = null
    private var riskDotAnimator: ObjectAnimator? = null
    private var riskMiniDotAnimator: ObjectAnimator? = null

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before super so that resources resolve in the language
        // LanguageManager picks from the first lookup.
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LanguageManager.setLocale(this)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)

        setContentView(R.layout.activity_customer_detail)
        // bindViews must run before every later step, since they all read lateinit views; reading
        // one earlier throws UninitializedPropertyAccessException.
        bindViews()
        // This needs detailRoot, so it has to run after bindViews.
        applyInsets()
        setupRecycler()
        setupInteractions()
        setupHeaderParallax()

        // Missing extras become "", so the blank check below covers both an absent and an empty
        // id.
        customerId = intent.getStringExtra("customerId").orEmpty()
        sourceIsGlobal = intent.getBooleanExtra("sourceIsGlobal", false)
        entryOwnerUid = intent.getStringExtra("entryOwnerUid").orEmpty()

        // On a blank id the screen closes before any click listener or load is set up, so none of
        // them ever sees an empty customerId.
        if (customerId.isBlank()) {
            toast(getString(R.string.customer_not_found))
            finish()
            return
        }

        ivBack.setOnClickListener { finish() }
        btnEditCustomer.setOnClickListener { openEditScreen() }
        btnDeleteCustomer.setOnClickListener { confirmDeleteCustomer() }
        btnAddEntry.setOnClickListener { showEntryTypeChooser() }
        btnCall.setOnClickListener { openDialer() }
        btnWhatsapp.setOnClickListener { openWhatsApp() }

        // Customer photo এ click করলে full screen photo viewer খুলবে।
        ivCustomerPhoto.setOnClickListener {
            // A blank URI means no photo is stored, so a toast is shown instead of opening an
            // empty viewer.
            if (photoUriValue.isNotBlank()) {
                showFullScreenPhoto(photoUriValue)
            } else {
                toast(getString(R.string.no_photo_available))
            }
        }

        // The global branch fills the header from intent data and fetches only the shopkeeper
        // list. The local branch fetches the full customer detail.
        if (sourceIsGlobal) {
            loadFromIntentForGlobal()
            loadShopkeeperDetails(customerId)
        } else {
            loadCustomerDetail(customerId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Locale is applied again on each resume, so a language change made while this screen was
        // paused takes effect on return.
        LanguageManager.setLocale(this)

        // This also runs right after onCreate, so on first open the same load fires twice.
        // Reloading here means returning from another screen shows fresh data. A blank id skips
        // loading in either mode.
        if (!sourceIsGlobal && customerId.isNotBlank()) {
            loadCustomerDetail(customerId)
        } else if (sourceIsGlobal && customerId.isNotBlank()) {
            loadShopkeeperDetails(customerId)
        }
    }

    /**
     * The risk animators are cancelled before super.onDestroy so that running, possibly repeating
     * animations stop updating views of a destroyed activity. Nulling them drops the references.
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

    private fun setupRecycler() {
        ledgerAdapter = CustomerLedgerAdapter(
            transactions = ledgerItems
        )

        rvTransactions.apply {
            layoutManager = LinearLayoutManager(this@CustomerDetailActivity)
            adapter = ledgerAdapter

            // Transaction list-এর item height variable, তাই false।
            setHasFixedSize(false)
        }

        // The adapter receives customerId as it stands when setupRecycler runs.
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
        // The varargs overload attaches the same press feedback to each view. cardGlobalDueAmount
        // is included so the tappable due card reacts like a button.
        applyPressAnimation(
            btnAddEntry,
            btnCall,
            btnWhatsapp,
            btnEditCustomer,
            btnDeleteCustomer,
            cardGlobalDueAmount
        )
    }

}
