/*
 * Capability to like a post by id, returning success.
 */
package com.talvenor.socialspy.reader.service;

public interface Likeable {
	boolean likeMessage(String postId);
}
