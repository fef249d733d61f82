/*
 * Capability to favorite a post by id, returning success.
 */
package com.talvenor.socialspy.reader.service;

public interface Favoritable {
	boolean favorite(String postId);
}
