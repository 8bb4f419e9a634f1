/*
 * Moves the countdown by one second on the UI thread. It decrements the shared seconds, writes the
 * result to timerText as MM:SS, and rolls a spent minute over to sixty seconds. At zero it cancels
 * the task and finishes the activity.
 */
package com.galsavik.secureid;

class CountdownTick implements Runnable {

    final CountdownTask task;

    CountdownTick ( CountdownTask task ) {
        this . task = task ;
    }

    public void run () {
        if ( task . minutes [ 0 ] == 0 ) {

            // The digit count of seconds decides the format. Two-digit values only need a leading
            // zero once they drop to 9, so 10 becomes "00:09". Single-digit values always get "0"
            // in front.
            if (String.valueOf(task.seconds[0]).length() == 2) {
                if (task.seconds[0] != 0) {
                    task.seconds[0] = task.seconds[0] - 1;
                    if (task.seconds[0] == 9) {
                        task.activity.timerText.setText("00:0" + task.seconds[0]);
                    } else {
                        task.activity.timerText.setText("00:" + task.seconds[0]);
                    }
                } else {
                    task.cancel();
                    task.activity.finish();
                }
            } else {
                if (task.seconds[0] != 0) {
                    task.seconds[0] = task.seconds[0] - 1;
                    task.activity.timerText.setText("00:0" + task.seconds[0]);

                } else {
                    // Cancelling the TimerTask stops its later runs before the activity closes.
                    task.cancel();
                    task.activity.finish();
                }
            }
        } else {
            if (String.valueOf(task.seconds[0]).length() == 2) {
                if (task.seconds[0] != 0) { // Check For Seconds Value
                    task.seconds[0] = task.seconds[0] - 1;
                    if (task.seconds[0] == 9) {
                        task.activity.timerText.setText("01:0" + task.seconds[0]);
                    } else {
                        task.activity.timerText.setText("01:" + task.seconds[0]);
                    }


                } else {// Seconds ran out: move on to the last minute

                    // With minute 1 and seconds 0, this tick sets seconds to 60 and minutes to 0
                    // without changing the text. The next tick shows "00:59".
                    task.seconds[0] = 60;
                    task.minutes[0] = 0;

                }
            } else {
                if (task.seconds[0] != 0) {
                    task.seconds[0] = task.seconds[0] - 1;
                    task.activity.timerText.setText("01:0" + task.seconds[0]);

                } else {
                    task.seconds[0] = 60;
                    task.minutes[0] = 0;
                }
            }

        }

    }

}
