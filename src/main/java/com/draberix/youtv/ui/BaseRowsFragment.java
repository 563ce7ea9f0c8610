package com.draberix.youtv.ui;

import android.os.Bundle;
import android.support.v17.leanback.app.RowsFragment;
import android.view.View;

/**
 * Every call to setExpand, and the call made once the view exists, pins setExpand(boolean) to true.
 */
public class BaseRowsFragment extends RowsFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setExpand(true);
    }

    /**
     * Always passes true to the superclass, whatever the argument.
     */
    @Override
    public void setExpand(boolean expand) {
        super.setExpand(true);
    }
}
