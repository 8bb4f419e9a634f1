/*
 * Button handler for the restart dialog shown when the verification code is wrong: it opens
 * Splash_Screen and finishes the verification activity, reached through the chain of callbacks
 * ending in InitServiceCallback.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.view.View;

class ReturnToSplashClick implements View.OnClickListener {
    final VerifyCodeCallback verifyCallback;
    ReturnToSplashClick(VerifyCodeCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(verifyCallback.statusCallback.accountsCallback.initCallback.verification, Splash_Screen.class);
        verifyCallback.statusCallback.accountsCallback.initCallback.verification.startActivity(intent);
        verifyCallback.statusCallback.accountsCallback.initCallback.verification.finish();

    }
}
