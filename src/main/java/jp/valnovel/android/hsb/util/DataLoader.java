/*
 * Runs one network request through HttpClient in the background, with an optional stored copy
 * keyed by URL, then acts on the JSON status on the UI thread. onPreExecute checks connectivity
 * and shows either a settings prompt or a loading overlay. doInBackground uses the stored copy
 * when caching is on, and fetches only if there is none and the device was online. onPostExecute
 * hides the overlay, copies a successful response into MATConfig, reports to the Handler, and
 * shows a dialog or returns to StartActivity for known error statuses. setPost and setUseCahce
 * must be called before execute.
 */
package jp.valnovel.android.hsb.util;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.bumptech.glide.manager.SupportRequestManagerFragment;

import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.HttpClient;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;

public class DataLoader extends AsyncTask<String, Integer, String> {
    
    private MATLoading loadingView;

    private String url;
    
    private BaseActivity activity;
    
    /**
     * Stays true unless onPreExecute found no network. Then doInBackground skips the request and
     * can return only a stored copy.
     */
    private boolean connected = true;
    
    private boolean isPost = false;
    
    private Handler handler;

    /**
     * When true, the URL is first looked up in DataStoreUtil, and a successful result is written
     * back and registered with the top fragment.
     */
    private boolean useCache;
    
    public DataLoader(BaseActivity activity, String url, Handler handler) {
        this.activity = activity;
        this.url = url;
        this.handler = handler;
    }

    public boolean isPost() {
        return isPost;
    }
    
    public void setPost(boolean isPost) {
        this.isPost = isPost;
    }

    public void setUseCahce(boolean useCache) {
        this.useCache = useCache;
    }
    
