/*
 * A non-focusable card with the app's primary colour as its background, showing an icon and a tag
 * name. The constructor first resolves a card style, taken from the attribute set's style or else
 * from the leanback theme's image card style. It wraps the context in a theme built from that
 * style before calling the superclass, so inflated children pick up that theme. init then turns
 * focus off, sets the main-only card type, inflates the button layout into the card and caches the
 * icon and text views.
 */
package com.draberix.youtv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.BaseCardView;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberix.youtv.R;

public class TagIconCard extends BaseCardView {

    private ImageView iconView;
    private TextView tagNameView;

    public TagIconCard(Context context) {
        this(context, null);
    }

    public TagIconCard(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public TagIconCard(Context context, AttributeSet attrs, int defStyleAttr) {
        // A statement cannot run before super, so the style is resolved inside wrapContext for the
        // superclass and again here for init. Both calls get the same inputs, so both return the
        // same id.
        super(wrapContext(context, attrs, defStyleAttr), attrs, defStyleAttr);
        final int internalDefStyle = resolveStyle(context, attrs, defStyleAttr);
        this.init(internalDefStyle);

    }

    private void init(int style) {

        // Focus is turned off for both key and touch modes, so the card is display-only and focus
        // navigation passes over it.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setCardType(CARD_TYPE_MAIN_ONLY);
        this.setBackgroundResource(R.color.primary);
        // getContext returns the themed wrapper given to super, so the inflated views take on the
        // resolved style's theme.
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(R.layout.card_view_button, this);
        this.tagNameView = ((TextView) view.findViewById(R.id.text_tag_name));
        this.iconView = ((ImageView) view.findViewById(R.id.image_icon));

        TypedArray cardAttrs = this.getContext().obtainStyledAttributes(style, android.support.v17.leanback.R.styleable.lbImageCardView);

        cardAttrs.recycle();
    }

    public void setText(String txt) {
        tagNameView.setText(txt);
    }

    public void setIcon(int resId) {
        // The drawable is resolved through the card's themed context, so theme attributes inside
        // it follow the resolved style.
        iconView.setImageDrawable(ContextCompat.getDrawable(this.getContext(), resId));
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    private static Context wrapContext(Context ctx, AttributeSet attrs, int defStyle) {
        final int internalDefStyle = resolveStyle(ctx, attrs, defStyle);
        return new ContextThemeWrapper(ctx, internalDefStyle);
    }

    private static int resolveStyle(Context ctx, AttributeSet attrs, int defStyle) {
        // The attribute set's own style takes priority. If there is no attribute set, or it has no
        // style, the theme's leanback image card style is used. If the theme lacks that attribute
        // as well, the result is 0.
        int internalDefStyle = attrs == null?0:attrs.getStyleAttribute();
        if(internalDefStyle == 0) {
            TypedArray ta1 = ctx.obtainStyledAttributes(android.support.v17.leanback.R.styleable.LeanbackTheme);
            internalDefStyle = ta1.getResourceId(android.support.v17.leanback.R.styleable.LeanbackTheme_imageCardViewStyle, 0);
            ta1.recycle();
        }

        return internalDefStyle;
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the renderer that the card's content does not overlap. It can then
        // skip an offscreen buffer when the card is drawn with partial alpha.
        return false;
    }
}
