/*
 * Toggles the saved flag of a long-pressed list row, fetching the item from the post store by the
 * row id.
 */
package com.talvenor.socialspy.ui;

import android.view.View;
import android.widget.AdapterView;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.model.FeedItem;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	ItemLongClickListener(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;
	
	@Override
	public final boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
		boolean consumed = false;
		// For the photo or either menu button id, nothing is toggled and false is returned,
		// leaving the long press unconsumed.
		if (!(view.getId() == R.id.imgUserPhoto || view.getId() == R.id.imgUserMenu || view.getId() == R.id.imgMenu)) {
			final FeedItem item = Program.postStore.getNewsById(id);
			activity.toggleSaved(item);
			consumed = true;
		}
		return consumed;
	}
	
}
