/*
 * Sends each of the app's identity-portal requests off the UI thread and reports the outcome
 * through a Callback. Each public method stores its context, callback and inputs in instance
 * fields, then starts a new AsyncTask subclass. That task's doInBackground builds any device or
 * identity JSON, makes one ApiHelper call, and turns any exception into a string that begins with
 * "Server error: ". Its onPostExecute then calls callback.onResult with "error" or "success",
 * depending on whether the result contains that marker. Some tasks show a modal ProgressDialog in
 * onPreExecute and dismiss it when the result arrives; the dialog is kept in a static field that
 * all instances share.
 */
package com.galsavik.secureid.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * One instance keeps only the inputs of its latest request, and a task reads those fields when it
 * runs rather than when it is created. If a second public method is called on the same instance
 * before the first task has read requestInput or url, the first request sends the second's values.
 * Because callback is read in onPostExecute, the first result can also reach the second caller's
 * callback.
 */
public class SecureIdRequester {

    /**
     * Read only in onPostExecute, on the UI thread, so it holds whatever callback the most recent
     * public method stored, which may not be the one given with this request.
     */
    Callback callback;
    /**
     * This field carries whatever string the last public method stored. Depending on that method
     * it is a mobile number, an authorization code, a token, a user id, a request body or generic
     * request data. Each task reads it under the meaning its own starter method gave it.
     */
    String requestInput;
    /**
     * Passed to each ApiHelper call. It is also used to show the dialogs and to look up the Wi-Fi
     * service when device details are built.
     */
    Context context;
    /**
     * Set only by getTransaction, fetchTransactions and processTransaction. Their tasks use it as
     * the complete address to call instead of a fixed portal path.
     */
    String url;
    /**
     * Static, so a dialog shown by a task of one instance can be dismissed by a task of any
     * instance. Several tasks that never show a dialog still call dismiss on some paths, which
     * closes whatever dialog this field holds at that moment.
     */
    public static ProgressDialog progressDialog;
    /**
     * feedbackName, feedbackMessage and feedbackEmail are set only by sendFeedback and read only
     * by SendFeedbackTask.
     */
    String feedbackName;
    String feedbackMessage;
    String feedbackEmail;
    /**
     * Set only by beginRecovery and read only by BeginRecoveryTask. Because it is separate from
     * requestInput, the other methods do not change it.
     */
    String recoveryToken;


    /**
     * The mobile number goes to ApiHelper.authenticate together with the static ApiHelper.version.
     * This task shows no dialog, so any progress display is up to the caller.
     */
    public void authenticate(Context context, String mobile, Callback callback) {
        this.context = context;
        requestInput = mobile;
        this.callback = callback;
        // A new task instance is created on every call because an AsyncTask can be executed only
        // once. execute() passes no params; each task reads its inputs from the fields instead.
        new AuthenticateTask().execute();
    }

    /**
     * Stores no input of its own. The task only hands the context to ApiHelper.postRequest at the
     * validate path.
     */
    public void validate(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        new ValidateTask().execute();
    }

    /**
     * The mobile number is sent together with a device details JSON that the task builds when it
     * runs.
     */
    public void newDeviceInitiateAssessment(Context context, String mobile, Callback callback) {
        this.context = context;
        requestInput = mobile;
        this.callback = callback;
        new NewDeviceInitiateAssessmentTask().execute();
    }

    /**
     * Stores no input. The task posts to the new-device authenticate path with only the context.
     */
    public void newDeviceAuthenticate (Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        new NewDeviceAuthenticateTask().execute();
    }

    /**
     * Stores no input. Its task closes the shared dialog on the fallback path, although it never
     * opens one.
     */
    public void newDeviceValidate(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        new NewDeviceValidateTask().execute();
    }

    /**
     * token is stored in requestInput and name in feedbackName. These fields are read later by
     * SendFeedbackTask.
     */
    public void sendFeedback (Context context, String token, String message, String email, String name, Callback callback) {
        this.context = context;
        requestInput = token;
        feedbackName = name;
        feedbackMessage = message;
        feedbackEmail = email;
        this.callback = callback;

        // This task shows a dialog the user cannot cancel before the request starts, and closes it
        // on every outcome.
        new SendFeedbackTask().execute();
    }

