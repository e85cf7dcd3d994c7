/*
 * Third sign-up screen. It carries the affiliate flag from its launching intent to
 * SignUpServicesInformation when continue is tapped. The flag is read in onCreate before the
 * listener is attached, so a click forwards the received value.
 */
package com.zaldetro.dynamixmobile.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.model.Constant;

public class SignUpAddressInformationActivity extends BasicActivity {

    private View continueButton;
    private boolean extraAffiliate;

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SignUpAddressInformationActivity.this,
                    SignUpServicesInformation.class);
            intent.putExtra(Constant.EXTRA_AFFILIATE, extraAffiliate);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_2);

        // A missing extra defaults to false, which matches the default used by the other sign-up
        // screens.
        extraAffiliate = getIntent().getBooleanExtra(Constant.EXTRA_AFFILIATE, false);

        continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(continueListener);
    }
}
