/*
 * Confirms that a password reset link was sent, showing the address from the reset_email extra,
 * and leads back to MainActivity. Resources come from the context given by
 * LanguageManager.wrapContext, and the root view is padded clear of the system bars.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class ForgotPasswordSuccessActivity : AppCompatActivity() {

    private lateinit var rootView: View
    private lateinit var tvSuccessSubtitle: TextView
    private lateinit var btnBackToLogin: MaterialButton

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_forgot_password_success)

        rootView = findViewById(R.id.successRoot)
        tvSuccessSubtitle = findViewById(R.id.tvSuccessSubtitle)
        btnBackToLogin = findViewById(R.id.btnBackToLogin)

        EdgeToEdgeHelper.applySystemBarInsets(rootView)

        // A missing extra gives an empty string, so the message is still formatted, just with a
        // blank address.
        val resetEmail = intent.getStringExtra("reset_email") ?: ""

        tvSuccessSubtitle.text = getString(
            R.string.reset_link_sent_message,
            resetEmail
        )

        btnBackToLogin.setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the back stack and
            // removes the activities above it, instead of starting a second copy.
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            startActivity(intent)
            finish()
        }
    }
}
