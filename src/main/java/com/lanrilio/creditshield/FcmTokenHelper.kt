/*
 * Keeps this device's Firebase Cloud Messaging token stored in Firestore under the signed-in user,
 * and writes only when the token or the user has changed. fetchAndSaveToken asks Firebase
 * Messaging for the token asynchronously and hands a non-blank one to saveTokenIfNeeded, which
 * compares it with the token and uid cached in private SharedPreferences. The cache is updated
 * only after Firestore confirms the write, so a failed write is tried again on the next fetch.
 * clearCachedToken erases the cache so the next fetch writes again.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

object FcmTokenHelper {

    private const val PREFS_NAME = "fcm_token_prefs"
    private const val KEY_LAST_SAVED_TOKEN = "last_saved_token"
    private const val KEY_LAST_SAVED_UID = "last_saved_uid"
    private const val TAG = "FcmTokenHelper"

    fun fetchAndSaveToken(context: Context) {
        FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener { token ->
                if (token.isNullOrBlank()) {
                    Log.e(TAG, "FCM token is blank")
                    return@addOnSuccessListener
                }

                Log.d(TAG, "FCM token fetched")
                saveTokenIfNeeded(context, token)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "FCM token fetch failed", e)
            }
    }

    private fun saveTokenIfNeeded(context: Context, token: String) {
        val user = FirebaseAuth.getInstance().currentUser
        val uid = user?.uid

        // Without a signed-in user there is no document path, so nothing is written and the cache
        // stays as it was.
        if (uid.isNullOrBlank()) {
            Log.e(TAG, "User uid is null, token not saved")
            return
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastSavedToken = prefs.getString(KEY_LAST_SAVED_TOKEN, "").orEmpty()
        val lastSavedUid = prefs.getString(KEY_LAST_SAVED_UID, "").orEmpty()

        // Duplicate save avoid karo
        if (token == lastSavedToken && uid == lastSavedUid) {
            Log.d(TAG, "Same FCM token already saved, skipping Firestore update")
            return
        }

        // The server timestamp is filled in by Firestore when it writes, not taken from the device
        // clock.
        val tokenData = hashMapOf(
            "token" to token,
            "updatedAt" to FieldValue.serverTimestamp(),
            "platform" to "android"
        )

        // The token serves as the document id, so each device token gets its own document and
        // writing the same token again overwrites it rather than adding a copy.
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .collection("fcm_tokens")
            .document(token) // current device token
            .set(tokenData)
            .addOnSuccessListener {
                Log.d(TAG, "FCM token saved successfully")

                // Caching the uid along with the token means the same token under a different user
                // is written again.
                prefs.edit()
                    .putString(KEY_LAST_SAVED_TOKEN, token)
                    .putString(KEY_LAST_SAVED_UID, uid)
                    .apply()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "FCM token save failed", e)
            }
    }

    fun clearCachedToken(context: Context) {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit()
            .remove(KEY_LAST_SAVED_TOKEN)
            .remove(KEY_LAST_SAVED_UID)
            .apply()
    }
}
