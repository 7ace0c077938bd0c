// Stand-in for the Facebook SDK 3 (HttpMethod): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET,
	/**
	 * There is no DELETE, unlike the SDK's enum.
	 */
	POST
}
