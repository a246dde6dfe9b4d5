/*
 * Shows the privacy policy layout edge to edge, with the base context wrapped by LanguageManager
 * and system bar insets applied to the root view. The back icon just closes the screen.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var privacyRoot: View
    private lateinit var ivBack: ImageView

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the context here, before any resources are loaded, makes the layout's strings
        // resolve through the wrapped context.
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_privacy_policy)

        privacyRoot = findViewById(R.id.privacyRoot)
        ivBack = findViewById(R.id.ivBack)

        // Insets need privacyRoot, so this call must come after setContentView and the view
        // lookups.
        applyInsets()

        ivBack.setOnClickListener {
            finish()
        }
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(privacyRoot)
    }
}
