/*
 * Tracks a creation time and an expiry time for a subclass, renewing both once the expiry has
 * passed.
 */
package com.draberix.youtv.cache;

import java.util.Calendar;

public abstract class ExpiringCache {
    private Calendar createdAt;
    private Calendar expiresAt;

    public ExpiringCache() {
        resetExpiry();
    }

    /**
     * @return time-to-live in seconds. ie 3600 for 1 hour or 86400 for one day
     */
    public int getTtlSeconds() {
        return 5 * 60;
    }

    public void resetExpiry() {
        createdAt = Calendar.getInstance();
        expiresAt = Calendar.getInstance();
        expiresAt.add(Calendar.SECOND, getTtlSeconds());
    }

    public Calendar getCreatedAt() {
        // Reading after expiry starts a new period, so the returned time is never older than one
        // TTL.
        if (Calendar.getInstance().after(expiresAt)) {
            resetExpiry();
        }
        return createdAt;
    }
}
