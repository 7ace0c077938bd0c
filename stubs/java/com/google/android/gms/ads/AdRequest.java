// Stand-in for Google Play services ads (AdRequest): an ad request with nothing in it, built by
// AdRequest.Builder for AdView.loadAd.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	/**
	 * This Builder has no test devices, keywords or other settings, unlike the library's.
	 */
	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
