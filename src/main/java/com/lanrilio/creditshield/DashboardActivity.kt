/*
 * Drives the main dashboard: subscription status, four customer statistics, the three most
 * recently updated customers, a latest-notice card with an unread badge, and quick-action cards.
 * onCreate binds views, fills default texts, wires clicks and animations, then starts asynchronous
 * Firestore reads that each overwrite part of the screen when they return; onResume repeats those
 * reads. The subscription read picks paid, trial or expired, syncs PremiumAccessHelper's local
 * cache, then redraws the status card and the search-card lock. The notice card, dialog and badge
 * share the latestNotice fields and a last-seen id in SharedPreferences, and each picks its notice
 * through fetchLatestActiveNotice.
 */
package com.lanrilio.creditshield

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerListItem
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * All view fields below are lateinit and assigned only in bindViews, so any code that reads them
 * before onCreate has called bindViews throws UninitializedPropertyAccessException.
 */
class DashboardActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    /**
     * Root view that receives the system bar insets in applyInsets.
     */
    private lateinit var dashboardRoot: View

    private lateinit var tvWelcomeName: TextView
    private lateinit var tvWelcomeSub: TextView

    private lateinit var cardLatestNotice: View
    private lateinit var tvLatestNoticeBadge: TextView
    private lateinit var tvLatestNoticeTitle: TextView
    private lateinit var tvLatestNoticeMessage: TextView
    private lateinit var tvLatestNoticeMediaTag: TextView
    private lateinit var ivLatestNoticeImage: ImageView
    private lateinit var btnLatestNoticeOpen: MaterialButton
    private lateinit var btnLatestNoticeVideo: MaterialButton
    private lateinit var tvLatestNoticeUnreadDot: TextView

    private lateinit var cardSubscriptionStatus: View
    private lateinit var tvSubscriptionBadge: TextView
    private lateinit var tvSubscriptionTitle: TextView
    private lateinit var tvSubscriptionSub: TextView
    private lateinit var tvPlanLabel: TextView
    private lateinit var tvPlanValue: TextView
    private lateinit var tvExpiryLabel: TextView
    private lateinit var tvExpiryValue: TextView
    private lateinit var btnUpgradeNow: MaterialButton

    private lateinit var cardExpiredBanner: View
    private lateinit var tvExpiredBannerTitle: TextView
    private lateinit var tvExpiredBannerSub: TextView
    private lateinit var btnExpiredUpgrade: MaterialButton

    private lateinit var tvTotalCustomersValue: TextView
    private lateinit var tvTotalDueValue: TextView
    private lateinit var tvTodayAddedValue: TextView
    private lateinit var tvWithPhotoValue: TextView

    private lateinit var tvQuickActionsTitle: TextView

    private lateinit var recentTitleView: TextView
    private lateinit var recentSubView: TextView
    private lateinit var recentEmptyView: TextView
    private lateinit var recentRecyclerView: RecyclerView
    private lateinit var recentAdapter: MyCustomersAdapter

    private lateinit var tvSearchCardTitle: TextView
    private lateinit var tvSearchCardSub: TextView
    private lateinit var tvSearchPremiumBadge: TextView

    private lateinit var cardAddCustomer: CardView
    private lateinit var cardMyCustomers: CardView
    private lateinit var cardSearchMobile: CardView
    private lateinit var cardMyProfile: CardView
    private lateinit var cardJoinWhatsappChannel: CardView
    private lateinit var cardShareApp: CardView
    private lateinit var cardLogout: CardView

    private lateinit var tvNoticeBadge: TextView

    private lateinit var cardCreditCheckFlash: MaterialCardView
    private lateinit var tvCreditCheckFlash: TextView

    /**
     * Backing list for the recent-customers adapter; loadRecentCustomers clears and refills it in
     * place rather than replacing the reference, and never puts more than three items in it.
     */
    private val recentList = mutableListOf<CustomerListItem>()

    private var isSubscriptionActive = true
    private var currentSubscriptionStatus = "trial"
    private var currentPlanType = "trial"
    /**
     * Guards checkAndShowLatestNotice so the automatic notice dialog is attempted once per
     * activity instance; a recreated activity starts with false again.
     */
    private var hasCheckedNoticeThisSession = false

    /**
     * SharedPreferences file that holds only the last_seen_notice_id key.
     */
    private val noticePrefsName = "latest_notice_prefs"
    /**
     * Shared notice state. loadLatestNoticeCard writes all five fields and checkUnreadNoticeBadge
     * writes only the id. openLatestNoticeDialog, openVideoUrl and updateLatestNoticeUnreadUi read
     * them, and all five stay empty until a fetch returns a notice.
     */
    private var latestNoticeId: String = ""
    private var latestNoticeTitle: String = ""
    private var latestNoticeMessage: String = ""
    private var latestNoticeImageUrl: String = ""
    private var latestNoticeVideoUrl: String = ""

    /**
     * Kept only so onDestroy can cancel them.
     */
    private val creditCheckFlashAnimators = mutableListOf<ObjectAnimator>()

    /**
     * Resources looked up by this activity, including every getString call here, come from the
     * context wrapped by LanguageManager, so the wrap has to happen here, before onCreate runs.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed and before it reaches STARTED, as the Activity Result API requires;
     * askNotificationPermissionIfNeeded launches it.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)

        setContentView(R.layout.activity_dashboard)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        // bindViews must run first, because every later call reads the lateinit view fields it
        // assigns.
        bindViews()
        applyInsets()
        setupStaticTexts()
        setupHeader()
        // The recycler must be set up before loadRecentCustomers, which calls notifyDataSetChanged
        // on the lateinit recentAdapter, even on its signed-out path.
        setupRecentRecycler()
        setupClicks()
        // Touch listeners are installed before the entry animation starts, so a press during the
        // staggered fade-in already scales the card.
        setupQuickActionAnimations()
        animateQuickActionCards()
        animateNoticeCardEntry()
        startCreditCheckFlashAnimation()

        // These loads are asynchronous and may return in any order; each writes only its own
        // views, replacing the defaults set by setupStaticTexts and setupHeader.
        loadSubscriptionStatus()
        loadDashboardStats()
        loadRecentCustomers()
        loadLatestNoticeCard()
        // Unlike the other notice reads, this one is not repeated in onResume, and its own flag
        // limits it to one attempt per instance.
        checkAndShowLatestNotice()

        FcmTokenHelper.fetchAndSaveToken(this)
        askNotificationPermissionIfNeeded()
        // loadLatestNoticeCard, checkAndShowLatestNotice and this call each issue a separate query
        // through fetchLatestActiveNotice, so three notice reads are in flight at once here.
        checkUnreadNoticeBadge()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads everything when the user comes back, for example after adding a customer or
        // changing the subscription in settings, so counts, status and the unread badge reflect
        // current server data.
        loadSubscriptionStatus()
        loadDashboardStats()
        loadRecentCustomers()
        loadLatestNoticeCard()
        checkUnreadNoticeBadge()
    }

    /**
     * The flash animators repeat forever, so they are cancelled here; otherwise they would keep
     * running after this activity is gone.
     */
    override fun onDestroy() {
        creditCheckFlashAnimators.forEach { it.cancel() }
        creditCheckFlashAnimators.clear()
        super.onDestroy()
    }

    /**
     * Looks up every view once; each id must exist in activity_dashboard, because a null from
     * findViewById assigned to a non-null lateinit field throws at that assignment.
     */
    private fun bindViews() {
        dashboardRoot = findViewById(R.id.dashboardRoot)

        tvWelcomeName = findViewById(R.id.tvWelcomeName)
        tvWelcomeSub = findViewById(R.id.tvWelcomeSub)

        cardLatestNotice = findViewById(R.id.cardLatestNotice)
        tvLatestNoticeBadge = findViewById(R.id.tvLatestNoticeBadge)
        tvLatestNoticeTitle = findViewById(R.id.tvLatestNoticeTitle)
        tvLatestNoticeMessage = findViewById(R.id.tvLatestNoticeMessage)
        tvLatestNoticeMediaTag = findViewById(R.id.tvLatestNoticeMediaTag)
        ivLatestNoticeImage = findViewById(R.id.ivLatestNoticeImage)
        btnLatestNoticeOpen = findViewById(R.id.btnLatestNoticeOpen)
        btnLatestNoticeVideo = findViewById(R.id.btnLatestNoticeVideo)
        tvLatestNoticeUnreadDot = findViewById(R.id.tvLatestNoticeUnreadDot)

        cardSubscriptionStatus = findViewById(R.id.cardSubscriptionStatus)
        tvSubscriptionBadge = findViewById(R.id.tvSubscriptionBadge)
        tvSubscriptionTitle = findViewById(R.id.tvSubscriptionTitle)
        tvSubscriptionSub = findViewById(R.id.tvSubscriptionSub)
        tvPlanLabel = findViewById(R.id.tvPlanLabel)
        tvPlanValue = findViewById(R.id.tvPlanValue)
        tvExpiryLabel = findViewById(R.id.tvExpiryLabel)
        tvExpiryValue = findViewById(R.id.tvExpiryValue)
        btnUpgradeNow = findViewById(R.id.btnUpgradeNow)

        cardExpiredBanner = findViewById(R.id.cardExpiredBanner)
        tvExpiredBannerTitle = findViewById(R.id.tvExpiredBannerTitle)
        tvExpiredBannerSub = findViewById(R.id.tvExpiredBannerSub)
        btnExpiredUpgrade = findViewById(R.id.btnExpiredUpgrade)

        tvTotalCustomersValue = findViewById(R.id.tvTotalCustomersValue)
        tvTotalDueValue = findViewById(R.id.tvTotalDueValue)
        tvTodayAddedValue = findViewById(R.id.tvTodayAddedValue)
        tvWithPhotoValue = findViewById(R.id.tvWithPhotoValue)

        tvQuickActionsTitle = findViewById(R.id.tvQuickActionsTitle)

        recentTitleView = findViewById(R.id.tvRecentCustomersTitle)
        recentSubView = findViewById(R.id.tvRecentCustomersSub)
        recentEmptyView = findViewById(R.id.tvRecentEmpty)
        recentRecyclerView = findViewById(R.id.rvRecentCustomers)

        tvSearchCardTitle = findViewById(R.id.tvSearchCardTitle)
        tvSearchCardSub = findViewById(R.id.tvSearchCardSub)
        tvSearchPremiumBadge = findViewById(R.id.tvSearchPremiumBadge)

        cardAddCustomer = findViewById(R.id.cardAddCustomer)
        cardMyCustomers = findViewById(R.id.cardMyCustomers)
        cardSearchMobile = findViewById(R.id.cardSearchMobile)
        cardMyProfile = findViewById(R.id.cardMyProfile)
        cardJoinWhatsappChannel = findViewById(R.id.cardJoinWhatsappChannel)
        cardShareApp = findViewById(R.id.cardShareApp)
        cardLogout = findViewById(R.id.cardLogout)

        tvNoticeBadge = findViewById(R.id.tvNoticeBadge)

        cardCreditCheckFlash = findViewById(R.id.cardCreditCheckFlash)
        tvCreditCheckFlash = findViewById(R.id.tvCreditCheckFlash)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(dashboardRoot)
    }

    /**
     * Sets labels and placeholder texts once. The async loaders later overwrite the notice title
     * and message, the plan and expiry values and the search card texts, while the labels set here
     * stay.
     */
    private fun setupStaticTexts() {
        tvSubscriptionTitle.text = getString(R.string.dashboard_premium_access)
        tvPlanLabel.text = getString(R.string.dashboard_plan)
        tvExpiryLabel.text = getString(R.string.dashboard_valid_till)
        btnUpgradeNow.text = getString(R.string.dashboard_upgrade_now)

        tvExpiredBannerTitle.text = getString(R.string.dashboard_expired_banner_title)
        tvExpiredBannerSub.text = getString(R.string.dashboard_expired_banner_sub)
        btnExpiredUpgrade.text = getString(R.string.dashboard_see_plans)

        tvQuickActionsTitle.text = getString(R.string.dashboard_start_here)

        recentTitleView.text = getString(R.string.dashboard_recent_title)
        recentSubView.text = getString(R.string.dashboard_recent_sub)
        recentEmptyView.text = getString(R.string.dashboard_recent_empty)

        tvLatestNoticeBadge.text = getString(R.string.dashboard_latest_notice_badge)
        tvLatestNoticeTitle.text = getString(R.string.dashboard_latest_notice_empty_title)
        tvLatestNoticeMessage.text = getString(R.string.dashboard_latest_notice_empty_message)
        tvLatestNoticeMediaTag.text = getString(R.string.dashboard_latest_notice_media_center)
        btnLatestNoticeOpen.text = getString(R.string.dashboard_latest_notice_open)
        btnLatestNoticeVideo.text = getString(R.string.dashboard_latest_notice_watch_video)
        tvLatestNoticeUnreadDot.text = getString(R.string.dashboard_latest_notice_new)
    }

    private fun setupHeader() {
        tvWelcomeName.text = getString(R.string.dashboard_easy_title)
        tvWelcomeSub.text = getString(R.string.dashboard_easy_subtitle)
    }

    private fun askNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions notifications need no grant, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val alreadyGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        // The request is launched only while the permission is not granted, so it is repeated on
        // each onCreate for as long as it stays denied.
        if (!alreadyGranted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun setupRecentRecycler() {
        // Tapping a recent customer opens its detail screen and passes the Firestore document id
        // as the customerId extra.
        recentAdapter = MyCustomersAdapter(recentList) { customer ->
            val intent = Intent(this, CustomerDetailActivity::class.java)
            intent.putExtra("customerId", customer.customerId)
            startActivity(intent)
        }

        recentRecyclerView.layoutManager = LinearLayoutManager(this)
        recentRecyclerView.adapter = recentAdapter
        // Nested scrolling is switched off for this list, which loadRecentCustomers never fills
        // with more than three rows.
        recentRecyclerView.isNestedScrollingEnabled = false
    }

    private fun setupClicks() {
        cardAddCustomer.setOnClickListener {
            startActivity(Intent(this, AddCustomerActivity::class.java))
        }

        cardMyCustomers.setOnClickListener {
            startActivity(Intent(this, MyCustomersActivity::class.java))
        }

        cardSearchMobile.setOnClickListener {
            openSearchCustomerWithPremiumCheck()
        }

        cardMyProfile.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        btnUpgradeNow.setOnClickListener {
            openUpgradeScreen()
        }

        btnExpiredUpgrade.setOnClickListener {
            openUpgradeScreen()
        }

        cardLatestNotice.setOnClickListener {
            openLatestNoticeDialog()
        }

        btnLatestNoticeOpen.setOnClickListener {
            openLatestNoticeDialog()
        }

        btnLatestNoticeVideo.setOnClickListener {
            openVideoUrl()
        }

        tvNoticeBadge.setOnClickListener {
            openLatestNoticeDialog()
        }

        cardShareApp.setOnClickListener {
            shareAppOnWhatsApp()
        }

        cardJoinWhatsappChannel.setOnClickListener {
            openWhatsappChannel()
        }

        // Sign-out order: the cached FCM token is cleared, Firebase Auth signs out, MainActivity
        // starts, and finish() removes the dashboard from the back stack.
        cardLogout.setOnClickListener {
            FcmTokenHelper.clearCachedToken(this)
            auth.signOut()
            Toast.makeText(
                this,
                getString(R.string.dashboard_logout_success),
                Toast.LENGTH_SHORT
            ).show()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun setupQuickActionAnimations() {
        // The logout card is left out here and in animateQuickActionCards, so it neither scales on
        // touch nor fades in.
        applyPremiumTouchAnimation(cardAddCustomer)
        applyPremiumTouchAnimation(cardMyCustomers)
        applyPremiumTouchAnimation(cardSearchMobile)
        applyPremiumTouchAnimation(cardMyProfile)
        applyPremiumTouchAnimation(cardShareApp)
        applyPremiumTouchAnimation(cardJoinWhatsappChannel)
    }

    // Returning false lets the card handle the click itself after the scale animation.
    private fun applyPremiumTouchAnimation(card: CardView) {
        card.setOnTouchListener { view, event ->
            when (event.action) {
                // A press shrinks the card to 96 percent in 110 ms; release or cancel restores
                // full size in 160 ms with a small overshoot past 1.0.
                MotionEvent.ACTION_DOWN -> {
                    view.animate()
                        .scaleX(0.96f)
                        .scaleY(0.96f)
                        .setDuration(110L)
                        .start()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(160L)
                        .setInterpolator(OvershootInterpolator(1.2f))
                        .start()
                }
            }
            false
        }
    }

    private fun animateQuickActionCards() {
        // Staggered entry: the card at index i waits i times 90 ms, so the six cards start at 0,
        // 90, 180, 270, 360 and 450 ms, and the last one settles at 450 + 280 = 730 ms.
        val cards = listOf(
            cardAddCustomer,
            cardMyCustomers,
            cardSearchMobile,
            cardMyProfile,
            cardJoinWhatsappChannel,
            cardShareApp
        )

        cards.forEachIndexed { index, card ->
            card.alpha = 0f
            // translationY is in pixels, not dp, so this 36 px offset looks smaller on denser
            // screens.
            card.translationY = 36f
            card.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay((index * 90).toLong())
                .setDuration(280L)
                .setInterpolator(OvershootInterpolator(0.9f))
                .start()
        }
    }

    private fun animateNoticeCardEntry() {
        // The card starts hidden and 26 px low, then fades and rises in after 120 ms;
        // loadLatestNoticeCard may later set it to GONE, which hides it whatever the animation is
        // doing.
        cardLatestNotice.alpha = 0f
        cardLatestNotice.translationY = 26f
        cardLatestNotice.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(120L)
            .setDuration(320L)
            .setInterpolator(OvershootInterpolator(0.8f))
            .start()
    }

    private fun startCreditCheckFlashAnimation() {
        // Three independent infinite animators run on the same card: alpha dips to 0.35 every 900
        // ms while both scales swell to 1.025 every 1100 ms. Fade and pulse therefore drift in and
        // out of phase and line up again every 9900 ms, their least common multiple. Each animator
        // is added to creditCheckFlashAnimators before it starts.
        ObjectAnimator.ofFloat(cardCreditCheckFlash, View.ALPHA, 1f, 0.35f, 1f).apply {
            duration = 900L
            repeatCount = ValueAnimator.INFINITE
            creditCheckFlashAnimators += this
            start()
        }

        ObjectAnimator.ofFloat(cardCreditCheckFlash, View.SCALE_X, 1f, 1.025f, 1f).apply {
            duration = 1100L
            repeatCount = ValueAnimator.INFINITE
            creditCheckFlashAnimators += this
            start()
        }

        ObjectAnimator.ofFloat(cardCreditCheckFlash, View.SCALE_Y, 1f, 1.025f, 1f).apply {
            duration = 1100L
            repeatCount = ValueAnimator.INFINITE
            creditCheckFlashAnimators += this
            start()
        }
    }

    private fun openSearchCustomerWithPremiumCheck() {
        // The check runs at click time against PremiumAccessHelper, not against the last drawn
        // lock state, so a trial that ended since the last refresh is caught; applyLockedState
        // keeps this card clickable while locked, so locked taps reach the dialog below.
        if (PremiumAccessHelper.isPremiumActive(this)) {
            startActivity(Intent(this, SearchCustomerActivity::class.java))
            return
        }

        PremiumDialogHelper.showPremiumRequiredDialog(this)
    }

    /**
     * Reads the user's document once, classifies the account as paid, trial or expired, and keeps
     * PremiumAccessHelper's local cache in step before redrawing. Without a signed-in user there
     * is no document to read, so it goes straight to the local trial fallback.
     */
    private fun loadSubscriptionStatus() {
        val uid = auth.currentUser?.uid.orEmpty()
        if (uid.isBlank()) {
            applyTrialOrExpiredUiFallback()
            return
        }

        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val nowMs = System.currentTimeMillis()

                // Status and plan are trimmed and lower-cased, so a stored value such as " Active"
                // still compares equal to "active".
                val subscriptionStatus = doc.getString("subscriptionStatus").orEmpty()
                    .trim()
                    .lowercase()

                val planType = doc.getString("planType").orEmpty()
                    .trim()
                    .lowercase()

                // Missing numeric fields read as 0 and a missing isPremium reads as false, so a
                // document lacking any of them can never count as paid.
                val paidStartMs = doc.getLong("subscriptionStartMs") ?: 0L
                val paidEndMs = doc.getLong("subscriptionEndMs") ?: 0L
                val isPremiumFlag = doc.getBoolean("isPremium") ?: false
                val orderId = doc.getString("gatewayOrderId").orEmpty()
                val paymentId = doc.getString("gatewayPaymentId").orEmpty()

                // Only a positive server trial start is cached locally; a missing or zero value
                // leaves whatever PremiumAccessHelper already holds.
                val serverTrialStartMs = doc.getLong("trialStartMs") ?: 0L
                if (serverTrialStartMs > 0L) {
                    PremiumAccessHelper.cacheTrialStartMs(this, serverTrialStartMs)
                }

                // Paid access needs all three conditions: status active, isPremium true and an end
                // time still in the future. Example: status active, isPremium true and an end time
                // one hour ago gives false, which takes the expiry branch below.
                val paidActive =
                    subscriptionStatus == "active" &&
                            isPremiumFlag &&
                            paidEndMs > nowMs

                if (paidActive) {
                    // A paid record without a plan type is shown and cached as monthly.
                    val effectivePlanType = planType.ifBlank { "monthly" }

                    PremiumAccessHelper.syncPaidPremiumFromServer(
                        context = this,
                        isPremium = true,
                        planType = effectivePlanType,
                        startMs = paidStartMs,
                        endMs = paidEndMs,
                        orderId = orderId,
                        paymentId = paymentId
                    )

                    applySubscriptionUi(
                        subscriptionStatus = "active",
                        planType = effectivePlanType,
                        isPremium = true,
                        trialEndMs = null,
                        subscriptionEndMs = paidEndMs
                    )
                } else {
                    // Any non-paid server state wipes the local paid cache, so the failure
                    // listener below can no longer fall back to a paid plan from an earlier read.
                    PremiumAccessHelper.clearPaidPremium(this)

                    // A premium flag still set after its end time has passed is rewritten to
                    // expired with a merge, which leaves other fields untouched. Once that write
                    // lands, isPremium is false and later reads skip this branch. An end time of
                    // zero never triggers it.
                    if (isPremiumFlag && paidEndMs > 0L && paidEndMs <= nowMs) {
                        db.collection("users").document(uid).set(
                            mapOf(
                                "isPremium" to false,
                                "subscriptionStatus" to "expired",
                                "planType" to "none",
                                "updatedAt" to FieldValue.serverTimestamp()
                            ),
                            SetOptions.merge()
                        )
                    }

                    applyTrialOrExpiredUiFallback()
                }
            }
            .addOnFailureListener {
                // When the read fails, the locally cached paid state is used instead. An end time
                // of 0 or less is passed as null, so the expiry row shows the generic active text
                // rather than a date.
                if (PremiumAccessHelper.isPaidPremiumActive(this)) {
                    val planType = PremiumAccessHelper.getPremiumPlan(this).ifBlank { "monthly" }
                    val endMs = PremiumAccessHelper.getPremiumEndMs(this)

                    applySubscriptionUi(
                        subscriptionStatus = "active",
                        planType = planType,
                        isPremium = true,
                        trialEndMs = null,
                        subscriptionEndMs = endMs.takeIf { it > 0L }
                    )
                } else {
                    applyTrialOrExpiredUiFallback()
                }
            }
    }

    private fun applyTrialOrExpiredUiFallback() {
        // Trial state comes entirely from PremiumAccessHelper; in both branches the expiry row
        // shows the trial end when one is known.
        if (PremiumAccessHelper.isTrialActive(this)) {
            applySubscriptionUi(
                subscriptionStatus = "trial",
                planType = "trial",
                isPremium = true,
                trialEndMs = PremiumAccessHelper.getTrialEndMs(this),
                subscriptionEndMs = null
            )
        } else {
            applySubscriptionUi(
                subscriptionStatus = "expired",
                planType = "none",
                isPremium = false,
                trialEndMs = PremiumAccessHelper.getTrialEndMs(this),
                subscriptionEndMs = null
            )
        }
    }

    /**
     * Redraws the status card from the given values, but the lock state applied at the end comes
     * from PremiumAccessHelper.isPremiumActive, not from the isPremium argument; planType matters
     * only in the active branch.
     */
    private fun applySubscriptionUi(
        subscriptionStatus: String,
        planType: String,
        isPremium: Boolean,
        trialEndMs: Long?,
        subscriptionEndMs: Long?
    ) {
        currentSubscriptionStatus = subscriptionStatus
        currentPlanType = planType
        isSubscriptionActive = PremiumAccessHelper.isPremiumActive(this)

        when {
            // The active branch needs both the status string and isPremium; an "active" call with
            // isPremium false falls through to the expired branch.
            subscriptionStatus == "active" && isPremium -> {
                tvSubscriptionBadge.text = getString(R.string.dashboard_status_active)
                tvSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_green)
                tvSubscriptionSub.text = getString(R.string.dashboard_status_active_sub)

                // Only yearly and monthly have their own labels; any other plan type, for example
                // quarterly, shows the generic premium label.
                tvPlanValue.text = when (planType) {
                    "yearly" -> getString(R.string.dashboard_plan_yearly)
                    "monthly" -> getString(R.string.dashboard_plan_monthly)
                    else -> getString(R.string.dashboard_plan_premium)
                }

                tvExpiryValue.text = subscriptionEndMs?.let { formatDate(it) }
                    ?: getString(R.string.dashboard_status_active_short)

                btnUpgradeNow.visibility = View.GONE
                cardExpiredBanner.visibility = View.GONE
            }

            // The trial branch re-checks isTrialActive, so a "trial" request made just as the
            // trial ends falls through to the expired branch.
            subscriptionStatus == "trial" && PremiumAccessHelper.isTrialActive(this) -> {
                val daysLeft = PremiumAccessHelper.getTrialDaysLeft(this)
                // The helper's trial end is preferred; the passed trialEndMs is used only when the
                // helper returns null.
                val safeTrialEndMs = PremiumAccessHelper.getTrialEndMs(this)
                    ?: trialEndMs

                tvSubscriptionBadge.text = getString(R.string.dashboard_free_trial)
                tvSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_blue)
                tvSubscriptionSub.text = getString(R.string.dashboard_trial_days_left_format, daysLeft)

                tvPlanValue.text = getString(R.string.dashboard_trial_plan)
                tvExpiryValue.text = safeTrialEndMs?.let { formatDate(it) }
                    ?: getString(R.string.dashboard_not_available)

                btnUpgradeNow.visibility = View.VISIBLE
                cardExpiredBanner.visibility = View.GONE
            }

            else -> {
                tvSubscriptionBadge.text = getString(R.string.dashboard_status_expired)
                tvSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_red)
                tvSubscriptionSub.text = getString(R.string.dashboard_status_expired_sub)

                tvPlanValue.text = getString(R.string.dashboard_no_active_plan)
                // For an expired account the expiry row shows when the trial ended, or a short
                // expired text if no trial end is known.
                tvExpiryValue.text = trialEndMs?.let { formatDate(it) }
                    ?: getString(R.string.dashboard_expired_short)

                btnUpgradeNow.visibility = View.VISIBLE
                cardExpiredBanner.visibility = View.VISIBLE
            }
        }

        // The lock is recomputed after every status redraw, from the helper rather than from the
        // branch taken above.
        applyLockedState(isLocked = !PremiumAccessHelper.isPremiumActive(this))
    }

    private fun applyLockedState(isLocked: Boolean) {
        // When locked, only the search card dims, to 68 percent opacity. The other four listed
        // cards are reset to full opacity, and all five stay clickable, so gating happens in the
        // click handlers.
        val alpha = if (isLocked) 0.68f else 1f

        cardAddCustomer.alpha = 1f
        cardMyCustomers.alpha = 1f
        cardSearchMobile.alpha = alpha
        cardMyProfile.alpha = 1f
        cardLogout.alpha = 1f

        cardAddCustomer.isClickable = true
        cardMyCustomers.isClickable = true
        cardSearchMobile.isClickable = true
        cardMyProfile.isClickable = true
        cardLogout.isClickable = true

        if (isLocked) {
            tvSearchPremiumBadge.visibility = View.VISIBLE
            tvSearchCardTitle.text = getString(R.string.dashboard_search_title_locked)
            tvSearchCardSub.text = getString(R.string.dashboard_search_sub_locked)
        } else {
            tvSearchPremiumBadge.visibility = View.GONE
            tvSearchCardTitle.text = getString(R.string.dashboard_search_title_unlocked)
            tvSearchCardSub.text = getString(R.string.dashboard_search_sub_unlocked)
        }
    }

    private fun openWhatsappChannel() {
        try {
            // Any failure to start the viewer, including having no app that handles the URL, is
            // caught and reported with a short toast.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://whatsapp.com/channel/EXAMPLECHANNEL")
            )
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(
                this,
                getString(R.string.dashboard_join_channel_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun shareAppOnWhatsApp() {
        val shareMessage = getString(
            R.string.dashboard_share_app_message,
            "https://app.example"
        )
        // The first intent is pinned to one app by package name. If that app is missing,
        // startActivity throws ActivityNotFoundException, and the same text is offered through a
        // system chooser instead.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage("com.whatsapp")
            putExtra(Intent.EXTRA_TEXT, shareMessage)
        }

        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareMessage)
            }
            startActivity(
                Intent.createChooser(
                    fallbackIntent,
                    getString(R.string.dashboard_share_app)
                )
            )
        }
    }

    private fun openUpgradeScreen() {
        // Both upgrade buttons land here; the profile card opens the same SettingsActivity but
        // without the open_subscription_section extra.
        val intent = Intent(this, SettingsActivity::class.java).apply {
            putExtra("open_subscription_section", true)
        }
        startActivity(intent)
    }

    private fun loadDashboardStats() {
        val uid = auth.currentUser?.uid.orEmpty()
        if (uid.isBlank()) {
            setDefaultStats()
            return
        }

        // Reads every document in the user's my_customers subcollection on each call and computes
        // all four figures on the device.
        db.collection("users")
            .document(uid)
            .collection("my_customers")
            .get()
            .addOnSuccessListener { snapshot ->
                val docs = snapshot.documents
                val totalCustomers = docs.size
                // Today is rendered as dd/MM/yyyy in the default locale and compared with each
                // lastVisitDate by exact string equality, so a customer counts only when its
                // stored date uses that same pattern.
                val todayText = SimpleDateFormat(
                    "dd/MM/yyyy",
                    Locale.getDefault()
                ).format(Calendar.getInstance().time)

                var totalDue = 0.0
                var withPhotoCount = 0
                var todayAdded = 0

                for (doc in docs) {
                    // A missing dueAmount adds 0. Example: customers owing 100, 250.5 and nothing
                    // give 350.5, which is shown through formatCurrency.
                    totalDue += doc.getDouble("dueAmount") ?: 0.0

                    val photoUri = doc.getString("photoUri").orEmpty()
                    // A photo counts only when photoUri is non-blank; a whitespace-only value
                    // counts as no photo.
                    if (photoUri.isNotBlank()) {
                        withPhotoCount++
                    }

                    val visitDate = doc.getString("lastVisitDate").orEmpty()
                    if (visitDate == todayText) {
                        todayAdded++
                    }
                }

                tvTotalCustomersValue.text = totalCustomers.toString()
                tvTotalDueValue.text = formatCurrency(totalDue)
                tvTodayAddedValue.text = todayAdded.toString()
                tvWithPhotoValue.text = withPhotoCount.toString()
            }
            .addOnFailureListener {
                // Any read failure resets all four figures to their zero strings rather than
                // keeping earlier values.
                setDefaultStats()
            }
    }

    private fun setDefaultStats() {
        tvTotalCustomersValue.text = getString(R.string.dashboard_zero_count)
        tvTotalDueValue.text = getString(R.string.dashboard_zero_amount)
        tvTodayAddedValue.text = getString(R.string.dashboard_zero_count)
        tvWithPhotoValue.text = getString(R.string.dashboard_zero_count)
    }

    private fun loadRecentCustomers() {
        val uid = auth.currentUser?.uid.orEmpty()
        // When signed out, the list is emptied and the empty message replaces the recycler.
        if (uid.isBlank()) {
            recentList.clear()
            recentAdapter.notifyDataSetChanged()
            recentEmptyView.visibility = View.VISIBLE
            recentRecyclerView.visibility = View.GONE
            return
        }

        db.collection("users")
            .document(uid)
            .collection("my_customers")
            .orderBy("updatedAt")
            .limitToLast(3)
            .get()
            .addOnSuccessListener { snapshot ->
                // Most recently updated first
                val sortedDocs = snapshot.documents.reversed()

                recentList.clear()
                for (doc in sortedDocs) {
                    // mobile falls back to the document id when that field is missing, and
                    // entryOwnerUid is always the signed-in uid.
                    recentList.add(
                        CustomerListItem(
                            customerId = doc.id,
                            name = doc.getString("customerName").orEmpty(),
                            mobile = doc.getString("mobile") ?: doc.id,
                            photoUrl = doc.getString("photoUri").orEmpty(),
                            dueAmount = doc.getDouble("dueAmount") ?: 0.0,
                            profession = doc.getString("profession").orEmpty(),
                            lastVisitDate = doc.getString("lastVisitDate").orEmpty(),
                            entryOwnerUid = uid
                        )
                    )
                }

                // The whole list is redrawn, which costs little with at most three rows.
                recentAdapter.notifyDataSetChanged()

                val isEmpty = recentList.isEmpty()
                recentEmptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
                recentRecyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
            }
            .addOnFailureListener {
                // On failure the previous rows are dropped and the empty message is shown.
                recentList.clear()
                recentAdapter.notifyDataSetChanged()
                recentEmptyView.visibility = View.VISIBLE
                recentRecyclerView.visibility = View.GONE
            }
    }

    private fun formatCurrency(amount: Double): String {
        // Uses en-IN number formatting with at most two fraction digits and no forced zeros:
        // 1500.456 becomes 1,500.46 and 1500.0 becomes 1,500. The result is then inserted into the
        // dashboard_currency_format string.
        val numberFormat = NumberFormat.getNumberInstance(Locale("en", "IN")).apply {
            maximumFractionDigits = 2
        }
        return getString(
            R.string.dashboard_currency_format,
            numberFormat.format(amount)
        )
    }

    private fun formatDate(timeMs: Long): String {
        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the Long is
        // passed directly; month names follow the default locale.
        return SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(timeMs)
    }

    private fun getLastSeenNoticeId(): String {
        // Returns empty when nothing has been stored yet, so any real notice id differs from it.
        return getSharedPreferences(noticePrefsName, MODE_PRIVATE)
            .getString("last_seen_notice_id", "") ?: ""
    }

    private fun setLastSeenNoticeId(noticeId: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so updateLatestNoticeUnreadUi calls made right afterwards already see the new id.
        getSharedPreferences(noticePrefsName, MODE_PRIVATE)
            .edit()
            .putString("last_seen_notice_id", noticeId)
            .apply()
    }

    private fun getScheduledTimeMs(doc: DocumentSnapshot): Long {
        // scheduledAtMs may be stored as a Firestore Timestamp or as a plain number, which
        // Firestore returns as Long. Anything else, including a missing field or a string, gives
        // 0.
        return when (val value = doc.get("scheduledAtMs")) {
            is Timestamp -> value.toDate().time
            is Long -> value
            is Int -> value.toLong()
            else -> 0L
        }
    }

    private fun isNoticeEligible(doc: DocumentSnapshot): Boolean {
        val isActive = doc.getBoolean("isActive") == true
        val scheduledAtMs = getScheduledTimeMs(doc)
        // A schedule of 0 or less means show now; otherwise the notice waits until the device
        // clock passes it. isActive must be exactly true, so a missing flag hides the notice.
        val canShow = scheduledAtMs <= 0L || scheduledAtMs <= System.currentTimeMillis()
        return isActive && canShow
    }

    private fun fetchLatestActiveNotice(
        onResult: (DocumentSnapshot?) -> Unit
    ) {
        // Only the five newest notices by createdAt are considered, and the first eligible one
        // wins. Example: if the two newest are inactive and the third is active and due, the third
        // is returned. If all five fail the check, the result is null even when an older eligible
        // notice exists.
        db.collection("app_updates")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(5)
            .get()
            .addOnSuccessListener { snapshot ->
                // A read that returns after the screen is gone is dropped, since Glide and dialogs
                // refuse a destroyed activity.
                if (isDestroyed) return@addOnSuccessListener
                // An empty collection and a failed read both report null, which every caller
                // treats as no notice.
                if (snapshot.isEmpty) {
                    onResult(null)
                    return@addOnSuccessListener
                }

                val eligibleDoc = snapshot.documents.firstOrNull { isNoticeEligible(it) }
                onResult(eligibleDoc)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    private fun loadLatestNoticeCard() {
        fetchLatestActiveNotice { doc ->
            if (doc == null) {
                cardLatestNotice.visibility = View.GONE
                return@fetchLatestActiveNotice
            }

            // The fields are stored before the blank check, so a notice with neither title nor
            // message still updates latestNoticeId while the card stays hidden.
            latestNoticeId = doc.id
            latestNoticeTitle = doc.getString("title").orEmpty().trim()
            latestNoticeMessage = doc.getString("message").orEmpty().trim()
            latestNoticeImageUrl = doc.getString("imageUrl").orEmpty().trim()
            latestNoticeVideoUrl = doc.getString("videoUrl").orEmpty().trim()

            // A notice with neither title nor message never becomes a card; when only one of them
            // is present, the other falls back to a default string below.
            if (latestNoticeTitle.isBlank() && latestNoticeMessage.isBlank()) {
                cardLatestNotice.visibility = View.GONE
                return@fetchLatestActiveNotice
            }

            cardLatestNotice.visibility = View.VISIBLE
            tvLatestNoticeTitle.text = latestNoticeTitle.ifBlank {
                getString(R.string.dashboard_latest_notice_default_title)
            }
            tvLatestNoticeMessage.text = latestNoticeMessage.ifBlank {
                getString(R.string.dashboard_latest_notice_default_message)
            }

            when {
                // The media tag is made visible in every case; only its text changes, checked in
                // this order: photo and video, video, photo, then text only.
                latestNoticeVideoUrl.isNotBlank() && latestNoticeImageUrl.isNotBlank() -> {
                    tvLatestNoticeMediaTag.visibility = View.VISIBLE
                    tvLatestNoticeMediaTag.text = getString(R.string.dashboard_latest_notice_media_photo_video)
                }

                latestNoticeVideoUrl.isNotBlank() -> {
                    tvLatestNoticeMediaTag.visibility = View.VISIBLE
                    tvLatestNoticeMediaTag.text = getString(R.string.dashboard_latest_notice_media_video)
                }

                latestNoticeImageUrl.isNotBlank() -> {
                    tvLatestNoticeMediaTag.visibility = View.VISIBLE
                    tvLatestNoticeMediaTag.text = getString(R.string.dashboard_latest_notice_media_photo)
                }

                else -> {
                    tvLatestNoticeMediaTag.visibility = View.VISIBLE
                    tvLatestNoticeMediaTag.text = getString(R.string.dashboard_latest_notice_media_text)
                }
            }

            if (latestNoticeImageUrl.isNotBlank()) {
                ivLatestNoticeImage.visibility = View.VISIBLE
                // Glide ties the load to this activity. A response that arrives after the
                // activity is destroyed never gets here (see fetchLatestActiveNotice).
                Glide.with(this)
                    .load(latestNoticeImageUrl)
                    .centerCrop()
                    .into(ivLatestNoticeImage)
            } else {
                ivLatestNoticeImage.visibility = View.GONE
            }

            // The video button appears only when a video URL exists, matching the early return in
            // openVideoUrl.
            btnLatestNoticeVideo.visibility =
                if (latestNoticeVideoUrl.isNotBlank()) View.VISIBLE else View.GONE

            updateLatestNoticeUnreadUi()
        }
    }

    private fun updateLatestNoticeUnreadUi() {
        // A notice is unread when its id is set and matches neither the id read in the notice
        // center nor the id last seen here. Example: latest b, read in the center b, last seen a
        // counts as read, so both indicators hide.
        val lastReadInCenterId = NoticeReadHelper.getLastReadInCenterId(this)
        val lastSeenNoticeId = getLastSeenNoticeId()

        val hasUnread = latestNoticeId.isNotBlank() &&
                latestNoticeId != lastReadInCenterId &&
                latestNoticeId != lastSeenNoticeId

        tvLatestNoticeUnreadDot.visibility = if (hasUnread) View.VISIBLE else View.GONE
        tvNoticeBadge.visibility = if (hasUnread) View.VISIBLE else View.GONE

        // The badge text is set only when the badge is shown; while hidden it keeps its previous
        // text.
        if (hasUnread) {
            tvNoticeBadge.text = getString(R.string.dashboard_new_updates)
        }
    }

    private fun openLatestNoticeDialog() {
        // Until a notice with text has loaded, taps on the card, its button or the badge do
        // nothing.
        if (latestNoticeTitle.isBlank() && latestNoticeMessage.isBlank()) return
        NoticeDialogHelper.showLatestNoticeDialog(
            this,
            latestNoticeTitle,
            latestNoticeMessage,
            latestNoticeImageUrl,
            latestNoticeVideoUrl
        ) {
            // When the dialog helper calls back, the notice is recorded as seen and the dot and
            // badge are refreshed; a blank id is never stored.
            if (latestNoticeId.isNotBlank()) {
                setLastSeenNoticeId(latestNoticeId)
            }
            updateLatestNoticeUnreadUi()
        }
    }

    private fun openVideoUrl() {
        if (latestNoticeVideoUrl.isBlank()) return

        // ActivityNotFoundException is caught before the general Exception because it is a
        // subclass; in the reverse order its specific toast could never be reached.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(latestNoticeVideoUrl))
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                getString(R.string.dashboard_video_no_app_found),
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
            Toast.makeText(
                this,
                getString(R.string.dashboard_video_open_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun checkAndShowLatestNotice() {
        // The flag is set before the query, so even a failed or empty fetch uses up this
        // instance's single attempt.
        if (hasCheckedNoticeThisSession) return
        hasCheckedNoticeThisSession = true

        fetchLatestActiveNotice { doc ->
            if (doc == null) return@fetchLatestActiveNotice
            showNoticeIfNotAlreadySeen(doc)
        }
    }

    private fun showNoticeIfNotAlreadySeen(
        doc: DocumentSnapshot
    ) {
        val noticeId = doc.id
        val lastSeenNoticeId = getLastSeenNoticeId()

        // Only the id saved by this screen is compared here; the notice-center read id that
        // updateLatestNoticeUnreadUi also checks is not consulted.
        if (noticeId == lastSeenNoticeId) return

        val title = doc.getString("title").orEmpty()
        val message = doc.getString("message").orEmpty()
        val imageUrl = doc.getString("imageUrl").orEmpty()
        val videoUrl = doc.getString("videoUrl").orEmpty()

        // Title and message are not trimmed here, but isBlank treats whitespace-only values as
        // blank, which gives the same rule the card uses.
        if (title.isBlank() && message.isBlank()) return

        NoticeDialogHelper.showLatestNoticeDialog(
            this,
            title,
            message,
            imageUrl,
            videoUrl
        ) {
            // When the dialog reports back, the id is stored, the card is reloaded with a fresh
            // query, and the unread indicators are updated from the current fields.
            setLastSeenNoticeId(noticeId)
            loadLatestNoticeCard()
            updateLatestNoticeUnreadUi()
        }
    }

    /**
     * Refreshes only latestNoticeId and the unread indicators; title, message and media fields
     * stay as loadLatestNoticeCard last set them.
     */
    private fun checkUnreadNoticeBadge() {
        fetchLatestActiveNotice { doc ->
            if (doc == null) {
                // With no eligible notice, both the header badge and the card's new-dot are
                // hidden.
                tvNoticeBadge.visibility = View.GONE
                tvLatestNoticeUnreadDot.visibility = View.GONE
                return@fetchLatestActiveNotice
            }

            latestNoticeId = doc.id
            updateLatestNoticeUnreadUi()
        }
    }
}
