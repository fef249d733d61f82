/*
 * Deletes the bound feed item from the shared post store on click, then has the main activity
 * reload its list cursor so the row disappears.
 */
package com.talvenor.socialspy.ui;

import android.view.View;

import com.talvenor.socialspy.model.FeedItem;

final class DeleteItemClickListener implements View.OnClickListener {
	DeleteItemClickListener(final MainActivity activity, final FeedItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final MainActivity activity;
	private final FeedItem item;

	@Override
	public final void onClick(final View v) {
		Program.postStore.deleteNews(item);
		activity.reloadCursor(false);
	}
}
