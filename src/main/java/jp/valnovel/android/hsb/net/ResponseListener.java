/*
 * Callback that receives one reply's data string, which DownloadTask may pass as null.
 */
package jp.valnovel.android.hsb.net;

public interface ResponseListener {

    public void onResponse(String data);

}
