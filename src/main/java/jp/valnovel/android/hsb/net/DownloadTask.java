/*
 * Runs one encrypted HTTP request off the UI thread and routes its reply by status. onPreExecute
 * checks connectivity and either offers the Wi-Fi settings dialog or shows a loading spinner.
 * doInBackground hands the first two arguments to HttpClient. onPostExecute parses the reply with
 * Gson, updates MATConfig, and then shows an error dialog, resets the session, or passes the raw
 * text to the ResponseListener, depending on the status. The static helper builds a query string
 * and adds the artist and user credentials to the caller's map.
 */
package jp.valnovel.android.hsb.net;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.AppCheckUtil;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.NetWorkUtil;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private MATLoading loadingView;
    private Activity activity;
    private ResponseListener responseListener;
    /**
     * Cleared only when the device is offline and showErrorDialog is set; doInBackground then
     * skips the request and returns null.
     */
    private boolean connected = true;
    private boolean showLoading = true;
    /**
     * When false, an offline device is not reported, and the request is still attempted.
     */
    private boolean showErrorDialog = true;
    /**
     * Copied onto the HttpClient just before the request, so setPost must be called before
     * execute; it stays false otherwise.
     */
    private boolean isPost;

    /**
     * Behaves like the four-argument form with showErrorDialog set to true.
     */
    public DownloadTask(Activity activity, ResponseListener responseListener, boolean showLoading) {
        this.activity = activity;
        this.responseListener = responseListener;
        this.showLoading = showLoading;
        this.showErrorDialog = true;
    }

    public DownloadTask(Activity activity, ResponseListener responseListener,
                        boolean showLoading, boolean showErrorDialog) {
        this.activity = activity;
        this.responseListener = responseListener;
        this.showLoading = showLoading;
        this.showErrorDialog = showErrorDialog;
    }

    public void setPost(boolean isPost){
        this.isPost = isPost;
    }

    @Override
    protected void onPreExecute() {
        // The request is skipped only when both checks pass; an offline device without error
        // dialogs falls through and may show the spinner.
        if (!NetWorkUtil.isNetworkConnected(activity) && showErrorDialog) {
            connected = false;
            MATAlertDialog.showAlertDialog(activity, null, R.string.error_3g_msg,
                    R.string.error_3g_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            // Above API level 10 the platform Wi-Fi settings action is used; older
                            // levels open the wireless settings screen through an explicit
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
        } else{
            // The spinner is created only here, so dismissProDialog does nothing when loading was
            // off or the device was reported offline.
            if(showLoading){
                loadingView = new MATLoading(activity);
                showProDialog();
            }
        }
    }

    @Override
    protected String doInBackground(String... str) {
        String result = null;
        if (connected) {
            HttpClient httpClient = new HttpClient();
            if(isPost){
                httpClient.setPost(true);
            }
            result = httpClient.doGetInEncrypt(str[0], str[1], null);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(String result) {
        // Runs first so the spinner closes on every outcome, including a null result.
        dismissProDialog();
        if (result != null) {
            MATLog.d(Valnovel_Test_P2.TAG, result);
            // If parsing yields null, the raw text still reaches the listener through the final
            // else branch.
            jp.valnovel.android.hsb.response.Response res = GsonUtils.string2Obj(result, jp.valnovel.android.hsb.response.Response.class);
            if(res!=null ){
                // For status 0200, the payment, certification and free-time fields are copied into
                // MATConfig before the listener sees the reply.
                if(res.getStatus().equals("0200")){
                    int paymentStatus=res.getPayment_status_phase3();
                    MATConfig.setPayStatus(paymentStatus);
                    MATConfig.user_certified_tel=res.getUser_certified_tel();
                    MATConfig.user_certify_status=res.getUser_certify_status();
                    MATConfig.freeTime=res.getFree_time();
                    if(activity instanceof MainActivity){
                        // Reads the int stored under the key named by MATConfig.USER_ID, where -1
                        // means nothing is stored. With payment status 3 and nothing stored, the
                        // code writes 3 so that later replies skip this block. The dialog is shown
                        // only in REGISTER mode.
                        int hasLogin=DataStoreUtil.getInstance(activity).getIntFromDb(MATConfig.USER_ID, -1);
                        if(paymentStatus==3&&hasLogin==-1){
                            DataStoreUtil.getInstance(activity).writeIntToDb(MATConfig.USER_ID, 3);
                            if(AppCheckUtil.REGISTER.equals(AppCheckUtil.getToFragmentMainMode())) {
                                MATAlertDialog.showAlertDialog(activity,activity.getString(R.string.ten_free_day_message),activity.getString(R.string.ten_free_day_title));
                            }
                        }
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(result);
                    }
                }else
                if(res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)){   //ユーザーがいません
                    MATAlertDialog.showAlertDialog(activity, R.string.no_this_user);
                }else
                if(res.getStatus().equals(Response.STATUS_FORBIDDEN)){
                    ScreenManager.getScreenManager().popAllActivityWithOutCurrent();
                    Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
                    DataStoreUtil.getInstance(activity).setDataInDb("tag_userid", null);
                    DataStoreUtil.getInstance(activity).setDataInDb("tag_usertoken", null);
                    DataStoreUtil.getInstance(activity).setDataInDb("tag_transfer_id", null);
                    DataStoreUtil.getInstance(activity).setDataBooleanDb("first_login_singup", true);
                    Intent intent = new Intent(activity,StartActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }else
                if(res.getStatus().equals(Response.STATUS_DISABLED_ACCOUNT)){
                    MATAlertDialog.showAlertDialog(activity, res.getMessage(), activity.getString(R.string.disabled_account_title));
                }else if(!res.getStatus().equals(Response.PARAM_ERROR)){
                    // Each known error status shows its own dialog instead of notifying the
                    // listener; any status not listed here is passed on to the listener.
                    if(res.getStatus().equals(Response.PARAM_NULL)){
                        MATAlertDialog.showAlertDialog(activity, R.string.param_null);
                    }else if(res.getStatus().equals(Response.REPEAT_LOGIN)){
                        MATAlertDialog.showAlertDialog(activity, R.string.repeat_login);
                    }else if(res.getStatus().equals(Response.FAIL)){
                        MATAlertDialog.showAlertDialog(activity, R.string.fail);
                    }else if(res.getStatus().equals(Response.EMAIL_NOT_VALIDETION)){
                        MATAlertDialog.showAlertDialog(activity, R.string.email_not_validetion);
                    }else if(res.getStatus().equals(Response.USER_EXIST)){
                        MATAlertDialog.showAlertDialog(activity, R.string.register_username_inuse);
                    }else if(res.getStatus().equals(Response.SYSTEM_ERROR)){
                        MATAlertDialog.showAlertDialog(activity, R.string.system_error);
                    }else if(res.getStatus().equals(Response.EMAIL_ERROR)){
                        MATAlertDialog.showAlertDialog(activity, R.string.email_error);
                    }else if (responseListener != null) {
                        responseListener.onResponse(result);
                    }
                }

            }else if (responseListener != null) {
                responseListener.onResponse(result);
            }
        } else {
            // The listener receives null here, both when the request failed and when the offline
            // check skipped it.
            if (responseListener != null) {
                responseListener.onResponse(result);
            }
            MATLog.d(Valnovel_Test_P2.TAG, "result == null");
        }
    }

    /**
     * Returns null for a null map. Otherwise it first changes the caller's map by adding
     * artist_id, plus user_id and user_token when MATConfig.USER_ID is set, so the result always
     * holds at least one pair.
     */
    public static String mapParams2String(HashMap<String, String> params){
        String url = null;
        if(params!=null){
            params.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
            if(MATConfig.USER_ID!=null){
                params.put("user_id", MATConfig.USER_ID);
                params.put("user_token", MATConfig.USER_TOKEN);
            }
            StringBuilder builder = null;
            // Pairs follow HashMap iteration order, and keys and values are appended as given. For
            // example, a map holding page and artist_id yields two key=value pairs joined by one
            // ampersand.
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                // The builder is created lazily, so an ampersand goes before every pair except the
                // first.
                if (builder == null) {
                    builder = new StringBuilder();
                } else {
                    builder.append("&");
                }
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();
                builder.append(key);
                builder.append("=");
                builder.append(val);
            }
            if(builder!=null){
                url = builder.toString();
            }
        }
        return url;
    }

    /**
     * The null and isShowing checks make this a no-op when no spinner was created or it is already
     * closed.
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
