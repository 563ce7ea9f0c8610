/*
 * Describes a subscription: regular and long-term archive quotas with their used amounts, a
 * validity date, a name, a history day count, recurring and trial flags, a status and a product
 * pack id. The class has getters but no setters, and Root wraps one subscription.
 */
package com.draberix.youtv.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Subscription
{
    /**
     * Status is read from the lowercase JSON values "active" and "pending".
     */
    public enum Status
    {
        @SerializedName("active")
        ACTIVE,
        @SerializedName("pending")
        PENDING
    }

    /**
     * Quota and used quota come in two pairs, a plain pair and a pair for the long-term archive.
     */
    private int quota;
    private int usedQuota;
    private int longtermArchiveQuota;
    private int longtermArchiveUsedQuota;
    private Date validTo;
    private String name;
    private int historyDays;
    private boolean recurring;
    private Status status;
    private int productPackId;
    private boolean trial;

    public int getQuota()
    {
        return quota;
    }

    public int getUsedQuota()
    {
        return usedQuota;
    }

    public int getLongtermArchiveQuota()
    {
        return longtermArchiveQuota;
    }

    public int getLongtermArchiveUsedQuota()
    {
        return longtermArchiveUsedQuota;
    }

    public Date getValidTo()
    {
        return validTo;
    }

    public String getName()
    {
        return name;
    }

    public Status getStatus()
    {
        return status;
    }

    public int getHistoryDays()
    {
        return historyDays;
    }

    public boolean isRecurring()
    {
        return recurring;
    }
    
    public int getProductPackId()
    {
        return productPackId;
    }

    public boolean isTrial()
    {
        return trial;
    }

    public static class Root
    {
        private Subscription subscription;

        public Subscription getSubscription()
        {
            return this.subscription;
        }
    }
}
