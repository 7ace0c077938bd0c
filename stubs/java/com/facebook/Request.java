// Stand-in for the Facebook SDK 3 (Request): a Graph request answered by the Facebook stand-in
// from the account a test signed in (see Session.setTestAccount): GET "me" gives that user, a POST
// to "me/feed" or "me/photos" is kept (getPublished) and answered with a new post id. Without an
// open session it answers the error Facebook gives for a missing access token.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final List<Request> published = new ArrayList<Request>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject object = response.getGraphObject();
					callback.onCompleted(object != null ? new GraphUser(object.getInnerJSONObject()) : null, response);
				}
			}
		});
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	Callback getCallback() {
		return callback;
	}

	/** The POSTs the stand-in has taken, oldest first. */
	public static List<Request> getPublished() {
		synchronized (published) {
			return Collections.unmodifiableList(new ArrayList<Request>(published));
		}
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/** Answers the request; runs no callback. */
	Response executeAndWait() {
		// Nothing goes over the network: the answer comes from the session's user. This method
		// never runs the request's callback, unlike the SDK's executeAndWait, which runs the
		// callback before returning.
		JSONObject user = session != null ? session.getUser() : null;
		if (user == null) {
			return error(190, "OAuthException", "An active access token must be used to query information about the current user.");
		}
		try {
			if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
				return new Response(this, new GraphObject(new JSONObject(user.toString())), null);
			}
			if (httpMethod == HttpMethod.POST && ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
				String id;
				synchronized (published) {
					published.add(this);
					// The id counts every POST taken so far, so a user with id "1" gets "1_1" for
					// the first post and "1_2" for the second.
					id = user.getString("id") + "_" + published.size();
				}
				return new Response(this, new GraphObject(new JSONObject().put("id", id)), null);
			}
		} catch (JSONException e) {
			return error(1, "GraphMethodException", e.getMessage());
		}
		// Any other path or method is refused, including paths the Graph API serves.
		return error(2500, "OAuthException", "Unknown path components: /" + graphPath);
	}

	private Response error(int code, String type, String message) {
		return new Response(this, null, new FacebookRequestError(code, type, message));
	}
}
