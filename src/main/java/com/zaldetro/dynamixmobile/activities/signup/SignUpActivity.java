/*
 * Second sign-up screen. It reads the affiliate flag passed in by the previous screen and, when
 * continue is tapped, forwards it unchanged to SignUpAddressInformationActivity.
 */
package com.zaldetro.dynamixmobile.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.model.Constant;

public class SignUpActivity extends BasicActivity {

    private View continueButton;
    private boolean extraAffiliate;

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(SignUpActivity.this, SignUpAddressInformationActivity.class);
            i.putExtra(Constant.EXTRA_AFFILIATE, extraAffiliate);
            startActivity(i);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // A missing extra defaults to false, so launching this screen without the flag treats the
        // user as not an affiliate.
        extraAffiliate = getIntent().getBooleanExtra(Constant.EXTRA_AFFILIATE, false);

        continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(continueListener);
    }
}