    /**
     * The code is exchanged at ApiHelper.oauthTokenUrl rather than at a fixed portal path, while
     * an "Authenticating..." dialog is shown.
     */
    public void exchangeAuthorizationCode(Context context, String code, Callback callback) {
        this.context = context;
        requestInput = code;
        this.callback = callback;
        new ExchangeAuthorizationCodeTask().execute();
    }

    /**
     * data is passed through as given. Whether device details are sent as well depends on
     * ApiHelper.isChangePin at the moment the task runs, not when this method is called.
     */
    public void initiateAssessment(Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new InitiateAssessmentTask().execute();
    }

    /**
     * userId is passed to ApiHelper.requestForAuthn. The task logs how long that call took.
     */
    public void requestQrAuthn(Context context, String userId, Callback callback) {
        this.context = context;
        requestInput = userId;
        this.callback = callback;
        new RequestQrAuthnTask().execute();
    }

    /**
     * Uses the same ApiHelper.postPhoneNumber call as createOtp, with version and clientType, but
     * posts to the new-device phone-status path.
     */
    public void getPhoneNumberStatus(Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new PhoneNumberStatusTask().execute();
    }

    /**
     * Same call shape as getPhoneNumberStatus. Only the path differs, so the server decides what
     * the same data means.
     */
    public void createOtp(Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new CreateOtpTask().execute();
    }

    /**
     * Shares ApiHelper.verifyOtp with verifyChangePhoneNumberOtp and differs only in path and in
     * showing no dialog.
     */
    public void verifyOtp(Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new VerifyOtpTask().execute();
    }



    /**
     * Stores no input. The task posts to the authorise path with only the context.
     */
    public void authorise(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        new AuthoriseTask().execute();
    }

    /**
     * All inputs come from ApiHelper's static fields: isNewDevice, uid and the identity values.
     * They must be set before this call, because the task reads them on the worker thread when it
     * runs.
     */
    public void getToken (Context context, Callback callback) {

        this.context = context;
        this.callback = callback;
        new GetTokenTask().execute();

    }

    /**
     * Sends only a device details JSON that the task builds, under a "Processing" dialog.
     */
    public void changePhoneNumber (Context context, Callback callback) {

        this.context = context;
        this.callback = callback;
        new ChangePhoneNumberTask().execute();
    }

    /**
     * data goes to ApiHelper.retrievePhoneNumber. Of all the tasks, only this one checks the
     * result for null before testing it.
     */
    public void retrievePhoneNumber (Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new RetrievePhoneNumberTask().execute();
    }

    /**
     * Shows a "Generating OTP" dialog. data is sent with ApiHelper.version and
     * ApiHelper.clientType.
     */
    public void createChangePhoneNumberOtp(Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new ChangePhoneNumberOtpTask().execute();
    }

    public void verifyChangePhoneNumberOtp(Context context, String data, Callback callback) {
        this.context = context;
        requestInput = data;
        this.callback = callback;
        new VerifyChangePhoneNumberOtpTask().execute();
    }

    /**
     * url must be the complete address of the transaction. The task shows no dialog.
     */
    public void getTransaction(Context context, String url, Callback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
        new GetTransactionTask().execute();
    }

    /**
     * Stores no input. The task chooses between the register call and the change-PIN token call by
     * ApiHelper.isChangePin.
     */
    public void register(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;

        new RegisterTask().execute();
    }

    /**
     * Same url handling as getTransaction, but the task shows a "Fetching transactions..." dialog
     * until the result arrives.
     */
    public void fetchTransactions(Context context, String url, Callback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
        new FetchTransactionsTask().execute();
    }

    /**
     * The body is stored in requestInput, and ProcessTransactionTask passes it to the helper
     * ahead of the URL.
     */
    public void processTransaction(Context context, String url, String jsonBody, Callback callback) {
        this.context = context;
        this.url = url;
        this.requestInput = jsonBody;
        this.callback = callback;
        new ProcessTransactionTask().execute();
    }

    /**
     * The token is stored in recoveryToken, not in requestInput. The task sends it with device
     * details and the identity values held in ApiHelper.
     */
    public void beginRecovery (Context context, String uidtoken, Callback callback) {
        this.context = context;
        this.recoveryToken = uidtoken;
        this.callback = callback;

        new BeginRecoveryTask().execute();
    }

