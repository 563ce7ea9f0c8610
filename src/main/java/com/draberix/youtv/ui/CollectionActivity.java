/*
 * Opens a collection screen: createIntent puts the collection's id, title, type and type id into
 * extras, and onCreate shows a new CollectionFragment in the window's content view. The search key
 * opens SearchActivity.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberix.youtv.models.RecordingCollection;

public class CollectionActivity extends Activity {
  public static Intent createIntent(Context context, RecordingCollection collection) {
    Intent i = new Intent(context, CollectionActivity.class);
    i.putExtra("CollectionId", collection.getId());
    i.putExtra("CollectionTitle", collection.getTitle());
    i.putExtra("Type", collection.getType());
    i.putExtra("TypeId", collection.getTypeId());
    return i;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces whatever the content view holds on every creation, and the commit still goes
    // through if the state was already saved.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new CollectionFragment()).commitAllowingStateLoss();
  }

  @Override
  public boolean onSearchRequested() {
    startActivity(SearchActivity.createIntent(this));
    return true; // consumes the request
  }
}
