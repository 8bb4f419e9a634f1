/*
 * Confirmation screen shown after feedback has been accepted, built on IdleTimeoutActivity. It
 * reads the "from" extra into source. The underlined FAQ text opens a web page in an outside
 * viewer when the network is up. The next button opens Splash_Screen when "from" was passed in,
 * and otherwise just closes the screen.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

public class ActivityFeedbackSubmitted extends IdleTimeoutActivity {

  public Button nextButton;
  TextView faqLink;
  Bundle extras;
  String source;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback_submitted);

    extras = getIntent().getExtras();
    if (extras != null) {
      source = extras.getString("from");
    }

    faqLink = (TextView) findViewById(R.id.tv_faq);
    // OR-ing in the underline flag keeps whatever paint flags the view already has.
    faqLink.setPaintFlags(faqLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    faqLink.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Checks the network before firing ACTION_VIEW; when there is none, ApiHelper's
            // internet error dialog is shown instead.
            if (NetworkUtils.isNetworkAvailable(ActivityFeedbackSubmitted.this)) {
              Intent intent =
                  new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse("https://app.acme.example/keyguard/product/#/Faq"));
              startActivity(intent);
            } else {
              ApiHelper.showInternetErrorDialog(ActivityFeedbackSubmitted.this);
            }
          }
        });

    nextButton = (Button) findViewById(R.id.bt_next);
    nextButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // source is non-null only when the starting intent had a "from" extra, as
            // ActivityFeedback passes on after a successful submit.
            if (source != null) {
              Intent intent = new Intent(ActivityFeedbackSubmitted.this, Splash_Screen.class);
              startActivity(intent);
              finish();
            } else {
              finish();
            }
          }
        });
  }
}
