package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.media.tv.TvContract;
import android.support.v17.leanback.widget.ImageCardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberix.youtv.App;
import com.draberix.youtv.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubhost.TvProviderStandIn;

/**
 * What the account tests read from and do on the screens: the texts shown, typing, clicking a
 * menu card.
 */
final class AccountScreens {
    private AccountScreens() {
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Registers the stand-in TV provider, which log-in and log-out use on O and later. */
    static void tvProvider() {
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
    }

    /** The texts of the shown TextViews of an activity's window, one per line. */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /** The texts of the shown TextViews below a view, one per line. */
    static String texts(View view) {
        return texts(view, new StringBuilder()).toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Opens the log-in screen and logs in by e-mail. */
    static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, BaseLoginActivity.intentFor(app())).setup().get();
        type(login, R.id.edit_text_email, email);
        type(login, R.id.edit_text_password, password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown menu card with this title. */
    static void clickCard(Activity activity, String title) {
        View view = find(activity.getWindow().getDecorView(), title);
        while (!(view instanceof ImageCardView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String string(int id) {
        return ((Context) app()).getString(id);
    }
}
