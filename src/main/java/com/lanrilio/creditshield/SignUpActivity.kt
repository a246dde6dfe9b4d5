/*
 * Collects a shop owner's name, mobile, email, password, shop name and city, validates them, and
 * registers the user with Firebase Auth plus a Firestore profile. Intent extras choose one of two
 * modes: manual signup creates an email/password account first, while the Google mode expects a
 * user already signed in, hides the password card and only writes the profile. Both paths meet in
 * saveUserDocument, which writes users/{uid} with a 90-day trial and then opens the dashboard or
 * onboarding depending on a shared-preferences flag. The isSaving flag, set through setLoading, is
 * checked by every click handler so that a second tap cannot start another request while one is
 * pending.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class SignUpActivity : AppCompatActivity() {

    /**
     * The EXTRA_ keys are read in readIntentData, so whoever starts this activity must use the
     * same keys. The preference name and key are read in openPostSignupDestination.
     */
    companion object {
        const val EXTRA_IS_GOOGLE_SIGNUP = "is_google_signup"
        const val EXTRA_GOOGLE_EMAIL = "google_email"
        const val EXTRA_GOOGLE_NAME = "google_name"

        private const val PREFS_APP = "app_prefs"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
    }

    private lateinit var root: View
    private lateinit var ivBack: ImageView

    private lateinit var etFullName: EditText
    private lateinit var etMobile: EditText

    private lateinit var etEmail: EditText
    private lateinit var cardPassword: View
    private lateinit var etPassword: EditText
    private lateinit var ivTogglePassword: ImageView

    private lateinit var etShopName: EditText
    private lateinit var etCity: EditText

    private lateinit var cbTerms: CheckBox
    private lateinit var btnCreateAccount: MaterialButton

    private lateinit var tvTermsLink: TextView
    private lateinit var tvPrivacyLink: TextView

    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView

    private var isPasswordVisible = false
    /**
     * True from setLoading(true) until a Firebase callback calls setLoading(false). It is the only
     * guard against starting a second signup or save while one is in flight.
     */
    private var isSaving = false
    private var isGoogleSignup = false

    /**
     * Empty when the intent lacks the extra, because readIntentData applies orEmpty. The prefill
     * step then skips blank values.
     */
    private var googleEmail: String = ""
    private var googleName: String = ""

    /**
     * 86,400,000 ms per day. The trial end is 90 × 86,400,000 = 7,776,000,000 ms after signup.
     * Multiplying the Int day count by this Long gives a Long, so the product does not overflow.
     */
    private val oneDayMs = 24L * 60L * 60L * 1000L
    private val trialDaysTotal = 90

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    /**
     * Passes the incoming base context through LanguageManager.wrapContext before handing it to
     * super. The getString calls below therefore resolve against the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageManager.wrapContext(newBase)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)

        setContentView(R.layout.activity_sign_up)

        // Order matters here. The mode flags must be read before the prefill and Google UI steps
        // test them, and bindViews must run before any step touches a view. The Google UI step
        // runs last, so its button label is the one shown.
        readIntentData()
        bindViews()
        applyInsets()
        prefillGoogleDataIfNeeded()
        setupPasswordToggle()
        setupClicks()
        setupGoogleSignupUiIfNeeded()
    }

    private fun readIntentData() {
        isGoogleSignup = intent.getBooleanExtra(EXTRA_IS_GOOGLE_SIGNUP, false)
        googleEmail = intent.getStringExtra(EXTRA_GOOGLE_EMAIL).orEmpty()
        googleName = intent.getStringExtra(EXTRA_GOOGLE_NAME).orEmpty()
    }

    private fun bindViews() {
        root = findViewById(R.id.signupRoot)
        ivBack = findViewById(R.id.ivBack)

        etFullName = findViewById(R.id.etFullName)
        etMobile = findViewById(R.id.etMobile)

        etEmail = findViewById(R.id.etEmail)
        cardPassword = findViewById(R.id.cardPassword)
        etPassword = findViewById(R.id.etPassword)
        ivTogglePassword = findViewById(R.id.ivTogglePassword)

        etShopName = findViewById(R.id.etShopName)
        etCity = findViewById(R.id.etCity)

        cbTerms = findViewById(R.id.cbTerms)
        btnCreateAccount = findViewById(R.id.btnCreateAccount)

        tvTermsLink = findViewById(R.id.tvTermsLink)
        tvPrivacyLink = findViewById(R.id.tvPrivacyLink)

        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(root)
    }

    /**
     * Fills the name and email fields only in Google mode and only with non-blank values. Missing
     * extras leave the fields for the user to type.
     */
    private fun prefillGoogleDataIfNeeded() {
        if (!isGoogleSignup) return

        if (googleName.isNotBlank()) {
            etFullName.setText(googleName)
            // Moves the cursor to the end of the prefilled name, so further typing appends to it.
            etFullName.setSelection(etFullName.text.length)
        }

        if (googleEmail.isNotBlank()) {
            etEmail.setText(googleEmail)
        }
    }

    /**
     * Relabels the screen as profile completion, locks the email field and hides the password
     * card. Validation later skips the password checks in this mode.
     */
    private fun setupGoogleSignupUiIfNeeded() {
        if (!isGoogleSignup) return

        tvTitle.text = getString(R.string.complete_profile)
        tvSubtitle.text = getString(R.string.complete_profile_subtitle)

        // Google users already signed in with Firebase Auth.
        // They should not create/change a password from this screen.
        etEmail.isEnabled = false
        etEmail.isFocusable = false
        etEmail.isClickable = false
        etEmail.alpha = 0.85f

        // GONE also removes the card from the layout, not just from view.
        cardPassword.visibility = View.GONE

        btnCreateAccount.text = getString(R.string.complete_account)
    }

    /**
     * Flips between visible and masked password input. It is ignored while a save is pending.
     */
    private fun setupPasswordToggle() {
        ivTogglePassword.setOnClickListener {
            if (isSaving) return@setOnClickListener

            isPasswordVisible = !isPasswordVisible

            // Changing inputType moves the cursor, so the old position is saved and restored
            // below. selectionStart is -1 when there is no selection, which is why the restore
            // clamps it to 0.
            val selectionStart = etPassword.selectionStart

            etPassword.inputType = if (isPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

            etPassword.setSelection(selectionStart.coerceAtLeast(0))
        }
    }

    private fun setupClicks() {
        ivBack.setOnClickListener {
            if (isSaving) return@setOnClickListener

            // In Google mode, leaving signs the user out of Firebase Auth. Backing out of this
            // screen then does not leave a signed-in session whose users document was never
            // written here.
            if (isGoogleSignup) {
                auth.signOut()
            }

            finish()
        }

        tvTermsLink.setOnClickListener {
            if (!isSaving) {
                startActivity(Intent(this, TermsConditionsActivity::class.java))
            }
        }

        tvPrivacyLink.setOnClickListener {
            if (!isSaving) {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            }
        }

        btnCreateAccount.setOnClickListener {
            if (!isSaving) {
                validateAndCreateAccount()
            }
        }
    }

    /**
     * Reads and trims every field, then checks them in screen order and stops at the first
     * failure. That field gets the error text and focus. Only when every check passes does it
     * branch to the Google or manual save path.
     */
    private fun validateAndCreateAccount() {
        val fullName = etFullName.text.toString().trim()

        val rawMobile = etMobile.text.toString().trim()
        val mobile = normalizeIndianMobile(rawMobile)

        val rawMail = etEmail.text.toString().trim()
        // Lowercased before validation, so the same lowercased address goes to Firebase Auth and
        // into the Firestore document.
        val mail = rawMail.lowercase(Locale.getDefault())

        val password = etPassword.text.toString().trim()
        val shopName = etShopName.text.toString().trim()
        val city = etCity.text.toString().trim()

        // Clears errors left from an earlier attempt, so at most one field shows an error after
        // this pass.
        etFullName.error = null
        etMobile.error = null
        etEmail.error = null
        etPassword.error = null
        etShopName.error = null
        etCity.error = null

        if (fullName.isEmpty()) {
            etFullName.error = getString(R.string.enter_full_name)
            etFullName.requestFocus()
            return
        }

        if (fullName.length < 2) {
            etFullName.error = getString(R.string.signup_enter_valid_name)
            etFullName.requestFocus()
            return
        }

        // Checks the normalized value: "+91 98765 43210" becomes "9876543210" and passes, while
        // "98765" stays five digits and fails here.
        if (mobile.length != 10 || !mobile.all { it.isDigit() }) {
            etMobile.error = getString(R.string.enter_valid_mobile_10_digits)
            etMobile.requestFocus()
            return
        }

        if (mail.isEmpty()) {
            etEmail.error = getString(R.string.enter_email)
            etEmail.requestFocus()
            return
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            etEmail.error = getString(R.string.enter_valid_email)
            etEmail.requestFocus()
            return
        }

        // Google users have no password field on screen, so both password rules apply only to
        // manual signup. The minimum is 6 characters after trimming.
        if (!isGoogleSignup) {
            if (password.isEmpty()) {
                etPassword.error = getString(R.string.enter_password)
                etPassword.requestFocus()
                return
            }

            if (password.length < 6) {
                etPassword.error = getString(R.string.password_min_6)
                etPassword.requestFocus()
                return
            }
        }

        if (shopName.isEmpty()) {
            etShopName.error = getString(R.string.enter_shop_name)
            etShopName.requestFocus()
            return
        }

        if (shopName.length < 2) {
            etShopName.error = getString(R.string.signup_enter_valid_shop_name)
            etShopName.requestFocus()
            return
        }

        if (city.isEmpty()) {
            etCity.error = getString(R.string.enter_city)
            etCity.requestFocus()
            return
        }

        if (city.length < 2) {
            etCity.error = getString(R.string.signup_enter_valid_city)
            etCity.requestFocus()
            return
        }

        // The terms checkbox has no error text of its own, so the message is shown as a toast
        // instead.
        if (!cbTerms.isChecked) {
            val msg = getString(R.string.accept_terms_first)
            toast(msg)
            return
        }

        // Both branches pass the normalized mobile and the lowercased email.
        if (isGoogleSignup) {
            saveGoogleSignupProfile(
                fullName = fullName,
                mobile = mobile,
                email = mail,
                shopName = shopName,
                city = city
            )
        } else {
            createFirebaseAccount(
                fullName = fullName,
                mobile = mobile,
                email = mail,
                password = password,
                shopName = shopName,
                city = city
            )
        }
    }

    /**
     * Creates the Firebase Auth account, then on success hands the new uid to saveUserDocument
     * with method "manual". Loading stays on across both steps and is cleared by whichever
     * callback ends the chain.
     */
    private fun createFirebaseAccount(
        fullName: String,
        mobile: String,
        email: String,
        password: String,
        shopName: String,
        city: String
    ) {
        // A second guard that drops a call made while a save is already in progress.
        if (isSaving) return

        setLoading(true)

        auth.createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                val uid = result.user?.uid

                // A successful result without a uid cannot be used as the document key, so it is
                // treated as a failed signup.
                if (uid.isNullOrEmpty()) {
                    setLoading(false)
                    toast(getString(R.string.signup_failed))
                    return@addOnSuccessListener
                }

                saveUserDocument(
                    uid = uid,
                    fullName = fullName,
                    mobile = mobile,
                    email = email,
                    shopName = shopName,
                    city = city,
                    signupMethod = "manual"
                )
            }
            .addOnFailureListener { e ->
                setLoading(false)
                toast(mapSignupError(e))
            }
    }

    /**
     * Uses the uid of the user already signed in to Firebase Auth rather than anything from the
     * intent. It writes the profile with method "google".
     */
    private fun saveGoogleSignupProfile(
        fullName: String,
        mobile: String,
        email: String,
        shopName: String,
        city: String
    ) {
        // A null current user, for example after the session ended, is reported as an expired
        // Google session and nothing is written.
        val user = auth.currentUser
        val uid = user?.uid

        if (uid.isNullOrEmpty()) {
            setLoading(false)
            toast(getString(R.string.google_session_expired))
            return
        }

        // This check comes after the session check, so a missing session is reported even while a
        // save is in progress.
        if (isSaving) return

        setLoading(true)

        saveUserDocument(
            uid = uid,
            fullName = fullName,
            mobile = mobile,
            email = email,
            shopName = shopName,
            city = city,
            signupMethod = "google"
        )
    }

    /**
     * Builds the complete profile and replaces users/{uid} with it in a single set call. Without
     * merge options, any fields already stored in that document are overwritten. Every new profile
     * starts in trial with isPremium true.
     */
    private fun saveUserDocument(
        uid: String,
        fullName: String,
        mobile: String,
        email: String,
        shopName: String,
        city: String,
        signupMethod: String
    ) {
        // Callers already pass a normalized number, so "mobile" and "normalizedMobile" end up
        // holding the same string.
        val normalizedMobile = normalizeIndianMobile(mobile)
        val now = System.currentTimeMillis()

        val trialStartMs = now
        // The subscription window below reuses these same trial bounds, so both ranges start and
        // end together.
        val trialEndMs = trialStartMs + (trialDaysTotal * oneDayMs)

        val data = hashMapOf(
            "uid" to uid,
            "fullName" to fullName,
            "mobile" to mobile,
            "normalizedMobile" to normalizedMobile,
            "email" to email,
            "shopName" to shopName,
            "city" to city,
            "signupMethod" to signupMethod,
            "profileCompleted" to true,
            "termsAccepted" to true,
            "trialStartMs" to trialStartMs,
            "trialEndMs" to trialEndMs,
            "trialDaysTotal" to trialDaysTotal,
            "subscriptionStatus" to "trial",
            "planType" to "trial",
            "subscriptionStartMs" to trialStartMs,
            "subscriptionEndMs" to trialEndMs,
            "isPremium" to true,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        // The document id equals the Auth uid, which ties the profile to the signed-in account.
        db.collection("users")
            .document(uid)
            .set(data)
            .addOnSuccessListener {
                setLoading(false)

                // The mode flag decides which success text is shown. Navigation follows right
                // after, because opening the next screen finishes this activity.
                val successMsg = if (isGoogleSignup) {
                    getString(R.string.profile_completed_successfully)
                } else {
                    getString(R.string.account_created_successfully)
                }

                toast(successMsg)
                openPostSignupDestination()
            }
            .addOnFailureListener { e ->
                setLoading(false)

                // Each mode has its own error mapper, and only the Google mapper handles
                // recent-login errors.
                if (isGoogleSignup) {
                    toast(mapGoogleProfileSaveError(e))
                } else {
                    toast(mapUserDocumentSaveError(e))
                }
            }
    }

    /**
     * A missing onboarding flag reads as false, so a fresh install goes to onboarding and
     * otherwise the dashboard opens.
     */
    private fun openPostSignupDestination() {
        val prefs = getSharedPreferences(PREFS_APP, MODE_PRIVATE)
        val onboardingDone = prefs.getBoolean(KEY_ONBOARDING_DONE, false)

        val intent = if (onboardingDone) {
            Intent(this, DashboardActivity::class.java)
        } else {
            Intent(this, OnboardingActivity::class.java)
        }

        startActivity(intent)
        // Finishes this activity and every activity below it in the task. Pressing back from the
        // next screen cannot return to signup or login.
        finishAffinity()
    }

    /**
     * Keeps only digits, and if more than ten remain keeps the last ten. "919876543210" becomes
     * "9876543210", while shorter input is returned as is, so validation can reject it.
     */
    private fun normalizeIndianMobile(input: String): String {
        val digitsOnly = input.filter { it.isDigit() }

        return when {
            digitsOnly.length == 10 -> digitsOnly
            digitsOnly.length > 10 -> digitsOnly.takeLast(10)
            else -> digitsOnly
        }
    }

    /**
     * Sets isSaving and enables or disables every interactive view together, then picks the button
     * label from both the loading state and the mode.
     */
    private fun setLoading(loading: Boolean) {
        isSaving = loading

        btnCreateAccount.isEnabled = !loading
        ivBack.isEnabled = !loading

        tvTermsLink.isEnabled = !loading
        tvPrivacyLink.isEnabled = !loading
        cbTerms.isEnabled = !loading

        etFullName.isEnabled = !loading
        etMobile.isEnabled = !loading

        // In Google mode the email field was disabled for good during setup and the password views
        // are hidden. Re-enabling them here when loading ends would undo that.
        if (!isGoogleSignup) {
            etEmail.isEnabled = !loading
            etPassword.isEnabled = !loading
            ivTogglePassword.isEnabled = !loading
        }

        etShopName.isEnabled = !loading
        etCity.isEnabled = !loading

        btnCreateAccount.text = when {
            loading && isGoogleSignup -> getString(R.string.completing_account)
            loading -> getString(R.string.creating_account)
            isGoogleSignup -> getString(R.string.complete_account)
            else -> getString(R.string.create_account)
        }
    }

    /**
     * Maps Auth signup failures to user-facing text. Invalid credentials are reported as a bad
     * email format, and any unlisted exception falls back to a generic failure.
     */
    private fun mapSignupError(e: Exception): String {
        return when (e) {
            is FirebaseAuthUserCollisionException -> {
                getString(R.string.signup_email_already_exists)
            }

            is FirebaseAuthInvalidCredentialsException -> {
                getString(R.string.signup_invalid_email_format)
            }

            is FirebaseNetworkException -> {
                getString(R.string.common_check_internet_and_try_again)
            }

            is FirebaseTooManyRequestsException -> {
                getString(R.string.common_too_many_attempts_try_later)
            }

            else -> {
                getString(R.string.signup_failed)
            }
        }
    }

    /**
     * Used when the Auth account was created but the Firestore write failed.
     */
    private fun mapUserDocumentSaveError(e: Exception): String {
        return when (e) {
            is FirebaseNetworkException -> {
                getString(R.string.signup_save_failed_check_internet)
            }

            is FirebaseTooManyRequestsException -> {
                getString(R.string.signup_server_busy_try_later)
            }

            else -> {
                getString(R.string.user_data_save_failed)
            }
        }
    }

    /**
     * Like the manual save mapper, but adds a branch for an Auth session that needs a fresh login.
     */
    private fun mapGoogleProfileSaveError(e: Exception): String {
        return when (e) {
            is FirebaseNetworkException -> {
                getString(R.string.google_profile_save_failed_check_internet)
            }

            is FirebaseTooManyRequestsException -> {
                getString(R.string.signup_server_busy_try_later)
            }

            is FirebaseAuthRecentLoginRequiredException -> {
                getString(R.string.google_session_expired_retry_login)
            }

            else -> {
                getString(R.string.user_data_save_failed)
            }
        }
    }

    /**
     * Every message in this screen, success or error, is shown as a long toast.
     */
    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
