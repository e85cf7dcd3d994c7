/*
 * Final sign-up screen. It reads the affiliate flag and hides the employee-only section of the
 * layout when the flag is false, leaving that section as the layout defines it for affiliates.
 */
package com.zaldetro.dynamixmobile.activities.signup;

import android.os.Bundle;
import android.view.View;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.model.Constant;

public class SignUpServicesInformation extends BasicActivity {

    private View continueButton;
    private boolean extraAffiliate;
    private View affiliatesLayout;

    private View.OnClickListener signUpButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_3);

        extraAffiliate = getIntent().getBooleanExtra(Constant.EXTRA_AFFILIATE, false);

        continueButton = findViewById(R.id.sign_up_button);
        continueButton.setOnClickListener(signUpButton);

        affiliatesLayout = findViewById(R.id.for_employees_layout);

        // The section is only ever hidden here, never shown, so a missing extra (read as false)
        // also hides it.
        if (!extraAffiliate) {
            hide(affiliatesLayout);
        }
    }
}
