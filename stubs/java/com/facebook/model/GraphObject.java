// Stand-in for the Facebook SDK 3 (model.GraphObject): a Graph API object over its JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class with a public constructor here; in the SDK, GraphObject is an interface made through
 * GraphObject.Factory.
 */
public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	/** The property's value, or null when absent. */
	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}

	@Override
	public String toString() {
		return "GraphObject{" + json + "}";
	}
}
