/*
 * Stand-in for AdMob's banner sizes (com.google.ads): ad services are not rebuilt here.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
