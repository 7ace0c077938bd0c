// Stand-in for the Facebook SDK 3 (model.GraphUser): the signed-in user as the "me" request of the
// Facebook stand-in answers it.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; in the SDK, GraphUser is an interface with more getters.
 */
public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
