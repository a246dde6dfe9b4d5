/*
 * Drives the settings screen: it shows the user's premium subscription state, runs Razorpay plan
 * purchases, and opens the profile, customer, policy, notice, support and admin screens.
 * Subscription state comes from the user's Firestore document, or from premium data cached through
 * PremiumAccessHelper when that read fails. It is normalized and rendered by applySubscriptionUi,
 * which also records currentSubscriptionStatus and currentPlanType for plan highlighting and
 * support emails. A purchase starts in startPremiumPayment; the checkout result arrives in this
 * activity's onPaymentSuccess or onPaymentError, which look up the listener held in
 * RazorpayPaymentHelper.CurrentPaymentSession, while isPaymentLoading and loadingPlanType keep the
 * plan rows locked and labeled. Account deletion calls a Firebase callable function, then clears
 * local session data and restarts at MainActivity.
 */
package com.lanrilio.creditshield

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements PaymentResultWithDataListener so the Razorpay checkout can report its result straight
 * to this activity through onPaymentSuccess and onPaymentError.
 */
class SettingsActivity : AppCompatActivity(), PaymentResultWithDataListener {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    /**
     * Created with the "asia-south1" region, so every callable used here, including the account
     * deletion and whatever paymentHelper calls with it, is sent to that region.
     */
    private lateinit var functions: FirebaseFunctions

    private lateinit var settingsRoot: NestedScrollView
    private lateinit var settingsHeaderCard: View
    private lateinit var tvSettingsSubtitle: TextView
    private lateinit var ivBack: ImageView

    private lateinit var cardSubscriptionStatus: View
    private lateinit var tvSubscriptionBadge: TextView
    private lateinit var tvSubscriptionTitle: TextView
    private lateinit var tvSubscriptionSub: TextView
    private lateinit var tvPlanLabel: TextView
    private lateinit var tvPlanValue: TextView
    private lateinit var tvExpiryLabel: TextView
    private lateinit var tvExpiryValue: TextView
    private lateinit var btnManageSubscription: MaterialButton
    private lateinit var cardExpiredBanner: View
    private lateinit var tvExpiredTitle: TextView
    private lateinit var tvExpiredSub: TextView
    private lateinit var btnExpiredUpgrade: MaterialButton

    private lateinit var tvSubscriptionSection: TextView
    private lateinit var rowPlanMonthly: LinearLayout
    private lateinit var rowPlanYearly: LinearLayout

    private lateinit var tvPlanMonthlyTitle: TextView
    private lateinit var tvPlanMonthlySub: TextView

    private lateinit var tvPlanYearlyTitle: TextView
    private lateinit var tvPlanYearlySub: TextView

    private lateinit var rowLanguage: LinearLayout
    private lateinit var rowMyProfile: LinearLayout
    private lateinit var rowSearchCustomers: LinearLayout
    private lateinit var rowMyCustomers: LinearLayout
    private lateinit var rowAboutApp: LinearLayout
    private lateinit var rowPrivacyPolicy: LinearLayout
    private lateinit var rowRefundPolicy: LinearLayout
    private lateinit var rowTermsConditions: LinearLayout
    private lateinit var rowContactSupport: LinearLayout
    private lateinit var rowLogout: LinearLayout
    private lateinit var rowDeleteAccount: LinearLayout
    private lateinit var rowNoticeCenter: LinearLayout
    private lateinit var tvNoticeCenterBadge: TextView

    /**
     * Refreshed from PremiumAccessHelper.isPremiumActive on each applySubscriptionUi call.
     */
    private var isSubscriptionActive = true
    /**
     * Both start as "trial" and are overwritten by every applySubscriptionUi call;
     * highlightCurrentPlan and getReadableCurrentPlan read them afterwards, so they show whatever
     * the last status load decided.
     */
    private var currentSubscriptionStatus: String = "trial"
    private var currentPlanType: String = "trial"

    private lateinit var paymentHelper: RazorpayPaymentHelper

    /**
     * True from a plan tap until the payment session ends; it makes startPremiumPayment ignore
     * further taps and stops applySubscriptionUi from overwriting the loading highlight.
     */
    private var isPaymentLoading = false
    /**
     * Holds "monthly", "yearly" or "" and picks which plan row setPaymentLoading highlights; it is
     * reset to "" when loading ends.
     */
    private var loadingPlanType: String = ""

    private val supportPhone = "+91 9000000000"
    private val supportEmail = "support@mail.example"

    /**
     * Matched against the signed-in user's email after trimming and lowercasing both sides, so
     * case and surrounding spaces do not matter.
     */
    private val adminEmails = setOf(
        "admin@mail.example",
    )

    /**
     * Blocks a second deletion while the callable is running; set in deleteAccount and cleared by
     * resetDeleteUi on every outcome.
     */
    private var isDeleteInProgress = false
    private var deleteProgressDialog: AlertDialog? = null

    /**
     * Resources read through getString come from this wrapped base context, while the inline texts
     * built by t() read the saved language on their own.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        // The layout must be set before bindViews, because every findViewById call below depends
        // on it.
        setContentView(R.layout.activity_settings)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        functions = FirebaseFunctions.getInstance("asia-south1")
        paymentHelper = RazorpayPaymentHelper(this, functions)

        // Binding comes first because every later setup step, and the async status and badge
        // loads, write into these lateinit views.
        bindViews()
        applyInsets()
        setupStaticTexts()
        setupHeader()
        setupClicks()
        loadSubscriptionStatus()

        checkNoticeCenterBadge()
        // Callers can pass this extra to land directly on the plan rows, the same scroll that
        // openUpgradeScreen performs.
        val shouldOpenSubscription =
            intent.getBooleanExtra("open_subscription_section", false)

        if (shouldOpenSubscription) {
            // Posted so the scroll runs after the first layout pass; before that
            // rowPlanMonthly.top has not been measured yet.
            settingsRoot.post {
                settingsRoot.smoothScrollTo(0, rowPlanMonthly.top)
            }
        }


    }

    /**
     * Also runs right after onCreate on first start, so the status and badge loads happen twice
     * then; later it picks up changes made on other screens, such as a purchase or a read notice.
     */
    override fun onResume() {
        super.onResume()
        loadSubscriptionStatus()
        checkNoticeCenterBadge()
    }

    /**
     * Returns true only for a signed-in user whose email is not blank and matches an adminEmails
     * entry; it is checked both when the tap gesture completes and again in openAdminPanel.
     */
    private fun isCurrentUserAdmin(): Boolean {
        val currentUserEmail = auth.currentUser?.email
            ?.trim()
            ?.lowercase(Locale.getDefault())
            .orEmpty()

        return currentUserEmail.isNotBlank() && adminEmails.any {
            it.trim().lowercase(Locale.getDefault()) == currentUserEmail
        }
    }

    private fun bindViews() {
        settingsRoot = findViewById(R.id.settingsRoot)
        settingsHeaderCard = findViewById(R.id.settingsHeaderCard)
        tvSettingsSubtitle = findViewById(R.id.tvSettingsSubtitle)
        ivBack = findViewById(R.id.ivBack)

        cardSubscriptionStatus = findViewById(R.id.cardSubscriptionStatus)
        tvSubscriptionBadge = findViewById(R.id.tvSubscriptionBadge)
        tvSubscriptionTitle = findViewById(R.id.tvSubscriptionTitle)
        tvSubscriptionSub = findViewById(R.id.tvSubscriptionSub)
        tvPlanLabel = findViewById(R.id.tvPlanLabel)
        tvPlanValue = findViewById(R.id.tvPlanValue)
        tvExpiryLabel = findViewById(R.id.tvExpiryLabel)
        tvExpiryValue = findViewById(R.id.tvExpiryValue)
        btnManageSubscription = findViewById(R.id.btnManageSubscription)
        cardExpiredBanner = findViewById(R.id.cardExpiredBanner)
        tvExpiredTitle = findViewById(R.id.tvExpiredTitle)
        tvExpiredSub = findViewById(R.id.tvExpiredSub)
        btnExpiredUpgrade = findViewById(R.id.btnExpiredUpgrade)
        tvSubscriptionSection = findViewById(R.id.tvSubscriptionSection)
        rowPlanMonthly = findViewById(R.id.rowPlanMonthly)
        rowPlanYearly = findViewById(R.id.rowPlanYearly)
        tvPlanMonthlyTitle = findViewById(R.id.tvPlanMonthlyTitle)
        tvPlanMonthlySub = findViewById(R.id.tvPlanMonthlySub)
        tvPlanYearlyTitle = findViewById(R.id.tvPlanYearlyTitle)
        tvPlanYearlySub = findViewById(R.id.tvPlanYearlySub)

        rowLanguage = findViewById(R.id.rowLanguage)
        rowMyProfile = findViewById(R.id.rowMyProfile)
        rowSearchCustomers = findViewById(R.id.rowSearchCustomers)
        rowMyCustomers = findViewById(R.id.rowMyCustomers)
        rowAboutApp = findViewById(R.id.rowAboutApp)
        rowPrivacyPolicy = findViewById(R.id.rowPrivacyPolicy)
        rowRefundPolicy = findViewById(R.id.rowRefundPolicy)
        rowTermsConditions = findViewById(R.id.rowTermsConditions)
        rowContactSupport = findViewById(R.id.rowContactSupport)
        rowLogout = findViewById(R.id.rowLogout)
        rowDeleteAccount = findViewById(R.id.rowDeleteAccount)
        rowNoticeCenter = findViewById(R.id.rowNoticeCenter)
        tvNoticeCenterBadge = findViewById(R.id.tvNoticeCenterBadge)
    }

