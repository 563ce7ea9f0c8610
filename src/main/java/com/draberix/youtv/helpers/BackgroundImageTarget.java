package com.draberix.youtv.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

public class BackgroundImageTarget implements Target {

    /**
     * Picasso holds a target only weakly, so the target of the latest background load is kept
     * here until its picture arrives; otherwise it could be collected first and the background
     * never set.
     */
    private static BackgroundImageTarget latest;

    android.support.v17.leanback.app.BackgroundManager fragment;

    public BackgroundImageTarget(android.support.v17.leanback.app.BackgroundManager fragment) {
        this.fragment = fragment;
        latest = this;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        // A recycled bitmap cannot be drawn, so it is dropped, as is any bitmap arriving while the
        // fragment is null or fragment.f() is false.
        if (bitmap != null && !bitmap.isRecycled() && fragment != null && fragment.isAttached()) {
            fragment.setBitmap(bitmap);
        }
        release();
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        release();
    }

    private void release() {
        if (latest == this) {
            latest = null;
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // No op
    }
}
