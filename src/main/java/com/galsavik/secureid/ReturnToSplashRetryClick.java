/*
 * Button handler for the restart dialog shown after the service reports error code 50002: it opens
 * Splash_Screen and finishes the verification activity, reaching it through VerifyCodeCallback and
 * the callbacks behind it.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.view.View;

class ReturnToSplashRetryClick implements View.OnClickListener {
    final VerifyCodeCallback verifyCallback;
    ReturnToSplashRetryClick(VerifyCodeCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(verifyCallback.statusCallback.accountsCallback.initCallback.verification, Splash_Screen.class);
        verifyCallback.statusCallback.accountsCallback.initCallback.verification.startActivity(intent);
        verifyCallback.statusCallback.accountsCallback.initCallback.verification.finish();

    }
}
