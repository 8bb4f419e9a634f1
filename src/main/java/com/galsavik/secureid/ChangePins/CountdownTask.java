/*
 * Timer task that moves each tick onto the activity's UI thread, where CountdownTick does the
 * work.
 */
package com.galsavik.secureid.ChangePins;

import java.util.TimerTask;

class CountdownTask extends TimerTask {

    final Change_Auth_4DigitPin activity;
    CountdownTask(Change_Auth_4DigitPin activity) {this.activity = activity;}

    @Override
    public void run(){
        activity.runOnUiThread(new CountdownTick(this));
    }
}
