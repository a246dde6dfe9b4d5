/*
 * Shows the about screen with the app's version name and build code, read from the package manager
 * for this package. The base context is wrapped by LanguageManager before anything else runs.
 * onCreate then sets up edge-to-edge, binds the views, pads the root for the system bars and fills
 * in the version fields. If the lookup fails, both fields show the not-available string.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    private lateinit var aboutRoot: View
    private lateinit var ivBack: ImageView
    private lateinit var tvAppVersionValue: TextView
    private lateinit var tvBuildCodeValue: TextView

    /**
     * Wrapping before super hands the activity the context that LanguageManager returns, so
     * strings such as about_not_available are resolved through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_about)

        aboutRoot = findViewById(R.id.aboutRoot)
        ivBack = findViewById(R.id.ivBack)
        tvAppVersionValue = findViewById(R.id.tvAppVersionValue)
        tvBuildCodeValue = findViewById(R.id.tvBuildCodeValue)

        // Must follow the findViewById calls, since aboutRoot is lateinit and would throw if read
        // before assignment.
        applyInsets()
        loadAppInfo()
        ivBack.setOnClickListener { finish() }
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(aboutRoot)
    }

    private fun loadAppInfo() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: getString(R.string.about_not_available)
            // On API 28 and later the long version code is used; older releases only offer the
            // deprecated int versionCode.
            val buildCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
            tvAppVersionValue.text = versionName
            tvBuildCodeValue.text = buildCode
        } catch (e: Exception) {
            tvAppVersionValue.text = getString(R.string.about_not_available)
            tvBuildCodeValue.text = getString(R.string.about_not_available)
        }
    }
}
