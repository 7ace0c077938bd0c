/*
 * Buys or checks the single subscription MATConfig.SKU_INFINITE_GAS through IabHelper and reports
 * its receipt to the server. The type given at construction decides what happens once async setup
 * succeeds: PURCHASE launches the subscription flow, and any other value queries the inventory. A
 * purchase that is found or newly made has its JSON posted by sendMsgToServer. PurchaseListener
 * then dismisses the loading view and, when MATConfig.payUser is set, sends PURCHASE to the
 * handler. The prepared flag guards against overlapping billing calls as in PraisePurchase, and
 * loadingView is shared by the query and upload steps.
 */
package jp.valnovel.android.hsb.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.billing.IabHelper;
import jp.valnovel.android.hsb.billing.IabResult;
import jp.valnovel.android.hsb.billing.Inventory;
import jp.valnovel.android.hsb.billing.Purchase;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;

/**
 * [まっちんぐ] 購入クラスです。
 */

public class ValnovelPurchase extends PurchaseBase {

	private IabHelper mHelper;
	/**
	 * Values for type; PURCHASE also serves as the handler message's what.
	 */
	public static final int PURCHASE = 0;
	public static final int QUERY = 1;

	/**
	 * Distinct from PraisePurchase's 1001, so each class handles only its own results.
	 */
	public static final int RC_REQUEST = 1000;
	private int type;
	private Handler myHandler;

	private Activity activity;
	private boolean prepared = false;
	/**
	 * Created only by queryInventory; sendMsgToServer and PurchaseListener check it before use.
	 */
	private MATLoading loadingView;

	/**
	 * [コンストラクタ]
	 * 
	 * @param activity
	 *            呼び出し元のアクティビティ
	 * @param myHandler
	 *            購入結果を通知するハンドラ
	 * @param type
	 *            購入するかもしくは、マッチングのための在庫状態をチェックするか
	 */
	public ValnovelPurchase(Activity activity, Handler myHandler, int type) {
		this.activity = activity;
		this.type = type;
		this.myHandler = myHandler;
		// Without the store, mHelper stays null and every later call is a no-op.
		if (this.checkGoogleService()) {
			initBilling();
		}
	}

	private boolean checkPlayStoreInstalled() {
		boolean result = false;
		if (!this.checkGoogleService()) {
			MATAlertDialog.showAlertDialog(activity,
					R.string.purchase_not_install_store_msg);
		} else {
			result = true;
		}
		return result;
	}

