/*
 * Checks for a network connection when created. With a connection it opens the FAQ web page
 * through an ACTION_VIEW intent, and without one it shows the shared internet error dialog. Either
 * way it finishes at once instead of staying on screen.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

public class ActivityFaqHelpWebview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_help_webview);
       if(NetworkUtils.isNetworkAvailable(this)) {
           Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secureid.nimbus.example/secureid/product/#/Faq"));
           startActivity(i);

       }else{
           ApiHelper.showInternetErrorDialog(this);
       }
        finish();
    }
}
