/*
 * At process start, initializes Firebase and preloads Razorpay Checkout. Each step sits in its own
 * try, so a failure in either is swallowed and the other still runs.
 */
package com.lanrilio.creditshield

import android.app.Application

import com.google.firebase.FirebaseApp
import com.razorpay.Checkout

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()

        try {
            FirebaseApp.initializeApp(this)
        } catch (_: Exception) {
            // Initialization failures are ignored.
        }

        try {
            Checkout.preload(applicationContext)
        } catch (_: Exception) {
            // Preload failures are ignored.
        }
    }
}
