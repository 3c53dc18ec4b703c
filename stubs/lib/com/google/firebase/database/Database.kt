// Stand-in for the Firebase Realtime Database client, which no registry here serves. It answers from a local
// JSON tree: the file that the system property firebase.database.json names. Listeners are called on the main
// thread, as the real client calls them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject

class DatabaseError(val message: String)

class DataSnapshot(val key: String?, val value: Any?)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class FirebaseDatabase internal constructor() {
    val reference = DatabaseReference(emptyList())
}

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val source = System.getProperty("firebase.database.json")
        val answer: () -> Unit = try {
            var node: Any? = JSONObject(File(source ?: "").readText())
            for (key in path) node = (node as? JSONObject)?.opt(key)
            val snapshot = DataSnapshot(path.lastOrNull(), if (node is JSONObject) node.toString() else node);
            { listener.onDataChange(snapshot) }
        } catch (e: Exception) {
            { listener.onCancelled(DatabaseError("Database unreachable: ${e.message}")) }
        }
        Handler(Looper.getMainLooper()).post(answer)
    }
}
