// Stand-in for Cloud Functions for Firebase: a callable runs here, in the process, as the app's own
// server function would (ServerFunctions.kt), on the Auth, Firestore and Storage stand-ins. Written
// from the app's calls only; resetForTest() and setHandlerForTest() are the test entries.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFunctionsException internal constructor(
    message: String,
    val code: Code,
    val details: Any? = null
) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, FAILED_PRECONDITION, UNAUTHENTICATED }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> {
        val handler = FirebaseFunctions.handlers[name] ?: ServerFunctions.handlers[name]
            ?: return Tasks.forException(FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND))
        return try {
            Tasks.forResult(HttpsCallableResult(handler(data)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()
        internal val handlers = HashMap<String, (Any?) -> Any?>()

        @JvmStatic
        fun getInstance(regionOrCustomDomain: String): FirebaseFunctions = instance

        /** Test entry: a test's own handler for one callable, in place of the server's. */
        fun setHandlerForTest(name: String, handler: (Any?) -> Any?) {
            handlers[name] = handler
        }

        /** Test entry: every callable back to the server's, with no orders made. */
        fun resetForTest() {
            handlers.clear()
            ServerFunctions.orders.clear()
        }
    }
}
