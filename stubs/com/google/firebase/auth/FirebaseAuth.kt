// Stand-in for Firebase Authentication (a sign-in service that can't be had here): accounts live in
// memory for the life of the process. Written from the app's calls only; it has the members the app
// calls, plus resetForTest() for tests.
package com.google.firebase.auth

import android.util.Base64
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.UUID

open class FirebaseAuthException(message: String) : FirebaseException(message)

open class FirebaseAuthInvalidUserException(message: String) :
    FirebaseAuthException(message)

class FirebaseAuthInvalidCredentialsException(message: String) :
    FirebaseAuthException(message)

class FirebaseAuthUserCollisionException(message: String) :
    FirebaseAuthException(message)

class FirebaseAuthRecentLoginRequiredException(message: String) :
    FirebaseAuthInvalidUserException(message)

interface UserInfo {
    val providerId: String
}

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long)

class GetTokenResult internal constructor()

open class AuthCredential internal constructor()

class AuthResult internal constructor(val user: FirebaseUser?)

class GoogleAuthCredential internal constructor(internal val idToken: String) :
    AuthCredential()

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    /**
     * The access token is ignored, and a null ID token becomes an empty one that
     * signInWithCredential then rejects as malformed. Firebase also accepts a Google credential
     * made from an access token alone.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken.orEmpty())
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    provider: String,
    createdAtMs: Long
) {
    val providerData: List<UserInfo> = listOf(object : UserInfo {
        override val providerId = provider
    })
    val metadata: FirebaseUserMetadata? = FirebaseUserMetadata(createdAtMs)

    /** Fails once the account is gone (deleted on the server side). */
    fun reload(): Task<Void> =
        if (FirebaseAuth.accountOf(uid) != null) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthInvalidUserException("The user account no longer exists."))

    /**
     * forceRefresh is ignored, and the result carries no token. Firebase's GetTokenResult holds
     * the signed ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (FirebaseAuth.accountOf(uid) != null) Tasks.forResult(GetTokenResult())
        else Tasks.forException(FirebaseAuthInvalidUserException("The user account no longer exists."))
}

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String?)

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts.values.firstOrNull { it.user.email.equals(email.trim(), ignoreCase = true) }
            ?: return Tasks.forException(noUser())
        if (account.password == null || account.password != password) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.")
            )
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val cleanEmail = email.trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The email address is badly formatted.")
            )
        }
        // Firebase reports a short password as FirebaseAuthWeakPasswordException, a subclass of
        // the invalid-credentials type. This stub throws the parent type, so code that catches
        // only the weak-password type won't catch it here.
        if (password.length < 6) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The password must be 6 characters long or more.")
            )
        }
        if (accounts.values.any { it.user.email.equals(cleanEmail, ignoreCase = true) }) {
            return Tasks.forException(
                FirebaseAuthUserCollisionException("The email address is already in use by another account.")
            )
        }
        val user = FirebaseUser(newUid(), cleanEmail, null, "password", System.currentTimeMillis())
        accounts[user.uid] = Account(user, password)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    /**
     * A Google credential carries a Google ID token (a JWT); its payload names the account by
     * "sub", with "email" and "name". The first sign-in makes the account.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = (credential as? GoogleAuthCredential)?.let { readIdToken(it.idToken) }
            ?: return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed.")
            )
        val subject = claims.optString("sub")
        // The token is only decoded; its signature and expiry aren't checked as Firebase checks
        // them. The uid is built from the token's subject instead of being assigned by the
        // service.
        val uid = "google-$subject"
        val account = accounts.getOrPut(uid) {
            Account(
                FirebaseUser(uid, claims.optString("email"), claims.optString("name"), GoogleAuthProvider.PROVIDER_ID, System.currentTimeMillis()),
                null
            )
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    /** Nothing is mailed here: the request only succeeds for a known address. */
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.values.any { it.user.email.equals(email.trim(), ignoreCase = true) }) Tasks.forResult(null)
        else Tasks.forException(noUser())

    private fun noUser() =
        FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.")

    private fun readIdToken(idToken: String): JSONObject? = try {
        val payload = idToken.split(".")[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            .takeIf { it.optString("sub").isNotBlank() }
    } catch (_: Exception) {
        null
    }

    companion object {
        private val instance = FirebaseAuth()
        private val accounts = LinkedHashMap<String, Account>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        internal fun accountOf(uid: String): FirebaseUser? = accounts[uid]?.user

        /** Server side (the callables): removes the account for good. */
        internal fun deleteAccount(uid: String) {
            accounts.remove(uid)
        }

        private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

        /** Test entry: forget every account and sign out. */
        fun resetForTest() {
            accounts.clear()
            instance.currentUser = null
        }
    }
}
