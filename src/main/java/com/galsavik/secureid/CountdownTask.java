/*
 * Timer task that posts a CountdownTick to the activity's UI thread on each run, holding the
 * one-element minute and second arrays the ticks change.
 */
package com.galsavik.secureid;

import java.util.TimerTask;

class CountdownTask extends TimerTask {

    final Add_Confirm_Device activity;
    final int [] minutes ;
    final int [] seconds;

    CountdownTask ( Add_Confirm_Device activity , int [] minutes , int [] seconds ) {
        this . activity = activity ;
        this.minutes = minutes ;
        this.seconds = seconds ;
    }

    public void run () {
        // The tick writes to timerText, so it must run on the UI thread and not the Timer thread.
        activity.runOnUiThread ( new CountdownTick (this) );
    }

}