    /**
     * Sets the pattern the other tasks repeat. doInBackground runs on a worker thread, and
     * onPostExecute runs on the UI thread with that method's return value, so the callback is
     * always called on the UI thread. The three String type parameters carry nothing, since every
     * input comes from the outer fields.
     */
    private class AuthenticateTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Every exception is turned into a returned string. An exception thrown out of
            // doInBackground would end the task with an error instead of reaching onPostExecute,
            // so the callback would never be called.
            String result;
            try {
                ApiHelper h = new ApiHelper();
                result = h.authenticate("https://idportal.example/service/portal/api/app/authenticate", requestInput,ApiHelper.version, context);

            } catch (Exception e) {
                // e.toString() gives the exception class name followed by its message. For
                // example, a failed host lookup yields "Server error:
                // java.net.UnknownHostException: " plus the message, and the callback receives
                // that text as is.
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Routing rests on a substring test. Any result containing "Server error",
                // including a response body that happens to contain those words, is reported as an
                // error. Any other result, including a failure body from the server that lacks
                // them, is reported as success.
                if (result.contains("Server error")) {
                    try {
                        // onResult declares UnsupportedEncodingException. When it is thrown it is
                        // printed and swallowed, and the callback is not called a second time.
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                // Reached when result is null, because contains then throws NullPointerException,
                // or when onResult throws an unchecked exception. In the second case the callback
                // has already been called once, for example with "success", and is now called
                // again with "error" and this fixed message.
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as AuthenticateTask, but only the context is sent.
     */
    private class NewDeviceAuthenticateTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                result = h.postRequest("https://idportal.example/service/portal/api/app/new-device/authenticate", context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the device details JSON inside the outer try. A failure in any lookup before the JSON
     * is filled, such as readDeviceInfo or the Wi-Fi service, skips the request, and the callback
     * receives a "Server error" string.
     */
    private class NewDeviceInitiateAssessmentTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();

                // SDK_INT is the integer API level, for example 33, and it is stored as a JSON
                // number, not a release name.
                int sdkVersion = Build.VERSION.SDK_INT;

                String model = Build.MODEL;
                String make = Build.MODEL;
                // readDeviceInfo looks up a stored value by an ApiHelper key. The same two keys
                // are read in every task that sends device details.
                String productCodeName = h.readDeviceInfo(context, ApiHelper.productCodeNameKey);
                String deviceCodeName = Build.SERIAL;
                String iccId = h.readDeviceInfo(context, ApiHelper.iccidKey);
                // getSystemService returns null when the service is not available. The next line
                // then throws, which ends in the outer catch.
                WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                JSONObject deviceDetails = new JSONObject();


                // Errors while filling the object are ignored, so the request still goes ahead
                // with whatever keys were added. A put that throws leaves its key and every later
                // key out. With org.json, putting a null value removes the key instead of storing
                // null, so a missing value simply drops that key.
                try {
                    deviceDetails.put("platform", "Android");
                    deviceDetails.put("platformVersion", sdkVersion);
                    deviceDetails.put("appVersion", "2.6");
                    deviceDetails.put("deviceModel", model);
                    deviceDetails.put("deviceMake", make);
                    deviceDetails.put("productCodeName", productCodeName);
                    deviceDetails.put("deviceCodeName", deviceCodeName);
                    deviceDetails.put("iccid", iccId);
                    deviceDetails.put("mac", macAddress);
                } catch (Exception e1) {
                }


                // The device details travel as a JSON string next to the mobile number read from
                // requestInput.
                result = h.initiateAssessmentWithDevice("https://idportal.example/service/portal/api/app/new-device/initiateAssessment", deviceDetails.toString(), requestInput, context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as NewDeviceAuthenticateTask, except that the fallback path also closes the shared
     * dialog.
     */
    private class NewDeviceValidateTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                result = h.postRequest("https://idportal.example/service/portal/api/app/new-device/validate", context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                // This task never shows a dialog, so this closes whichever dialog the shared
                // static field holds. It runs only on the fallback path, not after a normal
                // "error" or "success" result.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Same flow as NewDeviceValidateTask, posting to the validate path.
     */
    private class ValidateTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                result = h.postRequest("https://idportal.example/service/portal/api/app/validate", context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }

    /**
     * Same flow as ValidateTask, posting to the authorise path.
     */
    private class AuthoriseTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                result = h.postRequest("https://idportal.example/service/portal/api/app/authorise", context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }

    /**
     * Unlike most tasks, it shows its own dialog and closes it on every path, and it turns a
     * timeout into a friendlier message before testing for "Server error".
     */
    private class SendFeedbackTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The arguments are context, title, message, indeterminate=true and cancelable=false.
            // The user cannot back out of the dialog, so it stays until one of the dismiss calls
            // below runs.
            progressDialog = ProgressDialog.show(context, "Submitting feedback", "Please wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                // The token from requestInput goes first, then name, email and message. This order
                // differs from sendFeedback's own parameter order (message, email, name), so
                // changing either side means checking both.
                result = h.sendFeedback("https://idportal.example/service/portal/api/app/sendFeedback", requestInput, feedbackName, feedbackEmail, feedbackMessage, context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The timeout check must come before the "Server error" check. For example,
                // "Server error: java.net.ConnectException: Connection timed out" matches here and
                // gives the network message, whereas the next branch would pass the raw exception
                // text on.
                if (result.contains("Connection timed out")) {
                    try {
                        callback.onResult("error", "Something went wrong. Please check your network connection and try again.");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Each branch dismisses the dialog after calling the callback, so the dialog
                    // is still showing while the callback runs.
                    progressDialog.dismiss();
                } else {
                    if (result.contains("Server error")) {
                        try {
                            callback.onResult("error", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();
                    } else {
                        try {
                            callback.onResult("success", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }

    /**
     * Wraps the authorization code exchange in an "Authenticating..." dialog that is closed after
     * the callback on every path.
     */
    private class ExchangeAuthorizationCodeTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Authenticating...", "Please wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                // requestInput holds the authorization code stored by exchangeAuthorizationCode.
                result = h.exchangeAuthorizationCode(ApiHelper.oauthTokenUrl, requestInput, context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds device details in every case, but sends them only on the change-PIN branch.
     */
    private class InitiateAssessmentTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                int sdkVersion = Build.VERSION.SDK_INT;

                String model = Build.MODEL;
                String make = Build.MODEL;
                String productCodeName = h.readDeviceInfo(context, ApiHelper.productCodeNameKey);
                String deviceCodeName = Build.SERIAL;
                String iccId = h.readDeviceInfo(context, ApiHelper.iccidKey);
                WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                JSONObject deviceDetails = new JSONObject();


                try {
                    deviceDetails.put("platform", "Android");
                    deviceDetails.put("platformVersion", sdkVersion);
                    deviceDetails.put("appVersion", "2.6");
                    deviceDetails.put("deviceModel", model);
                    deviceDetails.put("deviceMake", make);
                    deviceDetails.put("productCodeName", productCodeName);
                    deviceDetails.put("deviceCodeName", deviceCodeName);
                    deviceDetails.put("iccid", iccId);
                    deviceDetails.put("mac", macAddress);
                } catch (Exception e1) {
                }

                // ApiHelper.isChangePin is read on the worker thread. With the flag set, the
                // device JSON and requestInput go to the change-PIN assessment path; without it,
                // only requestInput goes to the plain assessment path.
                if (ApiHelper.isChangePin){
                    Log.d("kiran", "initiateassesmentKiran"+deviceDetails.toString());
                    result = h.initiateAssessmentWithDevice("https://idportal.example/service/portal/api/app/changepin/initiateAssessment", deviceDetails.toString(), requestInput, context);
                }
                else result = h.initiateAssessment("https://idportal.example/service/portal/api/app/initiateAssessment", requestInput, context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same result routing as AuthenticateTask, with debug logging of its phases and of the
     * request's duration.
     */
    private class RequestQrAuthnTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("detectit", "Auth with QR pre execute before dialog");
            Log.d("detectit", "Auth with QR pre execute after dialog");
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            // uptimeMillis is a monotonic clock, so changing the wall clock during the request
            // does not distort the measured time.
            long startTime = SystemClock.uptimeMillis();
            Log.d("detectit", "Auth with QR DoIn background");
            long endTime;
            try {
                ApiHelper h = new ApiHelper();
                result = h.requestForAuthn("https://idportal.example/service/portal/api/app/requestForAuthn", requestInput, context);
                endTime = SystemClock.uptimeMillis();

                // Logged only when the call returns normally. When it throws, control jumps to the
                // catch and no timing is logged.
                Log.d("detectit", "Execution time: " + (endTime - startTime) + " ms");
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("detectit", "Auth with QR PostExecute");
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the phone data with ApiHelper.version and ApiHelper.clientType, with no dialog.
     */
    private class PhoneNumberStatusTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                String originUrl = "https://idportal.example/service/portal";
                String firstUrl = "/api/app/new-device/getPhoneNumberStatus";

                // The address is origin plus path joined with no separator, so the path must begin
                // with "/". For example, the origin followed by "/api/app/createOtp" gives the
                // full createOtp address used by the next task.
                result = h.postPhoneNumber(originUrl+firstUrl, requestInput, ApiHelper.version, ApiHelper.clientType, context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as PhoneNumberStatusTask. Only the path changes, and the same
     * ApiHelper.postPhoneNumber call is used.
     */
    private class CreateOtpTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();

                String originUrl = "https://idportal.example/service/portal";
                String firstUrl = "/api/app/createOtp";

                result = h.postPhoneNumber(originUrl+firstUrl, requestInput, ApiHelper.version, ApiHelper.clientType, context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same routing as AuthenticateTask. requestInput holds the data passed to verifyOtp.
     */
    private class VerifyOtpTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();

                // The same helper method is used by VerifyChangePhoneNumberOtpTask, with a
                // different path.
                result = h.verifyOtp("https://idportal.example/service/portal/api/app/verifyOtp", requestInput, context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds both the device details and an identity object, then picks one of two token calls by
     * ApiHelper.isNewDevice.
     */
    private class GetTokenTask extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;

            // Read before the try because reading SDK_INT cannot fail. The device lookups inside
            // the try still end in the outer catch when they throw.
            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                String model = Build.MODEL;
                String make = Build.MODEL;
                ApiHelper h = new ApiHelper();
                String productCodeName = h.readDeviceInfo(context, ApiHelper.productCodeNameKey);
                String deviceCodeName = Build.SERIAL;
                String iccId = h.readDeviceInfo(context, ApiHelper.iccidKey);
                WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                JSONObject deviceDetails = new JSONObject();


                try {
                    deviceDetails.put("platform", "Android");
                    deviceDetails.put("platformVersion", sdkVersion);
                    deviceDetails.put("appVersion", "2.6");
                    deviceDetails.put("deviceModel", model);
                    deviceDetails.put("deviceMake", make);
                    deviceDetails.put("productCodeName", productCodeName);
                    deviceDetails.put("deviceCodeName", deviceCodeName);
                    deviceDetails.put("iccid", iccId);
                    deviceDetails.put("mac", macAddress);
                } catch (Exception e1) {
                }

                // The identity values come from ApiHelper's static fields, so they must be set
                // before getToken is called. As with the device JSON, a failed put is ignored and
                // the object is sent as far as it was filled.
                JSONObject data = new JSONObject();

                try {
                    data.put("aadhaarNumber", ApiHelper.aadhaarNumber);
                    data.put("name", ApiHelper.name);
                    data.put("dob", ApiHelper.dob);
                    data.put("gender", ApiHelper.gender);
                    data.put("address", ApiHelper.address);
                } catch (Exception e) {

                }

                // The new-device branch sends only the device details. The other branch adds
                // ApiHelper.uid and the identity JSON.
                if (ApiHelper.isNewDevice) {
                    result = h.getNewDeviceToken("https://idportal.example/service/portal/api/app/new-device/getToken", deviceDetails.toString(), context);
                } else {
                    String uid = ApiHelper.uid;

                    result = h.getToken("https://idportal.example/service/portal/api/app/getToken", deviceDetails.toString(), uid, data.toString(), context);
                }

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Combines the device details, the identity values held in ApiHelper, and recoveryToken into a
     * single beginRecovery call.
     */
    private class BeginRecoveryTask extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;

            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                String model = Build.MODEL;
                String make = Build.MODEL;
                ApiHelper h = new ApiHelper();
                String productCodeName = h.readDeviceInfo(context, ApiHelper.productCodeNameKey);
                String deviceCodeName = Build.SERIAL;
                String iccId = h.readDeviceInfo(context, ApiHelper.iccidKey);
                WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                JSONObject deviceDetails = new JSONObject();


                try {
                    deviceDetails.put("platform", "Android");
                    deviceDetails.put("platformVersion", sdkVersion);
                    deviceDetails.put("appVersion", "2.6");
                    deviceDetails.put("deviceModel", model);
                    deviceDetails.put("deviceMake", make);
                    deviceDetails.put("productCodeName", productCodeName);
                    deviceDetails.put("deviceCodeName", deviceCodeName);
                    deviceDetails.put("iccid", iccId);
                    deviceDetails.put("mac", macAddress);
                } catch (Exception e1) {
                }

                JSONObject data = new JSONObject();

                try {
                    data.put("aadhaarNumber", ApiHelper.aadhaarNumber);
                    data.put("name", ApiHelper.name);
                    data.put("dob", ApiHelper.dob);
                    data.put("gender", ApiHelper.gender);
                    data.put("address", ApiHelper.address);
                } catch (Exception e) {

                }


                // recoveryToken is read here and not from requestInput, so a request made in
                // between that sets requestInput does not change it.
                result = h.beginRecovery("https://idportal.example/service/portal/api/app/beginRecovery", deviceDetails.toString(), data.toString(), recoveryToken, "", context);

            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // This task shows no dialog. The shared dialog is dismissed only on this error
                    // branch, not after success or on the fallback path.
                    progressDialog.dismiss();
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Shows a "Generating OTP" dialog and closes it after the callback on every path.
     */
    private class ChangePhoneNumberOtpTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Generating OTP", "Please wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();

                // Like postPhoneNumber, it sends requestInput with ApiHelper.version and
                // ApiHelper.clientType.
                result = h.createChangePhoneNumberOtp("https://idportal.example/service/portal/api/app/changePhoneNumber/createOtp", requestInput, ApiHelper.version, ApiHelper.clientType, context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }

    /**
     * Closes its dialog before calling the callback, unlike the other dialog tasks.
     */
    private class VerifyChangePhoneNumberOtpTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Verifying OTP", "Please wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();

                result = h.verifyOtp("https://idportal.example/service/portal/api/app/changePhoneNumber/verifyOtp", requestInput, context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissing first means the dialog is gone before the callback runs and before result
            // is tested, so it closes even when result is null and the fallback path is taken.
            progressDialog.dismiss();

            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Declared public, unlike the other tasks, but it is started only through retrievePhoneNumber.
     */
    public class RetrievePhoneNumberTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Processing", "Please wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                result= h.retrievePhoneNumber("https://idportal.example/service/portal/api/app/retrievePhoneNumber", requestInput, context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result is treated as an error here, with the generic message, instead of
                // relying on the NullPointerException reaching the outer catch as the other tasks
                // do.
                if(result != null){
                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }}
                else{
                    // A null result gets the same generic message as the fallback path, and the
                    // dialog is closed after the callback.
                    try {
                        callback.onResult("error", "Something went wrong! Please try again");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }


    /**
     * Sends only the device details to the change-phone-number path, under a "Processing" dialog.
     */
    private class ChangePhoneNumberTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Processing", "Please wait...", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result;

            try {
                ApiHelper h = new ApiHelper();
                int sdkVersion = Build.VERSION.SDK_INT;

                String model = Build.MODEL;
                String make = Build.MODEL;
                String productCodeName = h.readDeviceInfo(context, ApiHelper.productCodeNameKey);
                String deviceCodeName = Build.SERIAL;
                String iccId = h.readDeviceInfo(context, ApiHelper.iccidKey);
                WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                JSONObject deviceDetails = new JSONObject();


                try {
                    deviceDetails.put("platform", "Android");
                    deviceDetails.put("platformVersion", sdkVersion);
                    deviceDetails.put("appVersion", "2.6");
                    deviceDetails.put("deviceModel", model);
                    deviceDetails.put("deviceMake", make);
                    deviceDetails.put("productCodeName", productCodeName);
                    deviceDetails.put("deviceCodeName", deviceCodeName);
                    deviceDetails.put("iccid", iccId);
                    deviceDetails.put("mac", macAddress);
                } catch (Exception e1) {
                }

                // No user input is sent here; the only payload is the device JSON.
                result = h.changePhoneNumber("https://idportal.example/service/portal/api/app/changePhoneNumber", deviceDetails.toString(), context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }



    /**
     * Builds device details and an identity object, but both branches below send only the device
     * details.
     */
    private class RegisterTask extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;


            try {
                ApiHelper h = new ApiHelper();
                int sdkVersion = Build.VERSION.SDK_INT;

                String model = Build.MODEL;
                String make = Build.MODEL;
                String productCodeName = h.readDeviceInfo(context, ApiHelper.productCodeNameKey);
                String deviceCodeName = Build.SERIAL;
                String iccId = h.readDeviceInfo(context, ApiHelper.iccidKey);
                WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                JSONObject deviceDetails = new JSONObject();


                try {
                    deviceDetails.put("platform", "Android");
                    deviceDetails.put("platformVersion", sdkVersion);
                    deviceDetails.put("appVersion", "2.6");
                    deviceDetails.put("deviceModel", model);
                    deviceDetails.put("deviceMake", make);
                    deviceDetails.put("productCodeName", productCodeName);
                    deviceDetails.put("deviceCodeName", deviceCodeName);
                    deviceDetails.put("iccid", iccId);
                    deviceDetails.put("mac", macAddress);
                } catch (Exception e1) {
                }

                JSONObject data = new JSONObject();

                try {
                    data.put("aadhaarNumber", ApiHelper.aadhaarNumber);
                    data.put("name", ApiHelper.name);
                    data.put("dob", ApiHelper.dob);
                    data.put("gender", ApiHelper.gender);
                    data.put("address", ApiHelper.address);
                } catch (Exception e) {

                }

                String uid = ApiHelper.uid;

                // ApiHelper.isChangePin is read when the task runs. With the flag set, the
                // change-PIN token path is used; otherwise the register path is used.
                if (ApiHelper.isChangePin){
                     result= h.getChangePinToken("https://idportal.example/service/portal/api/app/changepin/getToken", deviceDetails.toString(), context);
                }else result= h.register("https://idportal.example/service/portal/api/app/register", deviceDetails.toString(), context);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (result.contains("Server error")) {
                    try {
                        callback.onResult("error", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Like BeginRecoveryTask, this closes the shared dialog only on the error
                    // branch. This task shows none itself.
                    progressDialog.dismiss();
                } else {
                    try {
                        callback.onResult("success", result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Fetches from the address held in url, with no dialog, and maps a timeout to the network
     * message before testing for "Server error".
     */
    private class GetTransactionTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
                // url is read on the worker thread, so a later getTransaction, fetchTransactions
                // or processTransaction call on the same instance can change it before this line
                // runs.
                result = h.getTransaction(context, url);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // As in SendFeedbackTask, this check must come first so that a timeout string
                // yields the network message rather than the raw exception text.
                if (result.contains("Connection timed out")) {
                    try {
                        callback.onResult("error", "Something went wrong. Please check your network connection and try again.");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (result.contains("Server error")) {
                        try {
                            callback.onResult("error", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            callback.onResult("success", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Same routing as GetTransactionTask, plus a "Fetching transactions..." dialog that cannot be
     * cancelled and is closed after the callback on every path.
     */
    private class FetchTransactionsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the shared static field, so it replaces any dialog reference
            // held there before, and later dismiss calls act on this one.
            progressDialog = ProgressDialog.show(context, "Fetching transactions...", "Please wait...", true, false);
        }

        @Override

        protected String doInBackground(String... params) {
            String result;
            try {
                ApiHelper h = new ApiHelper();
               result =h.fetchTransactions(context, url);
            } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("Connection timed out")) {
                    try {
                        callback.onResult("error", "Something went wrong. Please check your network connection and try again.");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                } else {
                    if (result.contains("Server error")) {
                        try {
                            callback.onResult("error", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();
                    } else {
                        try {
                            callback.onResult("success", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }

    }

    /**
     * Posts the body held in requestInput to the address held in url, with no dialog. It uses the
     * same timeout-first routing as the other transaction tasks.
     */
    private class ProcessTransactionTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;

           try { ApiHelper h = new ApiHelper();
               // The argument order is the body first (held in requestInput), then the URL.
               result =h.processTransaction(context, requestInput, url);

           } catch (Exception e) {
                return "Server error: " + e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A timeout produces the network message, other "Server error" strings are passed
                // through unchanged, and anything else is reported as success.
                if (result.contains("Connection timed out")) {
                    try {
                        callback.onResult("error", "Something went wrong. Please check your network connection and try again.");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (result.contains("Server error")) {
                        try {
                            callback.onResult("error", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            callback.onResult("success", result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e) {
                try {
                    callback.onResult("error", "Something went wrong! Please try again");

                } catch (Exception g) {
                    e.printStackTrace();
                }
            }
        }

    }

}
