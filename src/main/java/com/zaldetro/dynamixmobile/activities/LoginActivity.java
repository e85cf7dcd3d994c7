/*
 * Signs a member in and routes to the player. If a user id is already saved, the activity skips
 * straight ahead. Otherwise it validates both fields and posts the credentials through the shared
 * Volley queue; on a usable response it stores the returned id and the username before opening the
 * player. showProgress swaps the form for a progress bar during the request, and both loginResult
 * and the error listener switch it back. The other two links open the reset screen with the typed
 * username, or the sign-up page in a browser.
 */
package com.zaldetro.dynamixmobile.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.api.DynamixMobileAPI;
import com.zaldetro.dynamixmobile.model.Constant;
import com.zaldetro.dynamixmobile.util.SingletonRequestQueue;

import java.util.Collections;
import java.util.Map;

public class LoginActivity extends BasicActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    // UI references.
    private EditText inputUsername;
    private EditText inputPassword;
    private ProgressBar progressbar;
    private View forgotPassword;
    private View signUp;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Set up the login form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // An id is saved only by loginResult after a successful login. Calling finish() inside
        // goToMainActivity does not end onCreate, so the views below are still wired up before the
        // activity closes.
        String userId = getSavedUserId();
        if(userId!=null){
            goToMainActivity();
        }

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(login);
        inputUsername = (EditText) findViewById(R.id.username);
        inputPassword = (EditText) findViewById(R.id.password);
        progressbar = (ProgressBar)findViewById(R.id.progressbar);

        forgotPassword = findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(forgotPasswordListener);
        signUp = findViewById(R.id.new_account);
        signUp.setOnClickListener(signUpListener);
    }

    private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            // String.valueOf on the field's text passes it untrimmed, and an empty field passes
            // "".
            intent.putExtra(Constant.EXTRA_EMAIL, String.valueOf(inputUsername.getText()));
            startActivity(intent);

        }
    };

    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.sign_up_url)));
            startActivity(browserIntent);
        }
    };

    private View.OnClickListener login = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean cancel = false;

            String username = inputUsername.getText().toString();
            // The emptiness checks run on the raw text, while doLogin receives the trimmed values.
            // Both checks run before the result is used, so both fields can show an error at once.
            if (username.isEmpty()) {
                inputUsername.setError(getString(R.string.error_field_required));
                cancel = true;
            }

            String password = inputPassword.getText().toString();
            if (password.isEmpty()) {
                inputPassword.setError(getString(R.string.error_field_required));
                cancel = true;
            }
            if(!cancel){
                // The form stays hidden until loginResult or the error listener calls
                // showProgress(false).
                showProgress(true);
                doLogin(username.trim(), password.trim());
            }
        }
    };

    private void goToMainActivity(){
        Intent intent = new Intent(LoginActivity.this, PlayerActivity.class);
        startActivity(intent);
        finish();
    }

    private void doLogin(final String username, final String pass) {
        // Uri.encode keeps the username from breaking the query string; for example "a b&c"
        // becomes "a%20b%26c".
        String url = DynamixMobileAPI.API_URL + "AuthenticateMember"+"&key="+"YOUR_API_KEY";
        url += "&username="+Uri.encode(username);
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String string) {
                loginResult(string, username);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error path restores the form before showing the dialog. Note that it logs
                // and reports the error's cause rather than the VolleyError itself.
                Log.e(TAG, "onErrorResponse: ",volleyError.getCause() );
                showProgress(false);
                Crashlytics.logException(volleyError.getCause());
                showLoginErrorDialog();
            }
        }) {
            // The password goes in the POST body, never in the address.
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this single-entry map into the request body.
                return Collections.singletonMap("password", pass);
            }
        };

        // Access the RequestQueue through your singleton class.
        SingletonRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Any body other than the fixed error response, compared after trimming, is taken as the
     * user's id and saved exactly as received. The id and username are saved before navigating, so
     * the next launch skips the form.
     */
    public void loginResult(String response, String username){
        showProgress(false);
        if(response==null || response.trim().equals(DynamixMobileAPI.LOGIN_ERROR_RESPONSE)){
            showLoginErrorDialog();
        }
        else{
            saveUserId(response);
            saveUserName(username);
            goToMainActivity();
        }
    }

    private void showLoginErrorDialog(){
        new MaterialDialog.Builder(this)
                .title(getString(R.string.login_error_title))
                .content(getString(R.string.login_error_message))
                .positiveText(R.string.login_error_button)
                .positiveColor(getResources().getColor(android.R.color.tertiary_text_dark))
                .build()
                .show();
    }

    /**
     * The form views switch at once, while the bar fades. The bar's visibility is set only when
     * the fade ends. INVISIBLE rather than GONE keeps each view's space, so the layout does not
     * shift.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressbar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
        inputPassword.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        inputUsername.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        loginButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
