/*
 * Shows Product items on ProductCard views sized 360x560. Binding sets the name and then a
 * purchase badge with text and background colour chosen by state. Next it sets the recommended
 * marker, a price line, and a bulleted list of features. The colours are read from the card's
 * context on each bind.
 */
package com.draberix.youtv.presenters;

import android.content.Context;
import android.support.v17.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.draberix.youtv.R;
import com.draberix.youtv.models.Product;
import com.draberix.youtv.widget.ProductCard;

public class ProductPresenter extends Presenter {
    /**
     * Passed to ProductCard.setSize when the card is created; it is not used when binding.
     */
    private static int cardWidth = 360;
    private static int cardHeight = 560;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createProductView(parent);
    }

    public ProductViewHolder createProductView(ViewGroup parent) {
        ProductCard productCard = new ProductCard(parent.getContext());

        productCard.setFocusable(true);
        productCard.setFocusableInTouchMode(true);
        productCard.setSize(cardWidth, cardHeight);

        return new ProductViewHolder(productCard);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Product product = (Product) item;
        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        // Used to look up the badge strings and colours.
        Context context = holder.productCard.getContext();

        holder.productCard.setTitleText(product.getName());

        // Checked in order, so an active product shows "active" even when it is free. A free
        // product with no identifier is the standard plan. A free product that has an identifier
        // gets the purchase badge.
        if (product.isActive()) {
            holder.productCard.setPurchaseText(context.getString(R.string.products_active));
            holder.productCard.setPurchaseBackground(context.getResources().getColor(R.color.primaryDark));
        } else if (product.isFree() && product.getIdentifier() == null) {
            holder.productCard.setPurchaseText(context.getString(R.string.products_standard));
            holder.productCard.setPurchaseBackground(context.getResources().getColor(R.color.disabled));
        } else {
            holder.productCard.setPurchaseText(context.getString(R.string.products_purchase));
            holder.productCard.setPurchaseBackground(context.getResources().getColor(R.color.primary));
        }

        // Set on every bind, so a reused card cannot keep the marker from a recommended product.
        holder.productCard.setRecommendedVisible(product.isRecommended());

        // Free products show only the formatted price. Other products show "price / duration",
        // with both values taken as given.
        if (product.isFree()) {
            holder.productCard.setContentText(product.getFormattedPrice());
        } else {
            holder.productCard.setContentText(product.getFormattedPrice() + " / " + product.getDuration());
        }

        // Adds a bullet before the first feature and before each later line. For ["A","B"] this
        // gives "• A" and "• B" on two lines. An empty list leaves a lone bullet.
        holder.productCard.setFeaturesText("\u2022 " + TextUtils.join("\n\u2022 ", product.getFeatures()));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    static class ProductViewHolder extends ViewHolder {
        private ProductCard productCard;

        public ProductViewHolder(View view) {
            super(view);
            this.productCard = (ProductCard) view;
        }
    }
}
