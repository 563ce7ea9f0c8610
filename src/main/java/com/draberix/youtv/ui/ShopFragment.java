/*
 * Product page whose selection handler only shows a long toast saying the in-app shop is not
 * active yet, whatever product is chosen.
 */
package com.draberix.youtv.ui;

import android.widget.Toast;

import com.draberix.youtv.models.Product;

public class ShopFragment extends BaseProductsFragment {
    @Override
    public void onProductSelected(final Product product) {
        Toast.makeText(getActivity(), "Der TVBox Shop ist derzeit in dieser App noch nicht aktiv. Buche mit wenigen Klicks dein Wunschabo auf www.tvbox.example", Toast.LENGTH_LONG).show();
    }
}
