package com.lanrilio.creditshield

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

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

/** Runs the main looper two seconds on, so delayed posts (debounces, animations) run too. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Taps a view and returns the screen that the tap started, if any; it stays queued for next(). */
fun Activity.click(id: Int): Intent? {
    shadowOf(this).clearNextStartedActivities()
    findViewById<View>(id).performClick()
    TestSupport.idle()
    return shadowOf(this).peekNextStartedActivity()
}

/** The rows that a list shows, laid out at phone width. */
fun rows(rv: RecyclerView): List<View> {
    TestSupport.idle()
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    rv.layout(0, 0, 1080, rv.measuredHeight)
    return List(rv.childCount) { rv.getChildAt(it) }
}

/** The texts of the visible views under [view]. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** A day as the screens show it. */
fun date(ms: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(ms)
