/*
 * Plain data holder for one fetched post, whose public fields the readers fill directly; toString
 * joins author name, date and title with " - ".
 */
package com.talvenor.socialspy.model;

import java.util.Date;

/**
 * Represents a single item in the list
 */
public final class FeedItem {

	public long rowId;
	public String title;
	public String body;
	public String link;
	public String pictureUrl;
	public String authorName;
	public String authorUrl;
	public Date date;
	public String postId;
	public int sourceId;
	public int filterId;
	public boolean hidden;
	public boolean saved;
	
	public FeedItem() {}
	
	@Override
	public String toString() {
		// Throws NullPointerException if date was never set.
		return authorName + " - " + date.toString() + " - " + title;
	}
}
