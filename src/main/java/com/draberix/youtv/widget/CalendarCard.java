/*
 * A leanback card that inflates a calendar layout into itself and offers setters for its title
 * text, its body text and the pixel size of its main frame. Both shorter constructors chain to the
 * three-argument one, which inflates the layout and caches the child views once, so each later
 * setter only touches those cached references.
 */
package com.draberix.youtv.widget;

import android.content.Context;
import android.support.v17.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draberix.youtv.R;

public class CalendarCard extends BaseCardView {
    private TextView titleView;
    private TextView contentView;
    private FrameLayout mainView;

    public CalendarCard(Context context) {
        this(context, null);
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        // With no style attribute given, the card falls back to the theme's image card style
        // attribute, the same default the other cards in this package pass.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public CalendarCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the layout directly to the card, so the returned view
        // is the card itself and the lookups below search its new children.
        View view = inflater.inflate(R.layout.card_view_calendar, this);
        this.titleView = (TextView) view.findViewById(R.id.title_text);
        this.contentView = (TextView) view.findViewById(R.id.content_text);
        this.mainView = (FrameLayout) view.findViewById(R.id.main);
    }

    public void setTitleText(CharSequence text) {
        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    public void setContentText(CharSequence text) {
        if(this.contentView != null) {
            this.contentView.setText(text);
        }

    }

    public void setSize(int width, int height) {
        // Reusing the existing params keeps their parent-specific type, and setLayoutParams must
        // be called again so the new size triggers a layout pass.
        ViewGroup.LayoutParams layoutParams = this.mainView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.mainView.setLayoutParams(layoutParams);
    }

}
