/*
 * Stand-in for AdMob's ad request (com.google.ads): ad services are not rebuilt here.
 */
package com.google.ads;

public class AdRequest {
}
