/*
 * Builds an invite link from the invite_link_base string followed by the signed-in user's id, and
 * offers it as plain text through the system share chooser.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent

object DynamicLinkHelper {
    fun showShareDialog(activity : Activity) {
        val link = activity.getString(R.string.invite_link_base) + UserInfoHelper.crtUserId
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
