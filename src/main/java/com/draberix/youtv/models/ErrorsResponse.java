/*
 * Error response holding an array of messages and an upgrade flag that is false unless set;
 * getMessages joins the messages with ", ".
 */
package com.draberix.youtv.models;

import android.text.TextUtils;

public class ErrorsResponse
{
    private boolean upgradeSubscription = false;
    private String[] errors;

    public String getMessages()  {
        return TextUtils.join(", ", errors);
    }

    public boolean isSubscriptionUpgradable()
    {
        return upgradeSubscription;
    }
}
