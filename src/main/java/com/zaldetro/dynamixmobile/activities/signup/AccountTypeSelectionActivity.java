/*
 * First screen of the sign-up flow. It asks, through a radio group, whether the user is an
 * affiliate and starts SignUpActivity with the answer as a boolean extra. onCreate must bind the
 * radio group before the continue listener can use it. If nothing is selected, the listener only
 * shows a toast and the user stays on this screen.
 */
package com.zaldetro.dynamixmobile.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.model.Constant;

public class AccountTypeSelectionActivity extends BasicActivity {

    private RadioGroup radioGroup;
    private View continueButton;

    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getCheckedRadioButtonId returns -1 when no button is checked, which falls through to
            // the toast branch below.
            int checkedId = radioGroup.getCheckedRadioButtonId();

            Intent signUpIntent = new Intent(AccountTypeSelectionActivity.this,
                    SignUpActivity.class);

            // Both branches use the Constant.EXTRA_AFFILIATE key that each later sign-up screen
            // reads and forwards.
            if (checkedId == R.id.no) {
                signUpIntent.putExtra(Constant.EXTRA_AFFILIATE, false);
                startActivity(signUpIntent);
            } else if (checkedId == R.id.yes) {
                signUpIntent.putExtra(Constant.EXTRA_AFFILIATE, true);
                startActivity(signUpIntent);
            } else {
                Toast.makeText(AccountTypeSelectionActivity.this, R.string.select_an_option,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_type_selection);

        radioGroup = (RadioGroup) findViewById(R.id.affiliate_selection);
        continueButton = findViewById(R.id.continue_button);
        // The listener is registered only after radioGroup is assigned above, so a click never
        // reads a null group.
        continueButton.setOnClickListener(continueListener);
    }

}
