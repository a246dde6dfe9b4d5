/*
 * Shows the terms and conditions screen, pads its root by the system bar insets and closes when
 * the back icon is tapped.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class TermsConditionsActivity : AppCompatActivity() {

    private lateinit var termsRoot: View
    private lateinit var ivBack: ImageView

    /**
     * Hands the base context to LanguageManager.wrapContext before it is attached, as
     * SplashActivity does.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)

        setContentView(R.layout.activity_terms_conditions)

        termsRoot = findViewById(R.id.termsRoot)
        ivBack = findViewById(R.id.ivBack)

        // Pads the root again on every inset dispatch, so content stays clear of the status and
        // navigation bars, and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(termsRoot) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // finish returns the user to whichever screen opened this one.
        ivBack.setOnClickListener {
            finish()
        }
    }
}
