/*
 * Shows the refund policy screen edge to edge, passes its root view to EdgeToEdgeHelper for system
 * bar insets, and closes when the back icon is tapped.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class RefundPolicyActivity : AppCompatActivity() {

    private lateinit var refundRoot: View
    private lateinit var ivBack: ImageView

    /**
     * Runs before onCreate, so the layout and strings load through the context returned by
     * LanguageManager.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_refund_policy)

        refundRoot = findViewById(R.id.refundRoot)
        ivBack = findViewById(R.id.ivBack)

        // Must follow the findViewById calls, because refundRoot is lateinit and reading it
        // earlier throws.
        applyInsets()
        ivBack.setOnClickListener { finish() }
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(refundRoot)
    }
}
