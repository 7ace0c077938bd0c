// Stand-in for the Facebook SDK 3 (SessionLoginBehavior): how a login is asked for; the Session
// stand-in signs in the same way for each.
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * Only SUPPRESS_SSO here; the SDK also has SSO_WITH_FALLBACK and SSO_ONLY.
	 */
	SUPPRESS_SSO
}
