/*
 * Onboarding screen that leads into PIN creation. Its header and message text depend on
 * ApiHelper.linkedFlag. Next opens Onboarding_Create_4DigitPin and finishes this screen, so back
 * does not return here. It extends IdleTimeoutActivity.
 */
package com.galsavik.secureid;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.api.ApiHelper;

public class Add_Get_Started extends IdleTimeoutActivity {
	private Button nextButton;
	private TextView headerText,messageText,subMessageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createnewpins);
		headerText = (TextView)findViewById(R.id.tv_header);
		messageText = (TextView)findViewById(R.id.tv_msg);
		subMessageText = (TextView)findViewById(R.id.tv_msg2);

		// When linkedFlag is set, subMessageText is not touched and keeps whatever its layout
		// gives it.
		if (ApiHelper.linkedFlag) {
			headerText.setText(Html.fromHtml("<font color=#224797>You can  </font> <font color=#000000>proceed to create new PINs</font>"));
			messageText.setText(getResources().getString(R.string.cretepin5));
		}
		else
		{
			headerText.setText(Html.fromHtml("<font color=#224797>You can  </font> <font color=#000000>proceed to create your secure PINs</font>"));
			messageText.setText(getResources().getString(R.string.cretepin4));
			subMessageText.setText(getResources().getString(R.string.cretepin4_1));
		}

		nextButton = (Button) findViewById(R.id.bt_next);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Add_Get_Started.this,
						Onboarding_Create_4DigitPin.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
