package com.talvenor.socialspy.model;

import java.util.Date;

/**
 * Holds information about an item in the sources list
 */
public final class SourceState {
	public int type;
	public int id;
	public String name;
	public String userId;
	public String token;
	public String accessToken;
	public String accessSecret;
	public int offset;
	/** Stores the max date of any item in feed */
	public Date since;
	public Date lastFetch;
	/**
	 * New sources start enabled; needsRefresh and muted default to false.
	 */
	public boolean enabled = true;
	public boolean needsRefresh;
	public boolean muted;
}
