/*
 * Runs one server request off the main thread and sends the reply to a Handler or shows it in a
 * dialog. onPreExecute checks the network and shows either a settings prompt or the loading view.
 * doInBackground reads the local cache when that is enabled and otherwise makes an encrypted HTTP
 * call. onPostExecute parses the JSON into a Response and branches on its status code. The
 * connected flag, the url and the cache switch are shared across these steps, so setPost and
 * setUseCahce must be called before execute. On success, global MATConfig values are updated
 * before the handler is told.
 */
package jp.valnovel.android.hsb.util;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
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

public class PhotobookDetailLoader extends AsyncTask<String, Integer, String> {
	/**
	 * Starts true and is cleared only in onPreExecute when no network is found. doInBackground
	 * then skips the HTTP call, so the result is null unless the cache had an entry.
	 */
	private boolean connected = true;
	private BaseActivity activity;
	private String url;
	private Handler handler;
	private boolean isPost = false;
	private boolean showLoadDialog = true;
	private boolean useCache;// 将结果缓存到本地
	/**
	 * Created only when the network check passes, so it stays null on the offline path.
	 */
	private MATLoading loadingView;

	public PhotobookDetailLoader(BaseActivity activity,String url,Handler handler){
		this.activity = activity;
		this.url = url;
		this.handler = handler;
	}
	
	/**
	 * Same as the three-argument constructor, but lets the caller turn off the loading view, which
	 * the other constructor leaves on.
	 */
	public PhotobookDetailLoader(BaseActivity activity,String url,Handler handler,boolean showLoadDialog){
		this.url = url;
		this.handler = handler;
		this.activity = activity;
		this.showLoadDialog = showLoadDialog;
	}

