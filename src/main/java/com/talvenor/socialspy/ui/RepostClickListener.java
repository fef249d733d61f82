/*
 * On click, creates a feed reader for the type of the item's source and, only when it implements
 * Favoritable, starts a RepostTask with the post id; other sources ignore the click.
 */
package com.talvenor.socialspy.ui;

import android.view.View;

import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.service.Favoritable;
import com.talvenor.socialspy.reader.service.FeedReader;
import com.talvenor.socialspy.util.NewsUtils;

final class RepostClickListener implements View.OnClickListener {
	RepostClickListener(final NewsViewActivity activity, final FeedItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final NewsViewActivity activity;
	private final FeedItem item;
	
	@Override
	public final void onClick(final View v) {
		final FeedReader reader = NewsUtils.createParser(Program.postStore.getSourceById(item.sourceId).type);
		if (reader instanceof Favoritable) {
			new RepostTask(activity).execute(reader, item.postId);
		}
	}

}
