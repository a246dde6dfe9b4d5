/*
 * Runs the sign-in screen. When a Firebase user is already saved, onCreate reloads that user and
 * routes on without building the layout; otherwise it builds the email/password form, the Google
 * One Tap button, the password-reset dialog and the language picker. Both sign-in paths end in
 * routeUserAfterAuth, which reads the user's Firestore users document and opens the dashboard or
 * the Google profile-completion screen, or signs out. The flags isLoginInProgress and
 * isGoogleInProgress gate the screen's click handlers and decide which controls are enabled.
 * hasNavigatedAway lets only one of the dashboard or profile-completion navigations start.
 * forceLogoutAndShowMain clears the session and preferences and then builds the screen, so views
 * may be bound late, after an async check.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Wraps the incoming context with LanguageManager before super, so resources loaded through
     * this activity, strings and layout included, come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    // main views
    private lateinit var rootView: View
    /**
     * These lateinit views are set only in bindViews. On the saved-session path they stay unset
     * unless forceLogoutAndShowMain builds the screen.
     */
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var ivTogglePassword: ImageView
    private lateinit var tvForgotPassword: TextView

    /**
     * These are nullable because they stay null until bindViews runs. setLoading, setGoogleLoading
     * and openDashboard test them to tell whether the screen exists yet.
     */
    private var btnLogin: MaterialButton? = null
    private var btnGoogle: MaterialButton? = null
    private var btnSignUp: MaterialButton? = null

    private var tvChooseLanguage: TextView? = null
    private var tvTerms: TextView? = null
    private var tvPrivacy: TextView? = null

    private lateinit var oneTapClient: SignInClient
    private lateinit var signInRequest: BeginSignInRequest

    /**
     * Tracks which input type etPassword currently has. The toggle flips it before it sets the
     * type.
     */
    private var isPasswordVisible = false
    private var isLoginInProgress = false
    private var isGoogleInProgress = false
    /**
     * Set by openDashboard and openGoogleProfileCompletion before they start an activity, so a
     * second callback that arrives later does nothing. forceLogoutAndShowMain resets it.
     */
    private var hasNavigatedAway = false

    /**
     * Keeps the forced language picker from being queued twice on one instance, for example when
     * setupMainScreen runs again after a forced logout. It is never reset.
     */
    private var hasShownForcedLanguageDialog = false

    /**
     * Read only by isCurrentUserAdmin, which normalizes the entries before comparing them.
     */
    @Suppress("SpellCheckingInspection")
    private val adminEmails = setOf("admin@mail.example")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        // With a saved user, no content view is set here. The screen stays empty until
        // validateExistingUserSession routes away or calls forceLogoutAndShowMain, which builds
        // the layout.
        val currentUser = auth.currentUser
        if (currentUser != null) {
            validateExistingUserSession(currentUser.uid)
            return
        }

        setupMainScreen()
    }

    /**
     * The order matters. Edge-to-edge is enabled before setContentView, bindViews must run before
     * the inset and listener setup that use the views, and the language dialog comes last because
     * it posts onto rootView.
     */
    private fun setupMainScreen() {
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_main)

        bindViews()
        applyInsets()
        setupPasswordToggle()
        setupGoogleSignIn()
        setupClicks()

        showLanguageDialogIfFirstOpen()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.main)

        tvChooseLanguage = findViewById(R.id.tvChooseLanguage)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        ivTogglePassword = findViewById(R.id.ivTogglePassword)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)

        btnLogin = findViewById(R.id.btnLogin)
        btnGoogle = findViewById(R.id.btnGoogle)
        btnSignUp = findViewById(R.id.btnSignUp)

        tvTerms = findViewById(R.id.tvTerms)
        tvPrivacy = findViewById(R.id.tvPrivacy)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(rootView)
    }

    private fun setupPasswordToggle() {
        // Ignored while either sign-in runs, so the field does not change under an active request.
        ivTogglePassword.setOnClickListener {
            if (isAnyAuthLoading()) return@setOnClickListener

            isPasswordVisible = !isPasswordVisible
            // Setting inputType can move the cursor, so its position is saved and restored.
            // selectionStart is -1 when the field has no selection, hence coerceAtLeast(0).
            val cursorPosition = etPassword.selectionStart

            etPassword.inputType = if (isPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

            etPassword.setSelection(cursorPosition.coerceAtLeast(0))
        }
    }

    /**
     * Builds the One Tap request once per screen setup. Filtering by authorized accounts is off,
     * so any Google account on the device is offered, not only ones already used with the app.
     * Auto-select is off, so the user must pick an account. The server client id from resources is
     * the audience the ID token is issued for.
     */
    private fun setupGoogleSignIn() {
        oneTapClient = Identity.getSignInClient(this)

        val webClientId = getString(R.string.default_web_client_id)

        signInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(webClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .setAutoSelectEnabled(false)
            .build()
    }

    private fun setupClicks() {
        tvChooseLanguage?.setOnClickListener {
            if (!isAnyAuthLoading()) {
                // With forceSelection false the picker can be dismissed without choosing, unlike
                // the first-open picker.
                LanguagePickerBottomSheetHelper.show(
                    activity = this,
                    forceSelection = false
                )
            }
        }

        btnLogin?.setOnClickListener {
            if (!isAnyAuthLoading()) validateAndLogin()
        }

        btnGoogle?.setOnClickListener {
            if (!isAnyAuthLoading()) startGoogleSignIn()
        }

        btnSignUp?.setOnClickListener {
            if (!isAnyAuthLoading()) {
                startActivity(Intent(this, SignUpActivity::class.java))
            }
        }

        tvForgotPassword.setOnClickListener {
            if (!isAnyAuthLoading()) showForgotPasswordDialog()
        }

        tvTerms?.setOnClickListener {
            if (!isAnyAuthLoading()) {
                startActivity(Intent(this, TermsConditionsActivity::class.java))
            }
        }

        tvPrivacy?.setOnClickListener {
            if (!isAnyAuthLoading()) {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            }
        }
    }

    /**
     * Shows the picker only when no language has been recorded and it has not been queued already.
     * Posting to rootView defers it until after the current layout pass, and the
     * finishing/destroyed check skips it if the activity went away in the meantime.
     */
    private fun showLanguageDialogIfFirstOpen() {
        if (LanguageManager.hasUserChosenLanguage(this)) return
        if (hasShownForcedLanguageDialog) return

        hasShownForcedLanguageDialog = true

        rootView.post {
            if (!isFinishing && !isDestroyed) {
                LanguagePickerBottomSheetHelper.show(
                    activity = this,
                    forceSelection = true
                )
            }
        }
    }

    /**
     * Both sign-in flows count as busy, so one check blocks every gated control.
     */
    private fun isAnyAuthLoading(): Boolean {
        return isLoginInProgress || isGoogleInProgress
    }

    /**
     * The caller passes the uid of the saved, non-null user. reload refreshes that user from the
     * server, and a null currentUser after a successful reload is treated as no session. The uid
     * captured before the reload is the one routed.
     */
    private fun validateExistingUserSession(uid: String) {
        auth.currentUser?.reload()
            ?.addOnSuccessListener {
                if (auth.currentUser == null) {
                    forceLogoutAndShowMain()
                    return@addOnSuccessListener
                }

                routeUserAfterAuth(uid)
            }
            ?.addOnFailureListener { e ->
                // Being offline says nothing about the session, so the saved user is routed on;
                // any other failure, such as a removed account, signs out.
                if (e is FirebaseNetworkException) {
                    routeUserAfterAuth(uid)
                } else {
                    forceLogoutAndShowMain()
                }
            }
    }

    /**
     * Each cleanup step has its own try, so a failure in one does not skip the others. Sign-out
     * and the two preference files are cleared before the screen is rebuilt.
     */
    private fun forceLogoutAndShowMain() {
        try {
            FirebaseAuth.getInstance().signOut()
        } catch (_: Exception) {
        }

        try {
            getSharedPreferences("AppSettings", MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }

        try {
            getSharedPreferences("latest_notice_prefs", MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }

        // The flags are reset so a later sign-in from the rebuilt screen can still navigate.
        // setupMainScreen sets the content view again.
        hasNavigatedAway = false
        // The loading flags are cleared directly, not through setLoading or setGoogleLoading.
        // setupMainScreen then rebinds fresh views, so no old enabled state carries over.
        isLoginInProgress = false
        isGoogleInProgress = false
        setupMainScreen()
    }

    /**
     * The email is trimmed and lowercased, so mixed-case input with surrounding spaces becomes one
     * canonical form. The password is trimmed too, which drops leading and trailing spaces. The
     * checks run in order, and only the first failing field gets an error and focus.
     */
    private fun validateAndLogin() {
        val email = etEmail.text.toString().trim().lowercase(Locale.getDefault())
        val password = etPassword.text.toString().trim()

        // Clears errors from an earlier attempt before new ones are set.
        etEmail.error = null
        etPassword.error = null

        when {
            email.isEmpty() -> {
                etEmail.error = getString(R.string.enter_email)
                etEmail.requestFocus()
            }

            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                etEmail.error = getString(R.string.enter_valid_email)
                etEmail.requestFocus()
            }

            password.isEmpty() -> {
                etPassword.error = getString(R.string.enter_password)
                etPassword.requestFocus()
            }

            else -> loginUser(email, password)
        }
    }

    /**
     * setLoading(true) disables the controls before the request. On success the loading state
     * stays on through routeUserAfterAuth until openDashboard clears it. A result without a uid
     * counts as a failed login.
     */
    private fun loginUser(email: String, password: String) {
        if (isLoginInProgress) return
        setLoading(true)

        auth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { authResult ->
                val uid = authResult.user?.uid.orEmpty()
                if (uid.isNotEmpty()) {
                    routeUserAfterAuth(uid)
                } else {
                    setLoading(false)
                    toast(getString(R.string.login_failed))
                }
            }
            .addOnFailureListener { e ->
                setLoading(false)
                toast(mapLoginError(e))
            }
    }

    /**
     * The Google loading flag is set before beginSignIn. Every failure path below clears it again,
     * otherwise all gated controls would stay blocked.
     */
    private fun startGoogleSignIn() {
        if (isGoogleInProgress) return

        setGoogleLoading(true)

        oneTapClient.beginSignIn(signInRequest)
            .addOnSuccessListener { result ->
                try {
                    // The One Tap pending intent is wrapped so it can go through
                    // googleSignInLauncher. Any exception while building or launching it ends the
                    // Google loading state.
                    val intentSenderRequest =
                        IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()

                    googleSignInLauncher.launch(intentSenderRequest)
                } catch (_: Exception) {
                    setGoogleLoading(false)
                    toast(getString(R.string.google_sign_in_failed))
                }
            }
            .addOnFailureListener { e ->
                setGoogleLoading(false)
                toast(
                    if (e is FirebaseNetworkException) {
                        getString(R.string.common_check_internet_and_try_again)
                    } else {
                        getString(R.string.google_sign_in_not_ready)
                    }
                )
            }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as registerForActivityResult requires.
     * getSignInCredentialFromIntent throws ApiException for failure results, which include the
     * user closing the account sheet; those show the cancelled message. A credential without an ID
     * token asks for a retry.
     */
    private val googleSignInLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            try {
                val credential = oneTapClient.getSignInCredentialFromIntent(result.data)
                val idToken = credential.googleIdToken

                if (!idToken.isNullOrEmpty()) {
                    firebaseAuthWithGoogle(idToken)
                } else {
                    setGoogleLoading(false)
                    toast(getString(R.string.google_sign_in_retry))
                }
            } catch (_: ApiException) {
                setGoogleLoading(false)
                toast(getString(R.string.google_sign_in_cancelled))
            } catch (_: Exception) {
                setGoogleLoading(false)
                toast(getString(R.string.google_sign_in_failed))
            }
        }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // Only the Google ID token is passed; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)

        auth.signInWithCredential(credential)
            .addOnSuccessListener { result ->
                val firebaseUser = result.user
                if (firebaseUser == null) {
                    setGoogleLoading(false)
                    toast(getString(R.string.google_sign_in_failed))
                    return@addOnSuccessListener
                }

                val uid = firebaseUser.uid
                val googleName = firebaseUser.displayName.orEmpty()
                val googleEmail = firebaseUser.email.orEmpty()

                // Checks the profile before routing, with a stricter rule than routeUserAfterAuth:
                // the document must exist and the Google account must have an email. A missing
                // document yields null fields, which fail the == true and orEmpty checks. The
                // mobile number must be exactly 10 characters, so a value with a space, 11
                // characters long, counts as incomplete.
                db.collection("users").document(uid).get()
                    .addOnSuccessListener { doc ->
                        val profileCompleted = doc.getBoolean("profileCompleted") == true
                        val mobile = doc.getString("mobile").orEmpty()
                        val shopName = doc.getString("shopName").orEmpty()
                        val city = doc.getString("city").orEmpty()
                        val termsAccepted = doc.getBoolean("termsAccepted") == true

                        val isProfileComplete =
                            doc.exists() &&
                                    profileCompleted &&
                                    googleEmail.isNotEmpty() &&
                                    mobile.length == 10 &&
                                    shopName.isNotEmpty() &&
                                    city.isNotEmpty() &&
                                    termsAccepted

                        // Google loading ends here. For a complete profile, routeUserAfterAuth
                        // then reads the same document a second time before it navigates.
                        setGoogleLoading(false)

                        if (isProfileComplete) {
                            routeUserAfterAuth(uid)
                        } else {
                            openGoogleProfileCompletion(googleName, googleEmail)
                        }
                    }
                    .addOnFailureListener {
                        // The Firebase sign-in from signInWithCredential stays in place; only a
                        // message is shown.
                        setGoogleLoading(false)
                        toast(getString(R.string.account_check_failed_try_again))
                    }
            }
            .addOnFailureListener { e ->
                setGoogleLoading(false)
                toast(mapGoogleAuthError(e))
            }
    }

    /**
     * The guard stops a second navigation. CLEAR_TOP with SINGLE_TOP clears any activities above
     * an existing SignUpActivity and hands it this intent instead of creating a new instance.
     * finish then removes the sign-in screen from the back stack.
     */
    private fun openGoogleProfileCompletion(googleName: String, googleEmail: String) {
        if (hasNavigatedAway) return
        hasNavigatedAway = true

        val intent = Intent(this, SignUpActivity::class.java).apply {
            // Both strings may be empty.
            putExtra(SignUpActivity.EXTRA_IS_GOOGLE_SIGNUP, true)
            putExtra(SignUpActivity.EXTRA_GOOGLE_NAME, googleName)
            putExtra(SignUpActivity.EXTRA_GOOGLE_EMAIL, googleEmail)
            flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        startActivity(intent)
        finish()
    }

    /**
     * The routing rules are as follows. With no document, a Google-linked user goes to profile
     * completion and anyone else is signed out. With a document, an incomplete profile on a
     * Google-linked user goes to completion, and every other case goes to the dashboard, an
     * incomplete email-only user included. A failed read goes to the dashboard while a user is
     * still signed in.
     */
    private fun routeUserAfterAuth(uid: String) {
        db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val currentUser = auth.currentUser

                if (!doc.exists()) {
                    // providerData lists every linked provider, so an account linked to both email
                    // and Google counts as a Google user.
                    val isGoogleUser =
                        currentUser?.providerData?.any {
                            it.providerId == GoogleAuthProvider.PROVIDER_ID
                        } == true

                    if (isGoogleUser) {
                        openGoogleProfileCompletion(
                            googleName = currentUser?.displayName.orEmpty(),
                            googleEmail = currentUser?.email.orEmpty()
                        )
                    } else {
                        forceLogoutAndShowMain()
                    }

                    return@addOnSuccessListener
                }

                val profileCompleted = doc.getBoolean("profileCompleted") == true
                val mobile = doc.getString("mobile").orEmpty()
                val shopName = doc.getString("shopName").orEmpty()
                val city = doc.getString("city").orEmpty()
                val termsAccepted = doc.getBoolean("termsAccepted") == true

                // Unlike the check in firebaseAuthWithGoogle, this one does not require a Google
                // email. A missing document was already handled above.
                val isProfileComplete =
                    profileCompleted &&
                            mobile.length == 10 &&
                            shopName.isNotEmpty() &&
                            city.isNotEmpty() &&
                            termsAccepted

                val isGoogleUser =
                    currentUser?.providerData?.any {
                        it.providerId == GoogleAuthProvider.PROVIDER_ID
                    } == true

                if (!isProfileComplete && isGoogleUser) {
                    openGoogleProfileCompletion(
                        googleName = currentUser?.displayName.orEmpty(),
                        googleEmail = currentUser?.email.orEmpty()
                    )
                } else {
                    openDashboard()
                }
            }
            .addOnFailureListener {
                // The read can fail while offline. The result then depends only on whether
                // Firebase still holds a signed-in user.
                if (auth.currentUser == null) {
                    forceLogoutAndShowMain()
                } else {
                    openDashboard()
                }
            }
    }

    /**
     * Loading is reset only when the views were bound; on the saved-session path btnLogin is null.
     * The dashboard then replaces this screen via finish.
     */
    private fun openDashboard() {
        if (hasNavigatedAway) return
        hasNavigatedAway = true

        if (btnLogin != null) setLoading(false)
        if (btnGoogle != null && btnSignUp != null) setGoogleLoading(false)

        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    /**
     * The flag is always recorded, even when no views exist. Google and sign-up stay disabled
     * while the other flow runs, so setLoading(false) during a Google sign-in re-enables Login but
     * leaves those two off.
     */
    private fun setLoading(loading: Boolean) {
        isLoginInProgress = loading

        // Returns early when the screen has not been built, after the flag is already updated.
        val safeLoginButton = btnLogin ?: return
        val safeGoogleButton = btnGoogle
        val safeSignUpButton = btnSignUp

        safeLoginButton.isEnabled = !loading
        safeLoginButton.text = if (loading) {
            getString(R.string.logging_in)
        } else {
            getString(R.string.login)
        }

        safeGoogleButton?.isEnabled = !loading && !isGoogleInProgress
        safeSignUpButton?.isEnabled = !loading && !isGoogleInProgress

        tvForgotPassword.isEnabled = !loading
        tvChooseLanguage?.isEnabled = !loading
        tvTerms?.isEnabled = !loading
        tvPrivacy?.isEnabled = !loading
    }

    /**
     * Mirrors setLoading for the Google flow. It returns if any of the three buttons is unbound,
     * with the flag already set.
     */
    private fun setGoogleLoading(loading: Boolean) {
        isGoogleInProgress = loading

        val safeGoogleButton = btnGoogle ?: return
        val safeLoginButton = btnLogin ?: return
        val safeSignUpButton = btnSignUp ?: return

        safeGoogleButton.isEnabled = !loading
        safeGoogleButton.text = if (loading) {
            getString(R.string.continue_with_google_loading)
        } else {
            getString(R.string.continue_with_google)
        }

        safeLoginButton.isEnabled = !loading && !isLoginInProgress
        safeSignUpButton.isEnabled = !loading && !isLoginInProgress

        // These links follow only this flow's flag, not the login flag.
        tvForgotPassword.isEnabled = !loading
        tvChooseLanguage?.isEnabled = !loading
        tvTerms?.isEnabled = !loading
        tvPrivacy?.isEnabled = !loading
    }

    /**
     * The dialog is not gated by the loading flags. The main email field is prefilled in trimmed
     * form with the cursor at the end. A transparent window background lets the dialog layout's
     * own background show.
     */
    private fun showForgotPasswordDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_forgot_password, null)

        val etResetEmail = dialogView.findViewById<EditText>(R.id.etResetEmail)
        val btnCancelReset = dialogView.findViewById<MaterialButton>(R.id.btnCancelReset)
        val btnSendReset = dialogView.findViewById<MaterialButton>(R.id.btnSendReset)

        val previousEmail = etEmail.text?.toString()?.trim().orEmpty()
        if (previousEmail.isNotEmpty()) {
            etResetEmail.setText(previousEmail)
            etResetEmail.setSelection(previousEmail.length)
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // Listeners are attached after show; they capture this dialog and its views.
        btnCancelReset.setOnClickListener {
            dialog.dismiss()
        }

        btnSendReset.setOnClickListener {
            // Uses the same normalization and order of checks as validateAndLogin.
            val email = etResetEmail.text.toString().trim().lowercase(Locale.getDefault())

            when {
                email.isEmpty() -> {
                    etResetEmail.error = getString(R.string.enter_email)
                    etResetEmail.requestFocus()
                }

                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                    etResetEmail.error = getString(R.string.enter_valid_email)
                    etResetEmail.requestFocus()
                }

                else -> {
                    sendPasswordResetEmail(email, dialog, btnCancelReset, btnSendReset)
                }
            }
        }
    }

    /**
     * Send and Cancel are disabled while the request runs, so the link cannot be requested twice
     * from the same dialog. Both outcomes restore the buttons. On success the dialog closes and
     * ForgotPasswordSuccessActivity gets the normalized email under the reset_email extra; this
     * screen stays in the back stack.
     */
    private fun sendPasswordResetEmail(
        email: String,
        dialog: AlertDialog,
        btnCancelReset: MaterialButton,
        btnSendReset: MaterialButton
    ) {
        btnSendReset.isEnabled = false
        btnCancelReset.isEnabled = false
        btnSendReset.text = getString(R.string.sending)

        auth.sendPasswordResetEmail(email)
            .addOnSuccessListener {
                btnSendReset.isEnabled = true
                btnCancelReset.isEnabled = true
                btnSendReset.text = getString(R.string.send_reset_link)

                toast(getString(R.string.reset_email_sent))
                dialog.dismiss()

                val intent = Intent(this, ForgotPasswordSuccessActivity::class.java)
                intent.putExtra("reset_email", email)
                startActivity(intent)
            }
            .addOnFailureListener { e ->
                btnSendReset.isEnabled = true
                btnCancelReset.isEnabled = true
                btnSendReset.text = getString(R.string.send_reset_link)

                toast(mapResetPasswordError(e))
            }
    }

    /**
     * Maps known Firebase exception types to messages; any other type falls back to the generic
     * login-failed text.
     */
    private fun mapLoginError(e: Exception): String {
        return when (e) {
            is FirebaseAuthInvalidUserException -> {
                getString(R.string.no_account_found_for_email)
            }

            is FirebaseAuthInvalidCredentialsException -> {
                getString(R.string.login_invalid_email_or_password)
            }

            is FirebaseNetworkException -> {
                getString(R.string.common_check_internet_and_try_again)
            }

            is FirebaseTooManyRequestsException -> {
                getString(R.string.common_too_many_attempts_try_later)
            }

            else -> {
                getString(R.string.login_failed)
            }
        }
    }

    /**
     * The Google path has no invalid-user case; anything that is neither a network error nor rate
     * limiting gets the generic Google failure text.
     */
    private fun mapGoogleAuthError(e: Exception): String {
        return when (e) {
            is FirebaseNetworkException -> {
                getString(R.string.common_check_internet_and_try_again)
            }

            is FirebaseTooManyRequestsException -> {
                getString(R.string.google_sign_in_temporarily_blocked)
            }

            else -> {
                getString(R.string.google_sign_in_failed)
            }
        }
    }

    /**
     * Distinguishes an unknown account, network errors and rate limiting; anything else gets the
     * generic reset-failed text.
     */
    private fun mapResetPasswordError(e: Exception): String {
        return when (e) {
            is FirebaseAuthInvalidUserException -> {
                getString(R.string.no_account_found_for_email)
            }

            is FirebaseNetworkException -> {
                getString(R.string.common_check_internet_and_try_again)
            }

            is FirebaseTooManyRequestsException -> {
                getString(R.string.reset_password_too_many_requests)
            }

            else -> {
                getString(R.string.reset_password_failed)
            }
        }
    }

    /**
     * Every message on this screen uses the long toast duration.
     */
    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns false when no user is signed in or the email is blank. Otherwise it compares the
     * trimmed, lowercased email with each entry normalized the same way, so case and surrounding
     * spaces do not matter.
     */
    @Suppress("unused")
    private fun isCurrentUserAdmin(): Boolean {
        val email = auth.currentUser?.email?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        if (email.isBlank()) return false

        return adminEmails.any { it.trim().lowercase(Locale.getDefault()) == email }
    }
}