    /**
     * The root scroll view receives the system-bar insets needed after enableEdgeToEdge, so
     * content does not sit under the bars.
     */
    private fun applyInsets() {
        EdgeToEdgeHelper.applyScrollableScreenInsets(settingsRoot)
    }

    /**
     * Runs once in onCreate, so these labels reflect the language saved at that moment; the
     * subtitle texts are rebuilt later by setPaymentLoading through the same getters.
     */
    private fun setupStaticTexts() {
        tvSubscriptionSection.text = t(
            en = "Subscription plans",
            hi = "सब्सक्रिप्शन प्लान",
            gu = "સબ્સ્ક્રિપ્શન પ્લાન",
            mr = "सब्स्क्रिप्शन प्लॅन्स"
        )

        tvSubscriptionTitle.text = t(
            en = "Your premium access",
            hi = "आपकी प्रीमियम एक्सेस",
            gu = "તમારી પ્રીમિયમ એક્સેસ",
            mr = "तुमची प्रीमियम ऍक्सेस"
        )

        tvPlanLabel.text = t(
            en = "Plan",
            hi = "प्लान",
            gu = "પ્લાન",
            mr = "प्लॅन"
        )

        tvExpiryLabel.text = t(
            en = "Valid till",
            hi = "मान्य तारीख",
            gu = "માન્ય તારીખ",
            mr = "वैध तारीख"
        )

        btnManageSubscription.text = t(
            en = "Manage plan",
            hi = "प्लान मैनेज करें",
            gu = "પ્લાન મેનેજ કરો",
            mr = "प्लॅन मॅनेज करा"
        )

        tvExpiredTitle.text = t(
            en = "Your premium access has expired",
            hi = "आपकी प्रीमियम एक्सेस समाप्त हो गई है",
            gu = "તમારી પ્રીમિયમ ઍક્સેસ સમાપ્ત થઈ ગઈ છે",
            mr = "तुमची प्रीमियम ऍक्सेस संपली आहे"
        )

        tvExpiredSub.text = t(
            en = "Upgrade to unlock customer smart search.",
            hi = "कस्टमर स्मार्ट सर्च अनलॉक करने के लिए अपग्रेड करें।",
            gu = "કસ્ટમર સ્માર્ટ સર્ચ અનલોક કરવા અપગ્રેડ કરો.",
            mr = "कस्टमर स्मार्ट सर्च अनलॉक करण्यासाठी अपग्र\u0947\u0921 करा."
        )

        btnExpiredUpgrade.text = t(
            en = "Upgrade now",
            hi = "अभी अपग्रेड करें",
            gu = "હમણાં અપગ્રેડ કરો",
            mr = "आत्ताच अपग्रेड करा"
        )

        // These display prices match the amounts used by getReadablePlanAmount for the support
        // email.
        tvPlanMonthlyTitle.text = t(
            en = "Monthly Plan • ₹99",
            hi = "मासिक प्लान • ₹99",
            gu = "માસિક પ્લાન • ₹99",
            mr = "मासिक प्लॅन • ₹99"
        )

        tvPlanMonthlySub.text = getMonthlyPlanDefaultSub()

        // 891 is 12 × 99 = 1188 reduced by 25%: 1188 × 0.75 = 891.
        tvPlanYearlyTitle.text = t(
            en = "Yearly Plan • ₹891",
            hi = "वार्षिक प्लान • ₹891",
            gu = "વાર્ષિક પ્લાન • ₹891",
            mr = "वार्षिक प्लॅ\u0928 • ₹891"
        )

        tvPlanYearlySub.text = getYearlyPlanDefaultSub()
    }

    private fun getMonthlyPlanDefaultSub(): String {
        return t(
            en = "Premium customer smart search for 1 month",
            hi = "1 महीने के लिए प्रीमियम कस्टमर स्मार्ट सर्च",
            gu = "1 મહિના માટે પ્રીમિયમ કસ્ટમર સ્માર્ટ સર્ચ",
            mr = "1 महिन्यासाठी प्रीमियम कस्टमर स्मार्ट सर्च"
        )
    }

    /**
     * The numbers follow from the two prices: 12 months × ₹99 = ₹1188, ₹1188 − ₹891 = ₹297, and
     * 297 / 1188 = 25%.
     */
    private fun getYearlyPlanDefaultSub(): String {
        return t(
            en = "Save ₹297 (25% off). Best value for long-term use",
            hi = "₹297 बचाएं (25% छूट). लंबे उपयोग के लिए सबसे बेहतर",
            gu = "₹297 બચાવો (25% છૂટ). લાંબા ઉપયોગ માટે સૌથી સારું",
            mr = "₹297 वाचवा (25% सूट). दीर्घ वापरासाठी सर्वोत्तम"
        )
    }

    /**
     * Shown in place of the tapped plan's subtitle while setPaymentLoading(true) is in effect.
     */
    private fun getPreparingPaymentText(): String {
        return t(
            en = "Opening secure payment...",
            hi = "सिक्योर पेमेंट खुल रहा है...",
            gu = "સિક્યોર પેમેન્ટ ખુલાઈ રહ્યું છે...",
            mr = "सिक्युअर पेमेंट उघडत आहे..."
        )
    }

    /**
     * Shows the signed-in email, or the generic manage-account string when there is no user or the
     * email is blank.
     */
    private fun setupHeader() {
        val email = auth.currentUser?.email.orEmpty()

        tvSettingsSubtitle.text = if (email.isNotBlank()) {
            email
        } else {
            getString(R.string.settings_manage_account)
        }
    }

