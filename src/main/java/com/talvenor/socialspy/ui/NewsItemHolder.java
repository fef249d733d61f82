/*
 * Holds the child views of one news list row so binding need not look them up again;
 * NewsListAdapter fills it in newView.
 */
package com.talvenor.socialspy.ui;

import android.widget.ImageView;
import android.widget.TextView;

final class NewsItemHolder {
	NewsItemHolder(final NewsListAdapter adapter) {
		this.adapter = adapter;
	}
	
	final NewsListAdapter adapter;
	
	ImageView photo;
	ImageView typeIcon;
	TextView text;
	TextView time;
	TextView source;
	ImageView savedIcon;
	ImageView menuButton;
	ImageView userMenuButton;
}
