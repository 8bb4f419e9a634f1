/*
 * Confirms that an authentication or authorization request was rejected, for the requestor named
 * in the intent extras. Its underlined link returns to Splash_Screen and finishes this screen. The
 * "isDestroyed" preference is written as "no" on creation and when the link is tapped, and as
 * "yes" in onStop and onDestroy, the same as in Auth_Accepted.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

public class Auth_Reject extends IdleTimeoutActivity {

    String requestType;
    String requestor;
    TextView messageView;
    TextView messageView2;
    TextView proceedView;
    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_reject_request);
        ApiHelper helper = new ApiHelper();
        helper.savePreference(getApplicationContext(), "isDestroyed", "no");
        proceedView = (TextView) this.findViewById(R.id.bt_proceed);
        proceedView.setPaintFlags(proceedView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        backButton = (ImageView) this.findViewById(R.id.btn_back);
        // The back arrow is hidden, so the on-screen way out is the proceed link.
        backButton.setVisibility(View.GONE);
        messageView = (TextView) this.findViewById(R.id.msg);
        messageView2 = (TextView) this.findViewById(R.id.msg2);
        // If there are no extras or no "type", the dereference throws and the catch leaves the
        // layout text unchanged.
        try {
            Bundle extras = getIntent().getExtras();
            requestType = extras.getString("type");
            // The name is read from "requestorName", not "requestor" as in Auth_Accepted; a
            // missing key shows just "for ".
            requestor = extras.getString("requestorName", "");
            // A type of "Auth" in any case gives the authentication text; any other value gives
            // the authorization text.
            if (requestType.equalsIgnoreCase("Auth")) {
                messageView.setText("Authentication Request Rejected \nsuccessfully ");
            } else {
                messageView.setText("Authorization Request Rejected \nsuccessfully");
            }
            messageView2.setText("for " + requestor);
        } catch (Exception e) {
        }
        proceedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiHelper apiHelper = new ApiHelper();
                apiHelper.savePreference(getApplicationContext(), "isDestroyed", "no");
                Intent intent = new Intent(Auth_Reject.this, Splash_Screen.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        ApiHelper helper = new ApiHelper();
        helper.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityRejectRequest onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        ApiHelper helper = new ApiHelper();
        helper.savePreference(getApplicationContext(), "isDestroyed", "yes");
        Log.d("detectit", "ActivityRejectRequest onStop");
        super.onStop();
    }

}
