/*
 * Exercises the sign-in, password reset and sign-up screens against the ApiStub server. setUp
 * starts the server and a fresh LoginActivity for each test. Helpers fill the form and click, read
 * the app's preferences and fetch the title of the latest MaterialDialog. Server answers arrive
 * off the main thread, so tests poll with ApiStub.waitFor before asserting. The sign-up chain is
 * followed by building each next activity from the intent the previous one started.
 */
package com.zaldetro.dynamixmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zaldetro.dynamixmobile.ApiStub;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.signup.AccountTypeSelectionActivity;
import com.zaldetro.dynamixmobile.activities.signup.SignUpActivity;
import com.zaldetro.dynamixmobile.activities.signup.SignUpAddressInformationActivity;
import com.zaldetro.dynamixmobile.activities.signup.SignUpServicesInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        ApiStub.start();
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        ApiStub.stop();
    }

    /**
     * Fills both fields before clicking, so the screen checks and submits exactly what is typed
     * here.
     */
    private void signIn(String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    private SharedPreferences preferences() {
        return login.getSharedPreferences(login.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Null while no dialog has been shown since the last ShadowDialog.reset, which is what the
     * waits poll for.
     */
    private String latestDialogTitle() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getTitleView().getText().toString();
    }

    @Test
    public void memberSignsInAndThePlayerOpens() throws Exception {
        signIn("runner", "secret");
        // peek leaves the intent queued, so the get below still finds it.
        ApiStub.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(PlayerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Both id and name are saved, and the login screen finishes, so Back does not return to
        // the form.
        assertEquals("101", preferences().getString("id", null));
        assertEquals("runner", preferences().getString("username", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInErrors() throws Exception {
        // Empty fields fail on the form itself: both get the required-field error and the login
        // button stays shown.
        signIn("", "");
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError());
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());

        // A wrong password brings the error dialog and saves no id.
        signIn("runner", "wrong");
        ApiStub.waitFor(() -> latestDialogTitle() != null);
        assertEquals(login.getString(R.string.login_error_title), latestDialogTitle());
        assertNull(preferences().getString("id", null));

        // The reset clears the previous dialog, so the wait sees only the next attempt's dialog;
        // with the server down the same error shows and no screen starts.
        ShadowDialog.reset();
        ApiStub.stop();
        signIn("runner", "secret");
        ApiStub.waitFor(() -> latestDialogTitle() != null);
        assertEquals(login.getString(R.string.login_error_title), latestDialogTitle());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * What is typed in the username field is carried into the reset screen's email field, as the
     * next test checks with an address.
     */
    private ForgotPasswordActivity openForgotPassword(String typed) {
        ((EditText) login.findViewById(R.id.username)).setText(typed);
        login.findViewById(R.id.forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void passwordResetSendsTheMail() throws Exception {
        ForgotPasswordActivity forgot = openForgotPassword("runner@example.com");
        assertEquals("runner@example.com", ((EditText) forgot.findViewById(R.id.email)).getText().toString());

        forgot.findViewById(R.id.submit).performClick();
        ApiStub.waitFor(() -> latestDialogTitle() != null);
        assertEquals(forgot.getString(R.string.dialog_forgot_password_mail_sent), latestDialogTitle());

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the mail-sent dialog closes the reset screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void passwordResetErrors() throws Exception {
        ForgotPasswordActivity forgot = openForgotPassword("");
        EditText email = forgot.findViewById(R.id.email);
        forgot.findViewById(R.id.submit).performClick();
        // An empty address fails on the form with the required-field error.
        assertEquals(forgot.getString(R.string.error_field_required), email.getError());

        String error = forgot.getString(R.string.error_sending_forgot_password_mail);
        email.setText("nobody@example.com");
        forgot.findViewById(R.id.submit).performClick();
        // An address the server rejects gives a toast, not a dialog.
        ApiStub.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        ShadowToast.reset();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same toast is already there right after the click, without a
        // wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        email.setText("runner@example.com");
        forgot.findViewById(R.id.submit).performClick();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAccountOpensTheSignUpPage() {
        login.findViewById(R.id.new_account).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Sign-up is a browser link: an ACTION_VIEW intent on the sign_up_url string.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(login.getString(R.string.sign_up_url)), intent.getData());
    }

    /**
     * Clicks, checks which screen starts and returns its intent, so the caller builds the next
     * screen with the extras it carries.
     */
    private Intent next(Activity activity, int button, Class<?> expected) {
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void signUpScreensCarryTheAffiliateAnswer() {
        AccountTypeSelectionActivity selection = Robolectric.setupActivity(AccountTypeSelectionActivity.class);
        selection.findViewById(R.id.continue_button).performClick();
        // Continuing with no answer chosen shows a toast and stays on the screen.
        assertEquals(selection.getString(R.string.select_an_option), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(selection).getNextStartedActivity());

        // Each answer walks all four screens, and the employees section on the last shows only for
        // yes, so the answer must survive three intents.
        for (int answer : new int[]{R.id.yes, R.id.no}) {
            ((RadioGroup) selection.findViewById(R.id.affiliate_selection)).check(answer);
            Intent intent = next(selection, R.id.continue_button, SignUpActivity.class);
            intent = next(Robolectric.buildActivity(SignUpActivity.class, intent).setup().get(), R.id.continue_button, SignUpAddressInformationActivity.class);
            intent = next(Robolectric.buildActivity(SignUpAddressInformationActivity.class, intent).setup().get(), R.id.continue_button, SignUpServicesInformation.class);
            SignUpServicesInformation services = Robolectric.buildActivity(SignUpServicesInformation.class, intent).setup().get();
            assertEquals(answer == R.id.yes ? View.VISIBLE : View.GONE, services.findViewById(R.id.for_employees_layout).getVisibility());
        }
    }
}
