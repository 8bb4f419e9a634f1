/*
 * Alert screen that closes when its outer layout is tapped. The start text, the alert text and the
 * header each get an empty click listener, so taps on them do nothing. Only taps on the rest of
 * the outer layout call finish().
 */
package com.galsavik.secureid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityGoldAlert extends Activity {

  private TextView startButton;
  private LinearLayout mainLayout;
  private LinearLayout headerLayout;
  private TextView alertText;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alert_gold_notification);

    mainLayout = (LinearLayout) findViewById(R.id.ll_main);
    headerLayout = (LinearLayout) findViewById(R.id.ll_alert_header);
    alertText = (TextView) findViewById(R.id.tv_alert);
    startButton = (TextView) findViewById(R.id.tv_start);
    // An empty listener makes this view clickable, so it takes the tap and mainLayout's listener
    // that closes the screen does not run. The same holds for alertText and headerLayout below.
    startButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {}
        });

    alertText.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {}
        });

    headerLayout.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {}
        });

    mainLayout.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            finish();
          }
        });
  }
}
