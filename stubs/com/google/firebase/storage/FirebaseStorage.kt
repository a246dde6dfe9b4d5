// Stand-in for Cloud Storage for Firebase (the storage server can't be had here): objects are files
// under the app's private files dir; a download URL is the file Uri of the stored copy. Written from
// the app's calls only; resetForTest() is the one test entry.
package com.google.firebase.storage

import android.app.ActivityThread
import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor

class ListResult internal constructor(val items: List<StorageReference>)

/** The upload's task; it completes when the file is stored. */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor()

    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable> getResult(type: Class<X>): TaskSnapshot = task.getResult(type)
    override fun getException(): Exception? = task.exception
    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = task.addOnSuccessListener(listener)
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) = task.addOnSuccessListener(executor, listener)
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) = task.addOnSuccessListener(activity, listener)
    override fun addOnFailureListener(listener: OnFailureListener) = task.addOnFailureListener(listener)
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = task.addOnFailureListener(executor, listener)
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = task.addOnFailureListener(activity, listener)
    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        task.continueWithTask { continuation.then(this) }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val segments: List<String>) {

    val path: String get() = "/" + segments.joinToString("/")

    val downloadUrl: Task<Uri>
        get() = if (file().isFile) Tasks.forResult(Uri.fromFile(file())) else Tasks.forException(notFound())

    fun child(pathString: String): StorageReference =
        StorageReference(storage, segments + pathString.split("/").filter { it.isNotEmpty() })

    /**
     * The copy runs at once on the calling thread, so the task is already finished when it is
     * returned; in Firebase the upload runs in the background and can be paused or cancelled.
     */
    fun putFile(uri: Uri): UploadTask = UploadTask(
        try {
            val target = file()
            target.parentFile?.mkdirs()
            val input = storage.context().contentResolver.openInputStream(uri) ?: throw FileNotFoundException("Cannot read $uri")
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
            Tasks.forResult(UploadTask.TaskSnapshot())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    )

    /**
     * A missing object fails with FileNotFoundException here, where Firebase fails with a
     * StorageException.
     */
    fun delete(): Task<Void> = if (file().delete()) Tasks.forResult(null) else Tasks.forException(notFound())

    /**
     * Only stored files come back, as items; Firebase's ListResult also gives folders as prefixes
     * and a page token, which this stub leaves out.
     */
    fun listAll(): Task<ListResult> = Tasks.forResult(
        ListResult(file().listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map { child(it.name) })
    )

    internal fun file() = File(storage.root(), segments.joinToString("/"))

    private fun notFound() = FileNotFoundException("Object does not exist at location $path")
}

class FirebaseStorage private constructor() {

    val reference: StorageReference get() = StorageReference(this, emptyList())

    /** Takes back a download URL that this storage gave out; anything else is not a storage URL. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val filePath = Uri.parse(fullUrl).takeIf { it.scheme == "file" }?.path
        val rootPath = root().absolutePath + "/"
        require(filePath != null && filePath.startsWith(rootPath)) { "The storage Uri is not a storage location: $fullUrl" }
        return StorageReference(this, filePath.removePrefix(rootPath).split("/").filter { it.isNotEmpty() })
    }

    internal fun context() = ActivityThread.currentApplication()

    internal fun root() = File(context().filesDir, "firebase-storage")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        /** Server side (the callables): removes a folder and all below it. */
        internal fun deleteTree(vararg segments: String) {
            File(instance.root(), segments.joinToString("/")).deleteRecursively()
        }

        /** Test entry: no stored files. */
        fun resetForTest() {
            instance.root().deleteRecursively()
        }
    }
}
