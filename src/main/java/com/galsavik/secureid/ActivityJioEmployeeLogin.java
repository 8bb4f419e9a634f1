/*
 * Screen whose proceed button opens ActivityEmployeeWebview and then finishes itself, so going
 * back from the web view does not come back here. The back key is overridden to show a
 * confirmation dialog instead of leaving. In that dialog, the underlined cancel text only closes
 * the dialog, while the OK button finishes the whole task and ends the process.
 */
package com.galsavik.secureid;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityJioEmployeeLogin extends AppCompatActivity {

  Button proceedButton;
  private BroadcastReceiver receiver = null;

  @Override
  public void onBackPressed() {
    final Dialog dialog = new Dialog(ActivityJioEmployeeLogin.this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Because the dialog cannot be cancelled, tapping outside it or pressing back does not close
    // it; only the cancel text or the OK button do.
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.activity_alert);

    TextView message = (TextView) dialog.findViewById(R.id.tv_msg);
    message.setText("Are you sure you want to exit Acme KeyGuard application!");
    TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
    cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    cancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });

    Button okBt = (Button) dialog.findViewById(R.id.btn_proceed);
    okBt.setBackground(
        ActivityJioEmployeeLogin.this.getResources().getDrawable(R.drawable.btn_proceedblue, null));
    okBt.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Any exception from unregisterReceiver is caught and ignored, so the exit that
            // follows always runs.
            try {
              unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            finishAffinity();
            System.exit(0);
          }
        });
    dialog.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_relianceemployees);

    proceedButton = (Button) findViewById(R.id.bt_proceed);
    proceedButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            Intent intent = new Intent(ActivityJioEmployeeLogin.this, ActivityEmployeeWebview.class);
            startActivity(intent);
            // Finishing here removes this screen from the back stack once the web view has been
            // started.
            finish();
          }
        });
  }
}
