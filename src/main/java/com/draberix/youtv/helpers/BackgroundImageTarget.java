package com.draberix.youtv.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.b.ac;
import com.a.b.t;

public class BackgroundImageTarget implements ac {

    android.support.v17.leanback.app.b_2 fragment;

    public BackgroundImageTarget(android.support.v17.leanback.app.b_2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Bitmap bitmap, t.d from) {

        // A recycled bitmap cannot be drawn, so it is dropped, as is any bitmap arriving while the
        // fragment is null or fragment.f() is false.
        if (bitmap != null && !bitmap.isRecycled() && fragment != null && fragment.f()) {
            fragment.a(bitmap);
        }
    }

    @Override
    public void a(Drawable drawable) {
        // no op
    }

    @Override
    public void b(Drawable drawable) {
        // No op
    }
}
