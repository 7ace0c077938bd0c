// Stand-in for the Facebook SDK 3 (RequestAsyncTask): runs Graph requests of the Facebook stand-in
// off the main thread and their callbacks on it.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			responses.add(request.executeAndWait());
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (Response response : responses) {
			Request.Callback callback = response.getRequest().getCallback();
			if (callback != null) {
				callback.onCompleted(response);
			}
		}
	}
}
