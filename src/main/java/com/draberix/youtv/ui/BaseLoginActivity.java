/*
 * Signs a user in with email and password, then walks them through follow-up steps before
 * returning a result to the caller. A tap on the login button or the keyboard's Go action sends an
 * auth-token request, and this activity is itself that request's callback. On success it stores
 * the token, reloads the recording caches and records whether the account is new and whether the
 * tutorial was seen. finishLogin then picks the next ViewFlipper page: the tutorial page first,
 * then the set-password page. Only when both flags are cleared does it set RESULT_OK and close;
 * each follow-up request clears its flag and calls finishLogin again, and onStop cancels any
 * pending call.
 */
package com.draberix.youtv.ui;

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
import android.widget.ViewFlipper;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.AuthToken;
import com.draberix.youtv.models.User;
import com.draberix.youtv.widget.LoadingButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseLoginActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener, TextView.OnEditorActionListener, Callback<AuthToken> {

	private App app;

	private Call<AuthToken> loginCall;
	private Call<User.Root> passwordCall;

	private LoadingButton loginButton;
	private View registerButton;

	private TextView titleView;

	private ViewFlipper viewSwitcher;

	private EditText emailField;
	private EditText passwordField;

	private View tutorialButton;
	private Call<Void> tutorialCall;

	private TextView setPasswordMessage;
	private EditText setPasswordField;
	private View setPasswordButton;

	/**
	 * Both flags are overwritten by each successful login response and steer finishLogin; with
	 * these defaults, finishLogin would succeed at once.
	 */
	private boolean newAccount = false;
	private boolean tutorialSeen = true;

	private com.google.android.gms.analytics.Tracker tracker;

	/**
	 * Targets LoginActivity rather than this abstract class, so callers get the concrete screen.
	 */
	public static Intent intentFor(Context context) {
		return new Intent(context, LoginActivity.class);
	}

	/**
	 * The title travels under the "TITLE" extra, which onCreate reads back to replace the header
	 * text.
	 */
	public static Intent intentWithTitle(Context context, String title) {
		Intent intent = intentFor(context);
		intent.putExtra("TITLE", title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Starts as canceled, so leaving by back, by the register button or by any path other than
		// finishLogin's success branch reports no login to the caller.
		setResult(RESULT_CANCELED);

		app = ((App) getApplicationContext());

		tracker = app.getTracker();

		titleView = (TextView) findViewById(R.id.text_view_title);
		viewSwitcher = (ViewFlipper) findViewById(R.id.view_switcher);
		emailField = (EditText) findViewById(R.id.edit_text_email);
		passwordField = (EditText) findViewById(R.id.edit_text_password);
		passwordField.setOnEditorActionListener(this);
		loginButton = (LoadingButton) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);
		// Moving focus onto the login button hides the soft keyboard, which would otherwise stay
		// open after leaving the password field.
		loginButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
			}
		});

		tutorialButton = findViewById(R.id.button_watch_tutorial);
		tutorialButton.setOnClickListener(this);

		setPasswordMessage = (TextView) findViewById(R.id.login_set_password_message);
		setPasswordField = (EditText) findViewById(R.id.edit_text_set_password);
		setPasswordButton = findViewById(R.id.button_set_password);
		setPasswordButton.setOnClickListener(this);

		registerButton = findViewById(R.id.button_register);
		registerButton.setOnClickListener(this);

		if (getIntent().hasExtra("TITLE")) {
			titleView.setText(getIntent().getStringExtra("TITLE"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.setScreenName("Login");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_login:
				loginButton.setLoading(true);
				requestLogin();
				break;
			case R.id.button_register:
				startActivity(RegisterActivity.createIntent(this));
				finish();
				break;
			case R.id.button_set_password:
				setPassword();
				break;
			case R.id.button_watch_tutorial:
				sendTutorialSeen();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_GO) {
			requestLogin();
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs after the request is sent.
		return false;
	}

	/**
	 * Order matters: an unseen tutorial (page 1) comes before the set-password page (page 2). A
	 * new account that has not seen the tutorial passes through both, with each step's callback
	 * clearing its flag and calling back here.
	 */
	private void finishLogin() {
		if (!tutorialSeen) {
			viewSwitcher.setDisplayedChild(1);
		} else if (newAccount) {
			viewSwitcher.setDisplayedChild(2);
		} else {
			Toast.makeText(this, R.string.login_successful, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	private void requestLogin() {
		// Cancelling the previous call keeps only the latest attempt alive; the cancelled one
		// arrives in onFailure as canceled and shows no error.
		if (loginCall != null) {
			loginCall.cancel();
		}
		loginCall = app.getApiService().createAuthToken(emailField.getText().toString(), passwordField.getText().toString());
		loginCall.enqueue(this);
	}

	private void sendTutorialSeen() {
		if (tutorialCall != null) {
			tutorialCall.cancel();
		}

		tutorialCall = app.getApiService().switchUser();
		tutorialCall.enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				if (response.isSuccessful()) {
					tracker.setScreenName("Login - Tutorial");
					tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
					tutorialSeen = true;
					Toast.makeText(BaseLoginActivity.this, R.string.tutorial_seen_successful, Toast.LENGTH_LONG).show();
					finishLogin();
				} else {
					Toasts.showServerError(app, response);
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				if (!call.isCanceled()) {
					Toast.makeText(BaseLoginActivity.this, R.string.network_error_message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void setPassword() {
		// An empty field sends nothing and leaves the page as it is.
		if (setPasswordField.getText().length() == 0) {
			return;
		}

		if (passwordCall != null) {
			passwordCall.cancel();
		}

		User user = new User();
		user.setPassword(setPasswordField.getText().toString());
		passwordCall = app.getApiService().updateUser(new User.Root(user));
		passwordCall.enqueue(new Callback<User.Root>() {
			@Override
			public void onResponse(Call<User.Root> call, Response<User.Root> response) {
				if (response.isSuccessful()) {
					tracker.setScreenName("Login - Passwort");
					tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
					newAccount = false;
					finishLogin();
				} else {
					Toasts.showServerError(BaseLoginActivity.this, response);
				}
			}

			@Override
			public void onFailure(Call<User.Root> call, Throwable t) {
				if (!call.isCanceled()) {
					t.printStackTrace();
					Toasts.showNetworkError(BaseLoginActivity.this);
				}
			}
		});
	}

	@Override
	public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
		loginButton.setLoading(false);

		if (response.isSuccessful()) {
			app.setAuthToken(response.body().getToken());
			User user = response.body().getUser();

			// HTTP 201 rather than 200 marks an account created by this login, which later routes
			// finishLogin to the set-password page.
			newAccount = response.code() == 201;
			tutorialSeen = user.isTutorialSeen();

			// Filled now, while the user's email is at hand, because finishLogin may show the
			// set-password page only later.
			setPasswordMessage.setText(String.format(getString(R.string.login_set_password_message), user.getEmail()));

			// Subclass hook that runs after the token is stored and before the caches reload and
			// the page switch.
			onLoginSuccess();

			// reload caches
			CompactRecordingCache.getInstance(app).reload();
			RecordingAssistantCache.getInstance(app).reload();

			finishLogin();
		} else {
			Toasts.showServerError(this, response);
		}
	}

	protected void onLoginSuccess() {}

	@Override
	public void onFailure(Call<AuthToken> call, Throwable t) {
		// A call cancelled by onStop or by a newer attempt is ignored here, and onStop already
		// resets the button's loading state.
		if (!call.isCanceled()) {
			loginButton.setLoading(false);
			Toasts.showNetworkError(this);
		}
	}

	@Override
	protected void onStop() {
		if (loginCall != null) {
			loginCall.cancel();
			loginButton.setLoading(false);
		}

		if (tutorialCall != null) {
			tutorialCall.cancel();
		}

		if (passwordCall != null) {
			passwordCall.cancel();
		}

		super.onStop();
	}
}
