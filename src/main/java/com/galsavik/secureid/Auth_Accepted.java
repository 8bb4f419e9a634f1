/*
 * Confirms a successful authentication or authorization for the requestor named in the intent
 * extras; its underlined link returns to Splash_Screen and finishes this screen. The "isDestroyed"
 * preference is written as "no" on creation and when the link is tapped, and as "yes" in onStop
 * and onDestroy, so it reads "yes" whenever the screen has been stopped.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

public class Auth_Accepted extends IdleTimeoutActivity {

    String requestType;
    String requestor;
    TextView messageView;
    TextView messageView2;
    TextView proceedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        ApiHelper helper = new ApiHelper();
        helper.savePreference(getApplicationContext(), "isDestroyed", "no");
        Log.d("detectit", "ActivityRequest onCreate");
        proceedView = (TextView) this.findViewById(R.id.bt_proceed);
        proceedView.setPaintFlags(proceedView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        messageView = (TextView) this.findViewById(R.id.msg);
        messageView2 = (TextView) this.findViewById(R.id.msg2);
        // If there are no extras or no "type", the dereference throws and the catch leaves both
        // message views with their layout text.
        try {
            Bundle extras = getIntent().getExtras();
            requestType = extras.getString("type");
            // The requestor comes from the "requestor" key and defaults to "", which shows just
            // "for ".
            requestor = extras.getString("requestor", "");
            // A type of "Auth" in any case gives the authentication text; any other value gives
            // the authorization text.
            if (requestType.equalsIgnoreCase("Auth")) {
                messageView.setText("Authentication \nsuccessful ");
            } else {
                messageView.setText("Authorization \nsuccessful");
            }
            messageView2.setText("for " + requestor);
        } catch (Exception e) {
        }
        proceedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiHelper apiHelper = new ApiHelper();
                apiHelper.savePreference(getApplicationContext(), "isDestroyed", "no");
                Intent intent = new Intent(Auth_Accepted.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        ApiHelper helper = new ApiHelper();
        helper.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityRequest onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        ApiHelper helper = new ApiHelper();
        helper.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityRequest onStop");
        super.onStop();
    }
}
