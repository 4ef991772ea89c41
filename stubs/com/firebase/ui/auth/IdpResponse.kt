// Stand-in for FirebaseUI Auth's sign-in response, read from the sign-in screen's result intent.
package com.firebase.ui.auth

import android.content.Intent

/**
 * Any non-null intent yields a response here, whereas FirebaseUI needs its response extra.
 */
class IdpResponse private constructor(val isNewUser : Boolean) {
    companion object {
        @JvmStatic
        fun fromResultIntent(data : Intent?) = data?.let { IdpResponse(it.getBooleanExtra("isNewUser", false)) }
    }
}
