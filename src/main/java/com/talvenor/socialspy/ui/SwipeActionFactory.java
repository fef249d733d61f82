/*
 * When a row is swiped away, records its _id on the main activity as the item pending removal,
 * reloads the cursor, and returns a SwipeRemoveAction that later either restores or deletes that
 * item.
 */
package com.talvenor.socialspy.ui;

import android.database.Cursor;

import com.talvenor.socialspy.db.SocialSpyDao;

final class SwipeActionFactory implements b.a.a.m {
	SwipeActionFactory(final MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public final b.a.a.r a(final int position) {
		final Cursor cursor = (Cursor)activity.listView.getAdapter().getItem(position);
		activity.idToRemove = SocialSpyDao.getIntColumn(cursor, "_id");
		activity.reloadCursor(true);
		return new SwipeRemoveAction(this);
	}
}