    private fun setupClicks() {
        ivBack.setOnClickListener {
            finish()
        }

        rowLanguage.setOnClickListener {
            showLanguageDialog()
        }

        rowMyProfile.setOnClickListener {
            startActivity(Intent(this, MyProfileActivity::class.java))
        }

        rowSearchCustomers.setOnClickListener {
            openSearchCustomerWithPremiumCheck()
        }

        rowMyCustomers.setOnClickListener {
            startActivity(Intent(this, MyCustomersActivity::class.java))
        }

        rowAboutApp.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        rowPrivacyPolicy.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        rowRefundPolicy.setOnClickListener {
            startActivity(Intent(this, RefundPolicyActivity::class.java))
        }

        rowTermsConditions.setOnClickListener {
            startActivity(Intent(this, TermsConditionsActivity::class.java))
        }

        rowContactSupport.setOnClickListener {
            showSupportOptionsDialog()
        }

        btnManageSubscription.setOnClickListener {
            openUpgradeScreen()
        }

        btnExpiredUpgrade.setOnClickListener {
            openUpgradeScreen()
        }

        rowPlanMonthly.setOnClickListener {
            startPremiumPayment("monthly")
        }

        rowPlanYearly.setOnClickListener {
            startPremiumPayment("yearly")
        }

        // Signs out, then starts MainActivity and closes every activity of this task's affinity so
        // the back stack cannot return to signed-in screens.
        rowLogout.setOnClickListener {
            auth.signOut()

            Toast.makeText(
                this,
                getString(R.string.logout_successful),
                Toast.LENGTH_SHORT
            ).show()

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finishAffinity()
        }

        // The flag check here and the ones inside showDeleteAccountDialog and deleteAccount stop a
        // second deletion from starting while one is running.
        rowDeleteAccount.setOnClickListener {
            if (!isDeleteInProgress) {
                showDeleteAccountDialog()
            }
        }

        rowNoticeCenter.setOnClickListener {
            startActivity(Intent(this, NoticeCenterActivity::class.java))
        }

        // Hidden admin entry: five taps on the header card, each within 2000 ms of the previous
        // one, trigger the admin check.
        settingsHeaderCard.setOnClickListener(object : View.OnClickListener {

            // Kept inside the anonymous listener, so the count lives as long as this click
            // listener and resets only through the timing rule below.
            private var tapCount = 0
            private var lastTapTime = 0L

            override fun onClick(v: View?) {
                val now = System.currentTimeMillis()

                // Example: taps at 0, 1500, 3000, 4400 and 5900 ms are each less than 2000 ms
                // apart, so the count reaches 5 on the last one; a tap 2500 ms after the previous
                // one restarts the count at 1. The very first tap compares against lastTapTime 0
                // and so always starts at 1.
                if (now - lastTapTime < 2000) {
                    tapCount++
                } else {
                    tapCount = 1
                }

                lastTapTime = now

                if (tapCount >= 5) {
                    // Reset before the admin check, so a denied user has to tap five more times to
                    // try again.
                    tapCount = 0

                    if (!isCurrentUserAdmin()) {
                        Toast.makeText(
                            this@SettingsActivity,
                            getString(R.string.admin_access_denied),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }

                    Toast.makeText(
                        this@SettingsActivity,
                        getString(R.string.admin_tap_detected),
                        Toast.LENGTH_SHORT
                    ).show()

                    openAdminPanel()
                }
            }
        })
    }

    /**
     * Ignores taps while a session is loading; otherwise marks the chosen plan and hands it to
     * RazorpayPaymentHelper with a listener that drives this screen's UI.
     */
    private fun startPremiumPayment(planType: String) {
        if (isPaymentLoading) return

        // Set before setPaymentLoading(true) because that call reads loadingPlanType to decide
        // which row to highlight.
        loadingPlanType = planType
        setPaymentLoading(true)

        paymentHelper.startPayment(
            planType = planType,
            listener = object : RazorpayPaymentHelper.PaymentListener {

                // Lets the helper switch the locked state on or off as its own steps start and
                // finish.
                override fun onPaymentLoading(isLoading: Boolean) {
                    setPaymentLoading(isLoading)
                }

                override fun onPaymentSuccess(
                    planType: String,
                    startMs: Long,
                    endMs: Long,
                    orderId: String,
                    paymentId: String
                ) {
                    // The session is cleared before the refresh so a late checkout callback does
                    // not find a stale listener.
                    RazorpayPaymentHelper.CurrentPaymentSession.clear()

                    // Reloads from Firestore so the card shows the new plan, and shows the
                    // confirmation dialog with the plan and end time the listener received.
                    loadSubscriptionStatus()
                    showPremiumSuccessDialog(
                        planType = planType,
                        endMs = endMs
                    )
                }

                // Only shows the message; the loading state is ended through
                // onPaymentLoading(false) or directly by the checkout callbacks.
                override fun onPaymentFailed(message: String) {
                    Toast.makeText(
                        this@SettingsActivity,
                        message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    /**
     * Locks or unlocks every purchase control together, so at most one payment can be started from
     * this screen at a time.
     */
    private fun setPaymentLoading(loading: Boolean) {
        isPaymentLoading = loading

        rowPlanMonthly.isEnabled = !loading
        rowPlanYearly.isEnabled = !loading
        btnManageSubscription.isEnabled = !loading
        btnExpiredUpgrade.isEnabled = !loading

        // Clickability is switched along with isEnabled so a disabled row also stops taking
        // clicks.
        rowPlanMonthly.isClickable = !loading
        rowPlanYearly.isClickable = !loading

        btnManageSubscription.alpha = if (loading) 0.7f else 1f
        btnExpiredUpgrade.alpha = if (loading) 0.7f else 1f

        // While loading, the tapped row keeps full opacity, the selected background and the
        // preparing text, while the other row dims to 0.55 and gets its default subtitle back.
        if (loading) {
            when (loadingPlanType) {
                "monthly" -> {
                    rowPlanMonthly.alpha = 1f
                    rowPlanYearly.alpha = 0.55f

                    rowPlanMonthly.setBackgroundResource(R.drawable.bg_plan_selected)
                    rowPlanYearly.setBackgroundResource(R.drawable.bg_plan_default)

                    tvPlanMonthlySub.text = getPreparingPaymentText()
                    tvPlanYearlySub.text = getYearlyPlanDefaultSub()
                }

                "yearly" -> {
                    rowPlanYearly.alpha = 1f
                    rowPlanMonthly.alpha = 0.55f

                    rowPlanYearly.setBackgroundResource(R.drawable.bg_plan_selected)
                    rowPlanMonthly.setBackgroundResource(R.drawable.bg_plan_default)

                    tvPlanYearlySub.text = getPreparingPaymentText()
                    tvPlanMonthlySub.text = getMonthlyPlanDefaultSub()
                }

                else -> {
                    // With no plan recorded in loadingPlanType, both rows dim equally and neither
                    // is marked as selected.
                    rowPlanMonthly.alpha = 0.6f
                    rowPlanYearly.alpha = 0.6f

                    tvPlanMonthlySub.text = getMonthlyPlanDefaultSub()
                    tvPlanYearlySub.text = getYearlyPlanDefaultSub()
                }
            }
        } else {
            // On unlock both rows return to full opacity and their default subtitles.
            rowPlanMonthly.alpha = 1f
            rowPlanYearly.alpha = 1f

            tvPlanMonthlySub.text = getMonthlyPlanDefaultSub()
            tvPlanYearlySub.text = getYearlyPlanDefaultSub()

            // The loading branch overwrote the row backgrounds, so the current-plan highlight is
            // redrawn from the last loaded status.
            loadingPlanType = ""
            highlightCurrentPlan()
        }
    }

    /**
     * Opens customer search only when PremiumAccessHelper reports premium access; otherwise it
     * shows the premium-required dialog instead.
     */
    private fun openSearchCustomerWithPremiumCheck() {
        if (PremiumAccessHelper.isPremiumActive(this)) {
            startActivity(Intent(this, SearchCustomerActivity::class.java))
        } else {
            PremiumDialogHelper.showPremiumRequiredDialog(this)
        }
    }

    /**
     * Repeats the admin check so the admin screen is opened only for a matching email, whatever
     * path calls this method.
     */
    private fun openAdminPanel() {
        if (!isCurrentUserAdmin()) {
            Toast.makeText(
                this,
                getString(R.string.admin_access_denied),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        startActivity(Intent(this, AdminActivity::class.java))
    }

    /**
     * Reads the user's Firestore document and turns it into one of three UI states (paid active,
     * trial, expired); on a read failure it uses the locally cached premium data instead.
     */
    private fun loadSubscriptionStatus() {
        val user = auth.currentUser
        val uid = user?.uid.orEmpty()

        // With no signed-in user there is no document to read, so the UI is decided from local
        // trial data alone.
        if (uid.isBlank()) {
            applyTrialOrExpiredUiFallback()
            return
        }

        db.collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { doc ->
                val now = System.currentTimeMillis()

                // Status and plan are trimmed and lowercased with Locale.ROOT, so a stored "
                // ACTIVE" still compares equal to "active" whatever the device language is.
                val subscriptionStatus =
                    doc.getString("subscriptionStatus").orEmpty().trim().lowercase(Locale.ROOT)

                val planType =
                    doc.getString("planType").orEmpty().trim().lowercase(Locale.ROOT)

                // Missing numeric fields become 0, and every time check below treats 0 as "not
                // set".
                val subscriptionStartMs =
                    doc.getLong("subscriptionStartMs") ?: 0L

                val subscriptionEndMs =
                    doc.getLong("subscriptionEndMs") ?: 0L

                val isPremium =
                    doc.getBoolean("isPremium") ?: false

                val gatewayOrderId =
                    doc.getString("gatewayOrderId").orEmpty()

                val gatewayPaymentId =
                    doc.getString("gatewayPaymentId").orEmpty()

                val trialStartMs =
                    doc.getLong("trialStartMs") ?: 0L

                // A trial start found on the server is cached locally so the trial checks through
                // PremiumAccessHelper can use it.
                if (trialStartMs > 0L) {
                    PremiumAccessHelper.cacheTrialStartMs(this, trialStartMs)
                }

                // All three must hold. Example: status "active", isPremium true and an end one
                // second in the future is active; an end equal to now fails the strict comparison
                // and counts as not active.
                val paidIsActive =
                    subscriptionStatus == "active" &&
                            isPremium &&
                            subscriptionEndMs > now

                if (paidIsActive) {
                    // A paid user with no stored plan type is shown as monthly.
                    val resolvedPlan =
                        if (planType.isNotBlank()) planType else "monthly"

                    // Copies the server's paid state, period and gateway IDs into local storage;
                    // the support email and the offline fallback later read them back through
                    // PremiumAccessHelper.
                    PremiumAccessHelper.syncPaidPremiumFromServer(
                        context = this,
                        isPremium = true,
                        planType = resolvedPlan,
                        startMs = subscriptionStartMs,
                        endMs = subscriptionEndMs,
                        orderId = gatewayOrderId,
                        paymentId = gatewayPaymentId
                    )

                    applySubscriptionUi(
                        subscriptionStatus = "active",
                        planType = resolvedPlan,
                        isPremium = true,
                        trialEndMs = null,
                        subscriptionEndMs = subscriptionEndMs
                    )
                } else {
                    // Any paid premium cached locally is dropped as soon as the server says the
                    // paid plan is not active.
                    PremiumAccessHelper.clearPaidPremium(this)

                    // Writes an expiry back only for a document still marked premium whose end
                    // time has passed. Example: isPremium true and an end one hour ago sets status
                    // "expired", plan "none" and isPremium false; an end of 0, or isPremium
                    // already false, writes nothing. The merge leaves every other field untouched.
                    if (isPremium && subscriptionEndMs > 0L && subscriptionEndMs <= now) {
                        db.collection("users")
                            .document(uid)
                            .set(
                                mapOf(
                                    "isPremium" to false,
                                    "subscriptionStatus" to "expired",
                                    "planType" to "none",
                                    "updatedAt" to FieldValue.serverTimestamp()
                                ),
                                SetOptions.merge()
                            )
                    }

                    // Whether the user lands on trial or expired is decided from local trial data,
                    // not from the document's status field.
                    applyTrialOrExpiredUiFallback()
                }
            }
            .addOnFailureListener {
                // Offline or failed read: the locally cached paid premium, if still active, is
                // shown as active, with the plan defaulting to monthly when none is stored.
                if (PremiumAccessHelper.isPaidPremiumActive(this)) {
                    val plan = PremiumAccessHelper.getPremiumPlan(this).ifBlank { "monthly" }
                    val end = PremiumAccessHelper.getPremiumEndMs(this)

                    // An unknown end time (0 or less) becomes null, which the active branch shows
                    // as "Active" instead of a date.
                    applySubscriptionUi(
                        subscriptionStatus = "active",
                        planType = plan,
                        isPremium = true,
                        trialEndMs = null,
                        subscriptionEndMs = end.takeIf { it > 0L }
                    )
                } else {
                    applyTrialOrExpiredUiFallback()
                }
            }
    }

    /**
     * Shows the trial state when PremiumAccessHelper reports an active trial, and the expired
     * state otherwise; both pass the locally known trial end so a date can be shown.
     */
    private fun applyTrialOrExpiredUiFallback() {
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
     * Renders the status card from the given state, records it in the current-status fields, and
     * then updates the locked look and the plan highlight.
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
        // The locked state and this flag come from PremiumAccessHelper, not from the arguments, so
        // they cover both paid and trial access.
        isSubscriptionActive = PremiumAccessHelper.isPremiumActive(this)

        // The paid card needs both the status and the premium flag; otherwise the trial branch is
        // tried next, and anything else falls through to the expired card.
        if (subscriptionStatus == "active" && isPremium) {

            tvSubscriptionBadge.text = t("ACTIVE", "एक्टिव", "એક્ટિવ", "ॲक्टिव्ह")
            tvSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_green)

            tvSubscriptionSub.text = t(
                en = "Your paid premium plan is currently active.",
                hi = "आपका पेड प्रीमियम प्लान अभी एक्टिव है।",
                gu = "તમારો પેઇડ પ્રીમિયમ પ્લાન હાલમાં સક્રિય છે.",
                mr = "तुमचा पेड प्रीमियम प्लॅन सध्या सक्रिय आहे."
            )

            tvPlanValue.text = when (planType) {
                "monthly" -> t("Monthly", "मासिक", "માસિક", "मासिक")
                "yearly" -> t("Yearly", "वार्षिक", "વાર્ષિક", "वार्षिक")
                else -> t("Premium", "प्रीमियम", "પ્રીમિયમ", "प्रीमियम")
            }

            // A null end shows "Active", Long.MAX_VALUE is treated as an auto-renewing plan, and
            // any other value is formatted as a date.
            tvExpiryValue.text = when {
                subscriptionEndMs == null -> t("Active", "एक्टिव", "એક્ટિવ", "सक्रिय")
                subscriptionEndMs == Long.MAX_VALUE -> t("Auto renew", "ऑटो रिन्यू", "ઓટો રિન્યુ", "ऑटो रिन्यू")
                else -> formatDate(subscriptionEndMs)
            }

            // The manage button is made visible in all three branches; only the expired banner
            // changes.
            btnManageSubscription.visibility = View.VISIBLE
            cardExpiredBanner.visibility = View.GONE

        } else if (subscriptionStatus == "trial" && PremiumAccessHelper.isTrialActive(this)) {
            // The trial card is shown only when the status says trial and the helper still reports
            // the trial as running; a trial that has ended falls through to the expired card.
            val daysLeft = PremiumAccessHelper.getTrialDaysLeft(this)
            val trialEnd = PremiumAccessHelper.getTrialEndMs(this)

            tvSubscriptionBadge.text = t("FREE TRIAL", "फ्री ट्रायल", "ફ્રી ટ્રાયલ", "फ्री ट्रायल")
            tvSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_blue)

            tvSubscriptionSub.text = t(
                en = "$daysLeft days left in your free premium trial.",
                hi = "आपके फ्री प्रीमियम ट्रायल में $daysLeft दिन बाकी हैं।",
                gu = "તમારા ફ્રી પ્રીમિયમ ટ્રાયલમાં $daysLeft દિવસ બાકી છે.",
                mr = "तुमच्या फ्री प्रीमियम ट्रायलमध्ये $daysLeft दिवस शिल्लक आहेत."
            )

            // This label is fixed text and is not derived from the trial dates.
            tvPlanValue.text = t("90 Days Trial", "90 दिन ट्रायल", "90 દિવસ ટ્રાયલ", "90 दिवस ट्रायल")

            // The end date from the helper wins; the passed trialEndMs is used only when the
            // helper has none.
            tvExpiryValue.text = when {
                trialEnd != null -> formatDate(trialEnd)
                trialEndMs != null -> formatDate(trialEndMs)
                else -> t("Not available", "उपलब्ध नहीं", "ઉપલબ્ધ નથી", "उपलब्ध नाही")
            }

            btnManageSubscription.visibility = View.VISIBLE
            cardExpiredBanner.visibility = View.GONE

        } else {
            // Expired card: red badge, the no-plan label, and the upgrade banner shown below it.
            tvSubscriptionBadge.text = t("EXPIRED", "समाप्त", "સમાપ્ત", "कालबाह्य")
            tvSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_red)

            tvSubscriptionSub.text = t(
                en = "Your premium access is currently inactive.",
                hi = "आपकी प्रीमियम एक्सेस अभी निष्क्रिय है।",
                gu = "તમારી પ્રીમિયમ ઍક્સેસ હાલમાં નિષ્ક્રિય છે.",
                mr = "तुमची प्रीमियम ऍक्स\u0947\u0938 सध्या निष्क्रिय आहे."
            )

            tvPlanValue.text = t(
                en = "No active plan",
                hi = "कोई एक्टिव प्लान नहीं",
                gu = "કોઈ સક્રિય પ્લાન નથી",
                mr = "कोणताही सक्रिय प्लॅन नाही"
            )

            // If a trial end is known, its date is shown as when access ended; otherwise just the
            // word "Expired".
            tvExpiryValue.text = when {
                trialEndMs != null -> formatDate(trialEndMs)
                else -> t("Expired", "समाप्त", "સમાપ્ત", "संपले")
            }

            btnManageSubscription.visibility = View.VISIBLE
            cardExpiredBanner.visibility = View.VISIBLE
        }

        // Dims the search row when premium access is off, whatever branch ran above.
        applyLockedState(!PremiumAccessHelper.isPremiumActive(this))

        // While a payment is loading, the row backgrounds show the plan being bought; redrawing
        // them here would undo that, so setPaymentLoading(false) redraws them later.
        if (!isPaymentLoading) {
            highlightCurrentPlan()
        }
    }

    /**
     * Marks a row as selected only for a paid "active" status with plan "monthly" or "yearly";
     * trial, expired or any other plan leaves both rows on the default background.
     */
    private fun highlightCurrentPlan() {
        val active = currentSubscriptionStatus == "active"
        val isMonthly = active && currentPlanType == "monthly"
        val isYearly = active && currentPlanType == "yearly"

        rowPlanMonthly.setBackgroundResource(
            if (isMonthly) R.drawable.bg_plan_selected else R.drawable.bg_plan_default
        )

        rowPlanYearly.setBackgroundResource(
            if (isYearly) R.drawable.bg_plan_selected else R.drawable.bg_plan_default
        )
    }

    /**
     * A locked state dims the search row to 0.58 opacity but leaves it clickable, so a tap still
     * reaches openSearchCustomerWithPremiumCheck, which shows the premium-required dialog.
     */
    private fun applyLockedState(locked: Boolean) {
        val alpha = if (locked) 0.58f else 1f

        rowSearchCustomers.alpha = alpha
        rowSearchCustomers.isClickable = true
    }

    /**
     * Both upgrade buttons only scroll down to the plan rows; the purchase itself starts from a
     * row tap.
     */
    private fun openUpgradeScreen() {
        settingsRoot.post {
            settingsRoot.smoothScrollTo(0, rowPlanMonthly.top)
        }
    }

    private fun showLanguageDialog() {
        LanguagePickerBottomSheetHelper.show(this, false)
    }

    /**
     * Shows a non-cancelable confirmation dialog that requires typing the exact word before
     * deleteAccount runs.
     */
    private fun showDeleteAccountDialog() {
        if (isDeleteInProgress) return

        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_account, null)

        val etConfirmDelete = dialogView.findViewById<EditText>(R.id.etConfirmDelete)
        val btnCancelDelete = dialogView.findViewById<MaterialButton>(R.id.btnCancelDelete)
        val btnConfirmDelete = dialogView.findViewById<MaterialButton>(R.id.btnConfirmDelete)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false) // 🔥 MUST: dismiss nahi hoga tap se
            .create()

        // The window background is cleared so only the inflated layout's own background is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        btnCancelDelete.setOnClickListener {
            dialog.dismiss()
        }

        btnConfirmDelete.setOnClickListener {
            if (isDeleteInProgress) return@setOnClickListener

            val typedText = etConfirmDelete.text.toString().trim()

            // The check is case-sensitive after trimming: " DELETE " passes, while "delete" shows
            // the field error and keeps the dialog open.
            if (typedText != "DELETE") {
                etConfirmDelete.error = getString(R.string.type_delete_error)
                return@setOnClickListener
            }

            // The dialog is dismissed before the call starts, so the progress dialog from
            // deleteAccount is the only one on screen.
            dialog.dismiss()
            deleteAccount()
        }
    }

    /**
     * Each step sits in its own try, so a failure in one still lets the others run.
     */
    private fun clearLocalSessionAfterDelete() {
        try {
            FirebaseAuth.getInstance().signOut()
        } catch (_: Exception) {
        }

        try {
            // Both preference files are wiped completely, not key by key.
            getSharedPreferences("AppSettings", MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }

        try {
            getSharedPreferences("latest_notice_prefs", MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Runs the server-side deletion through the "deleteUserAccountFull" callable; the row is
     * disabled and a progress dialog shown until the call returns, and resetDeleteUi re-enables it
     * on every outcome.
     */
    private fun deleteAccount() {
        if (isDeleteInProgress) return

        val user = auth.currentUser
        // Without a signed-in user, the method shows the failure message and sends nothing.
        if (user == null) {
            Toast.makeText(this, getString(R.string.delete_failed), Toast.LENGTH_LONG).show()
            return
        }

        isDeleteInProgress = true
        rowDeleteAccount.isEnabled = false
        rowDeleteAccount.alpha = 0.6f
        showDeleteProgressDialog()

        // The callable is sent with no payload.
        functions.getHttpsCallable("deleteUserAccountFull")
            .call()
            .addOnSuccessListener { result ->
                hideDeleteProgressDialog()
                android.util.Log.d("SettingsActivity", "deleteAccount success result = ${result.data}")

                // Agar backend ne {success: true} return kiya to hi treat success
                val data = result.data
                // Anything other than a Map whose "success" value is the Boolean true, such as
                // null, a string or success false, counts as failure.
                val success = (data as? Map<*, *>)?.get("success") as? Boolean

                if (success != true) {
                    resetDeleteUi()
                    Toast.makeText(
                        this,
                        "DELETE FAILED (success=false)\n${result.data}",
                        Toast.LENGTH_LONG
                    ).show()
                    return@addOnSuccessListener
                }

                Toast.makeText(
                    this,
                    getString(R.string.account_deleted_successfully),
                    Toast.LENGTH_LONG
                ).show()

                // Local session data is cleared only after the server reports success, and before
                // the restart, so MainActivity starts signed out.
                clearLocalSessionAfterDelete()

                resetDeleteUi()

                val intent = Intent(this, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, and finishAffinity
                // closes the remaining activities of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finishAffinity()
            }
            .addOnFailureListener { e ->
                hideDeleteProgressDialog()
                // The row is re-enabled, so the user can try the deletion again.
                resetDeleteUi()

                // The error code and details are filled in only for FirebaseFunctionsException;
                // other exception types log "n/a" for both.
                val cls = e.javaClass.simpleName
                val msg = e.message ?: "unknown"

                val code = if (e is FirebaseFunctionsException) e.code.name else "n/a"
                val details = if (e is FirebaseFunctionsException) (e.details?.toString() ?: "null") else "n/a"

                android.util.Log.e(
                    "SettingsActivity",
                    "deleteAccount FAILED | type=$cls | code=$code | message=$msg | details=$details",
                    e
                )

                Toast.makeText(
                    this,
                    getString(R.string.delete_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Builds a non-cancelable dialog; an already showing one is reused so repeated calls do not
     * stack dialogs.
     */
    private fun showDeleteProgressDialog() {
        if (deleteProgressDialog?.isShowing == true) return

        deleteProgressDialog = MaterialAlertDialogBuilder(this)
            .setTitle(
                t(
                    en = "Deleting account",
                    hi = "अकाउंट डिलीट हो रहा है",
                    gu = "એકાઉન્ટ ડિલીટ થઈ રહ્યું છે",
                    mr = "अकाउंट डिलीट होत आहे"
                )
            )
            .setMessage(
                t(
                    en = "Please wait. Your account and data are being permanently deleted.",
                    hi = "कृपया प्रतीक्षा करें। आपका अकाउंट और डेटा हमेशा के लिए डिलीट किया जा रहा है।",
                    gu = "કૃપા કરીને રાહ જુઓ. તમારું એકાઉન્ટ અને ડેટા કાયમ માટે ડિલીટ થઈ રહ્યું છે.",
                    mr = "कृपया थांबा. तुमचे अकाउंट आणि डेटा कायमचा डिलीट होत आहे."
                )
            )
            .setCancelable(false)
            .create()

        deleteProgressDialog?.show()
    }

    /**
     * The reference is cleared after dismissing so the next showDeleteProgressDialog builds a
     * fresh dialog.
     */
    private fun hideDeleteProgressDialog() {
        deleteProgressDialog?.dismiss()
        deleteProgressDialog = null
    }

    /**
     * Undoes the in-progress flag and the disabled look of the delete row.
     */
    private fun resetDeleteUi() {
        isDeleteInProgress = false
        rowDeleteAccount.isEnabled = true
        rowDeleteAccount.alpha = 1f
    }

    /**
     * Shows the NEW badge when the newest eligible notice differs from the one last read in the
     * notice center; any failure hides the badge.
     */
    private fun checkNoticeCenterBadge() {
        db.collection("app_updates")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(5)
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    tvNoticeCenterBadge.visibility = View.GONE
                    return@addOnSuccessListener
                }

                // Only the five newest documents by createdAt are examined; the first one that is
                // active and due wins, so if all five are ineligible the badge stays hidden even
                // when an older eligible notice exists.
                val latestEligibleDoc = snapshot.documents.firstOrNull { doc ->
                    val isActive = doc.getBoolean("isActive") ?: false

                    // The schedule may be stored as a Firestore Timestamp, a Long or an Int; any
                    // other type, or a missing field, becomes 0 and counts as already due.
                    val scheduledAtRaw = doc.get("scheduledAtMs")
                    val scheduledAtMs = when (scheduledAtRaw) {
                        is Timestamp -> scheduledAtRaw.toDate().time
                        is Long -> scheduledAtRaw
                        is Int -> scheduledAtRaw.toLong()
                        else -> 0L
                    }

                    val nowMs = System.currentTimeMillis()
                    // Example: a scheduled time one hour ahead makes the document not ready, so
                    // the next newer-to-older document is tried; a time of 0 or in the past is
                    // ready.
                    val isTimeReady = scheduledAtMs <= 0L || scheduledAtMs <= nowMs

                    isActive && isTimeReady
                }

                if (latestEligibleDoc == null) {
                    tvNoticeCenterBadge.visibility = View.GONE
                    return@addOnSuccessListener
                }

                val latestDocId = latestEligibleDoc.id
                // The badge depends only on comparing document IDs, not timestamps, so any new
                // eligible notice ID shows it.
                val lastCheckedId = NoticeReadHelper.getLastReadInCenterId(this)

                if (latestDocId.isNotBlank() && latestDocId != lastCheckedId) {
                    tvNoticeCenterBadge.visibility = View.VISIBLE
                    tvNoticeCenterBadge.text = t("NEW", "नई", "નવી", "नवीन")
                } else {
                    tvNoticeCenterBadge.visibility = View.GONE
                }
            }
            .addOnFailureListener {
                tvNoticeCenterBadge.visibility = View.GONE
            }
    }

    /**
     * Bottom sheet with three issue types; each row closes the sheet and opens a prefilled support
     * email labeled with that issue type in the current language.
     */
    private fun showSupportOptionsDialog() {
        val dialog = BottomSheetDialog(this)

        val dialogView = layoutInflater.inflate(R.layout.dialog_support_options, null)
        dialog.setContentView(dialogView)

        val tvSupportDialogTitle = dialogView.findViewById<TextView>(R.id.tvSupportDialogTitle)
        val tvSupportDialogSub = dialogView.findViewById<TextView>(R.id.tvSupportDialogSub)

        val rowSupportGeneral = dialogView.findViewById<LinearLayout>(R.id.rowSupportGeneral)
        val rowSupportPayment = dialogView.findViewById<LinearLayout>(R.id.rowSupportPayment)
        val rowSupportRefund = dialogView.findViewById<LinearLayout>(R.id.rowSupportRefund)

        val tvGeneralTitle = dialogView.findViewById<TextView>(R.id.tvGeneralTitle)
        val tvGeneralSub = dialogView.findViewById<TextView>(R.id.tvGeneralSub)

        val tvPaymentTitle = dialogView.findViewById<TextView>(R.id.tvPaymentTitle)
        val tvPaymentSub = dialogView.findViewById<TextView>(R.id.tvPaymentSub)

        val tvRefundTitle = dialogView.findViewById<TextView>(R.id.tvRefundTitle)
        val tvRefundSub = dialogView.findViewById<TextView>(R.id.tvRefundSub)

        val btnSupportCancel = dialogView.findViewById<MaterialButton>(R.id.btnSupportCancel)

        tvSupportDialogTitle.text = t(
            en = "Contact Support",
            hi = "सपोर्ट से संपर्क करें",
            gu = "સપોર્ટનો સંપર્ક કરો",
            mr = "सपोर्टशी संपर्क करा"
        )

        tvSupportDialogSub.text = t(
            en = "Choose what you need help with",
            hi = "आपको किस चीज़ में मदद चाहिए, चुनें",
            gu = "તમને કઈ મદદ જોઈએ તે પસંદ કરો",
            mr = "तुम्हाला कशासाठी मदत हवी ते निवडा"
        )

        tvGeneralTitle.text = t(
            en = "General support",
            hi = "सामान्य सहायता",
            gu = "સામાન્ય મદદ",
            mr = "सामान्य मदत"
        )

        tvGeneralSub.text = t(
            en = "App help, account help and general questions",
            hi = "ऐप सहायता, अकाउंट सहायता और सामान्य सवाल",
            gu = "એપ મદદ, એકાઉન્ટ મદદ અને સામાન્ય પ્રશ્નો",
            mr = "अॅप मदत, अकाउंट मदत आणि सामान्य प्रश्न"
        )

        tvPaymentTitle.text = t(
            en = "Payment issue",
            hi = "पेमेंट समस्या",
            gu = "ચુકવણી સમસ્યા",
            mr = "पेमेंट समस्या"
        )

        tvPaymentSub.text = t(
            en = "Payment deducted, plan not activated or payment failed",
            hi = "पैसे कट गए, प्लान एक्टिव नहीं हुआ या पेमेंट फेल हुआ",
            gu = "પૈસા કપાયા, પ્લાન સક્રિય ન થયું અથવા ચુકવણી નિષ્ફળ ગઈ",
            mr = "पैसे वजा झाले, प्लॅन सक्रिय झाला नाही किंवा पेमेंट अयशस्वी झाले"
        )

        tvRefundTitle.text = t(
            en = "Refund request",
            hi = "रिफंड अनुरोध",
            gu = "રિફંડ વિનંતી",
            mr = "रिफंड विनंती"
        )

        tvRefundSub.text = t(
            en = "Request a refund review with payment details",
            hi = "पेमेंट विवरण के साथ रिफंड समीक्षा का अनुरोध करें",
            gu = "ચુકવણી વિગતો સાથે રિફંડ સમીક્ષા વિનંતી કરો",
            mr = "पेमेंट तपशीलांसह रिफंड तपासणी विनंती करा"
        )

        btnSupportCancel.text = t(
            en = "Cancel",
            hi = "रद्द करें",
            gu = "રદ કરો",
            mr = "रद्द करा"
        )

        // The issue label passed here is built with t() in the same language as the matching code
        // in openContactSupportEmail, which reads the issue type from this label.
        rowSupportGeneral.setOnClickListener {
            dialog.dismiss()
            openContactSupportEmail(
                issueType = t(
                    en = "General Support",
                    hi = "सामान्य सहायता",
                    gu = "સામાન્ય મદદ",
                    mr = "सामान्य मदत"
                )
            )
        }

        rowSupportPayment.setOnClickListener {
            dialog.dismiss()
            openContactSupportEmail(
                issueType = t(
                    en = "Payment Issue",
                    hi = "पेमेंट समस्या",
                    gu = "ચુકવણી સમસ્યા",
                    mr = "पेमेंट समस्या"
                )
            )
        }

        rowSupportRefund.setOnClickListener {
            dialog.dismiss()
            openContactSupportEmail(
                issueType = t(
                    en = "Refund Request",
                    hi = "रिफंड अनुरोध",
                    gu = "રિફંડ વિનંતી",
                    mr = "रिफंड विनंती"
                )
            )
        }

        btnSupportCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Combines the locally cached premium state with currentPlanType. Example: paid premium active
     * but currentPlanType "trial" (before any status load) matches neither paid case and falls to
     * the trial check, then to "No Active Plan".
     */
    private fun getReadableCurrentPlan(): String {
        return when {
            PremiumAccessHelper.isPaidPremiumActive(this) && currentPlanType == "monthly" ->
                t("Monthly Premium", "मासिक प्रीमियम", "માસિક પ્રીમિયમ", "मासिक प्रीमियम")

            PremiumAccessHelper.isPaidPremiumActive(this) && currentPlanType == "yearly" ->
                t("Yearly Premium", "वार्षिक प्रीमियम", "વાર્ષિક પ્રીમિયમ", "वार्षिक प्रीमियम")

            PremiumAccessHelper.isTrialActive(this) ->
                t("Free Trial", "फ्री ट्रायल", "ફ્રી ટ્રાયલ", "फ्री ट्रायल")

            else ->
                t("No Active Plan", "कोई एक्टिव प्लान नहीं", "કોઈ સક્રિય પ્લાન નથી", "कोणताही सक्रिय प्लॅन नाही")
        }
    }

    /**
     * Falls back to the not-available string when the package lookup fails or versionName is null.
     */
    private fun getAppVersionNameSafe(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: getString(R.string.support_not_available)
        } catch (_: Exception) {
            getString(R.string.support_not_available)
        }
    }

    /**
     * Paid premium shows its end date, or "Active" when the end is unknown; a running trial shows
     * its end date; anything else shows "Expired".
     */
    private fun getReadableExpiryText(): String {
        return when {
            PremiumAccessHelper.isPaidPremiumActive(this) -> {
                val premiumEnd = PremiumAccessHelper.getPremiumEndMs(this)
                if (premiumEnd > 0L) formatDate(premiumEnd)
                else t("Active", "एक्टिव", "એક્ટિવ", "सक्रिय")
            }

            PremiumAccessHelper.isTrialActive(this) -> {
                val trialEnd = PremiumAccessHelper.getTrialEndMs(this)
                trialEnd?.let { formatDate(it) } ?: getString(R.string.support_not_available)
            }

            else -> t("Expired", "समाप्त", "સમાપ્ત", "संपले")
        }
    }

    /**
     * Maps the locally stored plan to its price; a blank or unrecognized plan yields "Not
     * available".
     */
    private fun getReadablePlanAmount(): String {
        return when (PremiumAccessHelper.getPremiumPlan(this).trim().lowercase(Locale.ROOT)) {
            "monthly" -> "₹99"
            "yearly" -> "₹891"
            else -> t("Not available", "उपलब्ध नहीं", "ઉપલબ્ધ નથી", "उपलब्ध नाही")
        }
    }

    /**
     * The premium start time is reported as the last payment time and is formatted with date plus
     * 12-hour time; 0 or less is reported as not available.
     */
    private fun getReadableLastPaymentTime(): String {
        val startMs = PremiumAccessHelper.getPremiumStartMs(this)
        if (startMs <= 0L) {
            return t("Not available", "उपलब्ध नहीं", "ઉપલબ્ધ નથી", "उपलब्ध नाही")
        }
        return SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(startMs)
    }

    /**
     * Builds a mail subject and body with account, device and subscription details, then opens a
     * mail app chooser addressed to supportEmail.
     */
    private fun openContactSupportEmail(issueType: String) {
        val user = auth.currentUser

        // Each missing or blank value is replaced by the not-available string, so every labeled
        // line in the body has a value.
        val name = user?.displayName?.trim().orEmpty().ifBlank {
            getString(R.string.support_not_available)
        }

        val email = user?.email?.trim().orEmpty().ifBlank {
            getString(R.string.support_not_available)
        }

        val uid = user?.uid?.trim().orEmpty().ifBlank {
            getString(R.string.support_not_available)
        }

        val appName = "CreditShield"
        val appVersion = getAppVersionNameSafe()
        // A device with empty manufacturer and model strings leaves only a space, which trim turns
        // into blank and so into the fallback.
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank {
            getString(R.string.support_not_available)
        }
        val androidVersion = Build.VERSION.RELEASE?.trim().orEmpty().ifBlank {
            getString(R.string.support_not_available)
        }

        val currentPlan = getReadableCurrentPlan()
        val validTill = getReadableExpiryText()

        // A blank order ID is already replaced here by the not-available string; the subject check
        // below relies on that replacement.
        val orderId = PremiumAccessHelper.getPremiumGatewayOrderId(this).ifBlank {
            getString(R.string.support_not_available)
        }

        val paymentId = PremiumAccessHelper.getPremiumGatewayPaymentId(this).ifBlank {
            getString(R.string.support_not_available)
        }

        val planAmount = getReadablePlanAmount()
        val lastPaymentTime = getReadableLastPaymentTime()

        // Body layout: greeting, issue type, help line, then user details and subscription details
        // under dashed separators, ending with an empty issue section for the user to fill in.
        val body = buildString {
            append(getString(R.string.support_email_greeting))
            append("\n\n")

            append(
                t(
                    en = "Issue type: $issueType",
                    hi = "समस्या प्रकार: $issueType",
                    gu = "સમસ્યાનો પ્રકાર: $issueType",
                    mr = "समस्येचा प्रकार: $issueType"
                )
            )
            append("\n\n")

            append(getString(R.string.support_email_help_line))
            append("\n\n")

            append("--------------------------------\n")

            append(getString(R.string.support_email_user_details))
                .append("\n")
                .append("--------------------------------\n")
            append(getString(R.string.support_email_name_label, name)).append("\n")
            append(getString(R.string.support_email_email_label, email)).append("\n")
            append(getString(R.string.support_email_uid_label, uid)).append("\n")
            append(getString(R.string.support_email_app_label, appName)).append("\n")
            append(getString(R.string.support_email_app_version_label, appVersion)).append("\n")
            append(getString(R.string.support_email_device_label, deviceInfo)).append("\n")
            append(getString(R.string.support_email_android_label, androidVersion))
                .append("\n\n")

            append("--------------------------------\n")
            append(
                t(
                    en = "Subscription details",
                    hi = "सब्सक्रिप्शन विवरण",
                    gu = "સબ્સ્ક્રિપ્શન વિગતો",
                    mr = "सब्स्क्रिप्शन तपशील"
                )
            )
            append("\n")
            append("--------------------------------\n")

            append(
                t(
                    en = "Current plan: $currentPlan",
                    hi = "वर्तमान प्लान: $currentPlan",
                    gu = "હાલનો પ્લાન: $currentPlan",
                    mr = "सध्याचा प्लॅन: $currentPlan"
                )
            ).append("\n")

            append(
                t(
                    en = "Valid till: $validTill",
                    hi = "मान्य तारीख: $validTill",
                    gu = "માન્ય તારીખ: $validTill",
                    mr = "वैध तारीख: $validTill"
                )
            ).append("\n")

            append(
                t(
                    en = "Order ID: $orderId",
                    hi = "ऑर्डर आईडी: $orderId",
                    gu = "ઓર્ડર આઈડી: $orderId",
                    mr = "ऑर्डर आयडी: $orderId"
                )
            ).append("\n")

            append(
                t(
                    en = "Payment ID: $paymentId",
                    hi = "पेमेंट आईडी: $paymentId",
                    gu = "પેમેન્ટ આઈડી: $paymentId",
                    mr = "पेमेंट आयडी: $paymentId"
                )
            ).append("\n")

            append(
                t(
                    en = "Plan amount: $planAmount",
                    hi = "प्लान राशि: $planAmount",
                    gu = "પ્લાન રકમ: $planAmount",
                    mr = "प्लॅन रक्कम: $planAmount"
                )
            ).append("\n")

            append(
                t(
                    en = "Last payment time: $lastPaymentTime",
                    hi = "अंतिम पेमेंट समय: $lastPaymentTime",
                    gu = "છેલ્લો ચુકવણી સમય: $lastPaymentTime",
                    mr = "शेवटची पेमेंट वेळ: $lastPaymentTime"
                )
            ).append("\n\n")

            append("--------------------------------\n")

            append(getString(R.string.support_email_issue_label))
                .append("\n")
                .append("--------------------------------\n")
                .append("\n")
        }

        // The type is found by substring matching on the localized label: English words
        // case-insensitively, Devanagari and Gujarati words exactly. Refund is checked before
        // payment.
        val isRefundRequest =
            issueType.contains("Refund", ignoreCase = true) ||
                    issueType.contains("रिफंड") ||
                    issueType.contains("રિફંડ")

        val isPaymentIssue =
            issueType.contains("Payment", ignoreCase = true) ||
                    issueType.contains("पेमेंट") ||
                    issueType.contains("ચુકવણી")

        // Example: the English label "Refund Request" contains "Refund", so the refund subject is
        // chosen even though a payment match is also checked; "Payment Issue" reaches the payment
        // subject; "General Support" matches neither.
        val subjectTitle = when {
            isRefundRequest -> t(
                en = "CreditShield Refund Request",
                hi = "CreditShield रिफंड अनुरोध",
                gu = "CreditShield રિફંડ વિનંતી",
                mr = "CreditShield रिफंड विनंती"
            )

            isPaymentIssue -> t(
                en = "CreditShield Payment Issue",
                hi = "CreditShield पेमेंट समस्या",
                gu = "CreditShield ચુકવણી સમસ્યા",
                mr = "CreditShield पेमेंट समस्या"
            )

            else -> t(
                en = "CreditShield General Support",
                hi = "CreditShield सामान्य सहायता",
                gu = "CreditShield સામાન્ય મદદ",
                mr = "CreditShield सामान्य मदत"
            )
        }

        // Subject is title, current plan and order ID joined by " - ". When the order ID is blank
        // or equals the not-available string, a localized no-order-id placeholder is used instead.
        val subject = "$subjectTitle - ${getReadableCurrentPlan()} - ${
            if (orderId.isBlank() || orderId == getString(R.string.support_not_available)) {
                t("no-order-id", "कोई-ऑर्डर-आईडी-नहीं", "ઓર્ડર-આઈડી-નથી", "ऑर्डर-आयडी-नाही")
            } else {
                orderId
            }
        }"

        // Subject and body go through Uri.Builder so spaces, newlines and non-ASCII text are
        // percent-encoded before being appended to the mailto address.
        val mailUri = Uri.parse("mailto:$supportEmail?" + Uri.Builder()
            .appendQueryParameter("subject", subject)
            .appendQueryParameter("body", body)
            .build().encodedQuery)

        // ACTION_SENDTO with a mailto URI limits the handlers to apps that handle mailto links.
        val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = mailUri
        }

        // If starting the chooser throws ActivityNotFoundException, the user gets a short "no
        // email app" message instead of a crash.
        try {
            startActivity(
                Intent.createChooser(
                    mailIntent,
                    getString(R.string.contact_support_chooser)
                )
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                getString(R.string.no_email_app_found),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // ---------------------------------------------------------
    // RAZORPAY CALLBACKS
    // ---------------------------------------------------------

    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        // The payment ID from the callback argument wins; the one inside paymentData is used only
        // when that argument is null or blank.
        val paymentId = razorpayPaymentId?.trim().orEmpty().ifBlank {
            paymentData?.paymentId?.trim().orEmpty()
        }

        // Falls back to the order ID kept in CurrentPaymentSession when the checkout returns none.
        val orderId = paymentData?.orderId
            ?.trim()
            .orEmpty()
            .ifBlank {
                RazorpayPaymentHelper.CurrentPaymentSession.pendingOrderId
            }

        // Order ID, payment ID and signature are all required before verification can be
        // requested.
        val signature =
            paymentData?.signature?.trim().orEmpty()

        val listener =
            RazorpayPaymentHelper.CurrentPaymentSession.listener

        // With no listener in the session, the payment cannot be verified from here; the user is
        // told to reopen Settings, and the session and loading state are reset.
        if (listener == null) {
            Toast.makeText(
                this,
                t(
                    en = "Payment completed. Please reopen Settings to refresh your plan.",
                    hi = "पेमेंट पूरा हो गया। कृपया प्लान रिफ्रेश करने के लिए Settings फिर खोलें।",
                    gu = "ચુકવણી પૂર્ણ થઈ ગઈ. કૃપા કરીને પ્લાન રિફ્રેશ કરવા Settings ફરી ખોલો.",
                    mr = "पेमेंट पूर्ण झाले. कृपया प्लॅन रिफ्रेश करण्यासाठी Settings पुन्हा उघडा."
                ),
                Toast.LENGTH_LONG
            ).show()

            RazorpayPaymentHelper.CurrentPaymentSession.clear()
            setPaymentLoading(false)
            return
        }

        // Any missing ID or signature is reported as an incomplete response through the listener,
        // and verification is skipped.
        if (paymentId.isBlank() || orderId.isBlank() || signature.isBlank()) {
            listener.onPaymentFailed(
                t(
                    en = "Payment response is incomplete. Please contact support if money was deducted.",
                    hi = "पेमेंट रिस्पॉन्स अधूरा है। अगर पैसे कट गए हों तो सपोर्ट से संपर्क करें।",
                    gu = "ચુકવણી પ્રતિસાદ અધૂરો છે. પૈસા કપાઈ ગયા હોય તો સપોર્ટનો સંપર્ક કરો.",
                    mr = "पेमेंट प्रतिसाद अपूर्ण आहे. पैसे वजा झाले असतील तर सपोर्टशी संपर्क करा."
                )
            )

            RazorpayPaymentHelper.CurrentPaymentSession.clear()
            setPaymentLoading(false)
            return
        }

        // Verification is passed to the helper with the same listener, whose onPaymentSuccess or
        // onPaymentFailed then updates this screen.
        paymentHelper.verifyPayment(
            orderId = orderId,
            paymentId = paymentId,
            signature = signature,
            listener = listener
        )
    }

    /**
     * Called for a cancelled or failed checkout: ends loading, reports a message through the
     * session's listener if there is one, and resets the session.
     */
    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        val listener =
            RazorpayPaymentHelper.CurrentPaymentSession.listener

        // The listener may be null, so setPaymentLoading(false) is also called directly below to
        // unlock the plan rows either way.
        listener?.onPaymentLoading(false)

        // A blank or null response from the checkout is replaced by a generic localized
        // cancel-or-fail message.
        val message =
            if (response.isNullOrBlank()) {
                t(
                    en = "Payment cancelled or failed.",
                    hi = "पेमेंट रद्द हुआ या असफल रहा।",
                    gu = "ચુકવણી રદ્દ થઈ અથવા નિષ્ફળ ગઈ.",
                    mr = "पेमेंट रद्द झाले किंवा अयशस्वी झाले."
                )
            } else {
                response
            }

        listener?.onPaymentFailed(message)

        // Clearing here stops a later callback from reusing this listener.
        RazorpayPaymentHelper.CurrentPaymentSession.clear()
        setPaymentLoading(false)
    }

    // ---------------------------------------------------------
    // DIALOGS / HELPERS
    // ---------------------------------------------------------

    private fun showPremiumSuccessDialog(
        planType: String,
        endMs: Long
    ) {
        // Plan names are matched after trimming and lowercasing; any other value gets the generic
        // premium title.
        val planTitle = when (planType.trim().lowercase(Locale.ROOT)) {
            "monthly" -> t("Monthly Plan", "मासिक प्लान", "માસિક પ્લાન", "मासिक प्लॅन")
            "yearly" -> t("Yearly Plan", "वार्षिक प्लान", "વાર્ષિક પ્લાન", "वार्षिक प्लॅन")
            else -> t("Premium Plan", "प्रीमियम प्लान", "પ્રીમિયમ પ્લાન", "प्रीमियम प्लॅन")
        }

        // An end time of 0 or less shows "Updated" instead of a date.
        val validTill = if (endMs > 0L) {
            formatDate(endMs)
        } else {
            t("Updated", "अपडेट हुआ", "અપડેટ થયું", "अपडेट झाले")
        }

        // Non-cancelable, so only the OK button closes it.
        MaterialAlertDialogBuilder(this)
            .setTitle(
                t(
                    en = "Premium Activated",
                    hi = "प्रीमियम एक्टिव हो गया",
                    gu = "પ\u0acd\u0ab0\u0ac0મિયમ સક્રિય થયું",
                    mr = "प्रीमियम सक्रिय झाले"
                )
            )
            .setMessage(
                t(
                    en = "$planTitle is now active.\n\nValid till: $validTill",
                    hi = "$planTitle अब एक्टिव है।\n\nमान्य तारीख: $validTill",
                    gu = "$planTitle હવે સક્રિય છે.\n\nમાન્ય તારીખ: $validTill",
                    mr = "$planTitle आता सक्रिय आहे.\n\nवैध तारीख: $validTill"
                )
            )
            .setCancelable(false)
            .setPositiveButton(
                t(
                    en = "OK",
                    hi = "ठीक है",
                    gu = "ઓકે",
                    mr = "ठीक आहे"
                )
            ) { d, _ ->
                d.dismiss()
            }
            .show()
    }

    /**
     * A new SimpleDateFormat per call avoids sharing the non-thread-safe formatter; the pattern
     * gives day, short month name and year in the device locale.
     */
    private fun formatDate(timeMs: Long): String {
        val sdf = SimpleDateFormat(
            "dd MMM yyyy",
            Locale.getDefault()
        )
        return sdf.format(timeMs)
    }

    /**
     * Picks the text for the saved language code "hi", "gu" or "mr"; every other value, including
     * an unset language, gets English. It reads the saved language on every call, so texts built
     * later follow a changed setting.
     */
    private fun t(
        en: String,
        hi: String,
        gu: String,
        mr: String
    ): String {
        return when (LanguageManager.getSavedLanguage(this)) {
            "hi" -> hi
            "gu" -> gu
            "mr" -> mr
            else -> en
        }
    }
}