    @Override
    protected void onPreExecute() {
        // When offline, no loading overlay is created, so dismissProDialog later does nothing; the
        // task still runs and may deliver a stored copy.
        if (!NetWorkUtil.isNetworkConnected(activity)) {
            connected = false;
            MATAlertDialog.showAlertDialog(activity, null, R.string.error_3g_msg, R.string.error_3g_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    // Above API 10 the Wi-Fi settings action is used; older releases open the
                    // wireless settings screen by explicit component.
                    if (Build.VERSION.SDK_INT > 10) {
                        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    } else {
                        intent = new Intent();
                        ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                        intent.setComponent(component);
                        intent.setAction("android.intent.action.VIEW");
                    }
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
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
    
    /**
     * Walks from the end so the most recently added fragment is found first. Glide's
     * request-manager fragments are removed from the given list and nulls are skipped. Removing
     * index i leaves lower indices unchanged, so the backward walk stays correct. The first
     * remaining fragment is cast to BaseFragment, so it must be one. A null or empty list returns
     * null.
     */
    private BaseFragment getLastFragment(List<Fragment> fragments) {
        if (null == fragments || fragments.isEmpty()) {
            return null;
        }
        
        for (int i = fragments.size() - 1; i >= 0; i--) {
            // Glideの管理用Fragmentは除外する
            if (fragments.get(i) instanceof SupportRequestManagerFragment) {
                fragments.remove(i);
            } else {
                if (null != fragments.get(i)) {
                    return (BaseFragment) fragments.get(i);
                }
            }
        }
        return null;
    }
    
    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // A stored copy, when present, is returned without any request, even while offline.
        if (useCache) {
            result = DataStoreUtil.getInstance(activity).getDataFromDb(url, null);
        }
        if (result == null && connected) {
            
            HttpClient client = new HttpClient();
            if (isPost) {
                client.setPost(true);
            }
            try {
                // params[0] is the request argument, so execute must be given at least one string.
                // An exception is printed and leaves result null, which onPostExecute reports as
                // an empty message with what 0.
                result = client.doGetInEncrypt(url, params[0], null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MATLog.i("TAG", result);
        return result;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Dismissed before any dialog or screen change below, so the overlay does not stay up
        // behind them.
        dismissProDialog();
        
        if (result != null) {
            MATLog.d(Valnovel_Test_P2.TAG, result);
            Response res = GsonUtils.string2Obj(result, Response.class);
            if (res != null) {
                // Status 0200 is success: payment, certification and free-time values are copied
                // into MATConfig statics for use elsewhere.
                if (res.getStatus().equals("0200")) {
                    int paymentStatus = res.getPayment_status_phase3();
                    MATConfig.setPayStatus(paymentStatus);
                    MATConfig.user_certified_tel = res.getUser_certified_tel();
                    MATConfig.user_certify_status = res.getUser_certify_status();
                    MATConfig.freeTime = res.getFree_time();

                    if (activity instanceof MainActivity) {
                        int firstLogin = DataStoreUtil.getInstance(activity).getIntFromDb(MATConfig.USER_ID, -1);
                        // Shows the free-days notice once. The first time status 3 is seen on
                        // MainActivity, 3 is stored under MATConfig.USER_ID, so later results find
                        // it and skip the notice.
                        if (paymentStatus == 3 && firstLogin == -1) {
                            DataStoreUtil.getInstance(activity).writeIntToDb(MATConfig.USER_ID, 3);
                            MATAlertDialog.showAlertDialog(activity, activity.getString(R.string.ten_free_day_message),
                                    activity.getString(R.string.ten_free_day_title));
                        }
                    }
                    
                    // The cache write and fragment registration sit inside this check, so without
                    // a Handler a successful result is not stored. A result that came from the
                    // store is written back unchanged.
                    if (handler != null) {
                        handler.obtainMessage(MATConfig.MSG_SUCCESS, result).sendToTarget();
                        if (useCache) {
                            DataStoreUtil.getInstance(activity).writeDataToDb(url, result);
                            BaseFragment fragment = getLastFragment(activity.getSupportFragmentManager().getFragments());
                            if (fragment != null) {
                                fragment.addUrlToCache(url);
                            }
                        }
                    }
                    
                } else if (res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)) {// ユーザー不存在
                    MATAlertDialog.showAlertDialog(activity, R.string.no_this_user);
                } else if (res.getStatus().equals(Response.STATUS_FORBIDDEN)) {// ログイン画面に遷移
                    // The forbidden status logs the user out: it closes the other activities,
                    // stops playback, clears the stored id, token and transfer id, and sets the
                    // first-login flag. StartActivity then replaces the current activity.
                    ScreenManager.getScreenManager().popAllActivityWithOutCurrent();
                    Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
                    
                    DataStoreUtil.getInstance(activity).setDataInDb("tag_userid", null);
                    DataStoreUtil.getInstance(activity).setDataInDb("tag_usertoken", null);
                    DataStoreUtil.getInstance(activity).setDataInDb("tag_transfer_id", null);
                    DataStoreUtil.getInstance(activity).setDataBooleanDb("first_login_singup", true);
                    Intent intent = new Intent(activity, StartActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (res.getStatus().equals(Response.STATUS_DISABLED_ACCOUNT)) {
                    MATAlertDialog.showAlertDialog(activity, res.getMessage(), activity.getString(R.string.disabled_account_title));
                    
                } else if (res.getStatus().equals(Response.PARAM_ERROR)) {
                    // 何もしない
                } else if (res.getStatus().equals(Response.PARAM_NULL)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.param_null);
                } else if (res.getStatus().equals(Response.REPEAT_LOGIN)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.repeat_login);
                } else if (res.getStatus().equals(Response.FAIL)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.fail);
                } else if (res.getStatus().equals(Response.EMAIL_NOT_VALIDETION)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.email_not_validetion);
                } else if (res.getStatus().equals(Response.USER_EXIST)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.user_exit);
                } else if (res.getStatus().equals(Response.SYSTEM_ERROR)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.system_error);
                } else if (res.getStatus().equals(Response.EMAIL_ERROR)) {
                    MATAlertDialog.showAlertDialog(activity, R.string.email_error);
                } else if (handler != null) {
                    handler.obtainMessage(0, result).sendToTarget();
                }
            } else {
                // Unparseable JSON here and a null result below both reach the Handler as an empty
                // message with what 0.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        } else {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            MATLog.d(Valnovel_Test_P2.TAG, "result == null");
        }
    }
    
    /**
     * Both overlay helpers accept a null overlay and check isShowing, so repeated calls are
     * harmless.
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
