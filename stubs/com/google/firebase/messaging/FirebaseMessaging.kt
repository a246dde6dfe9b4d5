// Stand-in for Firebase Cloud Messaging's token (the real token needs Google Play services on the
// device): one token made per install and kept in the app's private preferences. Written from the
// app's calls only.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging_token", Context.MODE_PRIVATE)
            val saved = prefs.getString("token", null)
            if (saved != null) return Tasks.forResult(saved)
            val made = "fcm-" + UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("token", made).apply()
            return Tasks.forResult(made)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
