/*
 * Abstract application that only declares the log-in check its subclasses must answer.
 */
package com.draberix.youtv;

import android.app.Application;

/**
 * The application as the entrance screen sees it: it only asks whether a user is logged in.
 */
public abstract class BaseApplication extends Application {
    public abstract boolean isLoggedIn();
}
