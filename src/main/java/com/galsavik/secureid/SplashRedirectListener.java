/*
 * Handler for the proceed button of the dialog that VerifyCodeListener shows when the service says
 * the verification code is incorrect. It reaches the verification activity through the listener
 * chain, opens Splash_Screen and finishes the activity, so the user restarts from the splash
 * screen.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.view.View;

class SplashRedirectListener implements View.OnClickListener {
    final VerifyCodeListener verifyCodeListener;

    SplashRedirectListener(VerifyCodeListener verifyCodeListener) {
        this.verifyCodeListener = verifyCodeListener;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.verifyCodeListener.accountStatusListener.accountsListener.authInitListener.verification, Splash_Screen.class);
        this.verifyCodeListener.accountStatusListener.accountsListener.authInitListener.verification.startActivity(intent);
        this.verifyCodeListener.accountStatusListener.accountsListener.authInitListener.verification.finish();
    }
}
