package com.draberix.youtv.ui;

import android.os.Bundle;
import android.support.v17.leanback.widget.ah;
import android.support.v17.leanback.widget.ar;
import android.support.v17.leanback.widget.as;
import android.support.v17.leanback.widget.ba;
import android.support.v17.leanback.widget.bl;
import android.support.v17.leanback.widget.br;
import android.support.v17.leanback.widget.bu;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.MenuItem;
import com.draberix.youtv.models.Message;
import com.draberix.youtv.models.Product;
import com.draberix.youtv.models.ProductsResponse;
import com.draberix.youtv.presenters.MenuItemCardPresenter;
import com.draberix.youtv.presenters.ProductPresenter;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Leanback rows listing products, plus a profile row when logged in with type 0. Subclasses decide
 * what selecting a product does.
 */
public abstract class BaseProductsFragment extends BaseRowsFragment implements ba, Callback<ProductsResponse> {
	private int type = 0;

	private App app;
	private android.support.v17.leanback.widget.d rowsAdapter, productsAdapter, menuAdapter;
	private Call<ProductsResponse> productsCall;
	private Call<ResponseBody> pendingCall;
	private Call<Message> messageCall;

	private boolean blocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((App) getActivity().getApplication());

		if (getArguments() != null) {
			// Type stays 0 when there are no arguments or the key is absent.
			type = getArguments().getInt("Type", 0);
		}

		rowsAdapter = new android.support.v17.leanback.widget.d(new as());
		productsAdapter = new android.support.v17.leanback.widget.d(new ProductPresenter());
		rowsAdapter.b(new ar(new ah(getString(R.string.products_header)), productsAdapter));
		if (app.isLoggedIn() && type == 0) {
			menuAdapter = new android.support.v17.leanback.widget.d(new MenuItemCardPresenter());
			rowsAdapter.b(new ar(new ah(getString(R.string.products_current_subscription)), menuAdapter));
			// The id 0 must match case 0 in the click handler, which opens ProfileActivity.
			menuAdapter.b(new MenuItem(0, getString(R.string.profile), null, android.support.v4.a.b_2.a(getActivity(), R.drawable.ic_setting_account)));
		}
		a(rowsAdapter);


		a(this);
		loadProducts();
	}

	public abstract void onProductSelected(Product product);

	@Override
	public void a(bl.a_2 itemViewHolder, Object item, bu.b_2 rowViewHolder, br row) {
		// Product clicks are ignored while blocked is true; menu items still respond.
		if (item instanceof Product && !blocked) {
			onProductSelected((Product) item);
		} else if (item instanceof MenuItem) {
			switch (((MenuItem) item).getId()) {
				case 0:
					startActivity(ProfileActivity.createIntent(getActivity()));
					break;

			}
		}
	}

	private void loadProducts() {
		// Clears the product row before requesting, so an old list is not shown while loading.
		productsAdapter.a();
		productsCall = app.getApiService().getProducts();
		productsCall.enqueue(this);
	}

	@Override
	public void onResponse(Call<ProductsResponse> call, Response<ProductsResponse> response) {
		if (response.isSuccessful()) {
			ArrayList<Product> products = new ArrayList<>();
			for (Product product : response.body().getProducts()) {
				// Keeps only products that are free or have an identifier; all others are dropped.
				if (product.isFree() || product.getIdentifier() != null) {
					products.add(product);
				}
			}
			productsAdapter.a(0, products);
		} else {
			Toasts.showServerError(app, response);
		}
	}

	@Override
	public void onFailure(Call<ProductsResponse> call, Throwable t) {
		// Cancellations from onDestroy stay silent; other failures are only logged, and no toast
		// is shown.
		if (!call.isCanceled()) {
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();

		// Cancelling here keeps callbacks from running against a destroyed fragment.
		if (productsCall != null) {
			productsCall.cancel();
		}

		if (pendingCall != null) {
			pendingCall.cancel();
		}

		if (messageCall != null) {
			messageCall.cancel();
		}
	}

	private void releaseResources() {

	}
}
