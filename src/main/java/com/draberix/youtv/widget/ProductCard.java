/*
 * A leanback card that presents a product offer: a title, a description, a feature list, a
 * recommended badge and a purchase button, all inside a frame whose size can be set. The
 * constructor chain ends in the three-argument form, which inflates the product layout into the
 * card and caches each child view. Every setter then writes straight to one cached view, so
 * setters may be called in any order after construction.
 */
package com.draberix.youtv.widget;

import android.content.Context;
import android.support.v17.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draberix.youtv.R;

public class ProductCard extends BaseCardView {

    private TextView titleView;
    private TextView contentView;
    private TextView featuresView;
    private Button purchaseButton;
    private FrameLayout mainView;
    private TextView recommendedView;

    public ProductCard(Context context) {
        this(context, null);
    }

    public ProductCard(Context context, AttributeSet attrs) {
        // Falls back to the theme's image card style attribute when no style is given.
        this(context, attrs, R.attr.imageCardViewStyle);
    }

    public ProductCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached with the card as root, so the returned view is the card and the
        // lookups below search its children.
        View view = inflater.inflate(R.layout.card_view_product, this);

        this.titleView = (TextView) view.findViewById(R.id.tv_title);
        this.recommendedView = (TextView) view.findViewById(R.id.text_view_recommended);
        this.contentView = (TextView) view.findViewById(R.id.tv_content);
        this.featuresView = (TextView) view.findViewById(R.id.tv_features);
        this.purchaseButton = (Button) view.findViewById(R.id.bt_purchase);
        this.mainView = (FrameLayout) view.findViewById(R.id.main);
    }

    public void setRecommendedVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden badge gives up its space. This needs
        // text_view_recommended in the layout, since there is no null check here.
        recommendedView.setVisibility(visible ? View.VISIBLE : View.GONE);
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

    public void setFeaturesText(CharSequence text) {
        if(this.featuresView != null) {
            this.featuresView.setText(text);
        }
    }

    public void setPurchaseText(CharSequence text) {
        if (this.purchaseButton != null) {
            this.purchaseButton.setText(text);
        }
    }

    public void setPurchaseBackground(int color) {
        if (this.purchaseButton != null) {
            // Takes a packed colour value, not a resource id, which would be read as a colour.
            // Unless the button already has a plain colour background, this replaces its
            // background drawable with a solid colour.
            this.purchaseButton.setBackgroundColor(color);
        }
    }

    public void setSize(int width, int height) {
        // The size is applied to the main frame, not to the card itself, and the existing params
        // are reused to keep their parent-specific type.
        ViewGroup.LayoutParams layoutParams = this.mainView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.mainView.setLayoutParams(layoutParams);
    }
}
