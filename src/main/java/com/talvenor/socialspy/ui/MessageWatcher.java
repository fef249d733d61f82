package com.talvenor.socialspy.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows in messageView how many of Twitter's 140 characters, the tightest limit offered, are left.
 */
final class MessageWatcher implements TextWatcher {
	MessageWatcher(final PostUpdateActivity activity) {
		this.activity = activity;
	}

	final PostUpdateActivity activity;

	@Override
	public final void afterTextChanged(final Editable s) {
		activity.messageView.setText(String.valueOf(140 - s.length()));
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
}
