/*
 * Logo presenter for full-width details overview rows. onCreateViewHolder builds an ImageView from
 * the Leanback logo layout at a fixed 400×225, center-cropped. onBindViewHolder shows the row's
 * image drawable. When the row is bound to an image, it tells the parent row presenter that the
 * logo is bound.
 */
package com.draberix.youtv.presenters;

import android.support.v17.leanback.widget.DetailsOverviewLogoPresenter;
import android.support.v17.leanback.widget.DetailsOverviewRow;
import android.support.v17.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draberix.youtv.R;

public class LogoPresenter extends DetailsOverviewLogoPresenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ImageView logoView = (ImageView) inflater.inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);

        // 400 wide and 225 high (200 + 25), set explicitly rather than taken from the layout.
        logoView.setLayoutParams(new ViewGroup.MarginLayoutParams(400, 200 + 25));
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return new LogoViewHolder(logoView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        DetailsOverviewRow detailsOverviewRow = (DetailsOverviewRow) item;

        ((ImageView) vh.view).setImageDrawable(detailsOverviewRow.getImageDrawable());

        // notifyOnBindLogo runs only when isBoundToImage from the base class holds for this row.
        if (isBoundToImage((LogoViewHolder) vh, detailsOverviewRow)) {
            LogoViewHolder viewHolder = (LogoViewHolder) vh;
            viewHolder.getParentPresenter().notifyOnBindLogo(viewHolder.getParentViewHolder());
        }
    }

    /**
     * Overrides return the base class's protected mParentPresenter and mParentViewHolder fields
     * with the full-width types, so onBindViewHolder can reach them.
     */
    static class LogoViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
        public LogoViewHolder(View view) {
            super(view);
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }
}
