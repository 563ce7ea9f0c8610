/*
 * A button that switches into a disabled state showing a loading string, and later back to its
 * earlier label and enabled state.
 */
package com.draberix.youtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.draberix.youtv.R;

public class LoadingButton extends Button {

    /**
     * Label saved when loading starts, then restored and cleared when it ends.
     */
    public CharSequence originalText;
    public boolean loading = false;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoading(boolean value) {
        // Both branches check the current state, so a repeated call with the same value does
        // nothing, and a second true cannot overwrite the saved label with the loading text.
        if (value && !loading) {
            originalText = getText();
            loading = true;
            setText(R.string.loading);
            setEnabled(false);
        } else if (!value && loading) {
            setText(originalText);
            setEnabled(true);
            originalText = null;
            loading = false;
        }
    }


}
