/*
 * Shows a pending relying-party request with a countdown, then lets the user cancel it or go
 * ahead. The request details come from intent extras. Both buttons check the network first;
 * otherwise they show the force-exit dialog. Proceed branches on requestType. AUTHENTICATION and
 * any unmatched type create a transaction through SmartIdService and move to an image or PIN
 * verification screen. GET_SIGNING_CERTIFICATE only confirms the request and returns to
 * Splash_Screen. The countdown runs through CountdownTask and CountdownTick, which change the
 * shared minute and second arrays, write into timerText and finish this activity at zero.
 */
package com.galsavik.secureid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

import ee.talrolor.smartid.SmartIdService;
import ee.talrolor.smartid.dto.SmartIdError;
import ee.talrolor.smartid.dto.jsonrpc.resp.CancelRPRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.ConfirmRPRequestResp;
import ee.talrolor.smartid.dto.jsonrpc.resp.CreateTransactionForRpRequestResp;
import ee.talrolor.smartid.inter.CancelRPRequestListener;
import ee.talrolor.smartid.inter.ConfirmRPRequestListener;
import ee.talrolor.smartid.inter.CreateTransactionForRPRequestListener;

import java.util.Timer;

public class Add_Confirm_Device extends AppCompatActivity  {
	/**
	 * Set once in onCreate from the service singleton; both click handlers send their requests
	 * through it.
	 */
	private SmartIdService smartIdService;
	/**
	 * A new dialog is assigned on each button press before the request starts, and the failure
	 * callbacks dismiss it.
	 */
	ProgressDialog progressDialog;
	/* Button Declaration */
	private ImageView proceedButton;


	private ImageView cancelButton;
	private ImageView closeButton;

	/* TextView Declaration */

