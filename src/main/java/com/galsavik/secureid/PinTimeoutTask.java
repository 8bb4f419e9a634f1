/*
 * TimerTask that, on each Timer tick, posts a new PinTimeoutRunnable to the held activity's UI
 * thread.
 */
package com.galsavik.secureid;

import java.util.TimerTask;

class PinTimeoutTask extends TimerTask {
    final Transc_Pin_6digit activity;

    PinTimeoutTask(Transc_Pin_6digit activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new PinTimeoutRunnable(this));
    }
}
