/*
 * Fetches one source's new items under author filters; the shown readers also advance the state.
 */
package com.talvenor.socialspy.reader.service;

import com.talvenor.socialspy.model.SourceState;

import java.util.List;

import org.json.JSONException;

public interface FeedReader {
	List fetchItems(SourceState state, List filters) throws JSONException;
}
