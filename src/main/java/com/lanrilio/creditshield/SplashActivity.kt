/*
 * Runs the splash screen. It fades in the logo and texts and staggers three bottom dots. After
 * 1600 ms it opens DashboardActivity when FirebaseAuth reports a signed-in user, or MainActivity
 * otherwise, and then finishes itself. The route is posted on routeHandler, which onDestroy
 * clears, and hasNavigated lets routeNext act only once.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

class SplashActivity : AppCompatActivity() {

    private val splashDelayMs = 1600L
    /**
     * Set by the first routeNext call, so any later call returns at once without starting a second
     * activity.
     */
    private var hasNavigated = false

    /**
     * Posts the delayed route, so onDestroy can drop it when the user leaves the splash first.
     */
    private val routeHandler = Handler(Looper.getMainLooper())

    private lateinit var splashRoot: View
    private lateinit var ivLogo: ImageView
    private lateinit var tvAppName: TextView
    private lateinit var tvTagline: TextView
    private lateinit var layoutBottom: LinearLayout

    /**
     * Hands the base context to LanguageManager.wrapContext before the superclass attaches it, so
     * resources loaded later in onCreate come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)

        setContentView(R.layout.activity_splash)

        splashRoot = findViewById(R.id.splashRoot)
        ivLogo = findViewById(R.id.ivLogo)
        tvAppName = findViewById(R.id.tvAppName)
        tvTagline = findViewById(R.id.tvTagline)
        layoutBottom = findViewById(R.id.layoutBottom)

        // Runs after the findViewById calls, because splashRoot must already be assigned here.
        EdgeToEdgeHelper.applySystemBarInsets(splashRoot)
        startIntroAnimation()
        startDotAnimation()

        // The lambda runs on the main thread once splashDelayMs has passed, unless onDestroy
        // removes it first.
        routeHandler.postDelayed(
            { routeNext() },
            splashDelayMs
        )
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on routeHandler, so routeNext
        // cannot start a new screen after the splash is destroyed.
        routeHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun startIntroAnimation() {
        val fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in).apply {
            duration = 700L
        }

        // fade_in is loaded twice so each instance can keep its own duration; tvAppName and
        // tvTagline share slowFade and so fade together.
        val slowFade = AnimationUtils.loadAnimation(this, android.R.anim.fade_in).apply {
            duration = 1000L
        }

        ivLogo.startAnimation(fadeIn)
        tvAppName.startAnimation(slowFade)
        tvTagline.startAnimation(slowFade)
    }

    private fun routeNext() {
        if (hasNavigated) return
        hasNavigated = true

        // The signed-in check happens when the delay ends, not during onCreate.
        val nextIntent = if (FirebaseAuth.getInstance().currentUser != null) {
            Intent(this, DashboardActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }

        startActivity(nextIntent)
        finish()

        // Called after startActivity and finish, so this transition is a fade instead of the
        // default one.
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }

    private fun startDotAnimation() {
        // Needs at least three children; with fewer, no dot animates, and any children after the
        // third are left alone.
        if (layoutBottom.childCount < 3) return

        val dot1 = layoutBottom.getChildAt(0)
        val dot2 = layoutBottom.getChildAt(1)
        val dot3 = layoutBottom.getChildAt(2)

        // Each dot gets its own Animation instance so its timing is separate; the dots start at 0,
        // 150 and 300 ms.
        val anim1 = AnimationUtils.loadAnimation(this, R.anim.dot_anim)
        val anim2 = AnimationUtils.loadAnimation(this, R.anim.dot_anim)
        val anim3 = AnimationUtils.loadAnimation(this, R.anim.dot_anim)

        dot1.startAnimation(anim1)

        Handler(Looper.getMainLooper()).postDelayed({
            dot2.startAnimation(anim2)
        }, 150L)

        Handler(Looper.getMainLooper()).postDelayed({
            dot3.startAnimation(anim3)
        }, 300L)
    }
}
