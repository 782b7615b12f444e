/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves: only the
 * members this app calls. The work is handed on to Bytedeco's JavaCV.
 */
package com.googlecode.javacv;

public abstract class FrameGrabber {

	public static class Exception extends java.io.IOException {
		public Exception(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
