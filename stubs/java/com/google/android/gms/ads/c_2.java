/*
 * Stand-in for the ad library's request builder (obfuscated name kept), so the app's ad code
 * runs here. No ad service is contacted: a() only hands back the request.
 */
package com.google.android.gms.ads;

public final class c_2 {
	/** Builds the request. */
	public c_2 a() {
		return this;
	}
}
