/*
 * On click, builds a feed reader for the item's source type and, if that reader supports likes,
 * starts a background task that likes the item's post id; with any other reader the click does
 * nothing.
 */
package com.talvenor.socialspy.ui;

import android.view.View;

import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.service.FeedReader;
import com.talvenor.socialspy.reader.service.Likeable;
import com.talvenor.socialspy.util.NewsUtils;

final class LikeClickListener implements View.OnClickListener {
	LikeClickListener(final NewsViewActivity activity, final FeedItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final NewsViewActivity activity;
	private final FeedItem item;
	
	@Override
	public final void onClick(final View v) {
		final FeedReader reader = NewsUtils.createParser(Program.postStore.getSourceById(item.sourceId).type);
		if (reader instanceof Likeable) {
			new PostLikeTask(activity).execute(reader, item.postId);
		}
	}
}
