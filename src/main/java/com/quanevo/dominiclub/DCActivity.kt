/*
 * Shows a landscape club screen that disables input behind a progress bar while Helper refreshes
 * club info, then draws a GUI whose main button either starts a FirebaseUI sign-in or signs the
 * user out. Sign-in builds its provider list from config flags, launches the AuthUI intent and, on
 * success, saves the user id, sends the local balance, refreshes club info and redraws. Sign-out
 * clears the stored id and redraws. Native callbacks tell the host when the screen closes, a login
 * completes or a new user registers. Each async step is bracketed by startLoading(true) and
 * startLoading(false).
 */
package com.quanevo.dominiclub

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.AuthUI.IdpConfig
import com.firebase.ui.auth.IdpResponse

class DCActivity : FragmentActivity() {
    companion object {
        @JvmStatic
        fun showClubActivity(activity : FragmentActivity) {
            val intent = Intent(activity, DCActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Only results carrying this code are handled in onActivityResult.
     */
    private val RC_SIGN_IN = 12345
    /**
     * Filled in the order email, Facebook, Google, and passed to AuthUI in that order.
     */
    private val m_authProviders : ArrayList<AuthUI.IdpConfig> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.dominiclub_activity_main)
        startLoading(true)
        // The first setupGui runs in onResume before this callback fires, so the screen is drawn
        // once before club info arrives and again after.
        continueLoading()
    }

    fun continueLoading() {
        Helper.updateDominiClubInfo(this){
            setupGui()
            startLoading(false)
        }
    }

    /**
     * This is a plain toggle, not a counter, so the first false call re-enables input even if
     * another step started with true is still pending.
     */
    fun startLoading(needToStart : Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        if (needToStart) {
            Helper.enableUserInput(this, false)
            progressBar.visibility = View.VISIBLE
        } else {
            Helper.enableUserInput(this, true)
            progressBar.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        setupGui()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed sign-in gives a result code other than RESULT_OK and is ignored.
        // For a new user, onLogin runs before onRegistration, so the login callback fires before
        // the registration callback.
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == RESULT_OK) {
                onLogin()
                if (response != null && response.isNewUser) {
                    onRegistration()
                }
            }
        }
    }

    fun addSignInMethodIfEnabled(keyId : Int, authMethod : IdpConfig) {
        // Turns the resource id into its entry name, for example "sign_in_email_enabled", which is
        // used as the config key. The bool resource's own value is not read here.
        val resourceName = resources.getResourceEntryName(keyId)
        if (Helper.getConfigBooleanValue(resourceName)) {
            m_authProviders.add(authMethod)
        }
    }

    fun createAuthProvidersList() {
        // Cleared first so repeated login attempts do not add the same provider twice.
        m_authProviders.clear()

        /*Email*/
        addSignInMethodIfEnabled(R.bool.sign_in_email_enabled, IdpConfig.EmailBuilder().build())
        /*Facebook*/
        addSignInMethodIfEnabled(R.bool.sign_in_facebook_enabled,
            IdpConfig.FacebookBuilder().build())
        /*Google*/
        addSignInMethodIfEnabled(R.bool.sign_in_google_enabled, IdpConfig.GoogleBuilder().build())

        // If every flag is false, the empty list is still handed to AuthUI.
        onAuthProvidersListCreated()
    }

    fun onAuthProvidersListCreated() {
        val app = Helper.getDominiClubFBInstance()
        // Create and launch sign-in intent
        val intent = AuthUI.getInstance(app)
            .createSignInIntentBuilder()
            .setAvailableProviders(m_authProviders)
            .setIsSmartLockEnabled(false)
            .build()
        startActivityForResult(intent, RC_SIGN_IN)
    }

    fun login() {
        startLoading(true)
        Helper.updateDominiClubInfo(this){
            startLoading(false)
            // Club info is refreshed first so the service-down check is current. When the service
            // is down, setupGui hides the login button instead of starting sign-in.
            if (Helper.isServiceDown(this)) {
                setupGui()
            } else {
                createAuthProvidersList()
            }
        }
    }

    fun onLogin() {
        startLoading(true)
        // The user id is stored before the balance is sent.
        UserInfoHelper.saveUserId(UserInfoHelper.crtUserId)

        // Send the local balance, then refresh the club info
        Helper.sendLocalBallance(this, Helper.m_gameInfo) {
            Helper.updateDominiClubInfo(this) {
                onLoginCallback()
                setupGui()
                startLoading(false)
            }
        }
    }

    fun onRegistration() {
        onRegistrationCallback()
    }

