/*
 * Shows a broadcast's images as a swipeable full-screen gallery. onCreate measures the screen
 * width and reads the broadcast id from the intent. It then requests the image list while the
 * flipper shows its first child. A successful response builds a GalleryPagerAdapter and switches
 * the flipper to the pager. Each page picks the image version closest to the screen width and
 * shows a description only when one exists. A failed load or an empty body closes the activity,
 * and onDestroy cancels the pending request.
 */
package com.draberix.youtv.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.helpers.ImageSelector;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.BroadcastImage;
import com.draberix.youtv.models.Image;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity which displays a full-screen image gallery for a given broadcast,
 * showing each image with its optional description.
 */
public class BroadcastGalleryActivity extends FragmentActivity implements Callback<BroadcastImage.Collection> {

	private App app;
	/**
	 * Measured once in onCreate and used by every page to choose an image size.
	 */
	private int screenWidth;
	private ViewPager pager;
	/**
	 * Child 0 is shown while loading, and child 1 once the adapter is set.
	 */
	private ViewFlipper flipper;

	private Call<BroadcastImage.Collection> imagesCall;

	public static Intent newIntent(Context context, Integer broadcastId) {
		Intent intent = new Intent(context, BroadcastGalleryActivity.class);
		// Stored as an Integer extra; onCreate reads it as an int with 0 as the default.
		intent.putExtra("BROADCAST_ID", broadcastId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcast_gallery);
		app = (App) getApplication();

		screenWidth = getScreenWidth();

		pager = (ViewPager) findViewById(R.id.view_pager);
		flipper = (ViewFlipper) findViewById(R.id.view_flipper);

		loadImages(getIntent().getIntExtra("BROADCAST_ID", 0));
	}

	private void loadImages(int broadcastId) {
		// Resets to the loading child before any request, so the pager stays hidden until images
		// arrive.
		flipper.setDisplayedChild(0);

		// A missing id reads as 0, and the activity closes without making a request.
		if (broadcastId == 0) {
			finish();
			return;
		}

		imagesCall = app.getApiService().getBroadcastImages(broadcastId);
		imagesCall.enqueue(this);
	}

	private int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	@Override
	protected void onResume() {
		super.onResume();

		com.google.android.gms.analytics.Tracker tracker = app.getTracker();
		tracker.setScreenName("Galerie");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResponse(Call<BroadcastImage.Collection> call, Response<BroadcastImage.Collection> response) {
		if (response.isSuccessful()) {
			BroadcastImage.Collection collection = response.body();
			// A successful response with no body or no image list also closes the activity.
			if (collection != null && collection.getBroadcastImages() != null) {
				GalleryPagerAdapter adapter = new GalleryPagerAdapter(this, collection.getBroadcastImages());
				pager.setAdapter(adapter);

				flipper.setDisplayedChild(1);
			} else {
				finish();
			}
		} else {
			// Unlike a network failure, a server error leaves the activity open on the loading
			// child.
			Toasts.showServerError(app.getApplicationContext(), response);
		}
	}

	@Override
	public void onFailure(Call<BroadcastImage.Collection> call, Throwable t) {
		// Checks the field rather than the call parameter. A cancelled request comes from
		// onDestroy, and no error is shown for it.
		if (!imagesCall.isCanceled()) {
			Toasts.showNetworkError(app.getApplicationContext());
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (imagesCall != null) {
			imagesCall.cancel();
		}
	}

	/**
	 * Builds each page on demand and removes it on destroyItem; the page view itself is the key
	 * object, which isViewFromObject compares by identity.
	 */
	private class GalleryPagerAdapter extends android.support.v4.view.PagerAdapter {

		private ArrayList<BroadcastImage> images;
		private LayoutInflater inflater;

		GalleryPagerAdapter(Context context, ArrayList<BroadcastImage> images) {
			this.images = images;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated without attaching and added to the container further down, as
			// PagerAdapter expects from instantiateItem.
			View view = inflater.inflate(R.layout.item_gallery_image, container, false);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			TextView textView = (TextView) view.findViewById(R.id.text_view_description);

			// Falls back to a 640 target when the width measured as 0, then picks from that
			// image's versions.
			Image image = ImageSelector.pickClosestImage(
					images.get(position).getVersions(),
					screenWidth != 0 ? screenWidth : 640);

			String description = images.get(position).getDescription();

			Picasso.with(imageView.getContext())
					.load(image.getUrl())
					.into(imageView);

			// The description view is made visible only for a non-empty description; otherwise it
			// keeps its layout visibility.
			if (description != null && !description.isEmpty()) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(description);
			}

			container.addView(view);

			return view;
		}
	}
}
