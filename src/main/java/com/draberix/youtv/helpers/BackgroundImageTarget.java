package com.draberix.youtv.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

public class BackgroundImageTarget implements Target {

    /**
     * Picasso holds a target only weakly, so each target is kept here until its picture arrives
     * or fails; otherwise it could be collected first and the background never set. Loads of
     * several screens may be under way at once.
     */
    private static final Set<BackgroundImageTarget> loading = new HashSet<>();

    android.support.v17.leanback.app.BackgroundManager backgroundManager;

    public BackgroundImageTarget(android.support.v17.leanback.app.BackgroundManager backgroundManager) {
        this.backgroundManager = backgroundManager;
        loading.add(this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        // A recycled bitmap cannot be drawn, so it is dropped, as is any bitmap arriving while the
        // backgroundManager is null or not attached.
        if (bitmap != null && !bitmap.isRecycled() && backgroundManager != null && backgroundManager.isAttached()) {
            backgroundManager.setBitmap(bitmap);
        }
        release();
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        release();
    }

    private void release() {
        loading.remove(this);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // No op
    }
}
