// Stand-in for Firebase Authentication, which is not served: whoever plays the sign-in screen
// sets currentUser.
package com.google.firebase.auth

import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor() {
    /**
     * Settable here, while Firebase Auth exposes currentUser read-only.
     */
    var currentUser : FirebaseUser? = null

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app : FirebaseApp) = instances.getOrPut(app.name) { FirebaseAuth() }
    }
}

class FirebaseUser(val uid : String, val email : String?)
