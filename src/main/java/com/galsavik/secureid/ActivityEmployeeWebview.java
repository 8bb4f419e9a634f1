/*
 * Shows an OAuth authorization page in a WebView and watches each finished page load for the
 * redirect that carries an authorization code. When the redirect matches, the code goes to
 * SecureIdRequester, with this activity passed as its Callback. onResult then either opens
 * onboarding once, on a success message holding "access_token", or shows a blocking error dialog
 * whose only button ends the app. onCreate clears cookies before loading the page, and the Back
 * key walks the WebView history before it leaves the activity.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.Callback;
import com.galsavik.secureid.api.SecureIdRequester;

import java.io.UnsupportedEncodingException;

/**
 * Extends IdleTimeoutActivity, so the idle handling of that base class applies while the login
 * page is open.
 */
public class ActivityEmployeeWebview extends IdleTimeoutActivity implements Callback {
    /**
     * Set in onCreate. onKeyDown reads it to decide whether Back moves within the page history.
     */
    public WebView webView = null;
    /**
     * Starts false and is set on the first successful token result, so the onboarding screen opens
     * once even if several success results arrive, for example when the redirect page finishes
     * loading more than once and each load starts an exchange.
     */
    Boolean navigated = false;

    /**
     * The dialog cannot be dismissed by Back or an outside tap, so the proceed button is the only
     * way out, and it closes every activity in the task and exits the process.
     */
    public void showErrorDialog(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        // It has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_wronge_image);
        ((TextView) dialog.findViewById(R.id.tv_wrongpin)).setText("Nimbus SecureID Alert!");
        Button proceedButton = (Button) dialog.findViewById(R.id.btn_proceed);
        proceedButton.setBackground(context.getResources().getDrawable(R.drawable.btn_proceedblue, null));
        // Any error is fatal here: close the dialog and shut the app down
        proceedButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finishAffinity();
                System.exit(0);
            }
        });
        ((TextView) dialog.findViewById(R.id.tv_jioid)).setText(message);
        dialog.show();
    }

    @Override
    public void onResult(String status, String message) throws UnsupportedEncodingException {
        if (status.equalsIgnoreCase("error")) {
            if (message.contains("SSLException")) {
                showErrorDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else if (message.contains("UnknownHostException")) {
                showErrorDialog(this, "Something went wrong. Please check your network connection and try again.");
            } else {
                showErrorDialog(this, message);
            }
        } else if (status.equalsIgnoreCase("success")) {
            if (message.contains("access_token")) {
                // Guards against a second navigation: without it a duplicate success would start
                // Onboarding_Create_Account twice.
                if (!this.navigated) {
                    this.navigated = true;
                    this.startActivity(new Intent(this, Onboarding_Create_Account.class));
                    this.finish();
                }
            } else {
                this.showErrorDialog(this, "Something went wrong. Please check your network connection and try again.");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.employee_webview);
        // Removing all cookies means no earlier login session carries over into the authorization
        // page, so the user signs in again each time this screen opens.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        this.webView = (WebView) this.findViewById(R.id.webview);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The query and fragment are stripped before logging, so the code and state
                // parameters never reach the log.
                Log.e("PageFinishURL", Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString());
                // Once redirected to the registered redirect URI, exchange the authorization code
                Uri uri = Uri.parse(url);
                // Every condition must hold: https scheme, the exact redirect host, no explicit
                // port (-1) or port 443, a state of "getauthz" matching the one sent in the
                // authorize request, and a code parameter. For example, the same redirect on port
                // 8443 or with a different state is ignored, and no exchange starts.
                if ("https".equalsIgnoreCase(uri.getScheme())
                        && "smartid.nimbus.example".equalsIgnoreCase(uri.getHost())
                        && (uri.getPort() == -1 || uri.getPort() == 443)
                        && "getauthz".equals(uri.getQueryParameter("state"))
                        && uri.getQueryParameter("code") != null) {
                    String code = uri.getQueryParameter("code");
                    SecureIdRequester requester = new SecureIdRequester();
                    requester.exchangeAuthorizationCode(ActivityEmployeeWebview.this, code, ActivityEmployeeWebview.this);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("URL", Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString());
                super.onPageStarted(view, url, favicon);
            }
        });
        // The redirect_uri and state in this request must stay in step with the host and state
        // checked in onPageFinished, otherwise the returned code is never picked up.
        this.webView.loadUrl("https://login.nimbus-connect.example/ms_oauth/oauth2/endpoints/oauthservice/authorize?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=https://smartid.nimbus.example/&scope=UserProfile.me&state=getauthz");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
