/*
 * Capability to post a text update; YammerService implements it and returns true on success.
 */
package com.talvenor.socialspy.reader.service;

public interface Postable {
	boolean postUpdate(String text);
}
