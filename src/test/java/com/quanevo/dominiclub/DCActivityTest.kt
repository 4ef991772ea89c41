/*
 * Runs DCActivity under Robolectric against an in-memory Firestore and a FirebaseAuth whose
 * current user can be set directly. Each test builds a plain FragmentActivity as the game, seeds
 * club/info, and lets showClubActivity start the club screen, which is then built from that start
 * intent. Clicks drain the main looper, so task listeners and posted UI work settle before
 * assertions. Sign-in is played by setting the current user and feeding a result to the activity
 * that was started for result.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DCActivityTest {
    private lateinit var game : FragmentActivity
    private lateinit var club : DCActivity
    /**
     * This is a getter because the club app exists only after setUp's first read, so a plain
     * property would fail when the test object is built.
     */
    private val auth get() = FirebaseAuth.getInstance(Helper.getDominiClubFBInstance())
    private val player = FirebaseUser("uid-7", "player@example.com")

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The first read of the club info creates the club app.
        Helper.updateDominiClubInfo(game) {}
        // Both login records are cleared so each test starts logged out. FirebaseAuth keeps one
        // instance per app name, so DCActivity reads the same object the test sets.
        auth.currentUser = null
        UserInfoHelper.saveUserId(null)
    }

    private fun document(path : String) =
        FirebaseFirestore.getInstance(Helper.getDominiClubFBInstance()).document(path)

    private fun signedIn() {
        auth.currentUser = player
        // Sets both records, so crtUserId and isLoggedIn both report the player.
        UserInfoHelper.saveUserId(player.uid)
    }

    // The game opens the club screen, which the test then starts.
    private fun openClub(clubInfo : Map<String, Any> = emptyMap()) {
        // Seeds the settings before the screen starts. The default empty map leaves every club
        // flag unset, so each reads false.
        document("club/info").set(clubInfo)
        DCActivity.showClubActivity(game)
        // showClubActivity only records its start intent on the game's shadow. The club activity
        // is built from that intent, and setup() takes it through create, start and resume.
        club = Robolectric.buildActivity(DCActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
    }

    /**
     * Runs the queued main-looper work, where task completion listeners and posted view updates
     * are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Draining the looper after the click lets the click's asynchronous results reach the views
     * before the test reads them.
     */
    private fun click(id : Int) = club.findViewById<View>(id).performClick().also { idle() }

    /**
     * Takes the latest activity the club started, for example the ACTION_VIEW intent after a link
     * click.
     */
    private fun clickAndStart(id : Int) = click(id).let { shadowOf(club).nextStartedActivity }

    /**
     * Each call removes one pending start for result, so every click that signs in must be matched
     * by one call.
     */
    private fun signInStarted() = shadowOf(club).nextStartedActivityForResult.intent

    private fun text(id : Int) = club.findViewById<TextView>(id).text.toString()

    private fun visibility(id : Int) = club.findViewById<View>(id).visibility

    @Test
    fun showClubActivityOpensTheScreenLoggedOut() {
        openClub()
        assertEquals(club.getString(R.string.token_get_coins_for_registration), text(R.id.pos1TV))
        assertEquals("Library version 1.0, build 1", text(R.id.libVersionTV))
        assertEquals("Login", text(R.id.loginBtn))
        // A clear FLAG_NOT_TOUCHABLE bit means input is enabled.
        assertEquals(0, club.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertEquals(View.GONE, visibility(R.id.progressBar))
        assertEquals(View.GONE, visibility(R.id.statusMessage))
        assertEquals(View.INVISIBLE, visibility(R.id.inviteFriendBtn))
    }

    @Test
    fun linksOpenThePrivacyPolicyAndTheSupportMail() {
        openClub()
        val privacy = clickAndStart(R.id.privacyPoliciyTV)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(club.getString(R.string.token_privacy_url), privacy.dataString)
        val support = clickAndStart(R.id.contactSupportTV)
        assertEquals(Intent.ACTION_SENDTO, support.action)
        assertEquals("mailto:" + club.getString(R.string.token_support_email), support.dataString)
    }

    @Test
    fun inviteFriendSharesALinkWithTheUserId() {
        signedIn()
        openClub()
        // The chooser wraps the share intent in EXTRA_INTENT, so the ACTION_SEND intent is
        // unwrapped here.
        val send = clickAndStart(R.id.inviteFriendBtn).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The link ends in "uid-7" because the invite base string is followed by crtUserId.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("uid-7"))
    }

    @Test
    fun loginStartsSignInWithTheEnabledProvidersOnly() {
        openClub(mapOf("sign_in_email_enabled" to true, "sign_in_google_enabled" to true))
        // Clicking twice checks that a second login neither repeats nor drops providers.
        repeat(2) {
            click(R.id.loginBtn)
            // Email maps to "password" and Google to "google.com". Facebook is absent because its
            // flag is unset.
            assertEquals(listOf("password", "google.com"), signInStarted().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS))
        }
    }

    @Test
    fun serviceDownShowsTheStatusMessageAndLoginStartsNoSignIn() {
        openClub()
        // The flag is written after the screen opened, so these checks depend on club/info being
        // read again after this point.
        document("club/info").set(mapOf("service_down" to true))
        click(R.id.loginBtn)
        assertNull(signInStarted().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS))
        assertEquals(View.VISIBLE, visibility(R.id.statusMessage))
        assertEquals(View.GONE, visibility(R.id.loginBtn))
    }

    // Answers the sign-in screen as the player who signs in.
    private fun signIn(resultCode : Int) {
        openClub()
        click(R.id.loginBtn)
        // The player is set before the result arrives, as the sign-in screen would do. Even a
        // cancelled result therefore sees a signed-in auth user.
        auth.currentUser = player
        // receiveResult needs the exact intent that was started for result.
        shadowOf(club).receiveResult(signInStarted(), resultCode, Intent())
        idle()
    }

    @Test
    fun signInSendsTheLocalBalanceAndShowsTheUserLoggedIn() {
        Helper.m_gameInfo = hashMapOf("coins" to 100L)
        signIn(Activity.RESULT_OK)
        // A get() on the in-memory store is already complete, so its result can be read at once.
        assertEquals(mapOf("coins" to 100L), document("users/uid-7").get().result.data)
        assertEquals("Logout", text(R.id.loginBtn))
        assertTrue(text(R.id.yourIdTV).endsWith("player@example.com"))
        assertEquals(View.VISIBLE, visibility(R.id.inviteFriendBtn))
    }

    @Test
    fun cancelledSignInLeavesTheScreenLoggedOut() {
        // The screen must stay logged out on a cancelled result, even though auth holds the
        // player.
        signIn(Activity.RESULT_CANCELED)
        assertEquals("Login", text(R.id.loginBtn))
        assertEquals(View.INVISIBLE, visibility(R.id.inviteFriendBtn))
    }

    @Test
    fun logoutSignsOutAndClearsTheLocalBalance() {
        signedIn()
        Helper.m_gameInfo = hashMapOf("coins" to 100L)
        openClub()
        // When a user is signed in, the same button logs out. Afterwards auth, the button text and
        // m_gameInfo must all show the logged-out state.
        click(R.id.loginBtn)
        assertEquals("Login", text(R.id.loginBtn))
        assertNull(auth.currentUser)
        assertTrue(Helper.m_gameInfo.isEmpty())
    }

    @Test
    fun closeFinishesTheScreen() {
        openClub()
        click(R.id.closeBtn)
        // finish() marks the activity as finishing, which is what the test checks.
        assertTrue(club.isFinishing)
    }
}
