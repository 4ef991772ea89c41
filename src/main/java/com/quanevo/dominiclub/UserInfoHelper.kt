/*
 * Tracks login in two ways: crtUserId asks the club app's FirebaseAuth each time, while isLoggedIn
 * reflects only the id last given to saveUserId.
 */
package com.quanevo.dominiclub

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth

object UserInfoHelper {
    private var m_savedUserId : String? = null

    val crtUserId : String?
        get() = FirebaseAuth.getInstance(Helper.getDominiClubFBInstance()).currentUser?.uid

    val isLoggedIn get() = m_savedUserId != null

    fun saveUserId(id : String?) {
        m_savedUserId = id
    }

    /**
     * Clears only the saved id and leaves the FirebaseAuth user alone, then calls back at once.
     */
    fun deleteUserId(activity : Activity, callback : () -> Unit) {
        m_savedUserId = null
        callback()
    }
}
