package com.miletro.android.facebooklogin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.login.LoginManager

/**
 * Started by FacebookLogin with the permissions under "PERMS": runs the login through LoginManager
 * and hands the result to FacebookLogin's callbackManager, then finishes.
 */
class FacebookLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Login starts only on first creation; after a recreation its result still arrives through
        // onActivityResult.
        if (savedInstanceState == null) {
            val perms = intent.getStringArrayExtra(FacebookLogin.INTENT_EXTRA_PERMS_KEY)
            // A missing extra gives an empty permission list.
            LoginManager.getInstance().logInWithReadPermissions(this, perms?.toList() ?: emptyList())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no callbackManager the result is dropped, but the activity still finishes.
        FacebookLogin.callbackManager?.onActivityResult(requestCode, resultCode, data)
        finish()
    }
}
