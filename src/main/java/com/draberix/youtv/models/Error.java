/*
 * Carries a list of error texts, a required history day count and an upgrade flag that stays false
 * unless set.
 */
package com.draberix.youtv.models;

import android.text.TextUtils;

import java.util.ArrayList;

public class Error
{
    public static class Collection
    {
        private ArrayList<String> errors;
        private int requiredHistoryDays;
        private boolean upgradeSubscription = false;

        /**
         * Joins the errors with ", ", so ["a", "b"] becomes "a, b".
         */
        public String getMessage()  {
            return TextUtils.join(", ", errors);
        }
        public boolean isUpgradeSubscription()
        {
            return upgradeSubscription;
        }
        public int getRequiredHistoryDays() {
            return requiredHistoryDays;
        }
    }
}
