/*
 * Parses the server reply to a share-history request and logs a debug line when its status is
 * STATUS_OK; other replies are ignored.
 */
package jp.valnovel.android.hsb.util;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;

public class ShareResponseHandler implements ResponseListener {
	@Override
	public void onResponse(String response) {
		Response res = GsonUtils.string2Obj(response, Response.class);
		if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
			MATLog.d(Valnovel_Test_P2.TAG,"add share history success!");
		} 
	}
}
