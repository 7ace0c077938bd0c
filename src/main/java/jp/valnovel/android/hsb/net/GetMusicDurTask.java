/*
 * Reads an audio source's duration in the background with MediaMetadataRetriever, then reports it
 * with its source to a MusicResponseListener.
 */
package jp.valnovel.android.hsb.net;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class GetMusicDurTask extends AsyncTask<String, Integer, String> {

    private MusicResponseListener responseListener;
    /**
     * Set once onPostExecute runs, whether or not a duration was found.
     */
    private boolean isDone = false;
    private String url;

    public GetMusicDurTask(MusicResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public boolean isDone() {
        return isDone;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... str) {
        // Kept for onPostExecute, which passes it back together with the duration.
        url = str[0];
        MATLog.e(Valnovel_Test_P2.TAG, "+++doInBackground+++" + str[0]);

        String duration = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(str[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A source that cannot be opened yields null, so the listener is never called for it.
            return null;
        }
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return duration;
    }

    @Override
    protected void onPostExecute(String duration) {
        isDone = true;
        if (duration != null) {
            // The duration is in milliseconds. The seconds value is only logged, so "185000" logs
            // 185, while the listener gets the raw string.
            int seconds = (int) (Long.parseLong(duration) / 1000);
            responseListener.onResponse(duration, url);
            MATLog.e(Valnovel_Test_P2.TAG, "+++seconds = " + seconds);
        } else {
            MATLog.d(Valnovel_Test_P2.TAG, "+++duration == null");
        }
    }

}
