/*
 * Covers the screens before the dashboard: splash routing, the language sheet, email login and its
 * errors, password reset, Google sign-in, sign-up validation and account creation, onboarding and
 * the profile view. setUp resets the store and marks a language as chosen so MainActivity does not
 * force the language sheet; the first-launch test clears creditshield_prefs to bring the forced
 * sheet back. Expected texts are read from resources through str(), so they follow the current
 * language. The outcome of each action is read from started intents, field errors, toasts and the
 * FirebaseAuth state.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EntryScreensTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    @Before
    fun setUp() {
        TestSupport.reset()
        // Without this, MainActivity would open the forced, non-cancellable language sheet over
        // the login form.
        LanguageManager.markLanguageChosen(context)
    }

    @After
    fun tearDown() = Locale.setDefault(Locale.ENGLISH)

    /**
     * Resolves string resources through the app context, so expected texts match the app's current
     * language.
     */
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Every screen is built up to resumed and then idled, so auth and store work started in
     * onCreate has finished before the test reads anything.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(context, type)): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        TestSupport.idle()
        return activity
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    /**
     * Pops the next intent this activity started, or returns null if it started none.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Clicks a view inside a dialog and idles, so async work started by the click finishes first.
     */
    private fun Dialog.click(id: Int) {
        findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /**
     * Creates an account and signs it out again, leaving a user that the test then signs into
     * through the login form.
     */
    private fun account(email: String, password: String = "secret123"): String {
        val uid = TestSupport.signUp(email, password).uid
        FirebaseAuth.getInstance().signOut()
        return uid
    }

    /**
     * Fills both login fields and taps login; the caller checks the outcome on the returned
     * screen.
     */
    private fun login(email: String, password: String): MainActivity {
        val main = open(MainActivity::class.java)
        main.type(R.id.etEmail, email)
        main.type(R.id.etPassword, password)
        main.click(R.id.btnLogin)
        return main
    }

    @Test
    fun splashRoutesToLoginOrToTheDashboard() {
        // With the choreographer paused, idleMainLooper advances the clock two seconds, which runs
        // the splash's delayed routing.
        ShadowChoreographer.setPaused(true)
        for (signedIn in listOf(false, true)) {
            if (signedIn) TestSupport.signUp("shop@example.com")
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            val expected = if (signedIn) DashboardActivity::class.java else MainActivity::class.java
            // Routing depends only on whether a user is signed in: login when none, the dashboard
            // otherwise.
            assertEquals(expected.name, splash.next()?.component?.className)
            assertTrue(splash.isFinishing)
        }

        // Left with back before the delay: nothing opens afterwards.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Back is pressed through the dispatcher, and the activity is destroyed before the delay
        // runs out.
        left.get().onBackPressedDispatcher.onBackPressed()
        left.pause().stop().destroy()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // No intent after the two seconds shows the pending routing was dropped with the screen.
        assertNull(left.get().next())
    }

    @Test
    fun firstLaunchForcesTheLanguageSheetAndApplyReopensLoginInThatLanguage() {
        // Clearing creditshield_prefs undoes setUp's markLanguageChosen, so the sheet is forced as
        // on a first launch.
        context.getSharedPreferences("creditshield_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        val main = open(MainActivity::class.java)

        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The forced sheet cannot be cancelled, has its own title and hides its cancel button.
        assertFalse(shadowOf(sheet).isCancelable)
        assertEquals(str(R.string.select_language_to_continue), sheet.findViewById<TextView>(R.id.tvLanguageTitle).text.toString())
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btnLanguageCancel).visibility)

        // Choosing Hindi and applying saves hi and marks the choice as made.
        sheet.click(R.id.cardLangHindi)
        sheet.click(R.id.btnLanguageApply)

        assertFalse(sheet.isShowing)
        assertEquals("hi", LanguageManager.getSavedLanguage(context))
        assertTrue(LanguageManager.hasUserChosenLanguage(context))
        assertTrue(main.isFinishing)
        val restart = main.next()!!
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // The restart uses CLEAR_TASK, so the whole task is rebuilt in the new language.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // Opening the restart intent gives Hindi resources, so the login button and the greeting
        // appear in Hindi.
        val reopened = open(MainActivity::class.java, restart)
        assertEquals("hi", reopened.resources.configuration.locales[0].language)
        assertEquals("लॉगिन", reopened.text(R.id.btnLogin))
        assertTrue("फिर से स्वागत है" in texts(reopened.findViewById(R.id.main)))
        // No new sheet on reopening: the latest dialog is still the forced one, now that a
        // language has been chosen.
        assertEquals(sheet, ShadowDialog.getLatestDialog())

        // The choose-language link opens a second, cancellable sheet with a visible cancel button.
        // Cancelling leaves hi saved.
        reopened.click(R.id.tvChooseLanguage)
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(picker !== sheet && picker.isShowing)
        assertTrue(shadowOf(picker).isCancelable)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.btnLanguageCancel).visibility)
        picker.click(R.id.btnLanguageCancel)
        assertFalse(picker.isShowing)
        assertEquals("hi", LanguageManager.getSavedLanguage(context))
    }

    @Test
    fun loginChecksItsFieldsInOrder() {
        val main = open(MainActivity::class.java)
        // Each row fills both fields and expects the error on the field that fails first: an empty
        // email, an email with no dot after the @, then a password of only spaces.
        for ((email, password, expected) in listOf(
            Triple("", "secret123", R.id.etEmail to R.string.enter_email),
            Triple("shop@example", "secret123", R.id.etEmail to R.string.enter_valid_email),
            Triple("shop@example.com", "  ", R.id.etPassword to R.string.enter_password)
        )) {
            main.type(R.id.etEmail, email)
            main.type(R.id.etPassword, password)
            main.click(R.id.btnLogin)
            assertEquals(str(expected.second), main.error(expected.first))
            // Refused input starts no screen.
            assertNull(main.next())
        }
        // Nothing was signed in by any of the refused attempts.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun wrongPasswordAndUnknownEmailToastTheirMessages() {
        account("shop@example.com")

        // A wrong password shows the combined invalid-email-or-password toast, and the login
        // button is enabled again.
        val wrong = login("shop@example.com", "nope123")
        assertEquals(str(R.string.login_invalid_email_or_password), ShadowToast.getTextOfLatestToast())
        assertTrue(wrong.findViewById<View>(R.id.btnLogin).isEnabled)

        // An email with no account gets its own message.
        val unknown = login("other@example.com", "secret123")
        assertEquals(str(R.string.no_account_found_for_email), ShadowToast.getTextOfLatestToast())
        // This is null only if neither screen started anything.
        assertNull(wrong.next() ?: unknown.next())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun rightPasswordOpensTheDashboard() {
        val uid = account("shop@example.com")
        TestSupport.seed("users/$uid", mapOf("fullName" to "Ravi", "mobile" to "9876543210", "shopName" to "Ravi Stores",
            "city" to "Pune", "profileCompleted" to true, "termsAccepted" to true))

        val main = login(" Shop@Example.com ", "secret123")

        assertEquals(DashboardActivity::class.java.name, main.next()?.component?.className)
        assertTrue(main.isFinishing)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
    }

    @Test
    fun accountWithoutAProfileDocumentIsSignedOutAgain() {
        account("shop@example.com")
        // A trial-start key is planted in AppSettings to check that the failed login clears it.
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putLong("trial_start_ms_x", 1L).commit()

        // account() gives this user no users document, so login finds no profile, signs out and
        // stays on the login screen.
        val main = login("shop@example.com", "secret123")

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(main.next())
        assertFalse(main.isFinishing)
        assertTrue(main.findViewById<View>(R.id.btnLogin).isEnabled)
        // All of AppSettings is emptied, not only the planted key.
        assertTrue(context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).all.isEmpty())

        // The rebuilt screen still signs in.
        val uid = account("good@example.com")
        TestSupport.seed("users/$uid", mapOf("profileCompleted" to true, "termsAccepted" to true))
        main.type(R.id.etEmail, "good@example.com")
        main.type(R.id.etPassword, "secret123")
        assertEquals(DashboardActivity::class.java.name, main.click(R.id.btnLogin)?.component?.className)
    }

    @Test
    fun forgotPasswordSendsTheResetAndTheSuccessScreenReturnsToLogin() {
        account("shop@example.com")
        val main = open(MainActivity::class.java)
        // Typed with capitals, and the reset dialog copies it exactly as typed.
        main.type(R.id.etEmail, "Shop@Example.com")
        main.click(R.id.tvForgotPassword)
        val dialog = ShadowDialog.getLatestDialog()
        val resetEmail = dialog.findViewById<EditText>(R.id.etResetEmail)
        assertEquals("Shop@Example.com", resetEmail.text.toString())

        dialog.click(R.id.btnSendReset)

        assertEquals(str(R.string.reset_email_sent), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        // After the mail is sent, the success screen is started while login stays open beneath it.
        val success = main.next()!!
        assertEquals(ForgotPasswordSuccessActivity::class.java.name, success.component?.className)
        assertFalse(main.isFinishing)

        val screen = open(ForgotPasswordSuccessActivity::class.java, success)
        // The success screen shows the address lower-cased.
        assertEquals(str(R.string.reset_link_sent_message, "shop@example.com"), screen.text(R.id.tvSuccessSubtitle))
        screen.click(R.id.btnBackToLogin)
        val back = screen.next()!!
        assertEquals(MainActivity::class.java.name, back.component?.className)
        // Back to login uses CLEAR_TOP, so it returns to the existing login screen instead of
        // stacking another one.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun forgotPasswordRefusesAnUnknownAndAnEmptyEmail() {
        val main = open(MainActivity::class.java)
        main.click(R.id.tvForgotPassword)
        val dialog = ShadowDialog.getLatestDialog()
        val resetEmail = dialog.findViewById<EditText>(R.id.etResetEmail)

        // An empty email is caught on the field before any request is made, so no toast appears.
        dialog.click(R.id.btnSendReset)
        assertEquals(str(R.string.enter_email), resetEmail.error?.toString())
        assertNull(ShadowToast.getTextOfLatestToast())

        resetEmail.setText("nobody@example.com")
        dialog.click(R.id.btnSendReset)
        assertEquals(str(R.string.no_account_found_for_email), ShadowToast.getTextOfLatestToast())
        // An unknown address keeps the dialog open and re-enables the send button for another try.
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<View>(R.id.btnSendReset).isEnabled)
        assertNull(main.next())
    }

    @Test
    fun googleButtonToastsThatSignInIsNotReady() {
        val main = open(MainActivity::class.java)
        main.click(R.id.btnGoogle)

        // The toast arrives asynchronously, so the test polls for up to ten seconds of real time,
        // idling the main looper each round.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            TestSupport.idle()
        }

        assertEquals(str(R.string.google_sign_in_not_ready), ShadowToast.getTextOfLatestToast())
        assertTrue(main.findViewById<View>(R.id.btnGoogle).isEnabled)
        assertFalse(main.isFinishing)
        assertNull(main.next())
    }

    /**
     * Fills every sign-up field with valid values. The mobile is typed with +91 and spaces, and
     * the email with capitals.
     */
    private fun fillSignUp(screen: Activity, email: String = "Shop@Example.com") {
        screen.type(R.id.etFullName, "Ravi Kumar")
        screen.type(R.id.etMobile, "+91 98765 43210")
        screen.type(R.id.etEmail, email)
        screen.type(R.id.etPassword, "secret123")
        screen.type(R.id.etShopName, "Ravi Stores")
        screen.type(R.id.etCity, "Pune")
        screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
    }

    @Test
    fun signUpChecksEachField() {
        val main = open(MainActivity::class.java)
        main.click(R.id.btnSignUp)
        val screen = open(SignUpActivity::class.java, main.next()!!)

        // Each row refills the whole valid form and breaks one field, so the expected error can
        // only come from that field. For example, 98765 4321 has nine digits.
        for ((field, value, message) in listOf(
            Triple(R.id.etFullName, "", R.string.enter_full_name),
            Triple(R.id.etFullName, "R", R.string.signup_enter_valid_name),
            Triple(R.id.etMobile, "98765 4321", R.string.enter_valid_mobile_10_digits),
            Triple(R.id.etEmail, "", R.string.enter_email),
            Triple(R.id.etEmail, "shop@", R.string.enter_valid_email),
            Triple(R.id.etPassword, "", R.string.enter_password),
            Triple(R.id.etPassword, "12345", R.string.password_min_6),
            Triple(R.id.etShopName, "", R.string.enter_shop_name),
            Triple(R.id.etShopName, "R", R.string.signup_enter_valid_shop_name),
            Triple(R.id.etCity, " ", R.string.enter_city),
            Triple(R.id.etCity, "P", R.string.signup_enter_valid_city)
        )) {
            fillSignUp(screen)
            screen.type(field, value)
            screen.click(R.id.btnCreateAccount)
            assertEquals(str(message), screen.error(field))
        }
        // With every field valid, an unticked terms box is the only refusal left, and it shows as
        // a toast rather than a field error.
        fillSignUp(screen)
        screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = false
        screen.click(R.id.btnCreateAccount)
        assertEquals(str(R.string.accept_terms_first), ShadowToast.getTextOfLatestToast())

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(screen.next())
    }

    @Test
    fun validSignUpCreatesTheAccountWithANinetyDayTrialAndOpensOnboarding() {
        // A valid form both creates the auth account and writes the users document.
        val screen = open(SignUpActivity::class.java)
        fillSignUp(screen)
        screen.click(R.id.btnCreateAccount)

        assertEquals(str(R.string.account_created_successfully), ShadowToast.getTextOfLatestToast())
        val user = FirebaseAuth.getInstance().currentUser!!
        // The account email is stored lower-cased.
        assertEquals("shop@example.com", user.email)
        val doc = TestSupport.doc("users/${user.uid}")
        assertEquals("Ravi Kumar", doc.getString("fullName"))
        // +91 98765 43210 is stored as the ten digits 9876543210.
        assertEquals("9876543210", doc.getString("mobile"))
        assertEquals("Ravi Stores", doc.getString("shopName"))
        assertEquals("Pune", doc.getString("city"))
        assertEquals("manual", doc.getString("signupMethod"))
        assertEquals("trial", doc.getString("subscriptionStatus"))
        assertEquals(true, doc.getBoolean("isPremium"))
        assertEquals(true, doc.getBoolean("profileCompleted"))
        // The trial spans exactly 90 days, and the subscription end equals the trial end.
        assertEquals(90 * day, doc.getLong("trialEndMs")!! - doc.getLong("trialStartMs")!!)
        assertEquals(doc.getLong("trialEndMs"), doc.getLong("subscriptionEndMs"))
        assertNotNull(doc.getTimestamp("createdAt"))
        assertEquals(OnboardingActivity::class.java.name, screen.next()?.component?.className)
        assertTrue(screen.isFinishing)
        // The helper reads the new trial from the context alone as 90 days left.
        assertEquals(90, PremiumAccessHelper.getTrialDaysLeft(context))
    }

    @Test
    fun signUpWithAnEmailAlreadyUsedToasts() {
        account("shop@example.com")
        val screen = open(SignUpActivity::class.java)
        fillSignUp(screen)
        screen.click(R.id.btnCreateAccount)

        assertEquals(str(R.string.signup_email_already_exists), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(screen.next())
        // The failed attempt leaves nobody signed in and re-enables the create button.
        assertTrue(screen.findViewById<View>(R.id.btnCreateAccount).isEnabled)
    }

    @Test
    fun onboardingNextPagesToStartNowAndFinishingOpensTheDashboard() {
        // onboarding_done in app_prefs records that onboarding was finished or skipped.
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val pager = open(OnboardingActivity::class.java)
        val next = pager.findViewById<TextView>(R.id.btnNext)
        // Three Next taps reach the page whose button reads Start now, without finishing or saving
        // the flag.
        repeat(3) {
            assertEquals(str(R.string.next), next.text.toString())
            pager.click(R.id.btnNext)
        }
        assertEquals(str(R.string.start_now), next.text.toString())
        assertNull(pager.next())
        assertFalse(prefs.getBoolean("onboarding_done", false))

        // The fourth tap finishes onboarding: the dashboard opens and onboarding_done is saved.
        pager.click(R.id.btnNext)
        assertEquals(DashboardActivity::class.java.name, pager.next()?.component?.className)
        assertTrue(pager.isFinishing)
        assertTrue(prefs.getBoolean("onboarding_done", false))

        // Clearing app_prefs lets Skip be checked the same way from a fresh start.
        prefs.edit().clear().commit()
        val skipped = open(OnboardingActivity::class.java)
        skipped.click(R.id.btnSkip)
        assertEquals(DashboardActivity::class.java.name, skipped.next()?.component?.className)
        assertTrue(skipped.isFinishing)
        assertTrue(prefs.getBoolean("onboarding_done", false))
    }

    @Test
    fun googleAccountCompletesItsProfileOnSignUp() {
        // The claims the ID token carries, encoded as base64url without padding or line breaks.
        val claims = """{"sub":"1234","email":"ravi@gmail.com","name":"Ravi Kumar"}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The Google credential is signed in before MainActivity opens, so the screen finds a
        // Google user without a profile and sends it to complete sign-up.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30.$payload.sig", null))
        TestSupport.idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        val main = open(MainActivity::class.java)
        val completion = main.next()!!
        assertEquals(SignUpActivity::class.java.name, completion.component?.className)
        // The is_google_signup extra switches SignUpActivity into its completion mode.
        assertTrue(completion.getBooleanExtra("is_google_signup", false))

        // The completion form is prefilled from the token's name and email. It locks the email,
        // hides the password card and relabels the button.
        val screen = open(SignUpActivity::class.java, completion)
        assertEquals("Ravi Kumar", screen.text(R.id.etFullName))
        assertEquals("ravi@gmail.com", screen.text(R.id.etEmail))
        assertFalse(screen.findViewById<View>(R.id.etEmail).isEnabled)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cardPassword).visibility)
        assertEquals(str(R.string.complete_account), screen.text(R.id.btnCreateAccount))

        // Only the fields the token cannot supply are filled before submitting.
        screen.type(R.id.etMobile, "9876543210")
        screen.type(R.id.etShopName, "Ravi Stores")
        screen.type(R.id.etCity, "Pune")
        screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        screen.click(R.id.btnCreateAccount)

        assertEquals(str(R.string.profile_completed_successfully), ShadowToast.getTextOfLatestToast())
        val doc = TestSupport.doc("users/$uid")
        // The completed document records the google signup method and starts the same trial as a
        // manual sign-up.
        assertEquals("google", doc.getString("signupMethod"))
        assertEquals("ravi@gmail.com", doc.getString("email"))
        assertEquals("9876543210", doc.getString("mobile"))
        assertEquals("trial", doc.getString("subscriptionStatus"))
        assertEquals(OnboardingActivity::class.java.name, screen.next()?.component?.className)
    }

    @Test
    fun myProfileShowsTheSignedInUsersProfile() {
        val uid = TestSupport.signUp("shop@example.com").uid
        TestSupport.seed("users/$uid", mapOf("fullName" to "Ravi Kumar", "shopName" to "Ravi Stores",
            "mobile" to "9876543210", "email" to "shop@example.com", "city" to "Pune"))

        val screen = open(MyProfileActivity::class.java)

        // Each profile field from the users document lands in its own value view, in order: name,
        // shop, mobile, email, city.
        assertEquals(listOf("Ravi Kumar", "Ravi Stores", "9876543210", "shop@example.com", "Pune"),
            listOf(R.id.tvFullNameValue, R.id.tvShopNameValue, R.id.tvMobileValue, R.id.tvEmailValue, R.id.tvCityValue).map { screen.text(it) })
        // The back arrow finishes the profile screen.
        screen.click(R.id.ivBack)
        assertTrue(screen.isFinishing)
    }
}