	public boolean isPost() {
		return isPost;
	}

	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}

	public void setUseCahce(boolean cache) {
		useCache = cache;
	}

	@Override
	protected void onPreExecute() {
		if (!NetWorkUtil.isNetworkConnected(activity)) {
			connected = false;
			MATAlertDialog.showAlertDialog(activity, null,
					R.string.error_3g_msg, R.string.error_3g_title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent intent;
							// API levels above 10 open the system Wi-Fi settings by action; older
							// ones open the settings app's WirelessSettings screen by explicit
							// component.
							if (Build.VERSION.SDK_INT > 10) {
								intent = new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS);
							} else {
								intent = new Intent();
								ComponentName component = new ComponentName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
								intent.setComponent(component);
								intent.setAction("android.intent.action.VIEW");
							}
							activity.startActivity(intent);
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
		} else {
			loadingView = new MATLoading(activity); 
			if(showLoadDialog){
				showProDialog();
			}
		}
	}
	
	/**
	 * Returns the topmost fragment, walking the list from its end. Glide's
	 * SupportRequestManagerFragment entries met on the way are removed from the list itself, and
	 * null entries are passed over. For [A, B, glide] it removes glide and returns B, cast to
	 * BaseFragment. Returns null for a null or empty list, or one with nothing else in it.
	 */
	private BaseFragment getLastFragment(List<Fragment> fgs) {
		BaseFragment b = null;
		if (fgs == null || fgs.isEmpty()) {
			return b;
		}

		for (int i = fgs.size() - 1; i >= 0; i--) {
			if (fgs.get(i) instanceof SupportRequestManagerFragment) {
				fgs.remove(i);
				continue;
			} else if (fgs.get(i) != null) {
				b = (BaseFragment) fgs.get(i);
				break;
			}
		}
		return b;
	}


	@Override
	protected String doInBackground(String... params) {
		String result = null;

		if (useCache) {// 先看缓存有无数据，无的话直接从网络请求
			result = DataStoreUtil.getInstance(activity).getDataFromDb(url, null);
		}

		// A cache hit skips the network entirely, even when offline. A failed HTTP call leaves
		// result null after the stack trace is printed.
		if (result == null && connected) {
			HttpClient client = new HttpClient();
			if (isPost) {
				client.setPost(true);
			}
			try {
				// Only the first execute argument is sent, so execute needs at least one argument
				// whenever this call is reached.
				result = client.doGetInEncrypt(url, params[0], null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MATLog.i("TAG",result);
		return result;
	}

	@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading view is closed before any branching, so every outcome, including the
			// dialogs and the logout path, starts without it.
			dismissProDialog();
			if (result != null) {// request success.
				MATLog.d(Valnovel_Test_P2.TAG, result);
				Response res = GsonUtils.string2Obj(result, Response.class);
				if (res != null) {
					// Only this status counts as success. Any status not named below falls to the
					// last else and reaches the handler as what 0 with the raw text.
					if (res.getStatus().equals("0200")) {
						int paymentStatus = res.getPayment_status_phase3();
						MATConfig.setPayStatus(paymentStatus);
						MATConfig.user_certified_tel = res.getUser_certified_tel();
						MATConfig.user_certify_status = res.getUser_certify_status();
						MATConfig.freeTime = res.getFree_time();
						
						// The free-days notice shows only inside MainActivity, and only when the
						// payment phase is 3 and nothing is stored yet under MATConfig.USER_ID.
						// Writing 3 there stops it from showing again.
						if(activity instanceof MainActivity){
							int firstLogin = DataStoreUtil.getInstance(activity).getIntFromDb(MATConfig.USER_ID, -1);
							if(paymentStatus == 3 && firstLogin == -1) {
								DataStoreUtil.getInstance(activity).writeIntToDb(MATConfig.USER_ID, 3);
								MATAlertDialog.showAlertDialog(activity, activity.getString(R.string.ten_free_day_message), activity.getString(R.string.ten_free_day_title));
							}
						}
						
						// Without a handler, a successful result is neither delivered nor cached.
						if (handler != null) {
							handler.obtainMessage(MATConfig.MSG_SUCCESS, result).sendToTarget();// 成功时由对应的页面处理获取的数据
							// The result is written back even when it came from the cache, and the
							// url is passed to the topmost BaseFragment's addUrlToCache.
							if (useCache) {
								DataStoreUtil.getInstance(activity).writeDataToDb(url, result);
								BaseFragment b = getLastFragment(activity.getSupportFragmentManager().getFragments());
								if (b != null) {
									b.addUrlToCache(url);
								}
							}
						}
					} else if (res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.no_this_user);
					} else if (res.getStatus().equals(Response.STATUS_FORBIDDEN)) {
						// This status logs the user out. Other activities are closed, playback
						// stops, the stored user id, token and transfer id are cleared,
						// first_login_singup is set back to true, and StartActivity replaces the
						// current activity. The handler is not told.
						ScreenManager.getScreenManager()
						.popAllActivityWithOutCurrent();
						Valnovel_Test_P2.getInstance().getPlayerEngineInterface()
						.stop();
						DataStoreUtil.getInstance(activity).setDataInDb(
								"tag_userid", null);
						DataStoreUtil.getInstance(activity).setDataInDb(
								"tag_usertoken", null);
						DataStoreUtil.getInstance(activity).setDataInDb(
								"tag_transfer_id", null);
						DataStoreUtil.getInstance(activity).setDataBooleanDb(
								"first_login_singup", true);
						
						Intent intent = new Intent(activity, StartActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}else if(res.getStatus().equals(Response.STATUS_DISABLED_ACCOUNT)){
						MATAlertDialog.showAlertDialog(activity, res.getMessage(), activity.getString(R.string.disabled_account_title));
					} else if (res.getStatus().equals(Response.PARAM_ERROR)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.param_error);
					} else if (res.getStatus().equals(Response.PARAM_NULL)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.param_null);
					} else if (res.getStatus().equals(Response.REPEAT_LOGIN)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.repeat_login);
					} else if (res.getStatus().equals(Response.FAIL)) {
						MATAlertDialog.showAlertDialog(activity, R.string.fail);
					} else if (res.getStatus().equals(Response.EMAIL_NOT_VALIDETION)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.email_not_validetion);
					} else if (res.getStatus().equals(Response.USER_EXIST)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.user_exit);
					} else if (res.getStatus().equals(Response.SYSTEM_ERROR)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.system_error);
					}else if (res.getStatus().equals(Response.EMAIL_ERROR)) {
						MATAlertDialog.showAlertDialog(activity,
								R.string.email_error);
					} else {
						if (handler != null) {
							handler.obtainMessage(0, result).sendToTarget();
						}
					}
				} else {
					// When GsonUtils returns null, the handler gets the same empty what-0 message
					// as for a null result, so handlers can't tell the two apart.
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
		 * Closes the loading view only if it exists and is showing, so it does nothing on the
		 * offline path or when showLoadDialog was false.
		 */
		private void dismissProDialog() {
			if(loadingView!=null&&loadingView.isShowing()){
				loadingView.dismiss();
			}
		}

		/**
		 * 显示进度对话框
		 */
		private void showProDialog() {
			if(loadingView!=null&&!loadingView.isShowing()){
				loadingView.show();
			}
		}
	}
