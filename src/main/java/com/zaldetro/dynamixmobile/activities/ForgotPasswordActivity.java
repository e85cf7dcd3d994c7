/*
 * Lets the user ask for a password-reset mail. The address field is prefilled from the launching
 * intent, and a click validates the address, locks the form and passes the address with this
 * activity to ForgotPasswordService. The public onSubmitSuccess and onSubmitError undo that lock
 * and report the outcome; on success the screen closes once the user confirms the dialog.
 */
package com.zaldetro.dynamixmobile.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.api.ForgotPasswordService;
import com.zaldetro.dynamixmobile.model.Constant;

public class ForgotPasswordActivity extends BasicActivity {

    private Button submit;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        email = (EditText) findViewById(R.id.email);
        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(submitMail);
        // LoginActivity puts whatever is typed in its username field into this extra.
        String emailText = getIntent().getStringExtra(Constant.EXTRA_EMAIL);
        email.setText(emailText);
    }

    private View.OnClickListener submitMail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mail = email.getText().toString();
            boolean cancel = false;
             // The text from toString is never null in practice, and the trim check also rejects
             // whitespace-only input such as "   ". An accepted value is still sent as typed,
             // without trimming.
             if (mail == null || mail.trim().isEmpty()) {
                email.setError(getString(R.string.error_field_required));
                cancel = true;
            }
            if (!cancel) {
                // Both views stay disabled until onSubmitSuccess or onSubmitError runs, which
                // blocks a second submission while one is in flight.
                email.setEnabled(false);
                submit.setEnabled(false);
                // Each click creates a new service, and passing the activity lets the service
                // reach this screen's callbacks.
                ForgotPasswordService service = new ForgotPasswordService();
                service.execute(ForgotPasswordActivity.this, mail);
            }
        }
    };

    public void onSubmitSuccess() {
        email.setEnabled(true);
        submit.setEnabled(true);
        showMailSentDialog();
    }

    public void onSubmitError(){
        email.setEnabled(true);
        submit.setEnabled(true);
        Toast.makeText(this, getString(R.string.error_sending_forgot_password_mail), Toast.LENGTH_LONG).show();
    }

    /**
     * Confirming the dialog finishes the activity, which returns the user to the screen that
     * started it.
     */
    private void showMailSentDialog(){
        new MaterialDialog.Builder(this)
                .title(getString(R.string.dialog_forgot_password_mail_sent))
                .content(getString(R.string.dialog_forgot_password_mail_sent_content))
                .positiveText(R.string.ok)
                .positiveColor(getResources().getColor(android.R.color.tertiary_text_dark))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        finish();
                    }
                })
                .build()
                .show();
    }

}
