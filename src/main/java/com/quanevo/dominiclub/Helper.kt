/*
 * Holds the club's own Firebase app and its club/info settings, plus small screen and intent
 * helpers. updateDominiClubInfo must run before anything that calls getDominiClubFBInstance,
 * because only it creates the app. It then replaces m_clubInfo, which the flag getters read.
 * m_gameInfo holds the game's balance until onLogout clears it.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object Helper {
    private var m_app : FirebaseApp? = null
    /**
     * Stays empty until the first read completes, so every flag reads false before then.
     */
    private var m_clubInfo : Map<String, Any?> = emptyMap()

    // The game's local balance (coins, crystals), set before it opens the club screen.
    @JvmField
    var m_gameInfo : MutableMap<String, Any> = HashMap()

    // The club's own FirebaseApp, apart from the game's default one, from the first read on.
    fun getDominiClubFBInstance() : FirebaseApp = m_app!!

    fun updateDominiClubInfo(activity : Activity, callback : () -> Unit) {
        // The app is created once and reused, so later calls only reread the document.
        m_app = m_app ?: FirebaseApp.initializeApp(activity, FirebaseOptions.Builder()
            .setApplicationId("1:0:android:0").setApiKey("placeholder").setProjectId("dominiclub")
            .build(), "dominiclub")
        FirebaseFirestore.getInstance(getDominiClubFBInstance()).document("club/info").get()
            .addOnCompleteListener { task ->
                // A read that fails counts as the service being down.
                m_clubInfo = if (task.isSuccessful) task.result.data ?: emptyMap()
                    else mapOf("service_down" to true)
                // The callback runs after success and failure alike, once m_clubInfo has been
                // replaced.
                callback()
            }
    }

    fun isServiceDown(activity : Activity) = getConfigBooleanValue("service_down")

    /**
     * Only a stored Boolean true counts, so a missing key or the string "true" gives false.
     */
    fun getConfigBooleanValue(key : String) = m_clubInfo[key] == true

    fun enableUserInput(activity : Activity, enable : Boolean) {
        val flag = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        // setFlags(value, mask) changes only FLAG_NOT_TOUCHABLE. Passing 0 clears it, so touches
        // reach the window, and passing the flag sets it, so touches are blocked.
        activity.window.setFlags(if (enable) 0 else flag, flag)
    }

    fun getUserEmail() = FirebaseAuth.getInstance(getDominiClubFBInstance()).currentUser?.email ?: ""

    fun sendLocalBallance(activity : Activity, gameInfo : Map<String, Any>, callback : () -> Unit) {
        // Replaces the whole users/<uid> document with gameInfo, and the callback runs whether the
        // write succeeds or fails.
        FirebaseFirestore.getInstance(getDominiClubFBInstance())
            .document("users/" + UserInfoHelper.crtUserId).set(gameInfo)
            .addOnCompleteListener { callback() }
    }

    fun onLogout() {
        m_gameInfo.clear()
    }

    fun openUrl(activity : Activity, url : String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openEmailClient(activity : Activity, email : String) {
        activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)))
    }
}
