/*
 * Handles a click on the comment field: the text is kept on the activity as the draft, and a
 * background post of it starts only when it is not blank.
 */
package com.talvenor.socialspy.ui;

import android.view.View;
import android.widget.EditText;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.service.FeedReader;

final class CommentSubmitListener implements View.OnClickListener {
	CommentSubmitListener(final NewsViewActivity activity, final FeedReader reader, final FeedItem item) {
		this.activity = activity;
		this.reader = reader;
		this.item = item;
	}
	
	final NewsViewActivity activity;
	private final FeedReader reader;
	private final FeedItem item;

	@Override
	public final void onClick(final View v) {
		// The listener must be attached to an EditText, or this cast throws.
		final String text = ((EditText)v).getText().toString();
		// Set before the blank check, so a blank entry still replaces any earlier draft.
		activity.draftComment = text;
		if (!AppUtils.isBlank(text)) {
			new PostCommentTask(activity).execute(reader, item.postId, text);
		}
	}
	
}
