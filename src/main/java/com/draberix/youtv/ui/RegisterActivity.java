/*
 * Collects name, email and password for a new account and submits them through the API service. It
 * can also ask the server to resend the verification email for the address currently entered. The
 * activity is itself the Callback for registration: a successful response flips the ViewSwitcher
 * to its second child, and an HTTP error body is parsed into ErrorsResponse with Retrofit's
 * converter and shown as a toast. Registration starts from the register button or the GO action of
 * the password keyboard, and each attempt cancels the previous one. Screen views go to the
 * analytics tracker on resume and on success, and onStop cancels both pending calls.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.models.ErrorsResponse;
import com.draberix.youtv.models.User;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

public class RegisterActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, Callback<User.Root> {
    /**
     * The pending resend request, kept so that a repeated tap or onStop can cancel it.
     */
    private Call<Void> resendCall;
    /**
     * The pending registration request, kept so that a new submit or onStop can cancel it.
     */
    private Call<User.Root> registerCall;

    private Tracker analyticsTracker;
    private App app;

    private ViewSwitcher viewSwitcher;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;

    private View registerButton;
    private View loginButton;
    private View resendButton;
    private View privacyButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, RegisterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Cast to App to reach the tracker, the shared Retrofit instance and the API service.
        app = (App)getApplicationContext();
        analyticsTracker = app.getTracker();
        // Child 0 holds the form; onResponse shows child 1 after a successful registration.
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        firstNameField = (EditText) findViewById(R.id.edit_text_first_name);
        lastNameField = (EditText) findViewById(R.id.edit_text_last_name);
        emailField = (EditText) findViewById(R.id.edit_text_email);
        passwordField = (EditText) findViewById(R.id.edit_text_password);
        // Only the password field listens for editor actions, so the GO key on the last field
        // submits the form.
        passwordField.setOnEditorActionListener(this);

        registerButton = findViewById(R.id.button_register);
        registerButton.setOnClickListener(this);
        // Whenever the button's focus changes, in either direction, the soft keyboard is hidden.
        // Moving from the last field onto the button therefore closes it.
        registerButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(registerButton.getWindowToken(), 0);
            }
        });

        loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        resendButton = findViewById(R.id.button_resend_verification);
        resendButton.setOnClickListener(this);

        privacyButton = findViewById(R.id.button_privacy_gtc);
        privacyButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from the privacy screen counts as another screen
        // view.
        analyticsTracker.setScreenName("Registrierung");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Receives only the registration call, because register() passes this activity as the
     * callback.
     */
    @Override
    public void onResponse(Call<User.Root> call, Response<User.Root> response) {

        if (response.isSuccessful()) {
            analyticsTracker.setScreenName("Registrierung - erfolgreich");
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
            // The form is replaced only on success; on an error it stays filled so the user can
            // correct it.
            viewSwitcher.setDisplayedChild(1);
        } else {
            try {
                // The shared Retrofit instance supplies a converter that turns the error body into
                // ErrorsResponse. If reading or converting that body fails, the exception is only
                // logged and no message is shown.
                Converter<ResponseBody, ErrorsResponse> errorsConverter = app.getRetrofit().responseBodyConverter(ErrorsResponse.class, new Annotation[0]);
                ErrorsResponse errors = errorsConverter.convert(response.errorBody());
                Toast.makeText(this, errors.getMessages(), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call<User.Root> call, Throwable t) {
        // Calls cancelled by register() or onStop() also end here, and isCanceled() keeps them
        // from showing the network error.
        if (!call.isCanceled()) {
            Toast.makeText(this, R.string.network_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false does not consume the action, so the system's default handling of it
        // still runs after register().
        if (actionId == EditorInfo.IME_ACTION_GO) {
            register();
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                // finish() removes the registration screen, so Back from login does not return
                // here.
                startActivity(LoginActivity.intentFor(this));
                finish();
                break;
            case R.id.button_register:
                register();
                break;
            case R.id.button_resend_verification:
                resendVerification();
                break;
            case R.id.button_privacy_gtc:
                // Opens the privacy and terms page with the title and address that
                // WebViewActivity.createIntent sets.
                startActivity(WebViewActivity.createIntent(this));
                break;
        }
    }

    /**
     * Cancelling first means only the latest submit's response reaches onResponse. The older call
     * ends in onFailure with isCanceled() true.
     */
    private void register() {
        if (registerCall != null) {
            registerCall.cancel();
        }
        User user = new User();
        user.setFirstName(firstNameField.getText().toString());
        user.setLastName(lastNameField.getText().toString());
        user.setEmail(emailField.getText().toString());
        user.setPassword(passwordField.getText().toString());
        // The referrer value held by App is sent along with the new user.
        user.setReferrer(App.getReferrer());

        registerCall = app.getApiService().createUser(new User.Root(user));
        registerCall.enqueue(this);
    }

    private void resendVerification() {
        if (resendCall != null) {
            resendCall.cancel();
        }

        // Uses the email field's current text, even if it is empty; the server's reply decides the
        // outcome.
        resendCall = app.getApiService().resendVerification(emailField.getText().toString());
        // This callback follows the registration pattern: a success toast, the parsed
        // ErrorsResponse on an HTTP error, and a network toast only for a failure that was not
        // cancelled.
        resendCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(RegisterActivity.this, R.string.register_verification_send, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        Converter<ResponseBody, ErrorsResponse> errorsConverter = app.getRetrofit().responseBodyConverter(ErrorsResponse.class, new Annotation[0]);
                        ErrorsResponse errors = errorsConverter.convert(response.errorBody());
                        Toast.makeText(RegisterActivity.this, errors.getMessages(), Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!call.isCanceled()) {
                    Toast.makeText(RegisterActivity.this, R.string.network_error_message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // Both calls are cancelled once the activity stops, so no response is handled while it is
        // not visible. The cancelled calls end silently in onFailure.
        if (registerCall != null) {
            registerCall.cancel();
        }
        if (resendCall != null) {
            resendCall.cancel();
        }

        super.onStop();
    }
}
