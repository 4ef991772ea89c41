// Stand-in for Cloud Firestore, which is not served: an in-memory document store per FirebaseApp.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

/**
 * Tasks here are already complete when returned, and paths go unchecked, unlike Firestore, which
 * works asynchronously and validates paths.
 */
class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()

    fun document(path : String) = DocumentReference(path)

    inner class DocumentReference(private val path : String) {
        fun get() : Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(documents[path]))

        fun set(data : Map<String, Any?>) : Task<Void> {
            documents[path] = HashMap(data)
            return Tasks.forResult(null)
        }
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(app : FirebaseApp) = instances.getOrPut(app.name) { FirebaseFirestore() }
    }
}

class DocumentSnapshot(val data : Map<String, Any?>?)
