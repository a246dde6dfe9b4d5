/*
 * Buys a monthly or yearly plan through Razorpay Checkout and confirms it with two Firebase
 * callable functions. startPayment checks the signed-in user and plan, asks createRazorpayOrder
 * for an order, builds the checkout options from the reply and opens checkout over the activity.
 * verifyPayment sends an order id, payment id and signature to verifyRazorpayPayment, saves the
 * returned subscription window through PremiumAccessHelper and reports success. Both flows share
 * the CurrentPaymentSession singleton, whose flags drop repeat calls while a server request is in
 * flight, across every helper instance. All outcomes go to a PaymentListener.
 */
package com.lanrilio.creditshield

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.razorpay.Checkout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both callable functions are looked up on the functions instance, so passing a different
 * FirebaseFunctions changes where orders are created and verified.
 */
class RazorpayPaymentHelper(
    private val activity: Activity,
    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance(
        "asia-south1"
    )
) {

    /**
     * startPayment calls onPaymentLoading(true) once it is past its checks, and always calls
     * onPaymentLoading(false) before any failure that follows. The early login and plan checks
     * fail without any loading call, and a call dropped by a busy flag gets no callback at all.
     */
    interface PaymentListener {
        fun onPaymentLoading(isLoading: Boolean)
        fun onPaymentSuccess(
            planType: String,
            startMs: Long,
            endMs: Long,
            orderId: String,
            paymentId: String
        )
        fun onPaymentFailed(message: String)
    }

    /**
     * Exceptions from preloading are caught, so building the helper never fails because of it.
     */
    init {
        try {
            Checkout.preload(activity.applicationContext)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Opening checkout is the last step here. Completing the purchase needs a separate call to
     * verifyPayment with the ids and signature of the payment.
     */
    fun startPayment(planType: String, listener: PaymentListener) {
        // The plan is normalised before both the check and the request, so " Monthly " is sent as
        // "monthly".
        val safePlanType = planType.trim().lowercase()

        if (FirebaseAuth.getInstance().currentUser == null) {
            listener.onPaymentFailed("Login required. Please login again.")
            return
        }

        if (safePlanType != "monthly" && safePlanType != "yearly") {
            listener.onPaymentFailed("Invalid plan selected.")
            return
        }

        // A second start while an order request is pending returns silently. The flag is on the
        // shared object, so other helper instances are blocked too.
        if (CurrentPaymentSession.isStartingPayment) return

        CurrentPaymentSession.isStartingPayment = true
        listener.onPaymentLoading(true)

        val data = hashMapOf(
            "planType" to safePlanType
        )

        // The function receives a map with a single planType entry. Task listeners added without
        // an executor run on the main thread, which checkout.open needs for the activity.
        functions
            .getHttpsCallable("createRazorpayOrder")
            .call(data)
            .addOnSuccessListener { result ->
                try {
                    // A reply that is not a map fails the start. Only the starting flag is cleared
                    // here, and the other session values are left as they were.
                    @Suppress("UNCHECKED_CAST")
                    val response = result.data as? Map<String, Any> ?: run {
                        CurrentPaymentSession.clearStartingOnly()
                        listener.onPaymentLoading(false)
                        listener.onPaymentFailed("Unable to start payment. Please try again.")
                        return@addOnSuccessListener
                    }

                    val keyId = response["keyId"]?.toString().orEmpty()
                    val orderId = response["orderId"]?.toString().orEmpty()
                    // A missing or non-numeric amount becomes 0, which the check below rejects. A
                    // fractional number is truncated, so 499.9 becomes 499.
                    val amount = (response["amount"] as? Number)?.toInt() ?: 0
                    val currency = response["currency"]?.toString().orEmpty()
                    val description = response["description"]?.toString().orEmpty()
                    val prefillEmail = response["prefillEmail"]?.toString().orEmpty()
                    val prefillContact = response["prefillContact"]?.toString().orEmpty()
                    // A blank or missing name falls back to a fixed merchant name.
                    val merchantName = response["name"]?.toString()
                        .orEmpty()
                        .ifBlank { "CreditShield" }

                    // Only the key, order id, a positive amount and the currency are required.
                    // Description and prefill values may be empty strings and are still sent.
                    if (
                        keyId.isBlank() ||
                        orderId.isBlank() ||
                        amount <= 0 ||
                        currency.isBlank()
                    ) {
                        CurrentPaymentSession.clearStartingOnly()
                        listener.onPaymentLoading(false)
                        listener.onPaymentFailed("Payment order data is incomplete.")
                        return@addOnSuccessListener
                    }

                    val checkout = Checkout()
                    // Checkout uses the key returned by the server, not one built into the app.
                    checkout.setKeyID(keyId)

                    val options = JSONObject().apply {
                        put("name", merchantName)
                        put("description", description)


                        put("currency", currency)
                        put("amount", amount)
                        put("order_id", orderId)
                        put("send_sms_hash", true)
                        // The retry object enables retries with a maximum count of 2.
                        put("timeout", 300)
                        put(
                            "retry",
                            JSONObject().apply {
                                put("enabled", true)
                                put("max_count", 2)
                            }
                        )
                        put(
                            "prefill",
                            JSONObject().apply {
                                put("email", prefillEmail)
                                put("contact", prefillContact)
                            }
                        )
                        // The notes copy the plan type onto the payment as well as the order.
                        put(
                            "notes",
                            JSONObject().apply {
                                put("app", "CreditShield")
                                put("planType", safePlanType)
                            }
                        )

                        // Enables the five methods that the display blocks below group.
                        put(
                            "method",
                            JSONObject().apply {
                                put("upi", true)
                                put("card", true)
                                put("netbanking", true)
                                put("wallet", true)
                                put("paylater", true)
                            }
                        )

                        // The display config shows two blocks, UPI first and then card,
                        // netbanking, wallet and paylater under one heading, in the order given by
                        // sequence. show_default_blocks keeps the checkout's own blocks as well.
                        put(
                            "config",
                            JSONObject().apply {
                                put(
                                    "display",
                                    JSONObject().apply {
                                        put(
                                            "blocks",
                                            JSONObject().apply {
                                                put(
                                                    "upi",
                                                    JSONObject().apply {
                                                        put("name", "Pay using UPI")
                                                        put(
                                                            "instruments",
                                                            JSONArray().apply {
                                                                put(
                                                                    JSONObject().apply {
                                                                        put("method", "upi")
                                                                    }
                                                                )
                                                            }
                                                        )
                                                    }
                                                )

                                                put(
                                                    "other",
                                                    JSONObject().apply {
                                                        put("name", "Other payment methods")
                                                        put(
                                                            "instruments",
                                                            JSONArray().apply {
                                                                put(
                                                                    JSONObject().apply {
                                                                        put("method", "card")
                                                                    }
                                                                )
                                                                put(
                                                                    JSONObject().apply {
                                                                        put("method", "netbanking")
                                                                    }
                                                                )
                                                                put(
                                                                    JSONObject().apply {
                                                                        put("method", "wallet")
                                                                    }
                                                                )
                                                                put(
                                                                    JSONObject().apply {
                                                                        put("method", "paylater")
                                                                    }
                                                                )
                                                            }
                                                        )
                                                    }
                                                )
                                            }
                                        )
                                        put(
                                            "sequence",
                                            JSONArray().apply {
                                                put("block.upi")
                                                put("block.other")
                                            }
                                        )
                                        put(
                                            "preferences",
                                            JSONObject().apply {
                                                put("show_default_blocks", true)
                                            }
                                        )
                                    }
                                )
                            }
                        )

                        put("theme.color", "#2563EB")
                    }

                    // The pending order, plan and listener are stored before checkout opens.
                    // verifyInProgress is reset so that a stale flag cannot block verifying this
                    // order.
                    CurrentPaymentSession.pendingPlanType = safePlanType
                    CurrentPaymentSession.pendingOrderId = orderId
                    CurrentPaymentSession.verifyInProgress = false
                    CurrentPaymentSession.listener = listener

                    listener.onPaymentLoading(false)
                    // The starting flag is cleared before opening, so once checkout is showing a
                    // new startPayment is no longer blocked.
                    CurrentPaymentSession.isStartingPayment = false

                    checkout.open(activity, options)

                } catch (e: Exception) {
                    // Any exception while parsing or opening clears the whole session, including
                    // the stored listener. The incomplete-data paths above clear only the starting
                    // flag.
                    CurrentPaymentSession.clear()
                    listener.onPaymentLoading(false)
                    listener.onPaymentFailed(
                        e.message ?: "Unable to open payment checkout."
                    )
                }
            }
            .addOnFailureListener { e ->
                CurrentPaymentSession.clear()
                // If the order call itself fails, the whole session is cleared and the exception
                // message is reported, with a fixed fallback text.
                listener.onPaymentLoading(false)
                listener.onPaymentFailed(
                    e.message ?: "Unable to create payment order."
                )
            }
    }

    /**
     * Being an object, it holds one process-wide session that every helper instance reads and
     * writes.
     */
    object CurrentPaymentSession {
        var pendingPlanType: String = ""
        var pendingOrderId: String = ""
        var verifyInProgress: Boolean = false
        var isStartingPayment: Boolean = false
        var listener: PaymentListener? = null

        /**
         * Unblocks startPayment but keeps any pending order, plan and listener.
         */
        fun clearStartingOnly() {
            isStartingPayment = false
        }

        /**
         * Restores every field to its initial value.
         */
        fun clear() {
            pendingPlanType = ""
            pendingOrderId = ""
            verifyInProgress = false
            isStartingPayment = false
            listener = null
        }
    }

    /**
     * The arguments go to the server unchanged, with no local signature check. The stored session
     * values are not read, only the verifyInProgress flag.
     */
    fun verifyPayment(
        orderId: String,
        paymentId: String,
        signature: String,
        listener: PaymentListener
    ) {
        // A repeat call while verification is pending returns with no callback.
        if (CurrentPaymentSession.verifyInProgress) return

        CurrentPaymentSession.verifyInProgress = true
        listener.onPaymentLoading(true)

        val data = hashMapOf(
            "orderId" to orderId,
            "paymentId" to paymentId,
            "signature" to signature
        )

        functions
            .getHttpsCallable("verifyRazorpayPayment")
            .call(data)
            .addOnSuccessListener { result ->
                listener.onPaymentLoading(false)
                // The flag is released before the reply is parsed, so an unusable reply still
                // allows another attempt.
                CurrentPaymentSession.verifyInProgress = false

                // A reply that is not a map is reported as a failure and leaves the pending
                // session values in place.
                @Suppress("UNCHECKED_CAST")
                val response = result.data as? Map<String, Any> ?: run {
                    listener.onPaymentFailed("Invalid payment verification response.")
                    return@addOnSuccessListener
                }

                val planType = response["planType"]?.toString().orEmpty()
                // Missing or non-numeric times become 0 and fail the check below.
                val subscriptionStartMs =
                    (response["subscriptionStartMs"] as? Number)?.toLong() ?: 0L
                val subscriptionEndMs =
                    (response["subscriptionEndMs"] as? Number)?.toLong() ?: 0L
                // The ids reported onward come from the server reply, not the arguments. If they
                // are absent they become empty strings and are still saved and reported.
                val safeOrderId =
                    response["orderId"]?.toString().orEmpty()
                val safePaymentId =
                    response["paymentId"]?.toString().orEmpty()

                // Only the plan type and both times are checked. For example, a start of 0 rejects
                // the reply even though the payment was verified.
                if (
                    planType.isBlank() ||
                    subscriptionStartMs <= 0L ||
                    subscriptionEndMs <= 0L
                ) {
                    listener.onPaymentFailed("Payment verified but subscription data is incomplete.")
                    return@addOnSuccessListener
                }

                // Premium is saved before the session is cleared and before the listener hears of
                // success, so the stored plan already exists when onPaymentSuccess runs.
                PremiumAccessHelper.savePaidPremium(
                    context = activity,
                    planType = planType,
                    startMs = subscriptionStartMs,
                    endMs = subscriptionEndMs,
                    orderId = safeOrderId,
                    paymentId = safePaymentId
                )

                // Clearing drops the pending order and stored listener. The listener argument is
                // still used just below.
                CurrentPaymentSession.clear()

                listener.onPaymentSuccess(
                    planType = planType,
                    startMs = subscriptionStartMs,
                    endMs = subscriptionEndMs,
                    orderId = safeOrderId,
                    paymentId = safePaymentId
                )
            }
            .addOnFailureListener { e ->
                listener.onPaymentLoading(false)
                // A failed call resets only the verify flag and keeps the pending order, so
                // verification can be retried.
                CurrentPaymentSession.verifyInProgress = false
                listener.onPaymentFailed(
                    e.message ?: "Payment verification failed."
                )
            }
    }
}