    fun logout() {
        val app = Helper.getDominiClubFBInstance()
        startLoading(true)
        AuthUI.getInstance(app)
            .signOut(this)
            .addOnCompleteListener {
                onLogout()
                startLoading(false)
            }
    }

    fun onLogout() {
        startLoading(true)
        UserInfoHelper.deleteUserId(this){
            Helper.onLogout()
            setupGui()
            startLoading(false)
        }
    }

    private fun checkServiceAvailable() {
        val loginBtn = findViewById<Button>(R.id.loginBtn)
        val statusMessage = findViewById<TextView>(R.id.statusMessage)
        // The login button and the status message are always shown mutually exclusively.
        if (Helper.isServiceDown(this)) {
            loginBtn.visibility = View.GONE
            statusMessage.visibility = View.VISIBLE
        } else {
            loginBtn.visibility = View.VISIBLE
            statusMessage.visibility = View.GONE
        }
    }

    internal fun setupGui() {

        // ----------- Check server is down message section --------------------------------------
        checkServiceAvailable()

        // ----------- Close button section ------------------------------------------------------
        val closeBtn = findViewById<Button>(R.id.closeBtn)
        // setOnClickListener replaces any earlier listener, so calling setupGui repeatedly does
        // not stack handlers.
        closeBtn.setOnClickListener {
            onDominiClubClosedCallback()
            finish()
        }

        // ----------- Positions information section ---------------------------------------------
        var posTV = findViewById<TextView>(R.id.pos1TV)
        posTV.text = getString(R.string.token_get_coins_for_registration)
        posTV = findViewById<TextView>(R.id.pos2TV)
        posTV.text = getString(R.string.token_use_coins_and_crystals)
        posTV = findViewById<TextView>(R.id.pos3TV)
        posTV.text = getString(R.string.token_available_on_any_device)

        // ----------- Connect now section information text  -------------------------------------
        val connectNowTV = findViewById<TextView>(R.id.connectNowTV)
        connectNowTV.text = getString(R.string.token_connect_and_enjoy)


        // ----------- Login/Logout button section -----------------------------------------------
        val loginBtn = findViewById<Button>(R.id.loginBtn)
        // The label and action are chosen from isLoggedIn at redraw time, so setupGui must run
        // again after any change to the login state.
        if (UserInfoHelper.isLoggedIn) {
            loginBtn.text = getString(R.string.token_logout)
            loginBtn.setOnClickListener {
                logout()
            }
        } else {
            loginBtn.text = getString(R.string.token_login)
            loginBtn.setOnClickListener {
                login()
            }
        }

        // ----------- Your id information section -----------------------------------------------
        val yourIdTV = findViewById<TextView>(R.id.yourIdTV)
        // Produces the your-id text, a space, then the email, for example "<your id> user@mail".
        yourIdTV.text = getString(R.string.token_your_id) + " " + Helper.getUserEmail()

        // ----------- Privacy Policy section ----------------------------------------------------
        val privacyPoliciyTV = findViewById<TextView>(R.id.privacyPoliciyTV)
        privacyPoliciyTV.text = getString(R.string.token_privacy_policy)
        privacyPoliciyTV.setOnClickListener {
            Helper.openUrl(this, getString(R.string.token_privacy_url))
        }

        // ----------- Contact support section ---------------------------------------------------
        val contactSupportTV = findViewById<TextView>(R.id.contactSupportTV)
        contactSupportTV.text = getString(R.string.token_support)
        contactSupportTV.setOnClickListener {
            Helper.openEmailClient(this, getString(R.string.token_support_email))
        }

        // ----------- Library version section ---------------------------------------------------
        val libVersionTV = findViewById<TextView>(R.id.libVersionTV)
        // The version and build numbers are fixed here, giving "<library version> 1.0, <build> 1".
        libVersionTV.text = getString(R.string.token_library_version) + " 1.0, " + getString(
            R.string.token_build) + " 1"


        // ----------- Invite friend button section -----------------------------------------------
        val inviteFriendBtn = findViewById<Button>(R.id.inviteFriendBtn)
        inviteFriendBtn.visibility = View.INVISIBLE
        inviteFriendBtn.setOnClickListener {
            DynamicLinkHelper.showShareDialog(this)
        }

        // INVISIBLE rather than GONE keeps the button's layout space when the user is logged out.
        if (UserInfoHelper.isLoggedIn){
            inviteFriendBtn.visibility = View.VISIBLE
        } else {
            inviteFriendBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * These are implemented in native code, so the library must be loaded before they are called,
     * or the call throws UnsatisfiedLinkError.
     */
    external fun onDominiClubClosedCallback()
    external fun onLoginCallback()
    external fun onRegistrationCallback()
}
