// Stand-in for Cloud Firestore (the database server can't be had here): one in-memory document tree
// per process with Firestore's semantics for what the app calls: paths and auto ids, add, set
// (with merge), update, delete, get, whereEqualTo, orderBy, limit, limitToLast and snapshot
// listeners. Written from the app's calls only; resetForTest() is the one test entry.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.TreeMap

class FirebaseFirestoreException(message: String) : FirebaseException(message)

class FieldValue private constructor() {
    companion object {
        /**
         * This value is stored as the device clock's time at the moment of the write, through
         * normalize(). Firestore fills in the server's time, and a local read made before that
         * sees null by default.
         */
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {

    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T
            ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    internal fun sameAs(other: DocumentSnapshot) = id == other.id && data == other.data
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size(): Int = documents.size
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val limitCount: Long? = null,
    private val fromEnd: Boolean = false
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any): Query =
        Query(db, collectionPath, filters + (field to normalize(value)), order, limitCount, fromEnd)

    fun orderBy(field: String): Query = orderBy(field, Direction.ASCENDING)

    fun orderBy(field: String, direction: Direction): Query =
        Query(db, collectionPath, filters, field to direction, limitCount, fromEnd)

    fun limit(limit: Long): Query = Query(db, collectionPath, filters, order, limit, false)

    fun limitToLast(limit: Long): Query {
        if (order == null) throw IllegalStateException("limitToLast() queries require specifying at least one orderBy() clause")
        return Query(db, collectionPath, filters, order, limit, true)
    }

    /**
     * The task is already complete when returned, so .result can be read at once. In Firestore it
     * completes later, from the server or the cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(execute())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen(this, listener)

    internal fun execute(): QuerySnapshot {
        var docs = db.children(collectionPath)
            .filter { (_, data) -> filters.all { (field, value) -> compareValues(data[field], value) == 0 && data[field] != null } }
        order?.let { (field, direction) ->
            val sorted = docs.filter { it.second.containsKey(field) }
                .sortedWith { a, b -> compareValues(a.second[field], b.second[field]).takeIf { it != 0 } ?: a.first.compareTo(b.first) }
            docs = if (direction == Direction.DESCENDING) sorted.reversed() else sorted
        }
        limitCount?.let { n -> docs = if (fromEnd) docs.takeLast(n.toInt()) else docs.take(n.toInt()) }
        return QuerySnapshot(docs.map { (id, data) -> DocumentSnapshot(id, data) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {

    fun document(documentPath: String): DocumentReference {
        // Only a single segment is accepted. Firestore also takes a longer relative path such as
        // "doc/sub/doc2", as long as it names a document.
        require(documentPath.isNotBlank() && !documentPath.contains("/")) { "Invalid document path: '$documentPath'" }
        return DocumentReference(db, "$collectionPath/$documentPath")
    }

    fun document(): DocumentReference = document(FirebaseFirestore.autoId())

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(path)))

    fun set(data: Any): Task<Void> {
        db.write(path, fields(data))
        return Tasks.forResult(null)
    }

    fun set(data: Any, options: SetOptions): Task<Void> {
        // Merge here replaces only top-level fields, so a nested map value overwrites the stored
        // map whole. Firestore merges nested maps field by field.
        db.write(path, (db.read(path) ?: emptyMap()) + fields(data))
        return Tasks.forResult(null)
    }

    fun update(data: Map<String, Any>): Task<Void> {
        val existing = db.read(path)
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        // Keys are stored as written, so "a.b" becomes a top-level field named "a.b". Firestore's
        // update() reads dots as a path into nested maps.
        db.write(path, existing + fields(data))
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> {
        db.write(path, null)
        return Tasks.forResult(null)
    }

    private fun fields(data: Any): Map<String, Any?> {
        val map = data as? Map<*, *> ?: throw IllegalArgumentException("Only maps are stored by this stand-in")
        return map.entries.associate { (key, value) -> key.toString() to normalize(value) }
    }
}

class FirebaseFirestore private constructor() {

    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Listener>()
    private val main = Handler(Looper.getMainLooper())

    private class Listener(val query: Query, val callback: EventListener<QuerySnapshot>) {
        var last: QuerySnapshot? = null
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = documents[path]

    /** Documents directly inside one collection, ordered by id as Firestore returns them. */
    internal fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        documents.subMap("$collectionPath/", "$collectionPath/\uFFFF").entries
            .filter { !it.key.substring(collectionPath.length + 1).contains('/') }
            .map { it.key.substringAfterLast('/') to it.value }

    internal fun write(path: String, data: Map<String, Any?>?) {
        if (data == null) documents.remove(path) else documents[path] = data
        listeners.toList().forEach { deliver(it) }
    }

    internal fun listen(query: Query, callback: EventListener<QuerySnapshot>): ListenerRegistration {
        val listener = Listener(query, callback)
        listeners += listener
        deliver(listener)
        return ListenerRegistration { listeners.remove(listener) }
    }

    /** Calls back on the main thread, once when attached and then only when the result changed. */
    private fun deliver(listener: Listener) {
        val snapshot = listener.query.execute()
        val last = listener.last
        if (last != null && last.documents.size == snapshot.documents.size &&
            last.documents.zip(snapshot.documents).all { (a, b) -> a.sameAs(b) }
        ) return
        listener.last = snapshot
        main.post { if (listener in listeners) listener.callback.onEvent(snapshot, null) }
    }

    companion object {
        private var instance = FirebaseFirestore()
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        internal fun autoId(): String = (1..20).map { ID_CHARS.random() }.joinToString("")

        /** Test entry: an empty database with no listeners. */
        fun resetForTest() {
            instance = FirebaseFirestore()
        }
    }
}

/** Values as Firestore keeps them: whole numbers as Long, fractions as Double, server time as a Timestamp. */
internal fun normalize(value: Any?): Any? = when (value) {
    is FieldValue -> Timestamp.now()
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalize(v) }
    is List<*> -> value.map { normalize(it) }
    else -> value
}

/** Firestore's order across types: null, booleans, numbers, timestamps, strings, then the rest. */
private fun compareValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) {
        null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5
    }
    val byType = rank(a).compareTo(rank(b))
    if (byType != 0) return byType
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        else -> if (a == b) 0 else a.toString().compareTo(b.toString())
    }
}
