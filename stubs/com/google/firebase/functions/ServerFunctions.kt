// Stand-in for the app's own Cloud Functions (its server code is not in this repository): each
// callable does, on the Auth, Firestore and Storage stand-ins, the work its callers in the app
// expect. The payment gateway can't be had: an order is made, but no payment is ever confirmed.
package com.google.firebase.functions

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID

internal object ServerFunctions {

    private const val ADMIN_EMAIL = "admin@mail.example"
    private val PLAN_AMOUNT_PAISE = mapOf("monthly" to 9900, "yearly" to 89100)

    /** The orders made here: order id to uid. */
    internal val orders = HashMap<String, String>()

    val handlers: Map<String, (Any?) -> Any?> = mapOf(
        "createRazorpayOrder" to ::createRazorpayOrder,
        "verifyRazorpayPayment" to ::verifyRazorpayPayment,
        "deleteCustomerCascade" to ::deleteCustomerCascade,
        "deleteNoticeCascade" to ::deleteNoticeCascade,
        "adminMarkRefund" to ::adminMarkRefund,
        "deleteUserAccountFull" to ::deleteUserAccountFull
    )

    private val db get() = FirebaseFirestore.getInstance()

    private fun caller(): FirebaseUser = FirebaseAuth.getInstance().currentUser
        ?: throw FirebaseFunctionsException("The function must be called while authenticated.", FirebaseFunctionsException.Code.UNAUTHENTICATED)

    private fun admin(): FirebaseUser = caller().also {
        if (!it.email.orEmpty().trim().equals(ADMIN_EMAIL, ignoreCase = true)) {
            throw FirebaseFunctionsException("Admin access required.", FirebaseFunctionsException.Code.PERMISSION_DENIED)
        }
    }

    private fun argument(data: Any?, key: String): String =
        (data as? Map<*, *>)?.get(key)?.toString()?.trim().orEmpty().ifBlank {
            throw FirebaseFunctionsException("$key is required.", FirebaseFunctionsException.Code.INVALID_ARGUMENT)
        }

    private fun createRazorpayOrder(data: Any?): Any {
        val user = caller()
        val planType = argument(data, "planType")
        val amount = PLAN_AMOUNT_PAISE[planType]
            ?: throw FirebaseFunctionsException("Invalid plan.", FirebaseFunctionsException.Code.INVALID_ARGUMENT)
        val orderId = "order_" + UUID.randomUUID().toString().replace("-", "").take(14)
        orders[orderId] = user.uid
        val profile = db.collection("users").document(user.uid).get().result
        return mapOf(
            "keyId" to System.getProperty("creditshield.razorpay.keyId", "rzp_test_local"),
            "orderId" to orderId,
            "amount" to amount,
            "currency" to "INR",
            "name" to "CreditShield",
            "description" to "CreditShield ${planType.replaceFirstChar { it.uppercase() }} Premium",
            "prefillEmail" to user.email.orEmpty(),
            "prefillContact" to profile.getString("mobile").orEmpty()
        )
    }

    /** The gateway's signature can't be checked here, so no payment is ever confirmed. */
    private fun verifyRazorpayPayment(data: Any?): Any {
        val user = caller()
        val orderId = argument(data, "orderId")
        if (orders[orderId] != user.uid) {
            throw FirebaseFunctionsException("Order not found.", FirebaseFunctionsException.Code.NOT_FOUND)
        }
        throw FirebaseFunctionsException("Payment could not be verified.", FirebaseFunctionsException.Code.FAILED_PRECONDITION)
    }

    private fun deleteCustomerCascade(data: Any?): Any {
        val uid = caller().uid
        val customerId = argument(data, "customerId")
        val myCustomer = db.collection("users").document(uid).collection("my_customers").document(customerId)
        deleteAll(myCustomer.collection("ledger"))
        myCustomer.delete()
        removeShopEntry(customerId, uid)
        FirebaseStorage.deleteTree("users", uid, "customers", customerId)
        return mapOf("success" to true)
    }

    private fun deleteNoticeCascade(data: Any?): Any {
        admin()
        val notice = db.collection("app_updates").document(argument(data, "noticeId"))
        val snapshot = notice.get().result
        if (!snapshot.exists()) {
            throw FirebaseFunctionsException("Notice not found.", FirebaseFunctionsException.Code.NOT_FOUND)
        }
        snapshot.getString("imageUrl")?.takeIf { it.isNotBlank() }?.let { url ->
            try {
                FirebaseStorage.getInstance().getReferenceFromUrl(url).delete()
            } catch (_: IllegalArgumentException) {
                // Not a stored image: nothing to delete.
            }
        }
        notice.delete()
        return mapOf("success" to true)
    }

    private fun adminMarkRefund(data: Any?): Any {
        val admin = admin()
        val targetUid = argument(data, "targetUid")
        val orderId = argument(data, "orderId")
        val reason = (data as? Map<*, *>)?.get("reason")?.toString().orEmpty()
        val userRef = db.collection("users").document(targetUid)
        val target = userRef.get().result
        if (!target.exists()) {
            throw FirebaseFunctionsException("User not found.", FirebaseFunctionsException.Code.NOT_FOUND)
        }
        val logRef = db.collection("refund_logs").document("refund_$orderId")
        if (logRef.get().result.exists()) {
            return mapOf("alreadyProcessed" to true, "premiumRemoved" to false, "message" to "This order was already refunded.")
        }
        val now = System.currentTimeMillis()
        val planType = target.getString("planType").orEmpty()
        userRef.update(
            mapOf(
                "isPremium" to false,
                "subscriptionStatus" to "refunded",
                "subscriptionEndMs" to now,
                "updatedAt" to FieldValue.serverTimestamp()
            )
        )
        logRef.set(
            mapOf(
                "targetUid" to targetUid,
                "orderId" to orderId,
                "paymentId" to target.getString("gatewayPaymentId").orEmpty(),
                "planType" to planType,
                "reason" to reason,
                "actionBy" to admin.email.orEmpty(),
                "amount" to (PLAN_AMOUNT_PAISE[planType] ?: 0) / 100,
                "createdAt" to FieldValue.serverTimestamp(),
                "createdAtMs" to now
            )
        )
        return mapOf("alreadyProcessed" to false, "premiumRemoved" to true, "message" to "Refund recorded and premium removed.")
    }

    private fun deleteUserAccountFull(data: Any?): Any {
        val uid = caller().uid
        val userRef = db.collection("users").document(uid)
        userRef.collection("my_customers").get().result.documents.forEach { customer ->
            val myCustomer = userRef.collection("my_customers").document(customer.id)
            deleteAll(myCustomer.collection("ledger"))
            myCustomer.delete()
        }
        db.collection("customers").get().result.documents.forEach { removeShopEntry(it.id, uid) }
        deleteAll(userRef.collection("fcm_tokens"))
        userRef.delete()
        FirebaseStorage.deleteTree("users", uid)
        FirebaseAuth.deleteAccount(uid)
        return mapOf("success" to true)
    }

    /** Removes one shop's entry of a shared customer, and the customer once no shop keeps it. */
    private fun removeShopEntry(customerId: String, uid: String) {
        val customer: DocumentReference = db.collection("customers").document(customerId)
        val entry = customer.collection("entries").document(uid)
        if (!entry.get().result.exists()) return
        entry.delete()
        if (customer.collection("entries").get().result.isEmpty) {
            customer.delete()
        }
    }

    private fun deleteAll(collection: CollectionReference) {
        collection.get().result.documents.forEach { collection.document(it.id).delete() }
    }
}