	TextView timerText;
	/**
	 * Filled from intent extras in onCreate. "time" is the remaining seconds as text, and rpName
	 * goes into the expiry messages.
	 */
	String uuid,requestType,accountUuid, time,rpRequestUuid,rpName;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jioid_authenticator);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		}

		// Each getString falls back to an empty string when its key is absent. Any exception is
		// swallowed, which leaves the fields still unset at that point null.
		try {
			Bundle bundle = getIntent().getExtras();
			time = bundle.getString("time", "");
			uuid = bundle.getString("UUID", "");
			Log.v("UUIUD",uuid);
			rpRequestUuid=bundle.getString("RpRequestUUID","");
			accountUuid=bundle.getString("AccountUUID","");
			requestType = bundle.getString("RequestType", "");
			rpName  =bundle.getString("RPName","");

		} catch (Exception ex) {
		}
		// Closing goes back to Splash_Screen without sending a cancel to the service.
		closeButton = (ImageView)findViewById(R.id.iv_cross);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Add_Confirm_Device.this, Splash_Screen.class);
				startActivity(intent);
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.tv_titletype);
		smartIdService = SmartIdService.getInstance(Add_Confirm_Device.this);
		proceedButton = (ImageView) findViewById(R.id.bt_proceed);
		cancelButton = (ImageView) findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isConnected(Add_Confirm_Device.this)) {
					// The arguments make the dialog indeterminate and not cancelable, so only a
					// callback can remove it.
					progressDialog = ProgressDialog.show(Add_Confirm_Device.this, "Processing",
							"Please wait...", true, false);
				// Here accountUuid comes before rpRequestUuid, while createTransactionForRPRequest
				// takes them in the opposite order.
				smartIdService.cancelRPRequest(ApiHelper.appName,accountUuid,rpRequestUuid, new CancelRPRequestListener() {
					@Override
					public void onCancelRPRequestFailed(String s, SmartIdError smartIdError) {
						progressDialog.dismiss();

						// The numeric error code becomes a string for the lookup. An empty result
						// means the code is unknown and gets the generic network message. The "RP
						// request not found" text is replaced by an expiry message naming rpName.
						// Any other known text is shown as it is. Every failure callback below
						// repeats this mapping.
						if (ApiHelper.findErrorMessage(smartIdError.getCode()+"").length() != 0) {
							if (ApiHelper.findErrorMessage(smartIdError.getCode()+"").equalsIgnoreCase("RP request not found")) {
								ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "AUTHORIZATION request from " + rpName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
							} else {
								ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
							}
						} else {
							ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "Something went wrong. Please check your network connection and try again.");
						}
					}

					@Override
					public void onCancelRPRequestSuccess(String s, CancelRPRequestResp cancelRPRequestResp) {
						// A successful cancel just closes this screen and opens nothing else.
						progressDialog.dismiss();
						finish();

					}
				});
			}
				else
				{
				ApiHelper.showForceExitDialog(Add_Confirm_Device.this);
			}}

		});
		timerText = (TextView) findViewById(R.id.tv_timer);

		// ---------------- Timer Logic ----------------

		// split the remaining time into minutes and seconds
		int second = Integer.parseInt(time);
		// The count sits in one-element arrays so that CountdownTick can change it in place. For
		// example, a time of "75" gives minute {1} and seconds {15}.
		int[] minute = {second / 60};
		int[] seconds = {second % 60};

		// The task runs at once and then every 1000 ms on the Timer's own thread. The Timer is not
		// kept, so it stops only when the task cancels itself at zero.
		new Timer().schedule(new CountdownTask(Add_Confirm_Device.this, minute, seconds), 0, 1000);


		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isConnected(Add_Confirm_Device.this)) {
					progressDialog = ProgressDialog.show(Add_Confirm_Device.this, "Processing",
							"Please wait...", true, false);
				// The comparison ignores case. Keep this three-way split in step with the title
				// and button artwork set at the end of onCreate.
				if (requestType.equalsIgnoreCase("AUTHENTICATION"))
				{

					try {
						// Only exceptions thrown while starting the call reach the catch below.
						// Server errors come back through the failure callback.
						smartIdService.createTransactionForRPRequest(ApiHelper.appName,rpRequestUuid,accountUuid, new CreateTransactionForRPRequestListener() {
							@Override
							public void onCreateTransactionForRPRequestFailed(String s, SmartIdError smartIdError) {
								progressDialog.dismiss();
								if (ApiHelper.findErrorMessage(smartIdError.getCode()+"").length() != 0) {
									if (ApiHelper.findErrorMessage(smartIdError.getCode()+"").equalsIgnoreCase("RP request not found")) {
										ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "AUTHORIZATION request from " + rpName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
									} else {
										ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
									}
								} else {
									ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "Something went wrong. Please check your network connection and try again.");
								}
							}

							@Override
							public void onCreateTransactionForRPRequestSuccess(String s, CreateTransactionForRpRequestResp createTransactionForRpRequestResp) {
								// Exactly three codes lead to image verification, with the codes
								// passed as hash1 to hash3. Any other count opens the 4-digit PIN
								// screen without codes. Both paths pass the transaction UUID, the
								// RP name and the TTL turned into text as "time".
								String codes[] = createTransactionForRpRequestResp.getVerificationCodes(); //store 3 verification codes
								//if three codes then 3 image verification
								if (codes.length == 3) {
									Intent p = new Intent(Add_Confirm_Device.this,
											Auth_Image_Verification.class);
									p.putExtra("hash1", codes[0]);
									p.putExtra("hash2", codes[1]);
									p.putExtra("hash3", codes[2]);
									p.putExtra("UUID", createTransactionForRpRequestResp.getTransactionUUID());
									p.putExtra("requestorName",createTransactionForRpRequestResp.getRpName());
									p.putExtra("time", "" + createTransactionForRpRequestResp.getTtlSec());
									startActivity(p);
									finish();

								} else {
									//Then Validation Pin screen
									Intent p = new Intent(Add_Confirm_Device.this,
											Auth_4DigitPin.class);
									p.putExtra("requestorName",createTransactionForRpRequestResp.getRpName());
									p.putExtra("time", "" + createTransactionForRpRequestResp.getTtlSec());
									p.putExtra("UUID", createTransactionForRpRequestResp.getTransactionUUID());
									startActivity(p);
									finish();
								}
							}
						});
					}catch (Exception e)
					{
						Log.v("",e.getMessage());
					}

				} else if (requestType.equalsIgnoreCase("GET_SIGNING_CERTIFICATE")) {

					try {
						// A signing-certificate request is confirmed directly, without a
						// transaction or verification codes.
						smartIdService.confirmRPRequest(ApiHelper.appName, accountUuid, rpRequestUuid, new ConfirmRPRequestListener() {
							@Override
							public void onConfirmRPRequestFailed(String s, SmartIdError smartIdError) {
								Log.d("detectit", "RP_REQUEST_TYPE_GET_SIGNING_CERTIFICATE Failed" + smartIdError.toString());
								progressDialog.dismiss();

								if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").length() != 0) {
									if (ApiHelper.findErrorMessage(smartIdError.getCode() + "").equalsIgnoreCase("RP request not found")) {
										// Same error mapping as the other callbacks, but the
										// expiry message names a signing certificate request.
										ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "SIGNING CERTIFICATE request from " + rpName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
									} else {
										ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
									}
								} else {
									ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "Something went wrong. Please check your network connection and try again.");
								}

							}

							@Override
							public void onConfirmRPRequestSuccess(String s, ConfirmRPRequestResp confirmRPRequestResp) {
								Log.d("detectit", "RP_REQUEST_TYPE_GET_SIGNING_CERTIFICATE success");
								// On success the app goes back to Splash_Screen instead of a
								// verification screen.
								Intent p = new Intent(Add_Confirm_Device.this, Splash_Screen.class);
								startActivity(p);
								finish();
							}
						});
					} catch (Exception e) {
						Log.v("", e.getMessage());
					}
				}
				else
				{
					// Every other type, including an empty one, runs the same transaction flow as
					// AUTHENTICATION but moves to the Transc_ screens.
					smartIdService.createTransactionForRPRequest(ApiHelper.appName,rpRequestUuid,accountUuid, new CreateTransactionForRPRequestListener() {
						@Override
						public void onCreateTransactionForRPRequestFailed(String s, SmartIdError smartIdError) {
							progressDialog.dismiss();
							if (ApiHelper.findErrorMessage(smartIdError.getCode()+"").length() != 0) {
								if (ApiHelper.findErrorMessage(smartIdError.getCode()+"").equalsIgnoreCase("RP request not found")) {
									ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "AUTHORIZATION request from " + rpName + " has been expired due to timeout or security concerns. Please go back to the same App or Portal and re-initiate your session");
								} else {
									ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, ApiHelper.findErrorMessage(smartIdError.getCode() + ""));
								}
							} else {
								ApiHelper.showDismissFinishDialog(Add_Confirm_Device.this, "Something went wrong. Please check your network connection and try again.");
							}
						}

						@Override
						public void onCreateTransactionForRPRequestSuccess(String s, CreateTransactionForRpRequestResp createTransactionForRpRequestResp) {
							String codes[] = createTransactionForRpRequestResp.getVerificationCodes(); //store 3 verification codes
							//if three codes then 3 image verification
							if (codes.length == 3) {
								Intent p = new Intent(Add_Confirm_Device.this,
										Transc_Image_Verification.class);
								p.putExtra("hash1", codes[0]);
								p.putExtra("hash2", codes[1]);
								p.putExtra("hash3", codes[2]);
								p.putExtra("UUID", createTransactionForRpRequestResp.getTransactionUUID());
								p.putExtra("requestorName",createTransactionForRpRequestResp.getRpName());
								p.putExtra("time", "" + createTransactionForRpRequestResp.getTtlSec());
								startActivity(p);
								finish();

							} else {
								//Then Validation Pin screen
								Intent p = new Intent(Add_Confirm_Device.this,
										Transc_Pin_6digit.class);
								p.putExtra("requestorName",createTransactionForRpRequestResp.getRpName());
								p.putExtra("time", "" + createTransactionForRpRequestResp.getTtlSec());
								p.putExtra("UUID", createTransactionForRpRequestResp.getTransactionUUID());
								startActivity(p);
								finish();
							}
						}
					});
				}}
				else
				{
				ApiHelper.showForceExitDialog(Add_Confirm_Device.this);
			}}
		});

		// The title and button artwork follow the same three cases as the proceed handler.
		if (requestType.equalsIgnoreCase("AUTHENTICATION")) {
			titleText.setText(getResources().getText(R.string.confirmthisdevice));
			proceedButton.setBackgroundResource(R.drawable.proceedtoauthenticate);
			cancelButton.setBackgroundResource(R.drawable.cancelauthentication);
		} else if (requestType.equalsIgnoreCase("GET_SIGNING_CERTIFICATE")) {
			titleText.setText("Confirm this device for GET_SIGNING_CERTIFICATE");
			proceedButton.setBackgroundResource(R.drawable.btn_proceedauthorize);
			cancelButton.setBackgroundResource(R.drawable.btn_cancelauthorize);
		} else {
			titleText.setText(getResources().getText(R.string.confirmthisdevice1));
			proceedButton.setBackgroundResource(R.drawable.btn_proceedauthorize);
			cancelButton.setBackgroundResource(R.drawable.btn_cancelauthorize);
		}
	}
}
