package com.lanrilio.creditshield

import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerLedgerItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.firestore.Query

// This file shows part 2 of 8 of CustomerDetailActivity. This part sets up the header scroll
// parallax, loads the customer from the intent or from Firestore, and loads the ledger transactions.
// Members used here that are declared in other parts:
// private val auth: FirebaseAuth
// private val db: FirebaseFirestore
// private fun loadShopkeeperDetails(customerId: String)
// private fun bindDataToUi(animateAmount: Boolean)
// private fun bindLedgerSummary(items: List<CustomerLedgerItem>, animateAmount: Boolean)
// private fun updateGlobalBalanceVisuals(balance: Double, animateAmount: Boolean)
// private fun updateQuickContactButtons()
// private fun playIntroAnimationIfNeeded()
// private fun toast(message: String)
class CustomerDetailActivity : AppCompatActivity() {

    private var customerNameValue: String = ""
    private var mobileValue: String = ""
    private var professionValue: String = ""
    private var professionKeyValue: String = ""
    private var dueAmountValue: Double = 0.0
    private var lastVisitDateValue: String = ""
    private var photoUriValue: String = ""
    private var entryOwnerUid: String = ""

    private lateinit var detailRoot: NestedScrollView
    private lateinit var layoutContent: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var cardHeroHeader: MaterialCardView
    private lateinit var btnAddEntry: MaterialCardView
    private lateinit var btnEditCustomer: MaterialButton
    private lateinit var btnDeleteCustomer: MaterialButton
    private lateinit var layoutEmptyTransactions: LinearLayout
    private lateinit var rvTransactions: RecyclerView
    private lateinit var ledgerAdapter: CustomerLedgerAdapter

