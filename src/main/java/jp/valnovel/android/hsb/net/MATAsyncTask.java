/*
 * Shows a loading spinner around a background step that yields a JSONObject, or offers the Wi-Fi
 * settings when offline. doInBackground returns null here, so a run shows the spinner in
 * onPreExecute and hides it in onPostExecute. A subclass can override doInBackground to do work in
 * between.
 */
package jp.valnovel.android.hsb.net;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.util.NetWorkUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;

import org.json.JSONObject;

public class MATAsyncTask extends AsyncTask<String, Integer, JSONObject> {

    private BaseActivity activity;
    /**
     * Created only when connected, so the show and dismiss helpers skip it otherwise.
     */
    private MATLoading loadingView;

    public MATAsyncTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // When offline, no spinner is created, yet doInBackground and onPostExecute still run.
        if (!NetWorkUtil.isNetworkConnected(activity)) {
            MATAlertDialog.showAlertDialog(activity, null, R.string.error_3g_msg,
                    R.string.error_3g_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            // Same choice as in DownloadTask: above API level 10 the Wi-Fi
                            // settings action is used, otherwise an explicit wireless settings
                            // component.
                            if (Build.VERSION.SDK_INT > 10) {
                                intent = new Intent(
                                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                            } else {
                                intent = new Intent();
                                ComponentName comp = new ComponentName(
                                        "com.android.settings",
                                        "com.android.settings.WirelessSettings");
                                intent.setComponent(comp);
                                intent.setAction("android.intent.action.VIEW");
                            }
                            activity.startActivity(intent);
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            loadingView = new MATLoading(activity);
            showProDialog();
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        dismissProDialog();
    }

    /**
     * The null and isShowing checks make this a no-op after the offline path.
     */
    private void dismissProDialog() {
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
    }

    private void showProDialog() {
        if (loadingView != null && !loadingView.isShowing()) {
            loadingView.show();
        }
    }

}
