/*
 * Settles the swiped row held in the activity's idToRemove: c gives the removal message, a clears
 * the pending id and reloads the list, and b deletes the item from the post store and clears the
 * id.
 */
package com.talvenor.socialspy.ui;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.model.FeedItem;

final class SwipeRemoveAction extends b.a.a.r {
	SwipeRemoveAction(final SwipeActionFactory callback) {
		this.callback = callback;
	}

	final SwipeActionFactory callback;

	@Override
	public final String c() {
		return callback.activity.getString(R.string.item_removed);
	}

	@Override
	public final void a() {
		callback.activity.idToRemove = 0;
		callback.activity.reloadCursor(true);
	}

	@Override
	public final void b() {
		final FeedItem item = Program.postStore.getNewsById(callback.activity.idToRemove);
		Program.postStore.deleteNews(item);
		callback.activity.idToRemove = 0;
	}
}
