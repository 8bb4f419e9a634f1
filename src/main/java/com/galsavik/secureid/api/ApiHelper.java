/*
 * Static hub that the screens share: flow flags and tokens that one activity sets and the next
 * reads, one dialog builder behind many named variants, a private preferences store, and the
 * portal HTTP calls. Each request method turns its arguments into a JSON or form body and goes
 * through send, which attaches and stores cookies in the shared cookieManager so the portal
 * session carries from one call to the next. initErrorTable must run before findErrorMessage
 * returns anything but "". Nothing here is persisted except the preferences, and resetSessionState
 * clears only part of the flow state.
 */
package com.galsavik.secureid.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.R;

import ee.talrolor.smartid.dto.jsonrpc.resp.AddAccountResp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state of the app's flows, its common dialogs, its preference store and the portal
 * requests. The request methods run on a background thread (SecureIdRequester's tasks): each
 * returns the raw response body and throws on any transport error.
 */
public class ApiHelper {

    // Tags passed to the client library with each request.
    public static String appName = "SecureID";
    /**
     * Both start with appName's value but are separate fields, so reassigning appName later does
     * not change them.
     */
    public static String smartIdTag = appName;
    public static String enccountryCode = appName;

    // Preference keys, all in the "MyPrefs" store.
    public static String mobileNumberKey = "mobileNumber";
    public static String changeMobileNumberKey = "changeMobileNumber";
    public static String KEY_PHONE_NUMBER = "phoneNumber";
    public static String TOKEN_KEY = "token";
    /**
     * Holds the same key string as TOKEN_KEY, so both names reach one stored entry.
     */
    public static String tokenKey = TOKEN_KEY;
    public static String iccidKey = "iccid";
    public static String imeiKey = "imei";
    public static String modelKey = "model";
    public static String serialNumberKey = "serialNumber";
    public static String productCodeNameKey = "productCodeName";

    // Identity data sent with getToken, beginRecovery and register. Null values are left out.
    public static String aadhaarNumber, name, dob, gender, address, uid;

    public static String version = "2.6";
    /**
     * authenticate always sends this clientType; postPhoneNumber and createChangePhoneNumberOtp
     * take theirs from the caller.
     */
    public static String clientType = "Android";
    public static String clientVersion = "SID2.6";
    // OAuth code exchange of the employee login (ActivityEmployeeWebview).
    public static String oauthTokenUrl = "https://login.nimbus-connect.example/ms_oauth/oauth2/endpoints/oauthservice/tokens";
    public static String essBaseUrl = "https://portal.example/app/ess/";
    // Number that receives the SIM verification SMS (ActivityNumberSelection).
    public static String supportNumber = "+15550100";

    /**
     * Process-wide flow values written by one screen and read by the next; nothing persists them,
     * so they are lost when the process dies.
     */
    public static String currentFlow = "";
    public static String externalCaller = "";
    public static String pendingAccountId = "";
    public static String identityToken = "";
    /**
     * Also carries the recorded clip's file path from CameraFragment to the next step.
     */
    public static String pendingRequestData = "";
    public static String smsVerificationNumber;

    public static boolean isChangePin, isNewDevice, isPinSet, isRegistering, linkedFlag, screenFlag;
    /**
     * resetSessionState sets it back to FALSE together with linkedFlag.
     */
    public static Boolean linkedFlagAlias = Boolean.FALSE;
    public static int connectionMode;

    // Keeps the portal session between requests (authenticate, validate and authorise send no id).
    public static CookieManager cookieManager = new CookieManager();
    public static AddAccountResp addAccountResponse;

    private static final String PREFS = "MyPrefs";
    private static final String OAUTH_REDIRECT_URI = "https://smartid.nimbus.example/";
    private static final String ALERT_TITLE = "SecureID Alert!";
    private static final String NETWORK_ERROR = "Something went wrong. Please check your network connection and try again.";
    private static final String NO_INTERNET = "Please check your Internet Connection and try again.";
    /**
     * Empty until initErrorTable runs, so every lookup before that yields "".
     */
    private static final Map<String, String> errorTable = new HashMap<>();

    // What the dialog's button does after closing the dialog.
    private static final int DISMISS = 0, FINISH = 1, LEAVE = 2, EXIT = 3;

    /**
     * Builds the table of user texts for the client library's error codes (SmartIdError.getCode()
     * as text). Callers match "Wrong PIN" and "RP request not found" by text.
     */
    public static void initErrorTable() {
        // Keys are the codes as text, so a code must be looked up as "-31008", not as a number;
        // calling this again just overwrites the same entries.
        errorTable.put("1000", NETWORK_ERROR);
        errorTable.put("1001", "The server did not respond in time. Please try again.");
        errorTable.put("1017", NETWORK_ERROR);
        errorTable.put("1022", "The PIN is not valid. Please choose another PIN.");
        errorTable.put("1038", NETWORK_ERROR);
        errorTable.put("1100", "This version of the app is no longer supported. Please update the app.");
        errorTable.put("1101", "The service is under maintenance. Please try again later.");
        errorTable.put("-32603", "Internal error. Please try again.");
        errorTable.put("-31001", "There is no pending request for this account.");
        errorTable.put("-31002", "Account not found. Please create your account again.");
        errorTable.put("-31005", "Your keys were not found. Please create your account again.");
        errorTable.put("-31007", "This request has already been completed.");
        errorTable.put("-31008", "Wrong PIN");
        errorTable.put("-31009", "Your account is locked.");
        errorTable.put("-31010", "RP request not found");
        errorTable.put("-31011", "This request has expired.");
        errorTable.put("-31019", "Your keys can no longer be used. Please create your account again.");
        errorTable.put("-31023", "This account is in use on another device.");
    }

    /** Returns the user text for an error code, or "" when the code has none. */
    public static String findErrorMessage(String code) {
        String message = errorTable.get(code);
        // Example: "-31011" gives the expiry text; a code not in the table never yields null, so
        // callers need no null check.
        return message == null ? "" : message;
    }

    /**
     * Same lookup under a second name; both read errorTable.
     */
    public static String getErrorMessage(String code) {
        return findErrorMessage(code);
    }

    /** Shows the dialog on the activity's UI thread, so it may be called from any thread. */
    private static void showDialog(final Activity activity, final String message, final int onProceed) {
        // runOnUiThread runs the dialog at once when already on the UI thread and queues it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogOnUiThread(activity, message, onProceed);
            }
        });
    }

    private static void showDialogOnUiThread(final Activity activity, String message, final int onProceed) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do nothing, so the proceed button and its mode always decide how
        // the dialog ends.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText(ALERT_TITLE);
        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText(message);
        Button proceed = (Button) dialog.findViewById(R.id.btn_proceed);
        // Same layout as the timeout dialogs, with the alert title and the blue proceed background
        // instead.
        proceed.setBackground(activity.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first in every mode; DISMISS does nothing more.
                dialog.cancel();
                if (onProceed == FINISH) {
                    activity.finish();
                } else if (onProceed >= LEAVE) {
                    activity.finishAffinity();
                    if (onProceed == EXIT) System.exit(0);
                }
            }
        });
        dialog.show();
    }

    /**
     * The named variants differ only in message and button mode; these five only close the dialog.
     */
    public static void showAlertDialog(Activity activity, String message) { showDialog(activity, message, DISMISS); }
    public static void showAlert(Activity activity, String message) { showDialog(activity, message, DISMISS); }
    public static void showError(Activity activity, String message) { showDialog(activity, message, DISMISS); }
    public static void showErrorDialog(Activity activity, String message) { showDialog(activity, message, DISMISS); }
    public static void showCitrixDialog(Activity activity, String message) { showDialog(activity, message, DISMISS); }

    public static void showPermissionInfoDialog(Activity activity, String line1, String line2) {
        // Example: lines "A" and "B" show as A, a blank line, then B.
        showDialog(activity, line1 + "\n\n" + line2, DISMISS);
    }

    // These close the screen that shows them.
    public static void showDismissFinishDialog(Activity activity, String message) { showDialog(activity, message, FINISH); }
    public static void showWarningAlert(Activity activity, String message) { showDialog(activity, message, FINISH); }
    public static void showClosingAlert(Activity activity, String message) { showDialog(activity, message, FINISH); }

    // These close every screen of the app (biometric prompt refused).
    public static void showSecurityAlert(Activity activity, String message) { showDialog(activity, message, LEAVE); }
    public static void showLockedAlert(Activity activity, String message) { showDialog(activity, message, LEAVE); }
    public static void showLogoutDialog(Activity activity, String message) { showDialog(activity, message, LEAVE); }

    /** Offline: the only way on is to leave; the button closes every screen and exits the process. */
    public static void showForceExitDialog(Activity activity) { showDialog(activity, NO_INTERNET, EXIT); }

    public static void showInternetErrorDialog(Activity activity) { showDialog(activity, NO_INTERNET, DISMISS); }
    public static void showNoNetworkDialog(Activity activity) { showDialog(activity, NO_INTERNET, DISMISS); }
    public static void showNoNetworkAlert(Activity activity) { showDialog(activity, NO_INTERNET, DISMISS); }
    public static void showNoNetworkError(Activity activity) { showDialog(activity, NO_INTERNET, DISMISS); }
    public static void showNetworkErrorDialog(Activity activity) { showDialog(activity, NO_INTERNET, DISMISS); }
    public static void showNoNetworkHelpError(Activity activity) {
        showDialog(activity, "The help pages need an Internet Connection. Please connect and try again.", DISMISS);
    }

    /**
     * Every preference method uses the one private store named by PREFS, so keys from different
     * screens share one namespace.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk in the background; a read right after already sees the new value from
     * the in-memory copy.
     */
    public void savePreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Returns the stored value, or null when the key was never saved. */
    public String getStoredPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** Same store as getStoredPreference, but "" when the key was never saved. */
    public String getPreference(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /** A saved device value; the product code name is never saved and comes from the build. */
    public String readDeviceInfo(Context context, String key) {
        String value = getStoredPreference(context, key);
        // A saved product code name still wins, since the build value is used only when the stored
        // value is null; an unsaved key such as imeiKey returns null.
        if (value == null && productCodeNameKey.equals(key)) value = Build.PRODUCT;
        return value;
    }

    /** Clears the flow state that a finished or abandoned flow may have left behind. */
    public void resetSessionState() {
        // Leaves externalCaller, pendingRequestData, smsVerificationNumber, screenFlag,
        // connectionMode and the cookies untouched, so the portal session survives a reset.
        currentFlow = "";
        identityToken = "";
        pendingAccountId = "";
        addAccountResponse = null;
        isChangePin = false;
        isNewDevice = false;
        isPinSet = false;
        isRegistering = false;
        linkedFlag = false;
        linkedFlagAlias = Boolean.FALSE;
    }

    // ---- Portal requests ----

    public String authenticate(String url, String mobile, String version, Context context) throws Exception {
        // The body is {phoneNumber, version, clientType}, with clientType taken from the static
        // field rather than a parameter.
        return postPhoneNumber(url, mobile, version, clientType, context);
    }

    /** A request whose only input is the session held in the cookies. */
    public String postRequest(String url, Context context) throws Exception {
        // The body is an empty JSON object "{}", so the server gets only the session cookies as
        // input.
        return post(url, new JSONObject());
    }

    public String initiateAssessmentWithDevice(String url, String deviceJson, String data, Context context) throws Exception {
        // deviceJson is parsed into a nested object rather than sent as a string; malformed JSON
        // throws JSONException before any connection is opened.
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson)).put("data", data));
    }

    public String initiateAssessment(String url, String data, Context context) throws Exception {
        return post(url, new JSONObject().put("data", data));
    }

    /**
     * JSONObject.put with a null value removes the key, so a null argument is left out of the
     * body.
     */
    public String sendFeedback(String url, String deviceId, String fromWhere, String email, String message, Context context) throws Exception {
        return post(url, new JSONObject().put("deviceId", deviceId).put("fromWhere", fromWhere).put("email", email).put("message", message));
    }

    /** Exchanges an OAuth authorization code; the reply holds "access_token" on success. */
    public String exchangeAuthorizationCode(String url, String code, Context context) throws Exception {
        // Both values are URL-encoded, so a code containing & or = cannot split into extra form
        // fields; OAuth requires the redirect URI here to match the one used in the authorization
        // request.
        String body = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(OAUTH_REDIRECT_URI, "UTF-8");
        return send("POST", url, body, "application/x-www-form-urlencoded");
    }

    public String requestForAuthn(String url, String jsonBody, Context context) throws Exception {
        // The caller's JSON text is sent unchanged, with no parsing or checking here.
        return send("POST", url, jsonBody, "application/json; charset=utf-8");
    }

    public String postPhoneNumber(String url, String data, String version, String clientType, Context context) throws Exception {
        return post(url, new JSONObject().put("phoneNumber", data).put("version", version).put("clientType", clientType));
    }

    public String createChangePhoneNumberOtp(String url, String data, String version, String clientType, Context context) throws Exception {
        // Same body as postPhoneNumber; only the URL the caller passes differs.
        return postPhoneNumber(url, data, version, clientType, context);
    }

    public String verifyOtp(String url, String otp, Context context) throws Exception {
        return post(url, new JSONObject().put("otp", otp));
    }

    public String getNewDeviceToken(String url, String deviceJson, Context context) throws Exception {
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson)));
    }

    public String getToken(String url, String deviceJson, String uid, String identityJson, Context context) throws Exception {
        // The uid parameter, not the static uid field, is what is sent; both JSON strings must
        // parse or the call throws before sending.
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson)).put("uid", uid)
                .put("data", new JSONObject(identityJson)));
    }

    public String beginRecovery(String url, String deviceJson, String identityJson, String uidToken, String extra, Context context) throws Exception {
        // uidToken and extra go in as plain strings; a null one is left out of the body.
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson))
                .put("data", new JSONObject(identityJson)).put("uidToken", uidToken).put("extra", extra));
    }

    public String retrievePhoneNumber(String url, String token, Context context) throws Exception {
        return post(url, new JSONObject().put("token", token));
    }

    public String changePhoneNumber(String url, String deviceJson, Context context) throws Exception {
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson)));
    }

    public String getChangePinToken(String url, String deviceJson, Context context) throws Exception {
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson)));
    }

    public String register(String url, String deviceJson, Context context) throws Exception {
        return post(url, new JSONObject().put("deviceDetails", new JSONObject(deviceJson)));
    }

    /** GET of a full URL (query included). */
    public String getTransaction(Context context, String url) throws Exception {
        // No body and no Content-Type; the caller's URL must already carry an encoded query
        // string.
        return send("GET", url, null, null);
    }

    public String fetchTransactions(Context context, String url) throws Exception {
        return getTransaction(context, url);
    }

    public String processTransaction(Context context, String jsonBody, String url) throws Exception {
        // Takes the body before the URL, the reverse of requestForAuthn, and forwards them in
        // requestForAuthn's order.
        return requestForAuthn(url, jsonBody, context);
    }

    private String post(String url, JSONObject body) throws Exception {
        // Every JSON request goes through here, so all share the UTF-8 JSON content type.
        return send("POST", url, body.toString(), "application/json; charset=utf-8");
    }

    /**
     * Sends one request with the session cookies and returns the body (the error body for an
     * HTTP error status). Transport errors are thrown to the caller.
     */
    private String send(String method, String url, String body, String contentType) throws Exception {
        // portalUrl may rewrite the origin, and the cookie lookup below uses the rewritten URI, so
        // cookies follow the host actually contacted.
        URL target = new URL(portalUrl(url));
        URI uri = target.toURI();
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // CookieManager.get returns the matching cookies under the "Cookie" key; they are
            // joined with "; " into one header.
            List<String> cookies = cookieManager.get(uri, new HashMap<String, List<String>>()).get("Cookie");
            if (cookies != null && !cookies.isEmpty()) conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // The body is written before this call, which sends the request if not yet sent and
            // blocks until the status arrives.
            int status = conn.getResponseCode();
            // Set-Cookie headers from every reply, error replies included, update the shared
            // store.
            cookieManager.put(uri, conn.getHeaderFields());
            // Statuses of 400 and above come from the error stream, as getInputStream throws for
            // them; a 404, for example, returns its error body rather than an exception.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can be null when the error reply has no body, and then "" is
            // returned.
            if (in == null) return "";
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until end of stream and collects raw bytes, so UTF-8
            // characters split across chunks still decode correctly at the end.
            for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
            in.close();
            return text.toString("UTF-8");
        } finally {
            // disconnect runs on every path, thrown exceptions included.
            conn.disconnect();
        }
    }

    /**
     * The portal origin is one setting: when the system property secureid.portal is set (e.g.
     * http://127.0.0.1:18080), it replaces the scheme, host and port of every request URL.
     */
    private static String portalUrl(String url) {
        String origin = System.getProperty("secureid.portal");
        if (origin == null || origin.length() == 0) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return origin + (path < 0 ? "" : url.substring(path));
    }
}
