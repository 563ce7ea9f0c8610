/*
 * Shows the user's editable profile fields next to a read-only summary of their subscription, and
 * loads both from the API service when the screen is created. onCreate binds the views and then
 * starts two independent requests, handled by SubscriptionCallback and UserCallback, so their
 * answers can arrive in either order. The save button sends the edited fields through the same
 * userCall field and the same UserCallback, so the form is refilled from whatever the server
 * returns. onDestroy cancels the calls it holds, and the failure handlers check isCanceled() so
 * those cancellations stay silent.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.Subscription;
import com.draberix.youtv.models.User;
import com.draberix.youtv.widget.LoadingButton;

import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends Activity implements View.OnClickListener {
    private App app;
    /**
     * Held so that onDestroy can cancel the subscription request if it is still running.
     */
    private Call<Subscription.Root> subscriptionCall;
    /**
     * Holds the latest user request. It starts as the initial load and each save replaces it, and
     * both onDestroy and UserCallback.onFailure read this field rather than the call they are
     * given.
     */
    private Call<User.Root> userCall;

    private final int defaultMode = 1;

    private TextView nameView;
    private TextView validToView;
    private TextView recordingsQuotaView;
    private TextView archiveQuotaView;
    private TextView recurringView;
    private TextView historyDaysView;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;

    private LoadingButton saveButton;

    private ViewSwitcher contentSwitcher;
    private ViewSwitcher subscriptionSwitcher;

    /**
     * Builds the explicit intent that opens this screen; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Cast to App to reach the shared API service used by every request on this screen.
        app = (App)getApplication();

        // UserCallback switches this from child 0 to child 1, the form, when the first user
        // response arrives.
        contentSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_profile);

        firstNameField = (EditText) findViewById(R.id.edit_text_first_name);
        lastNameField = (EditText) findViewById(R.id.edit_text_last_name);
        emailField = (EditText) findViewById(R.id.edit_text_email);
        passwordField = (EditText) findViewById(R.id.edit_text_password);

        saveButton = (LoadingButton) findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        subscriptionSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_subscription);
        nameView = (TextView) findViewById(R.id.tv_subscription_name);
        validToView = (TextView) findViewById(R.id.tv_subscription_valid_to);
        recordingsQuotaView = (TextView) findViewById(R.id.tv_recordings_quota);
        archiveQuotaView = (TextView) findViewById(R.id.tv_archive_quota);
        recurringView = (TextView) findViewById(R.id.tv_subscription_recurring);
        historyDaysView = (TextView) findViewById(R.id.tv_subscription_history_days);

        // Both requests start at once and run in parallel; neither waits for the other's answer.
        subscriptionCall = app.getApiService().getSubscription();
        subscriptionCall.enqueue(new SubscriptionCallback());

        userCall = app.getApiService().getUser();
        userCall.enqueue(new UserCallback());
    }

    @Override
    public void onClick(View v) {
        // This listener is registered only on the save button, so any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.button_save:
                saveProfile();
                break;
        }
    }

    /**
     * Sends the four fields exactly as typed in one updateUser request, so an empty password field
     * goes out as an empty string. The button shows its loading state until UserCallback answers.
     */
    private void saveProfile() {
        saveButton.setLoading(true);
        User user = new User();
        user.setFirstName(firstNameField.getText().toString());
        user.setLastName(lastNameField.getText().toString());
        user.setEmail(emailField.getText().toString());
        user.setPassword(passwordField.getText().toString());
        // Replaces the held call, so onDestroy and onFailure now refer to this save request.
        userCall = app.getApiService().updateUser(new User.Root(user));
        userCall.enqueue(new UserCallback());
    }

    /**
     * Handles the initial load and every save, because both pass a new instance of this class.
     */
    private class UserCallback implements Callback<User.Root> {
        @Override
        public void onResponse(Call<User.Root> call, Response<User.Root> response) {
            saveButton.setLoading(false);
            // The form is revealed only once, on the first response of either kind and even on an
            // error, and focus moves to the first name. Later responses leave the view and focus
            // alone.
            if (contentSwitcher.getDisplayedChild() == 0) {
                contentSwitcher.setDisplayedChild(1);
                firstNameField.requestFocus();
            }
            if (response.isSuccessful()) {
                User user = response.body().getUser();
                firstNameField.setText(user.getFirstName());
                lastNameField.setText(user.getLastName());
                emailField.setText(user.getEmail());
                // The password is not shown back; the field is emptied after each successful load
                // or save.
                passwordField.setText("");
            } else {
                // On an HTTP error the fields keep what the user typed, and the toast reports the
                // server's answer.
                Toasts.showServerError(app, response);
            }
        }

        @Override
        public void onFailure(Call<User.Root> call, Throwable t) {
            // Checks the held userCall rather than the call argument. A request cancelled in
            // onDestroy stays silent here, and once a newer request has replaced the field, that
            // newer call's state decides.
            if (!userCall.isCanceled()) {
                saveButton.setLoading(false);
                Toasts.showNetworkError(app);
                t.printStackTrace();
            }
        }
    }

    private class SubscriptionCallback implements Callback<Subscription.Root> {
        @Override
        public void onResponse(Call<Subscription.Root> call, Response<Subscription.Root> response) {
            // The subscription block is switched to child 1 on any response. On an error the views
            // keep the text the layout gives them.
            subscriptionSwitcher.setDisplayedChild(1);

            if (response.isSuccessful()) {
                Subscription subscription = response.body().getSubscription();
                // Dates print as two-digit day, two-digit month and four-digit year, separated by
                // dots.
                final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

                validToView.setText(String.format(ProfileActivity.this.getString(R.string.profile_subscription_valid_to), formatter.format(subscription.getValidTo())));
                nameView.setText(String.format(ProfileActivity.this.getString(R.string.profile_subscription_name), subscription.getName()));
                // The recurring flag is shown as the localized yes or no string inside the format.
                recurringView.setText(String.format(ProfileActivity.this.getString(R.string.profile_subscription_recurring), subscription.isRecurring() ? getString(R.string.yes): getString(R.string.no)));

                // The day count picks the plural form and is also passed as the format argument,
                // so 1 and 30 each get their language's correct wording.
                historyDaysView.setText(getResources().getQuantityString(R.plurals.profile_subscription_history_days, subscription.getHistoryDays(), subscription.getHistoryDays()));

                // The format receives the used quota first, then the total quota.
                recordingsQuotaView.setText(String.format(ProfileActivity.this.getString(R.string.profile_recordings_quota), subscription.getUsedQuota(), subscription.getQuota()));
                // The archive quota line shows only when the subscription has an archive quota.
                if (subscription.getLongtermArchiveQuota() > 0) {
                    archiveQuotaView.setText(String.format(ProfileActivity.this.getString(R.string.profile_archive_quota), subscription.getLongtermArchiveUsedQuota(), subscription.getLongtermArchiveQuota()));
                } else {
                    // Once hidden, the view is not shown again while this activity lives.
                    archiveQuotaView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Call<Subscription.Root> call, Throwable t) {
            // A failure is only logged, and the subscription block stays on child 0.
            if (!call.isCanceled()) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy() lets the failure handlers see isCanceled() and skip
        // their toasts.
        if (subscriptionCall != null) {
            subscriptionCall.cancel();
        }
        if (userCall != null) {
            userCall.cancel();
        }
        super.onDestroy();
    }
}
