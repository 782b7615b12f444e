/*
 * Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): analytics services
 * are not rebuilt here; nothing is sent.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
