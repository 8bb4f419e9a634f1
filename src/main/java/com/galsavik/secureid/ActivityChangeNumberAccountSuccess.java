package com.galsavik.secureid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsavik.secureid.ActivityNaviGation.Home;
import com.galsavik.secureid.api.ApiHelper;
import com.galsavik.secureid.api.NetworkUtils;

/**
 * Final screen of the number change. It shows the new number, stores it as the current number,
 * then continues to Home.
 */
public class ActivityChangeNumberAccountSuccess extends IdleTimeoutActivity {
    Button proceedButton;
    TextView idText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changenumbercongrats);
        // Clears the marker that the confirm and change-number screens set to "ChangeNumber".
        ApiHelper.currentFlow = "";
        this.proceedButton = (Button) this.findViewById(R.id.bt_proceed);
        this.idText = (TextView) this.findViewById(R.id.tv_id);
        ApiHelper util = new ApiHelper();
        this.idText.setText(util.getStoredPreference(this, ApiHelper.changeMobileNumberKey));
        // The new number becomes the stored mobile number
        util.savePreference(this, ApiHelper.mobileNumberKey, util.getStoredPreference(this, ApiHelper.changeMobileNumberKey));
        this.proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(ActivityChangeNumberAccountSuccess.this)) {
                    // linkedFlag decides whether Home receives "Recovery" or "Onboard" as
                    // AccountStatus.
                    if (ApiHelper.linkedFlag) {
                        Intent addDevice = new Intent(ActivityChangeNumberAccountSuccess.this, Home.class);
                        addDevice.putExtra("AccountStatus", "Recovery");
                        ActivityChangeNumberAccountSuccess.this.startActivity(addDevice);
                        return;
                    }
                    Intent home = new Intent(ActivityChangeNumberAccountSuccess.this, Home.class);
                    home.putExtra("AccountStatus", "Onboard");
                    ActivityChangeNumberAccountSuccess.this.startActivity(home);
                    return;
                }
                // Without a network connection the force-exit dialog is shown instead of
                // navigating.
                ApiHelper.showForceExitDialog(ActivityChangeNumberAccountSuccess.this);
            }
        });
    }
}
