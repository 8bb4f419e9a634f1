/*
 * Timer task that passes each tick to the UI thread as a TimeoutCheck, because that check changes
 * activity fields and builds dialogs.
 */
package com.galsavik.secureid.ChangePins;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {

    final Change_Auth_6DigitPin pinActivity;

    TimeoutTask(Change_Auth_6DigitPin pinActivity){
        this.pinActivity = pinActivity;
    }

    @Override
    public void run() {
        pinActivity.runOnUiThread(new TimeoutCheck(this));

    }
}
