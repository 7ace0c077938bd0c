/*
 * Callback that receives a reply's data together with its source URL.
 */
package jp.valnovel.android.hsb.net;

public interface MusicResponseListener {

    public void onResponse(String data, String url);

}
