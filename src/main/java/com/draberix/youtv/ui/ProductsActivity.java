/*
 * Shows ShopFragment in the container under the tag ProductsFragment; commitAllowingStateLoss lets
 * the transaction go ahead even after state has been saved.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.os.Bundle;

import com.draberix.youtv.R;

public class ProductsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_products);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new ShopFragment(), "ProductsFragment")
                .commitAllowingStateLoss();
    }
}
