/*
 * Shows an intro screen for a customer: a title, a subtitle formatted with the shopCount extra,
 * and up to three shop names read from Firestore. onCreate reads customerId and shopCount from the
 * intent before binding views, because the texts and the query depend on them. The shop list first
 * shows a loading text and is replaced when the query finishes; an empty, blank or failed result
 * shows the same no-data message. View opens CustomerDetailActivity for the customer, Skip only
 * closes, and both end this screen.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class GlobalCustomerSplashActivity : AppCompatActivity() {

    private lateinit var rootContent: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvTopShopsTitle: TextView
    private lateinit var tvTopShops: TextView
    private lateinit var btnView: MaterialButton
    private lateinit var btnSkip: MaterialButton

    private val db by lazy { FirebaseFirestore.getInstance() }

    /**
     * Stays empty when the extra is missing, and loadTopShops and openGlobalCustomerDetails both
     * treat blank as no customer.
     */
    private var customerId: String = ""
    private var shopCount: Int = 0

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_customer_splash)

        customerId = intent.getStringExtra("customerId").orEmpty()
        shopCount = intent.getIntExtra("shopCount", 0)

        bindViews()
        bindStaticTexts()
        setupClicks()
        // This only starts the asynchronous query, so the intro animation runs while it is still
        // pending.
        loadTopShops()
        playIntroAnimation()
    }

    private fun bindViews() {
        rootContent = findViewById(R.id.rootContent)
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvTopShopsTitle = findViewById(R.id.tvTopShopsTitle)
        tvTopShops = findViewById(R.id.tvTopShops)
        btnView = findViewById(R.id.btnView)
        btnSkip = findViewById(R.id.btnSkip)
    }

    private fun bindStaticTexts() {
        tvTitle.text = getString(R.string.multi_shop_customer_title)
        tvSubtitle.text = getString(R.string.multi_shop_customer_subtitle, shopCount)
        tvTopShopsTitle.text = getString(R.string.top_shops_using_customer)
        tvTopShops.text = getString(R.string.loading_text)
    }

    private fun setupClicks() {
        btnView.setOnClickListener {
            openGlobalCustomerDetails()
        }

        btnSkip.setOnClickListener {
            finish()
        }
    }

    private fun loadTopShops() {
        if (customerId.isBlank()) {
            tvTopShops.text = getString(R.string.no_shop_data_available)
            return
        }

        // Entries are sorted newest first by updatedAtMs and capped at three, so only the three
        // most recently updated entries are read.
        db.collection("customers")
            .document(customerId)
            .collection("entries")
            .orderBy("updatedAtMs", Query.Direction.DESCENDING)
            .limit(3)
            .get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    tvTopShops.text = getString(R.string.no_shop_data_available)
                    return@addOnSuccessListener
                }

                // Names are trimmed, and blank or missing ones are dropped, so fewer than three
                // lines may appear; e.g. " A ", a missing name and "" give only "• A".
                val names = snapshot.documents
                    .mapNotNull { doc -> doc.getString("shopName")?.trim() }
                    .filter { it.isNotBlank() }

                if (names.isEmpty()) {
                    tvTopShops.text = getString(R.string.no_shop_data_available)
                } else {
                    // The prefix puts a bullet before the first name and the separator puts one
                    // before each later name, e.g. A and B become "• A" and "• B" on two lines.
                    tvTopShops.text = names.joinToString(prefix = "• ", separator = "\n• ")
                }
            }
            .addOnFailureListener {
                tvTopShops.text = getString(R.string.no_shop_data_available)
            }
    }

    private fun openGlobalCustomerDetails() {
        // Without a customer id there is nothing to open, so the button just closes the screen.
        if (customerId.isBlank()) {
            finish()
            return
        }

        val intent = Intent(this, CustomerDetailActivity::class.java).apply {
            // This shop has just saved the customer, so the detail loads its own record.
            putExtra("customerId", customerId)
        }
        startActivity(intent)
        finish()
    }

    private fun playIntroAnimation() {
        // Content starts invisible, 48 px lower and at 97% size, then eases into its laid-out
        // state over 340 ms, slowing towards the end.
        rootContent.alpha = 0f
        rootContent.translationY = 48f
        rootContent.scaleX = 0.97f
        rootContent.scaleY = 0.97f

        rootContent.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(340)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
}
