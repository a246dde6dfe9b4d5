package com.lanrilio.creditshield

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the stand-ins' state, accounts, documents and the main looper. */
object TestSupport {

    fun reset() {
        FirebaseAuth.resetForTest()
        FirebaseFirestore.resetForTest()
        FirebaseFunctions.resetForTest()
        FirebaseStorage.resetForTest()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Creates an account and leaves it signed in. */
    fun signUp(email: String, password: String = "secret123"): FirebaseUser {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        idle()
        return FirebaseAuth.getInstance().currentUser!!
    }

    /** A document by its path, e.g. "users/u1/my_customers/9876543210". */
    fun ref(path: String): DocumentReference {
        val parts = path.split("/")
        var doc = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) doc = doc.collection(parts[i]).document(parts[i + 1])
        return doc
    }

    fun seed(path: String, data: Map<String, Any>) {
        ref(path).set(data)
    }

    fun doc(path: String): DocumentSnapshot = ref(path).get().result

    /** The documents of a collection, e.g. "users/u1/my_customers". */
    fun docs(path: String): List<DocumentSnapshot> {
        val parent = path.substringBeforeLast("/", "")
        val name = path.substringAfterLast("/")
        val collection = if (parent.isEmpty()) FirebaseFirestore.getInstance().collection(name)
        else ref(parent).collection(name)
        return collection.get().result.documents
    }
}
