/*
 * Shows a leanback list of purchasable products and, for a logged-in user in the default mode, a
 * row with a profile card. onCreate builds the rows, attaches this fragment as the click listener
 * and starts the products request. This fragment is also that request's callback and adds the
 * result to the products row. Product clicks go to the abstract onProductSelected, which
 * subclasses implement, and onDestroy cancels outstanding requests.
 */
package com.draberix.youtv.ui;

import android.os.Bundle;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;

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

public abstract class BaseProductsFragment extends BaseRowsFragment implements OnItemViewClickedListener, Callback<ProductsResponse> {
	/**
	 * Set from the "Type" argument; 0 is both the default and the only value for which the
	 * subscription row is added.
	 */
	private int type = 0;

	private App app;
	private android.support.v17.leanback.widget.ArrayObjectAdapter rowsAdapter, productsAdapter, menuAdapter;
	private Call<ProductsResponse> productsCall;
	private Call<ResponseBody> pendingCall;
	private Call<Message> messageCall;

	/**
	 * While true, product clicks are ignored; menu clicks still work.
	 */
	private boolean blocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((App) getActivity().getApplication());

		if (getArguments() != null) {
			type = getArguments().getInt("Type", 0);
		}

		rowsAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new ListRowPresenter());
		productsAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new ProductPresenter());
		rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.products_header)), productsAdapter));
		if (app.isLoggedIn() && type == 0) {
			menuAdapter = new android.support.v17.leanback.widget.ArrayObjectAdapter(new MenuItemCardPresenter());
			rowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.products_current_subscription)), menuAdapter));
			// Menu id 0 is the profile entry, which onItemClicked matches to open ProfileActivity.
			menuAdapter.add(new MenuItem(0, getString(R.string.profile), null, android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_account)));
		}
		setAdapter(rowsAdapter);


		setOnItemViewClickedListener(this);
		loadProducts();
	}

	public abstract void onProductSelected(Product product);

	@Override
	public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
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
		// Clearing first keeps a repeated load from duplicating cards.
		productsAdapter.clear();
		productsCall = app.getApiService().getProducts();
		productsCall.enqueue(this);
	}

	@Override
	public void onResponse(Call<ProductsResponse> call, Response<ProductsResponse> response) {
		if (response.isSuccessful()) {
			ArrayList<Product> products = new ArrayList<>();
			for (Product product : response.body().getProducts()) {
				// Only free products or ones with an identifier are listed; for example, a
				// response of three products where one is paid and has a null identifier yields
				// two cards.
				if (product.isFree() || product.getIdentifier() != null) {
					products.add(product);
				}
			}
			// Inserted at index 0 of the just-cleared row, so the cards keep the server's order.
			productsAdapter.addAll(0, products);
		} else {
			Toasts.showServerError(app, response);
		}
	}

	@Override
	public void onFailure(Call<ProductsResponse> call, Throwable t) {
		// Cancellations from onDestroy stay silent; other failures show the network message.
		if (!call.isCanceled()) {
			Toasts.showNetworkError(app);
			t.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();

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