    private fun setupHeaderParallax() {
        detailRoot.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            val y = scrollY.toFloat()
            val radius = 2600f

            // The upward shift has no cap and grows by 0.18 px per scrolled px, so scrollY 500
            // moves the header up 90 px.
            val translateProgress = 0.18f * y
            // The shrink is capped at 6%, which is reached at scrollY 156 (156 / 2600 = 0.06).
            // Past that the header stays at 94% size. At scrollY 100 it is 1 - 0.0385 ≈ 0.96.
            val scaleProgress = minOf(0.06f, y / radius)

            cardHeroHeader.translationY = -translateProgress
            cardHeroHeader.scaleX = 1f - scaleProgress
            cardHeroHeader.scaleY = 1f - scaleProgress
        }
    }

    private fun loadFromIntentForGlobal() {
        progressBar.visibility = View.GONE
        layoutContent.visibility = View.VISIBLE

        customerNameValue = intent.getStringExtra("customerName").orEmpty()
        mobileValue = intent.getStringExtra("mobile").orEmpty()
        professionValue = intent.getStringExtra("profession").orEmpty()
        professionKeyValue = intent.getStringExtra("professionKey").orEmpty()
        dueAmountValue = intent.getDoubleExtra("dueAmount", 0.0)
        lastVisitDateValue = intent.getStringExtra("lastVisitDate").orEmpty()
        photoUriValue = intent.getStringExtra("photoUri").orEmpty()

        bindDataToUi(animateAmount = false)
        // This path never fetches the ledger, so the summary and balance are bound as empty and
        // zero.
        bindLedgerSummary(emptyList(), animateAmount = false)
        updateGlobalBalanceVisuals(0.0, animateAmount = false)

        val currentUid = auth.currentUser?.uid.orEmpty()
        // A blank owner uid never counts as owned, so an empty current uid (no signed-in user)
        // cannot match it.
        val relatedEntryOwned = entryOwnerUid.isNotBlank() && entryOwnerUid == currentUid

        btnEditCustomer.visibility = if (relatedEntryOwned) View.VISIBLE else View.GONE
        btnDeleteCustomer.visibility = if (relatedEntryOwned) View.VISIBLE else View.GONE
        btnAddEntry.visibility = if (relatedEntryOwned) View.VISIBLE else View.GONE

        updateQuickContactButtons()
        playIntroAnimationIfNeeded()
    }

    private fun loadCustomerDetail(customerId: String) {
        Log.e("PROF_TEST", "STEP_1 loadCustomerDetail entered, customerId=$customerId")

        val uid = auth.currentUser?.uid
        // The customer path is scoped under the signed-in user's uid, so without one the screen
        // closes before any query.
        if (uid.isNullOrBlank()) {
            toast(getString(R.string.user_not_logged_in))
            finish()
            return
        }

        // The spinner replaces the content until the read succeeds or fails.
        progressBar.visibility = View.VISIBLE
        layoutContent.visibility = View.GONE

        db.collection("users")
            .document(uid)
            .collection("my_customers")
            .document(customerId)
            .get()
            .addOnSuccessListener { doc ->
                progressBar.visibility = View.GONE

                if (!doc.exists()) {
                    toast(getString(R.string.customer_not_found))
                    finish()
                    return@addOnSuccessListener
                }

                customerNameValue = doc.getString("customerName").orEmpty()
                mobileValue = doc.getString("mobile").orEmpty()
                professionValue = doc.getString("profession").orEmpty()
                professionKeyValue = doc.getString("professionKey").orEmpty()
                dueAmountValue = doc.getDouble("dueAmount") ?: 0.0
                lastVisitDateValue = doc.getString("lastVisitDate").orEmpty()
                photoUriValue = doc.getString("photoUri").orEmpty()

                Log.d("PROF_TEST", "customerId = $customerId")
                Log.d("PROF_TEST", "profession = $professionValue")
                Log.d("PROF_TEST", "professionKey = $professionKeyValue")

                bindDataToUi(animateAmount = false)
                updateGlobalBalanceVisuals(0.0, animateAmount = false)

                // The document was read from the current user's own collection, so edit and delete
                // are shown without an owner check.
                btnEditCustomer.visibility = View.VISIBLE
                btnDeleteCustomer.visibility = View.VISIBLE
                layoutContent.visibility = View.VISIBLE
                updateQuickContactButtons()
                playIntroAnimationIfNeeded()

                // The ledger is requested only after the customer document exists.
                loadLedgerTransactions(uid, customerId)
                loadShopkeeperDetails(customerId)
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                // The error's own message is preferred. The generic string is used only when it
                // has none.
                toast(error.message ?: getString(R.string.failed_to_load_customer))
                finish()
            }
    }

    private fun loadLedgerTransactions(uid: String, customerId: String) {
        db.collection("users")
            .document(uid)
            .collection("my_customers")
            .document(customerId)
            .collection("ledger")
            .orderBy("createdAtMs", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                val items = result.documents.map { doc ->
                    CustomerLedgerItem(
                        id = doc.id,
                        type = doc.getString("type").orEmpty(),
                        amount = doc.getDouble("amount") ?: 0.0,
                        note = doc.getString("note").orEmpty(),
                        createdAtMs = doc.getLong("createdAtMs") ?: 0L,
                        balanceAfter = doc.getDouble("balanceAfter") ?: 0.0
                    )
                }

                ledgerAdapter.replaceAll(items)
                bindLedgerSummary(items, animateAmount = true)

                // Exactly one of the empty placeholder and the list is visible.
                val isEmpty = items.isEmpty()
                layoutEmptyTransactions.visibility = if (isEmpty) View.VISIBLE else View.GONE
                rvTransactions.visibility = if (isEmpty) View.GONE else View.VISIBLE

                if (!isEmpty) {
                    // The list starts transparent and 20 px lower, then settles over 280 ms. This
                    // only happens when there are rows.
                    rvTransactions.alpha = 0f
                    rvTransactions.translationY = 20f
                    rvTransactions.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(280)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }
            }
            .addOnFailureListener {
                // A failed ledger read shows the empty state with no message and leaves the
                // customer details in place.
                bindLedgerSummary(emptyList(), animateAmount = false)
                layoutEmptyTransactions.visibility = View.VISIBLE
                rvTransactions.visibility = View.GONE
            }
    }

}
