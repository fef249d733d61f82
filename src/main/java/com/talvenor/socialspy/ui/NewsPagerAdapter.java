/*
 * Supplies pager pages from the news view activity's cursor: each position is moved to, its item
 * fetched from the post store by _id, rendered to HTML and wrapped in a NewsPageFragment. Building
 * a page marks its item hidden in the store and refreshes the options menu. Returning
 * POSITION_NONE from getItemPosition makes the pager rebuild its pages on notifyDataSetChanged
 * instead of keeping existing fragments.
 */
package com.talvenor.socialspy.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvenor.socialspy.db.SocialSpyDao;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.util.NewsUtils;

final class NewsPagerAdapter extends FragmentStatePagerAdapter {

	NewsPagerAdapter(final NewsViewActivity activity, final FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}
	
	final NewsViewActivity activity;

	@Override
	public final int getCount() {
		return activity.cursor.getCount();
	}

	@Override
	public final Fragment getItem(final int position) {
		final Fragment fragment;
		activity.cursor.moveToPosition(position);
		// When pageHtml is set, that link is shown once, on the page built first (the current one),
		// instead of the item, and the cursor is reloaded.
		if (activity.pageHtml != null) {
			fragment = NewsPageFragment.newInstance(activity.pageHtml, true, activity.showSource, null);
			activity.pageHtml = null;
			activity.reloadCursor();
		} else {
			final long postId = SocialSpyDao.getLongColumn(activity.cursor, "_id");
			final FeedItem item = Program.postStore.getNewsById(postId);
			if (item != null) {
				Program.prefs.getBoolean("markMatches", true);
				
				final String html = NewsUtils.renderPage(activity, item);
				// The store is written only when the flag actually changes.
				if (!item.hidden) {
					item.hidden = true;
					Program.postStore.updateNews(item);
				}
				
				activity.supportInvalidateOptionsMenu();
				fragment = NewsPageFragment.newInstance(html, false, activity.showSource, item);
			} else {
				// An item missing from the store yields a null fragment.
				fragment = null;
			}
		}
		return fragment;
	}
	
	@Override
	public final int getItemPosition(final Object object) {
		return POSITION_NONE;
	}
	
}
