package com.lanrilio.creditshield

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.firestore.FieldValue

/**
 * Part of the customer detail screen. This section covers the add-transaction sheet,
 * saving ledger entries with their balance updates, the dialer and WhatsApp shortcuts,
 * the edit and delete flows, and the full-screen photo preview.
 *
 * Members used here but declared in other parts of the class:
 * private val auth: FirebaseAuth
 * private val db: FirebaseFirestore
 * private val functions: FirebaseFunctions
 * private fun loadLedgerTransactions(uid: String, customerId: String)
 * private fun loadShopkeeperDetails(customerId: String)
 * private fun updateBalanceVisuals(balance: Double, animateAmount: Boolean)
 * private fun toast(message: String)
 */
class CustomerDetailActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var btnDeleteCustomer: MaterialButton
    private var sourceIsGlobal: Boolean = false

    private var customerId: String = ""
    private var customerNameValue: String = ""
    private var dueAmountValue: Double = 0.0
    private var mobileValue: String = ""
    private var professionValue: String = ""
    private var professionKeyValue: String = ""
    private var lastVisitDateValue: String = ""
    private var photoUriValue: String = ""

    private fun showTxnDialog(type: String) {
        // Customers opened from the global source cannot receive new transactions from this
        // screen.
        if (sourceIsGlobal) return
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_add_customer_txn, null)
        sheet.setContentView(view)
        sheet.setCancelable(true)

        val cardTxnIcon = view.findViewById<MaterialCardView>(R.id.cardTxnIcon)
        val ivTxnIcon = view.findViewById<ImageView>(R.id.ivTxnIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvTxnDialogTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvTxnDialogSubtitle)
        val etAmount = view.findViewById<EditText>(R.id.etTxnAmount)
        val etNote = view.findViewById<EditText>(R.id.etTxnNote)
        val btnCancel = view.findViewById<MaterialButton>(R.id.btnTxnCancel)
        val btnSave = view.findViewById<MaterialButton>(R.id.btnTxnSave)

        // Any type other than "credit" gets the payment styling, and it takes the subtraction
        // branch when saved.
        if (type == "credit") {
            tvTitle.text = getString(R.string.add_udhaar)
            tvSubtitle.text = getString(R.string.add_udhaar_subtitle)
            cardTxnIcon.setCardBackgroundColor(ContextCompat.getColor(this, R.color.danger_soft))
            cardTxnIcon.strokeColor = ContextCompat.getColor(this, R.color.danger_border)
            ivTxnIcon.setImageResource(android.R.drawable.ic_input_add)
            ivTxnIcon.setColorFilter(ContextCompat.getColor(this, R.color.danger))
            btnSave.text = getString(R.string.save)
            btnSave.backgroundTintList = ContextCompat.getColorStateList(this, R.color.danger)
        } else {
            tvTitle.text = getString(R.string.receive_payment)
            tvSubtitle.text = getString(R.string.receive_payment_subtitle)
            cardTxnIcon.setCardBackgroundColor(ContextCompat.getColor(this, R.color.success_soft))
            cardTxnIcon.strokeColor = ContextCompat.getColor(this, R.color.success)
            ivTxnIcon.setImageResource(android.R.drawable.ic_menu_save)
            ivTxnIcon.setColorFilter(ContextCompat.getColor(this, R.color.success_dark))
            btnSave.text = getString(R.string.save)
            btnSave.backgroundTintList = ContextCompat.getColorStateList(this, R.color.success)
        }

        btnCancel.setOnClickListener { sheet.dismiss() }

        btnSave.setOnClickListener {
            val amountText = etAmount.text.toString().trim()
            val noteText = etNote.text.toString().trim()
            val amount = amountText.toDoubleOrNull()

            if (amount == null || amount <= 0.0) {
                etAmount.error = getString(R.string.enter_valid_amount)
                etAmount.requestFocus()
                return@setOnClickListener
            }

            // Only "debit" is capped at the current due amount, so a payment never takes the
            // balance below zero. For example, with 500 due, a payment of 600 is rejected.
            if (type == "debit" && amount > dueAmountValue) {
                etAmount.error = getString(R.string.payment_exceeds_due)
                etAmount.requestFocus()
                return@setOnClickListener
            }

            saveLedgerTransaction(type, amount, noteText, sheet)
        }

        sheet.show()
    }

    private fun saveLedgerTransaction(type: String, amount: Double, note: String, sheet: Dialog) {
        val user = auth.currentUser
        val shopkeeperUid = user?.uid

        if (shopkeeperUid.isNullOrBlank()) {
            toast(getString(R.string.user_not_logged_in))
            return
        }

        // The new balance comes from the cached dueAmountValue, not from a fresh read. For
        // example, with 500 due, a credit of 200 gives 700 and a debit of 200 gives 300.
        val newBalance = if (type == "credit") {
            dueAmountValue + amount
        } else {
            dueAmountValue - amount
        }

        progressBar.visibility = View.VISIBLE

        // createdAt becomes a server timestamp only when committed. createdAtMs is the device
        // clock and has a value right away. balanceAfter keeps the running balance for each entry.
        val ledgerData = hashMapOf<String, Any>(
            "type" to type,
            "amount" to amount,
            "note" to note,
            "createdAt" to FieldValue.serverTimestamp(),
            "createdAtMs" to System.currentTimeMillis(),
            "balanceAfter" to newBalance,
            "customerId" to customerId,
            "ownerUid" to shopkeeperUid
        )

        // The writes run in sequence: the ledger entry, then the shopkeeper's customer record,
        // then the mirror under customers/{customerId}/entries/{uid}. All three carry the same
        // newBalance. Firestore update() fails if the target document does not exist.
        db.collection("users")
            .document(shopkeeperUid)
            .collection("my_customers")
            .document(customerId)
            .collection("ledger")
            .document()
            .set(ledgerData)
            .continueWithTask {
                db.collection("users")
                    .document(shopkeeperUid)
                    .collection("my_customers")
                    .document(customerId)
                    .update(
                        mapOf(
                            "dueAmount" to newBalance,
                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to System.currentTimeMillis()
                        )
                    )
            }
            .continueWithTask {
                db.collection("customers")
                    .document(customerId)
                    .collection("entries")
                    .document(shopkeeperUid)
                    .update(
                        mapOf<String, Any>(
                            "dueAmount" to newBalance,
                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to System.currentTimeMillis(),
                            "customerName" to customerNameValue,
                            "savedCustomerName" to customerNameValue
                        )
                    )
            }
            .addOnSuccessListener {
                progressBar.visibility = View.GONE
                // The cached balance changes only after every write succeeds. If the save fails,
                // the next attempt still starts from the old value.
                dueAmountValue = newBalance
                updateBalanceVisuals(newBalance, true)
                sheet.dismiss()
                // Both lists are reloaded so the new entry and the mirrored totals come from
                // Firestore.
                loadLedgerTransactions(shopkeeperUid, customerId)
                loadShopkeeperDetails(customerId)
                toast(
                    if (type == "credit") {
                        getString(R.string.udhaar_added_success)
                    } else {
                        getString(R.string.payment_received_success)
                    }
                )
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                toast(error.message ?: getString(R.string.transaction_save_failed))
            }
    }

    private fun openDialer() {
        if (mobileValue.isBlank()) {
            toast(getString(R.string.mobile_not_available))
            return
        }

        val intent = Intent(Intent.ACTION_DIAL).apply {
            // ACTION_DIAL only fills in the dialer and does not place the call, so no call
            // permission is needed.
            data = Uri.parse("tel:${mobileValue.trim()}")
        }
        startActivity(intent)
    }

    private fun openWhatsApp() {
        if (mobileValue.isBlank()) {
            toast(getString(R.string.mobile_not_available))
            return
        }

        // wa.me expects digits only. For example, "+1 (555) 010-2030" becomes "15550102030". A
        // number made only of symbols becomes empty and is rejected.
        val cleaned = mobileValue.filter { it.isDigit() }
        if (cleaned.isBlank()) {
            toast(getString(R.string.valid_mobile_not_found))
            return
        }

        val uri = Uri.parse("https://wa.me/$cleaned")
        val whatsappIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Restricting the intent to the WhatsApp package throws ActivityNotFoundException when
            // WhatsApp is not installed. The fallback then lets any handler, such as a browser,
            // open the link.
            setPackage("com.whatsapp")
        }

        try {
            startActivity(whatsappIntent)
        } catch (e: ActivityNotFoundException) {
            val fallback = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(fallback)
            } catch (_: Exception) {
                toast(getString(R.string.whatsapp_open_failed))
            }
        }
    }

    private fun openEditScreen() {
        val intent = Intent(this, AddCustomerActivity::class.java).apply {
            putExtra("isEditMode", true)
            putExtra("customerId", customerId)
            putExtra("customerName", customerNameValue)
            putExtra("mobile", mobileValue)
            putExtra("profession", professionValue)
            putExtra("professionKey", professionKeyValue)
            // The due amount is passed as a String, so the edit screen has to parse it back.
            putExtra("dueAmount", dueAmountValue.toString())
            putExtra("lastVisitDate", lastVisitDateValue)
            putExtra("photoUri", photoUriValue)
        }
        startActivity(intent)
    }

    private fun confirmDeleteCustomer() {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_delete_customer, null)
        sheet.setContentView(view)

        val btnCancel = view.findViewById<MaterialButton>(R.id.btnDeleteCustomerCancel)
        val btnDelete = view.findViewById<MaterialButton>(R.id.btnDeleteCustomerConfirm)

        btnCancel.setOnClickListener { sheet.dismiss() }

        btnDelete.setOnClickListener {
            // The sheet closes first, and progress then shows on the activity while the delete
            // runs.
            sheet.dismiss()
            deleteCustomer()
        }

        sheet.show()
    }

    private fun deleteCustomer() {
        val user = auth.currentUser

        if (user == null) {
            toast(getString(R.string.user_not_logged_in))
            return
        }

        Log.d("CustomerDetail", "delete uid = ${user.uid}")
        Log.d("CustomerDetail", "delete email = ${user.email}")

        progressBar.visibility = View.VISIBLE
        // The delete button stays disabled until the call finishes, so repeated taps cannot start
        // another cascade.
        btnDeleteCustomer.isEnabled = false

        // Forcing a token refresh means the callable gets a current ID token. If the refresh
        // fails, the function is never called.
        user.getIdToken(true)
            .addOnSuccessListener {
                val data = hashMapOf("customerId" to customerId)

                functions
                    .getHttpsCallable("deleteCustomerCascade")
                    .call(data)
                    .addOnSuccessListener {
                        progressBar.visibility = View.GONE
                        btnDeleteCustomer.isEnabled = true
                        toast(getString(R.string.customer_deleted_successfully))
                        // The customer no longer exists, so the screen closes instead of staying
                        // on stale data.
                        finish()
                    }
                    .addOnFailureListener { error ->
                        progressBar.visibility = View.GONE
                        btnDeleteCustomer.isEnabled = true
                        toast(error.message ?: getString(R.string.failed_to_delete_customer))
                    }
            }
            .addOnFailureListener { error ->
                progressBar.visibility = View.GONE
                btnDeleteCustomer.isEnabled = true
                toast(error.message ?: getString(R.string.authentication_refresh_failed))
            }
    }

    private fun showFullScreenPhoto(photoUri: String) {
        // A full-screen black theme lets the zoomable PhotoView use the whole display.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_customer_photo_preview)
        dialog.setCancelable(true)

        val ivPreviewPhoto = dialog.findViewById<PhotoView>(R.id.ivPreviewPhoto)
        val ivClosePreview = dialog.findViewById<ImageView>(R.id.ivClosePreview)

        Glide.with(this)
            .load(photoUri)
            .fitCenter()
            .into(ivPreviewPhoto)

        ivClosePreview.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }
}
