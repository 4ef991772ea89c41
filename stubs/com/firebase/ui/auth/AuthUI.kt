// Stand-in for FirebaseUI Auth (it needs firebase-auth, which is not served).
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor(private val app : FirebaseApp) {
    class IdpConfig private constructor(val providerId : String) {
        class EmailBuilder { fun build() = IdpConfig("password") }
        class FacebookBuilder { fun build() = IdpConfig("facebook.com") }
        class GoogleBuilder { fun build() = IdpConfig("google.com") }
    }

    class SignInIntentBuilder internal constructor() {
        private val intent = Intent("com.firebase.ui.auth.SIGN_IN")

        fun setAvailableProviders(list : List<IdpConfig>) =
            apply { intent.putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(list.map { it.providerId })) }

        /**
         * Ignores the flag, unlike FirebaseUI.
         */
        fun setIsSmartLockEnabled(enabled : Boolean) = this

        fun build() = intent
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /**
     * Only clears currentUser and returns a finished task. FirebaseUI also signs out of the
     * identity providers, asynchronously.
     */
    fun signOut(context : Context) : Task<Void> {
        FirebaseAuth.getInstance(app).currentUser = null
        return Tasks.forResult(null)
    }

    companion object {
        const val EXTRA_PROVIDERS = "providers"

        @JvmStatic
        fun getInstance(app : FirebaseApp) = AuthUI(app)
    }
}