	private boolean checkGoogleService() {
		boolean result = false;
		PackageInfo appInfo = null;
		try {
			appInfo = activity.getPackageManager().getPackageInfo(
					GOOGLE_STORE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			appInfo = null;
			MATLog.d(Valnovel_Test_P2.TAG, "not install google play store.");
		}
		if (appInfo != null) {
			result = true;
		}
		return result;
	}

	public void onDestory() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		if (mHelper != null && requestCode == RC_REQUEST) {
			MATLog.d(Valnovel_Test_P2.TAG,
					"mHelper.handleActivityResult(requestCode, resultCode, data).");
			result = mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return result;
	}

	private void initBilling() {
		// billing に使用する項目を初期化する
		if (activity != null) {
			String base64EncodedPublicKey = activity.getResources().getString(
					R.string.purchase_key);

			MATLog.d(Valnovel_Test_P2.TAG, "Creating IAB helper.");
			mHelper = new IabHelper(activity, base64EncodedPublicKey);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			MATLog.d(Valnovel_Test_P2.TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					MATLog.d(Valnovel_Test_P2.TAG, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						MATLog.e(Valnovel_Test_P2.TAG,
								"Problem setting up in-app billing: "
										+ result.getMessage());
						return;
					} else {
						MATLog.d(Valnovel_Test_P2.TAG,
								"Setup successful. Querying inventory.");
						prepared = true;
						// Any value other than PURCHASE, QUERY included, leads to an inventory
						// check.
						if (type == PURCHASE) {
							purchaseItem();
						} else {
							queryInventory();
						}
					}
				}
			});
		}
	}

	public void queryInventory() {
		if (prepared) {
			prepared = false;
			List<String> additionalSkuList = new ArrayList<String>();
			additionalSkuList.add(MATConfig.SKU_INFINITE_GAS);
			// An existing loading view is kept rather than stacked.
			if (loadingView == null) {
				loadingView = new MATLoading(activity);
				loadingView.show();
			}

			mHelper.queryInventoryAsync(true, additionalSkuList,
					new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inv) {
							MATLog.d(Valnovel_Test_P2.TAG, "result : " + result.getMessage());
							prepared = true;

							if (result.isSuccess()) {
								Purchase cPurch = inv
										.getPurchase(MATConfig.SKU_INFINITE_GAS);
								// If an owned subscription is found it is reported, and the
								// loading view stays until the response; if none is found the view
								// is dismissed, the server is not called and the handler is not
								// notified.
								if (cPurch != null) {
									MATLog.d(Valnovel_Test_P2.TAG,
											"purch order : " + cPurch.getOrderId());

									sendMsgToServer(cPurch);
								} else {
									if (loadingView != null
											&& loadingView.isShowing()) {
										loadingView.dismiss();
										loadingView = null;
									}
								}
							}
						}
					});
		}
	}

	public void purchaseItem() {
		// Also requires subscription support; otherwise the method only logs.
		if (mHelper != null && mHelper.subscriptionsSupported()) {
			if (checkPlayStoreInstalled()) {
				if (prepared) {
					prepared = false;
					MATLog.d(Valnovel_Test_P2.TAG,
							"Launching purchase flow for infinite gas subscription.");

					// Launched as a "subs" item carrying the fixed payload that the finish
					// listener checks.
					mHelper.launchPurchaseFlow(activity, MATConfig.SKU_INFINITE_GAS,
							"subs", RC_REQUEST,
							mPurchaseFinishedListener, payload);
				}
			}
		} else {
			MATLog.d(Valnovel_Test_P2.TAG,
					"Subscriptions not supported on your device yet. Sorry!");
		}
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return p.getDeveloperPayload().equalsIgnoreCase(payload);
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			MATLog.d(Valnovel_Test_P2.TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			prepared = true;
			if (mHelper != null) {
				if (result.isFailure()) {
					MATLog.d(Valnovel_Test_P2.TAG, "Error purchasing: " + result);
					return;
				} else if (!verifyDeveloperPayload(purchase)) {
					MATLog.d(Valnovel_Test_P2.TAG,
							"Error purchasing. Authenticity verification failed.");
					return;
				}

				MATLog.d(Valnovel_Test_P2.TAG, "Purchase successful.");
				// The analytics event is sent only after the failure and payload checks pass.
				Tracker mTracker = MATConfig.TRACKER;
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory(
								MATConfig.RES
										.getString(R.string.ga_event_registration))
						.setAction(
								MATConfig.RES
										.getString(R.string.ga_action_registered))
						.setLabel(null).build());

				// This check only logs; sendMsgToServer runs for any verified purchase.
				if (purchase.getSku().equals(MATConfig.SKU_INFINITE_GAS)) {
					MATLog.d(Valnovel_Test_P2.TAG, "Infinite gas subscription purchased.");
				}
				MATLog.d(Valnovel_Test_P2.TAG, "++++purchase token : " + purchase.getToken());

				sendMsgToServer(purchase);
			}
		}
	};

	/**
	 * 購入情報送信の結果を受け取るリスナー
	 */
	private class PurchaseListener implements ResponseListener {

		@Override
		public void onResponse(String result) {
			if (loadingView != null) {
				loadingView.dismiss();
				loadingView = null;
			}
			if (result != null) {
				MATLog.d(Valnovel_Test_P2.TAG, "pursh result : " + result);
				// The handler is notified only for a non-null body with MATConfig.payUser true;
				// the body's content is not inspected.
				if (MATConfig.payUser && myHandler != null) {
					myHandler.sendEmptyMessage(PURCHASE);
				}
			}
		}
	}

	private static final String payload = "CAQEAhaYH9MrPxYOPrLJAyFCdpYC76V6MPgu0v9";
	private static final String GOOGLE_STORE_PACKAGE = "com.android.vending";

	/**
	 * Only the purchase JSON is sent, as "receipt", with no signature; the last argument is true
	 * when no loading view is showing, as after a fresh purchase flow.
	 */
	private void sendMsgToServer(Purchase purchase) {
		if (purchase != null) {
			String purchData = purchase.getOriginalJson();
			MATLog.d(Valnovel_Test_P2.TAG, purchData);

			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("receipt", purchData);
			postData(((BaseActivity) activity), new PurchaseListener(),
					"payment/save_payment_status_for_android",
					postParams, loadingView == null || !loadingView.isShowing());

		}
	}
}
