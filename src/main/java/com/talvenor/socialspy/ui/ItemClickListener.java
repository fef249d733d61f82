/*
 * Opens a tapped list row: the adapter's row id is used as the news id to fetch the item from the
 * post store, and the main activity opens that item.
 */
package com.talvenor.socialspy.ui;

import android.view.View;
import android.widget.AdapterView;

import com.talvenor.socialspy.model.FeedItem;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	ItemClickListener(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;

	@Override
	public final void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
		final FeedItem item = Program.postStore.getNewsById(id);
		activity.openItem(item);
	}
	
}
