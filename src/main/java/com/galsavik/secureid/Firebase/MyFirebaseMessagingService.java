/*
 * Handles incoming push messages by asking the SmartIdService library what is pending for the
 * device's account, then opening the matching confirmation screen and posting a system
 * notification that reopens it. onMessageReceived runs a chain of nested asynchronous calls:
 * initService, getAccounts, getAccountStatus and getPendingOperation. Each call is started only
 * from the success callback of the one before, so their order is fixed. The pending operation is
 * sorted into an authentication transaction, another transaction type, or a relying-party request,
 * and its codes, name and time-to-live reach the screen as intent extras. When no pending
 * operation can be fetched, the account's key statuses are checked instead, and a locked key opens
 * a lockout screen. A second entry point, onResult, serves the Callback interface and opens an
 * image verification screen from string fields held on the instance.
 */
package com.galsavik.secureid.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galsavik.secureid.Add_Confirm_Device;
import com.galsavik.secureid.Auth_4DigitPin;
import com.galsavik.secureid.Auth_Image_Verification;
import com.galsavik.secureid.Max_Pin_exceeded;
import com.galsavik.secureid.R;
import com.galsavik.secureid.Transc_Image_Verification;
import com.galsavik.secureid.Transc_Pin_6digit;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.ServiceAccountKeyStatus;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountStatusResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetAccountsResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetPendingOperationResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.GetTransactionResp;
import ee.talrolor.smartid.inter.GetAccountStatusListener;
import ee.talrolor.smartid.inter.GetAccountsListener;
import ee.talrolor.smartid.inter.GetPendingOperationListener;
import ee.talrolor.smartid.inter.InitServiceListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the platform's push receiver and as a Callback whose onResult opens a verification
 * screen. The fields below carry state between calls on the same service instance.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService implements Callback {
    /**
     * Selects the screen in onResult. "AUTHN" (any case) opens Auth_Image_Verification, "AUTHZ"
     * opens Transc_Image_Verification, and any other value, including this initial empty string,
     * opens nothing.
     */
    private String operationType = "";
    /**
     * Copied, with the hash, type and requestor fields, as extras into the screen onResult opens.
     * Each starts as an empty string, so until assigned the extras are empty rather than null.
     */
    private String sessionId = "";
    private String verificationType = "";
    private String requestorName = "";
    private String verificationHash1 = "";
    private String verificationHash2 = "";
    private String verificationHash3 = "";
    /**
     * Obtained in onMessageReceived through SmartIdService.getInstance. Every nested callback
     * reads it back through this field to make the next call in the chain.
     */
    private SmartIdService smartIdService;
    /**
     * Statuses of the first two keys in the account status response. They are written in the
     * pending-operation failure path and compared case-insensitively against "LOCKED".
     */
    private String firstKeyStatus;
    private String secondKeyStatus;
    /**
     * Id of the last notification posted by the randomly numbered paths. A value of 0 means there
     * is nothing to cancel, so the next post skips nm.cancel. Those paths draw a new value in
     * 0..59999, and the authentication path on Android O and later sets it to 1.
     */
    private int notificationId=0;
    /**
     * Group key set on the notifications built for Android O and later, so the system can bundle
     * them together.
     */
    String notificationGroup = "com.galsavik.secureid.NOTIFY";
    /**
     * Set to the service itself at the start of onMessageReceived, so the anonymous listener
     * classes can build intents and notifications through it.
     */
    Context context;

    /**
     * Parses responseText as JSON and requires an access_token entry. getString throws
     * JSONException when the key is missing or the text is not JSON, and the catch only prints the
     * trace, so no screen opens. Otherwise the screen is chosen from operationType alone; the
     * response status string does not change which activity starts.
     */
    @Override
    public void onResult(String response, String responseText) throws UnsupportedEncodingException {

        try {
            JSONObject jsonObject = new JSONObject(responseText);
            String acctoken = jsonObject.getString("access_token");


            // This branch has an empty body, so a "success" response and any other response
            // continue the same way.
            if ((response.equalsIgnoreCase("success")) && (acctoken != null)) {

            }

            // Both branches pass the same six extras under the same keys; only the target activity
            // differs.
            if (operationType.equalsIgnoreCase("AUTHN")) {
                Intent intent = new Intent(this, Auth_Image_Verification.class);
                intent.putExtra("hash1", verificationHash1);
                intent.putExtra("hash2", verificationHash2);
                intent.putExtra("hash3", verificationHash3);
                intent.putExtra("sessionID", sessionId);
                intent.putExtra("type", verificationType);
                intent.putExtra("requestorName", requestorName);
                // A service has no activity task of its own, so FLAG_ACTIVITY_NEW_TASK is needed
                // to start an activity from it. CLEAR_TOP closes any activities above an already
                // running instance of the target.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (operationType.equalsIgnoreCase("AUTHZ")) {

                Intent intent = new Intent(this, Transc_Image_Verification.class);
                intent.putExtra("hash1", verificationHash1);
                intent.putExtra("hash2", verificationHash2);
                intent.putExtra("hash3", verificationHash3);
                intent.putExtra("sessionID", sessionId);
                intent.putExtra("type", verificationType);
                intent.putExtra("requestorName", requestorName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        } catch (JSONException e) {
            // A parse failure leaves the fields untouched and is not retried.
            e.printStackTrace();
        }
    }

    /**
     * Runs for each incoming data message. The payload is read into locals, but the screen shown
     * is decided from the pending operation the library reports, not from the payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = this;
        Log.d("detectit","notification recieved");
        Log.d("detectit",String.valueOf(ApiHelper.isPinSet));

        // getData returns the key-value payload; a key absent from the message yields null here
        // rather than an exception.
        Map<String, String> data = remoteMessage.getData();
        String transaction_UUID = data.get("transactionUUID");
        String rpRequestUUID = data.get("rpRequestUUID");
        String accountUUID = data.get("accountUUID");

        // The lookup chain runs only while both ApiHelper.isRegistering and ApiHelper.isPinSet are
        // false. Otherwise the message ends after the logs above, with no screen and no
        // notification.
        if (!ApiHelper.isRegistering && !ApiHelper.isPinSet) {

            // Each later step is started from the success callback of the previous one. The
            // service is therefore initialised before accounts are listed, and the account is
            // known before its status and pending operation are requested.
            smartIdService = SmartIdService.getInstance(this);
            smartIdService.initService(ApiHelper.appName, new InitServiceListener() {
                @Override
                public void onInitServiceSuccess(String s, SmartIdError[] smartIdErrors) {
                    smartIdService.getAccounts(ApiHelper.appName, new GetAccountsListener() {
                        @Override
                        public void onGetAccountsSuccess(String reqId, GetAccountsResp getAccountsResp) {
                            // Only the first account in the returned list is queried; with an
                            // empty list, get(0) throws inside this callback.
                            smartIdService.getAccountStatus(ApiHelper.appName, getAccountsResp.getAccounts().get(0).getAccountUUID(), new GetAccountStatusListener() {
                                @Override
                                public void onGetAccountStatusFailed(String s, SmartIdError smartIdError) {
                                    // A status failure is only logged, and no pending operation is
                                    // requested.
                                    Log.v("getAccountStatusResp", "" + smartIdError);
                                }

                                @Override
                                public void onGetAccountStatusSuccess(String serviceUUID, GetAccountStatusResp getAccountStatusResp) {
                                    Log.v("getAccountStatusResp", "" + getAccountStatusResp);

                                    // Uses the account UUID echoed in the status response.
                                    // getAccountStatusResp stays in scope for the failure branch
                                    // below, which needs its key list.
                                    smartIdService.getPendingOperation(com.galsavik.secureid.api.ApiHelper.appName, getAccountStatusResp.getAccountUUID(), new GetPendingOperationListener() {
                                        // When no pending operation is returned, the account's key
                                        // statuses are inspected to tell the user whether a key is
                                        // locked. The first key is checked before the second, so
                                        // if both are locked the lockout time shown is the first
                                        // key's.
                                        @Override
                                        public void onGetPendingOperationFailed(String s, SmartIdError smartIdError) {
                                            // Logs the account status response, not the
                                            // pending-operation error passed to this callback.
                                            Log.v("getAccountStatusResp", "" + String.valueOf(getAccountStatusResp));


                                            try {
                                                // Expects at least two keys. With fewer, get(1)
                                                // throws and the catch below prints the trace, so no
                                                // lockout screen is shown even if the first key is
                                                // locked.
                                                ArrayList<ServiceAccountKeyStatus> keysList = getAccountStatusResp.getKeys();
                                                firstKeyStatus = keysList.get(0).getStatus();
                                                secondKeyStatus = keysList.get(1).getStatus();


                                                // The null check comes first because
                                                // equalsIgnoreCase is called on the status itself; a
                                                // null status counts as not locked.
                                                if (firstKeyStatus != null && firstKeyStatus.equalsIgnoreCase("LOCKED")) {
                                                    // Converts the lock duration in seconds to whole
                                                    // hours and leftover minutes, dropping spare
                                                    // seconds. For 5400 s, hours is 1 and minute is
                                                    // (5400 % 3600) / 60 = 30, giving "1 hours 30
                                                    // minutes". For 7230 s, hours is 2 and minute is 30
                                                    // / 60 = 0, giving only "2 hours".
                                                    int lockDuration = getAccountStatusResp.getKeys().get(0).getLockInfo().getLockDurationSec();
                                                    int hours = lockDuration / 3600;
                                                    int minute = (lockDuration % 3600) / 60;
                                                    // Minutes are appended only when non-zero. Otherwise
                                                    // both branches send the same "Notification" marker
                                                    // extra to Max_Pin_exceeded.
                                                    if (minute != 0) {
                                                        Intent jio = new Intent(context, Max_Pin_exceeded.class);
                                                        jio.putExtra("hours", hours + " hours " + minute + " minutes");
                                                        jio.putExtra("Notification", "Notification");
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(jio);
                                                    } else {
                                                        Intent jio = new Intent(context, Max_Pin_exceeded.class);
                                                        jio.putExtra("hours", hours + " hours");
                                                        jio.putExtra("Notification", "Notification");
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(jio);
                                                    }
                                                } else if (secondKeyStatus != null && secondKeyStatus.equalsIgnoreCase("LOCKED")) {

                                                    // Same conversion as for the first key, read from
                                                    // the second key's lock info.
                                                    int lockDuration = getAccountStatusResp.getKeys().get(1).getLockInfo().getLockDurationSec();
                                                    int hours = lockDuration / 3600;
                                                    int minute = (lockDuration % 3600) / 60;
                                                    if (minute != 0) {
                                                        Intent jio = new Intent(context, Max_Pin_exceeded.class);
                                                        jio.putExtra("hours", hours + " hours " + minute + " minutes");
                                                        jio.putExtra("Notification", "Notification");
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(jio);
                                                    } else {
                                                        Intent jio = new Intent(context, Max_Pin_exceeded.class);
                                                        jio.putExtra("hours", hours + " hours");
                                                        jio.putExtra("Notification", "Notification");
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        jio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(jio);
                                                    }

                                                }

                                            } catch (Exception e) {


                                                // Any exception in the key checks, including missing
                                                // lock info, is printed and swallowed.
                                                e.printStackTrace();
                                            }


                                        }

                                        // Dispatches on the kind of pending operation. A
                                        // transaction goes to a verification screen chosen by its
                                        // type and number of codes; otherwise a non-null
                                        // relying-party request goes to Add_Confirm_Device. Each
                                        // path starts the activity at once and then posts a
                                        // notification whose tap opens the same Intent. An
                                        // exception anywhere here ends the rest of the path
                                        // without a log.
                                        @Override
                                        public void onGetPendingOperationSuccess(String s, GetPendingOperationResp getPendingOperationResp) {
                                            Log.v("getPendingOperationResp", "" + getPendingOperationResp);

                                            try {
                                                // isTransaction is checked first, so a response
                                                // carrying both a transaction and a relying-party
                                                // request is handled as a transaction.
                                                if (getPendingOperationResp.isTransaction()) {


                                                    // Declared inside the listener, this local shadows
                                                    // the transactionUUID read from the message payload,
                                                    // so the UUID extra comes from the response.
                                                    String transaction_UUID = getPendingOperationResp.getTransactionResp().getTransactionUUID();


                                                    GetTransactionResp transactionResp = getPendingOperationResp.getTransactionResp();
                                                    // Only the exact, case-sensitive type
                                                    // "AUTHENTICATION" takes the authentication screens.
                                                    // Every other transaction type falls to the else
                                                    // branch and the Transc_ screens.
                                                    if (transactionResp.getTransactionType().equals("AUTHENTICATION")) {


                                                        String[] code = transactionResp.getVerificationCodes();
                                                        Log.d("detectit", "onGetPendingOperationSuccess: " + code[0]);
                                                        Intent intent;
                                                        // Exactly three verification codes select the image
                                                        // screen, which receives them as hash1 to hash3. Any
                                                        // other count selects the PIN screen, which receives
                                                        // no codes. The time extra is the transaction's TTL
                                                        // in seconds, turned into a string.
                                                        if (code.length == 3) {


                                                            intent = new Intent(context, Auth_Image_Verification.class);
                                                            intent.putExtra("hash1", code[0]);
                                                            intent.putExtra("UUID", transaction_UUID + "");
                                                            intent.putExtra("hash2", code[1]);
                                                            intent.putExtra("hash3", code[2]);
                                                            intent.putExtra("requestorName", transactionResp.getRpName());
                                                            intent.putExtra("time",transactionResp.getTtlSec()+"");

                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);


                                                        } else {


                                                            intent = new Intent(context, Auth_4DigitPin.class);
                                                            intent.putExtra("requestorName", transactionResp.getRpName());
                                                            intent.putExtra("time",transactionResp.getTtlSec()+"");

                                                            intent.putExtra("UUID", transaction_UUID);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);


                                                        }

                                                        // Wraps the Intent that was just started, so tapping
                                                        // the notification opens the screen again with the
                                                        // same extras. With request code 0 and
                                                        // FLAG_UPDATE_CURRENT, an earlier matching
                                                        // PendingIntent for the same activity is reused with
                                                        // these new extras rather than a second one being
                                                        // made.
                                                        PendingIntent intent3 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                                        // Android O and later require a channel for every
                                                        // notification, so the channel is created before
                                                        // notify. Creating a channel whose id already exists
                                                        // leaves its importance unchanged.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                                                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                            // A fixed id of 1 makes each new authentication
                                                            // notification replace the previous one with that id
                                                            // instead of piling up.
                                                            notificationId = 1;
                                                            NotificationChannel channel = new NotificationChannel(
                                                                    "my_channel_01",
                                                                    "jioid",
                                                                    NotificationManager.IMPORTANCE_HIGH);

                                                            // The body text reads the transaction type and
                                                            // relying-party name from the transaction response,
                                                            // for example "Confirm AUTHENTICATION request for "
                                                            // followed by the name.
                                                            Notification notification = new Notification.Builder(MyFirebaseMessagingService.this)
                                                                    .setContentTitle("Jio SecureID Authenticator")
                                                                    .setContentText("Confirm " + getPendingOperationResp.getTransactionResp().getTransactionType() + " request for " + getPendingOperationResp.getTransactionResp().getRpName())
                                                                    .setSmallIcon(R.drawable.jioidsmalllogo)
                                                                    .setChannelId("my_channel_01")
                                                                    .setGroup(notificationGroup)
                                                                    .setColor(getResources().getColor(R.color.colorblack))
                                                                    .setContentIntent(intent3)
                                                                    .setAutoCancel(true)
                                                                    .build();

                                                            nm.createNotificationChannel(channel);

                                                            nm.notify(notificationId, notification);
                                                        } else {

                                                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                            // The previous randomly numbered notification is
                                                            // cancelled before a new id is drawn, so only the
                                                            // newest prompt from these paths stays visible. When
                                                            // the id is still 0, there is nothing to cancel.
                                                            if (notificationId == 0) {
                                                            }
                                                            else{

                                                                nm.cancel(notificationId);
                                                            }

                                                            // nextInt(60000) yields 0 to 59999; a draw of 0 is
                                                            // treated on the next message as nothing to cancel.
                                                            notificationId = new Random().nextInt(60000);

                                                            // Before Android O there is no channel, so the
                                                            // compat builder carries the large icon and the
                                                            // sound directly.
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                                            builder.setSmallIcon(R.drawable.jioidsmalllogo);//ICON

                                                            builder.setContentTitle("Jio SecureID Authenticator");
                                                            // On this path the text is built from
                                                            // getRpRequestResp() rather than from the
                                                            // transaction response used on the channel path.
                                                            builder.setContentText("Confirm " + getPendingOperationResp.getRpRequestResp().getRequestType() + " request for " + getPendingOperationResp.getRpRequestResp().getRpName());
                                                            builder.setAutoCancel(true);
                                                            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                                    R.drawable.jioidsmalllogo));
                                                            builder.setSound(ringtoneUri);
                                                            builder.setColor(getResources().getColor(R.color.colorblack));
                                                                                builder.setAutoCancel(true);



                                                            builder.setContentIntent(intent3);
                                                            nm.notify(notificationId, builder.build());
                                                        }
                                                    } else {





                                                        // Same selection as the authentication branch: three
                                                        // codes pick the image screen, and any other count
                                                        // picks the six-digit PIN screen, with the same
                                                        // UUID, requestor and time extras.
                                                        String[] code = transactionResp.getVerificationCodes();
                                                        Intent intent;
                                                        if (code.length == 3) {





                                                            intent = new Intent(context, Transc_Image_Verification.class);
                                                            intent.putExtra("hash1", code[0]);
                                                            intent.putExtra("hash2", code[1]);
                                                            intent.putExtra("UUID", transaction_UUID + "");
                                                            intent.putExtra("hash3", code[2]);
                                                            intent.putExtra("requestorName", transactionResp.getRpName());
                                                            intent.putExtra("time",transactionResp.getTtlSec()+"");

                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);


                                                        } else {

                                                            intent = new Intent(context, Transc_Pin_6digit.class);
                                                            intent.putExtra("UUID", transaction_UUID + "");
                                                            intent.putExtra("requestorName", transactionResp.getRpName());
                                                            intent.putExtra("time",transactionResp.getTtlSec()+"");
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent);


                                                        }

                                                        // FLAG_ONE_SHOT lets this PendingIntent be sent only
                                                        // once, so tapping the notification opens the screen
                                                        // a single time.
                                                        PendingIntent intent3 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                                                        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                                                        // The notification is posted under the literal id 1
                                                        // and notificationId is left as it was. A later path
                                                        // that cancels notificationId therefore does not
                                                        // remove this notification.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {



                                                            NotificationChannel channel = new NotificationChannel(
                                                                    "my_channel_01",
                                                                    "jioid",
                                                                    NotificationManager.IMPORTANCE_HIGH);

                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this);

                                                            builder.setContentTitle("Jio SecureID Authenticator");
                                                            builder.setContentText("Confirm " + getPendingOperationResp.getTransactionResp().getTransactionType() + " request for " + getPendingOperationResp.getTransactionResp().getRpName());
                                                            builder.setSmallIcon(R.drawable.jioidsmalllogo);
                                                            builder.setChannelId("my_channel_01");
                                                                                builder.setGroup(notificationGroup);
                                                            builder.setColor(getResources().getColor(R.color.colorblack));
                                                            builder.setContentIntent(intent3);

                                                            builder.setAutoCancel(true);
                                                            Notification notification2 = builder.build();

                                                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                            nm.createNotificationChannel(channel);
                                                            nm.notify(1, notification2);

                                                        } else {

                                                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                            if (notificationId == 0) {
                                                            }
                                                            else{

                                                                nm.cancel(notificationId);
                                                            }
                                                            // Same cancel-then-redraw step as the authentication
                                                            // branch, keeping only the latest pre-O prompt.
                                                            notificationId = new Random().nextInt(60000);


                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                                            builder.setSmallIcon(R.drawable.jioidsmalllogo);//ICON
                                                            builder.setContentTitle("Jio SecureID Authenticator");
                                                            builder.setContentText("Confirm " + getPendingOperationResp.getRpRequestResp().getRequestType() + " request for " + getPendingOperationResp.getRpRequestResp().getRpName());
                                                            builder.setAutoCancel(true);
                                                            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                                    R.drawable.jioidsmalllogo));
                                                            builder.setSound(ringtoneUri);
                                                            builder.setColor(getResources().getColor(R.color.colorblack));
                                                            builder.setAutoCancel(true);


                                                            builder.setContentIntent(intent3);
                                                            nm.notify(notificationId, builder.build());
                                                        }

                                                    }
                                                } else if (getPendingOperationResp.getRpRequestResp() != null) {
                                                    // With no transaction present, a relying-party
                                                    // request opens Add_Confirm_Device with its UUIDs,
                                                    // type, name and TTL. The request UUID is sent under
                                                    // both "UUID" and "RpRequestUUID". Appending ""
                                                    // turns a null value into the text "null" rather
                                                    // than a missing extra.
                                                    long ttl = getPendingOperationResp.getRpRequestResp().getTtlSec();
                                                    Log.v("notifyID1", "" + getPendingOperationResp.getRpRequestResp().getRpRequestUUID());
                                                    Log.v("notifyID2", "" + getPendingOperationResp.getRpRequestResp().getAccountUUID());


                                                    Intent intent = new Intent(context, Add_Confirm_Device.class);
                                                    intent.putExtra("time", ttl + "");
                                                    intent.putExtra("UUID", getPendingOperationResp.getRpRequestResp().getRpRequestUUID() + "");
                                                    intent.putExtra("RpRequestUUID", getPendingOperationResp.getRpRequestResp().getRpRequestUUID() + "");
                                                    intent.putExtra("AccountUUID", getPendingOperationResp.getRpRequestResp().getAccountUUID() + "");
                                                    intent.putExtra("RequestType", getPendingOperationResp.getRpRequestResp().getRequestType() + "");
                                                    intent.putExtra("RPName", getPendingOperationResp.getRpRequestResp().getRpName() + "");
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    // Same tap behaviour as the authentication branch:
                                                    // request code 0 with FLAG_UPDATE_CURRENT, wrapping
                                                    // the Intent already started.
                                                    PendingIntent intent3 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


                                                    long timeinmillis = Calendar.getInstance().getTimeInMillis();
                                                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                        Log.v("notifyID", "" + notificationId);

                                                        // Unlike the transaction paths, this path cancels
                                                        // and redraws the random id on Android O and later
                                                        // too. Successive device requests therefore replace
                                                        // each other, each under a fresh id.
                                                        if (notificationId == 0) {
                                                        }
                                                        else{

                                                            nm.cancel(notificationId);
                                                        }

                                                        notificationId = new Random().nextInt(60000);



                                                        NotificationChannel channel = new NotificationChannel(
                                                                "my_channel_01",
                                                                "Jio SecureID",
                                                                NotificationManager.IMPORTANCE_HIGH);

                                                        Notification notification3 = new Notification.Builder(MyFirebaseMessagingService.this)
                                                                .setContentTitle("Jio SecureID Authenticator ")
                                                                .setContentText("Confirm " + getPendingOperationResp.getRpRequestResp().getRequestType() + " request for " + getPendingOperationResp.getRpRequestResp().getRpName())
                                                                .setSmallIcon(R.drawable.jioidsmalllogo)
                                                                .setChannelId("my_channel_01")
                                                                                    .setGroup(notificationGroup)
                                                                .setColor(getResources().getColor(R.color.colorblack))
                                                                .setContentIntent(intent3)
                                                                .setAutoCancel(true)
                                                                .build();

                                                        nm.createNotificationChannel(channel);

                                                        nm.notify(notificationId, notification3);
                                                    } else {
                                                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                        if (notificationId == 0) {
                                                        }
                                                        else{

                                                            nm.cancel(notificationId);
                                                        }

                                                        notificationId = new Random().nextInt(60000);

                                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                                        builder.setSmallIcon(R.drawable.jioidsmalllogo);//ICON

                                                        builder.setContentTitle("Jio SecureID Authenticator");
                                                        builder.setContentText("Confirm " + getPendingOperationResp.getRpRequestResp().getRequestType() + " request for " + getPendingOperationResp.getRpRequestResp().getRpName());
                                                        builder.setAutoCancel(true);
                                                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                                R.drawable.jioidsmalllogo));
                                                        builder.setSound(ringtoneUri);
                                                        builder.setColor(getResources().getColor(R.color.colorblack));
                                                        builder.setAutoCancel(true);


                                                        builder.setContentIntent(intent3);
                                                        nm.notify(notificationId, builder.build());


                                                    }
                                                }
                                            } catch (Exception e) {

                                                // Only reads the message; the exception is neither
                                                // logged nor rethrown.
                                                e.getMessage();

                                            }


                                        }
                                    });
                                }
                            });
                        }

                        // A failure to list accounts ends the chain with no log and no screen.
                        @Override
                        public void onGetAccountsFailed(String s, SmartIdError smartIdError) {

                        }
                    });
                }

                // An init failure likewise ends the chain before any account is requested.
                @Override
                public void onInitServiceFailed(String s, SmartIdError smartIdErrors) {

                }
            });

        }
    }

    /**
     * Called when the push token changes. The token is only written to the error log and is not
     * sent anywhere from this method.
     */
    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
    }
}
