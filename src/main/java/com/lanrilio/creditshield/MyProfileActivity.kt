/*
 * Shows the signed-in user's profile by reading users/{uid} from Firestore once. onCreate binds
 * the five value views and the back button, then calls loadProfile. loadProfile's success callback
 * passes each string field through showValue. The views must be bound before loadProfile runs,
 * because its callback writes to them.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Shows the signed-in user's profile from users/{uid}: full name, shop name, mobile, e-mail and
 * city. A missing value stays a dash.
 */
class MyProfileActivity : AppCompatActivity() {

    private lateinit var myProfileRoot: View
    private lateinit var ivBack: ImageView
    private lateinit var tvFullNameValue: TextView
    private lateinit var tvShopNameValue: TextView
    private lateinit var tvMobileValue: TextView
    private lateinit var tvEmailValue: TextView
    private lateinit var tvCityValue: TextView

    /**
     * The incoming context goes through LanguageManager.wrapContext before the superclass stores
     * it, so later resource lookups here use the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_my_profile)

        myProfileRoot = findViewById(R.id.myProfileRoot)
        ivBack = findViewById(R.id.ivBack)
        tvFullNameValue = findViewById(R.id.tvFullNameValue)
        tvShopNameValue = findViewById(R.id.tvShopNameValue)
        tvMobileValue = findViewById(R.id.tvMobileValue)
        tvEmailValue = findViewById(R.id.tvEmailValue)
        tvCityValue = findViewById(R.id.tvCityValue)

        EdgeToEdgeHelper.applySystemBarInsets(myProfileRoot)
        ivBack.setOnClickListener { finish() }
        loadProfile()
    }

    private fun loadProfile() {
        // With no signed-in user the method returns before any read, and every field keeps the
        // text the layout gives it.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        // Only success is handled. If the read fails, the views keep their layout text. A missing
        // field reads as null and ends up as the dash.
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                showValue(tvFullNameValue, doc.getString("fullName"))
                showValue(tvShopNameValue, doc.getString("shopName"))
                showValue(tvMobileValue, doc.getString("mobile"))
                showValue(tvEmailValue, doc.getString("email"))
                showValue(tvCityValue, doc.getString("city"))
            }
    }

    private fun showValue(view: TextView, value: String?) {
        // orEmpty turns null into an empty string, and ifBlank replaces empty or whitespace-only
        // text with the dash string. For example, null, "" and "  " all show the dash, while
        // "Pune" shows as is.
        view.text = value.orEmpty().ifBlank { getString(R.string.dash) }
    }
}
