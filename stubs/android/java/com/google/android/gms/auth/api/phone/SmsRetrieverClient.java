/*
 * Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient
 * (play-services-auth-api-phone), whose work is done by Google Play services on a device.
 * startSmsRetriever() opens the app's five-minute listening window; the matching SMS is
 * broadcast by the host (see SmsRetriever). If the window closes first, the app gets
 * SMS_RETRIEVED_ACTION with status TIMEOUT, as from Play services. A new start opens a new window.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    private static final long WINDOW_MS = 5 * 60 * 1000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable timeout;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        synchronized (SmsRetrieverClient.class) {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
            }
            timeout = () -> context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .setPackage(context.getPackageName())
                    .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
            handler.postDelayed(timeout, WINDOW_MS);
        }
        return Tasks.forResult(null);
    }
}
