/*
 * Blocking screen whose only way out is the OK button, which finishes every activity in the task
 * and then ends the process.
 */
package com.galsavik.secureid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityInternet extends Activity {
	
	Button okButton;
	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet);
		
		okButton=(Button)findViewById(R.id.btn_ok);
		 
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finishAffinity();
				System.exit(0);
			}
		});
	}
	
	/**
	 * The empty override ignores the back key, so the OK button is the only way to leave this
	 * screen.
	 */
	@Override
	public void onBackPressed() {
	}

}
