/*
 * Capability to comment on a post by id, returning success.
 */
package com.talvenor.socialspy.reader.service;

public interface Commentable {
	boolean postComment(String postId, String text);
}
