/*
 * Sells the consumable products listed in dataList through IabHelper, consumes each purchase and
 * posts its signed receipt to the server. The constructor starts billing setup only when the Play
 * Store package is installed. A successful setup runs queryInventory, which fills in each item's
 * price, consumes any purchases still owned and then sends message 0 to the caller's handler.
 * purchaseItem launches the store flow, and the activity must forward its results to
 * onActivityResult. A finished purchase is consumed, then sendMsgToServer uploads it, and
 * PurchaseListener shows either a success dialog or a retry dialog. The prepared flag is cleared
 * when an async billing call starts and set again in its callback, so a second query or purchase
 * made meanwhile is ignored. One non-cancelable progress dialog is shared by consumption and
 * upload.
 */
package jp.valnovel.android.hsb.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.billing.IabHelper;
import jp.valnovel.android.hsb.billing.IabResult;
import jp.valnovel.android.hsb.billing.Inventory;
import jp.valnovel.android.hsb.billing.Purchase;
import jp.valnovel.android.hsb.billing.SkuDetails;
import jp.valnovel.android.hsb.dto.PurchaseDetails;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * [まっちんぐ] 購入クラスです。
 */

public class PraisePurchase extends PurchaseBase {

	/**
	 * Created in initBilling only when the store package is found, and nulled by onDestory;
	 * purchaseItem and onActivityResult do nothing while it is null.
	 */
	private IabHelper mHelper;

	/**
	 * Passed to launchPurchaseFlow, and onActivityResult forwards only results that carry this
	 * code, so it must stay distinct from ValnovelPurchase's 1000 and from the activity's other
	 * request codes.
	 */
	public static final int RC_REQUEST_PRAISE = 1001;
	private Handler myHandler;
	/**
	 * The single connecting dialog: showDialog creates it lazily and dismissDialog nulls it, which
	 * lets sendMsgToServer tell whether it is on screen.
	 */
	private AlertDialog dialog = null;

	private Activity activity;
	private boolean prepared = false;
	/**
	 * The caller's own objects: queryInventory writes each price into them before posting message
	 * 0, so a handler reading this list sees the prices.
	 */
	private ArrayList<PurchaseDetails> dataList;

	/**
	 * [コンストラクタ]
	 * 
	 * @param activity
	 *            呼び出し元のアクティビティ
	 * @param myHandler
	 *            在庫情報の取得完了を通知するハンドラ
	 * @param dataList
	 *            購入対象の商品一覧
	 */
	public PraisePurchase(Activity activity, Handler myHandler, ArrayList<PurchaseDetails> dataList) {
		this.activity = activity;
		this.myHandler = myHandler;
		this.dataList = dataList;
		// If the store is missing, mHelper stays null and prepared stays false, so every later
		// query or purchase is a no-op.
		if (checkGoogleService()) {
			initBilling();
		}
	}

	/**
	 * Unlike checkGoogleService, this shows the user an alert when the store is missing; it runs
	 * just before a purchase is launched.
	 */
	private boolean checkPlayStoreInstalled() {
		boolean result = false;
		if (!checkGoogleService()) {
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
			// Only the package's existence matters here; NameNotFoundException is the
			// not-installed case.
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

	/**
	 * After this, late callbacks find mHelper null: the purchase listener ignores its result and
	 * the consume listener only dismisses the dialog.
	 */
	public void onDestory() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		if (mHelper != null && requestCode == RC_REQUEST_PRAISE) {
			MATLog.d(Valnovel_Test_P2.TAG,
					"mHelper.handleActivityResult(requestCode, resultCode, data).");
			// The boolean tells the activity whether the billing helper handled this result.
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
			// On success queryInventory runs at once, so the caller's handler gets message 0 after
			// prices load without asking for it.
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
								"Setup successful.");
						prepared = true;
						queryInventory();
					}
				}
			});
		}
	}

	public void queryInventory() {
		if (prepared) {
			MATLog.d(Valnovel_Test_P2.TAG,
					"Querying inventory.");
			// Cleared before the async call and set again in its callback whether or not the query
			// succeeded.
			prepared = false;
			List<String> additionalSkuList = new ArrayList<String>();
			// Every listed product ID is requested so SkuDetails come back for all items, not only
			// owned ones.
			for(PurchaseDetails cPraise : dataList){
				additionalSkuList.add(cPraise.getMarket_product_id());
			}
			mHelper.queryInventoryAsync(true, additionalSkuList,
					new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inv) {
							MATLog.d(Valnovel_Test_P2.TAG, "result : " + result.getMessage());
							prepared = true;

							if (result.isSuccess()) {
								for(int i = 0 ; i < dataList.size(); i++) {
									SkuDetails details = inv.getSkuDetails(dataList.get(i).getMarket_product_id());
									Purchase cPurch = inv.getPurchase(dataList.get(i).getMarket_product_id());
									// 未消費の購入があれば消費する
									if (cPurch != null && verifyDeveloperPayload(cPurch)) {
										MATLog.d(Valnovel_Test_P2.TAG, "Purchase " + dataList.get(i).getMarket_product_id() + cPurch.toString());
										
										// showDialog reuses the one dialog, so several leftover
										// purchases share it.
										showDialog();
										mHelper.consumeAsync(cPurch,
												new MyConsumeFinishedListener(dataList.get(i)));
									}
									
									if(details!=null){
										MATLog.d(Valnovel_Test_P2.TAG, "+++++++++++++++++++details+++++++++++++++++++");
										MATLog.d(Valnovel_Test_P2.TAG, "title"+details.getTitle());//名称
										MATLog.d(Valnovel_Test_P2.TAG, "Price"+details.getPrice());//価格
										MATLog.d(Valnovel_Test_P2.TAG, "Type"+details.getType());//タイプ
										MATLog.d(Valnovel_Test_P2.TAG, "Description"+details.getDescription());//説明
										// Stored on the shared item so the caller can display the
										// store's price.
										dataList.get(i).setProps_price(details.getPrice());
									}else{
									    MATLog.d(Valnovel_Test_P2.TAG, "getSkuDetails :" +dataList.get(i).getMarket_product_id() + " == null");
									}
								}
								// Sent only on success; after a failure the handler hears nothing,
								// but prepared is true again so the query can be retried.
								myHandler.sendEmptyMessage(0);
							}
						}
					});
		} else {
			MATLog.d(Valnovel_Test_P2.TAG, "prepare == false");
		}
	}

	/**
	 * Needs completed setup and no pending billing call; otherwise it returns, logging or showing
	 * the store alert.
	 */
	public void purchaseItem(PurchaseDetails purchaseDetail) {
		if (mHelper == null) {
			MATLog.d(Valnovel_Test_P2.TAG, "mHelper == null. Sorry!");
		 } else{
			if (checkPlayStoreInstalled()) {
				if (prepared) {
					prepared = false;
					MATLog.d(Valnovel_Test_P2.TAG,
							"Launching purchase flow for praise.");
			
					// The fixed payload attached here is the one verifyDeveloperPayload later
					// requires.
					mHelper.launchPurchaseFlow(activity, purchaseDetail.getMarket_product_id(),
							"inapp",
							RC_REQUEST_PRAISE, new MyIabPurchaseFinishedListener(purchaseDetail), payload);
				
				}
			}
			
		 }

	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		// Case-insensitive match against the fixed payload; purchases carrying any other payload
		// are neither consumed nor reported.
		return p.getDeveloperPayload().equalsIgnoreCase(payload);
	}

	
	// Callback for when a purchase is finished
	class MyIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		 PurchaseDetails purchaseDetail;
		 public  MyIabPurchaseFinishedListener(PurchaseDetails purchaseDetail){
			 this.purchaseDetail = purchaseDetail;
		 }
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			MATLog.d(Valnovel_Test_P2.TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			// Reset first so a failed or cancelled flow still allows a new purchase.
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
				
				 // Consumed and reported only when the returned SKU matches the requested item;
				 // otherwise the purchase is left as is.
				 if (purchase.getSku().equals(purchaseDetail.getMarket_product_id())) {
					 MATLog.d(Valnovel_Test_P2.TAG, "priase purchased.");
					 // 消費する
					 showDialog();
					 mHelper.consumeAsync(purchase,
					 new MyConsumeFinishedListener(purchaseDetail));
				 }
				 MATLog.d(Valnovel_Test_P2.TAG, "++++purchase token : " + purchase.getToken());
			}
		}
	};
	

	// Called when consumption is complete
	class MyConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		/**
		 * Carried through so its props_id can be uploaded and its name used for the success title.
		 */
		PurchaseDetails purchaseDetail;
		 public  MyConsumeFinishedListener(PurchaseDetails purchaseDetail){
			 this.purchaseDetail = purchaseDetail;
		 }

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			MATLog.d(Valnovel_Test_P2.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	         if (mHelper == null){ 
	        	 dismissDialog();
	         }else{
					// Only a successful consume reaches the server, and the dialog stays up until
					// the response arrives.
					if (result.isSuccess()) {
						MATLog.d(Valnovel_Test_P2.TAG, "Consumption successful. Provisioning.");
						// 消費成功処理をおこなう
						sendMsgToServer(purchase,purchaseDetail);
					} else {
						dismissDialog();
						MATLog.d(Valnovel_Test_P2.TAG, "Error while consuming: " + result);
					}
					MATLog.d(Valnovel_Test_P2.TAG, "End consumption flow.");
	        }
		}
	}

	/**
	 * 購入情報送信の結果を受け取るリスナー
	 */
	private class PurchaseListener implements ResponseListener {
		private int price=-1;
		private Purchase  purchase=null;
		private PurchaseDetails purchaseDetail=null;
	

		/**
		 * Coin count from the name's first space-separated word: "100 coins" gives "100" and then
		 * 100, while "Gold pack" throws NumberFormatException and gives -1, which then appears in
		 * the success title.
		 */
		public PurchaseListener(Purchase purchaseArg, PurchaseDetails purchaseDetail) {
			purchase = purchaseArg;
			this.purchaseDetail = purchaseDetail;
			if (purchaseDetail != null){
				// 商品名の先頭の語をコイン数とする
				String coinStr = purchaseDetail.getProps_name().split(" ")[0];
				if (coinStr != null) {
					try {
						//数値チェック
						price = Integer.parseInt(coinStr);
					} catch (NumberFormatException nfe) {
						price = -1;
						MATLog.e(Valnovel_Test_P2.TAG, "coin  is not format error.");
					}
				} else {
					MATLog.e(Valnovel_Test_P2.TAG, "coin string is null.");
				}
			}
		}

		@Override
		public void onResponse(String result) {
			// Dismissed before either result dialog is shown.
			dismissDialog();
			if (result != null) {
				Response res = GsonUtils.string2Obj(result, Response.class);
				// Only status "0200" counts as success; a null body, unparsable JSON or any other
				// status falls through to the retry dialog.
				if (res != null && res.getStatus().equals("0200")) {
	               // 購入成功通知ダイアログを表示
	                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	                builder.setTitle(String.format(activity.getString(R.string.account_setting_purchase_success),price));
	                builder.setMessage(activity.getString(R.string.account_setting_purchase_success_msg));
	                builder.setCancelable(false);
	                // OK casts the activity to MainActivity and calls back(), so this dialog
	                // assumes that host.
	                builder.setPositiveButton("OK",
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialogInterface, int which) {
	                            	((MainActivity)activity).back();
	                            }
	                        });
	                builder.create().show();
	                return;
				}
			}
			// Retry resends the same purchase and item; close leaves the consumed purchase
			// unreported.
			MATAlertDialog.showAlertDialog(activity, null, 0, R.string.account_setting_purchase_fail,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Showing the dialog first makes the last argument that
							// sendMsgToServer passes false.
							showDialog();
							sendMsgToServer(purchase,purchaseDetail);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					}, activity.getString(R.string.account_setting_purchase_retry), activity.getString(R.string.account_setting_purchase_close));
		}
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Non-cancelable and not dismissable by an outside touch, so the user cannot close it while a
	 * consume or upload is running.
	 */
	private void showDialog() {
		if (dialog == null) {
			dialog = new AlertDialog.Builder(activity).create();
			View view = LayoutInflater.from(activity).inflate(R.layout.purchase_connecting_dialog_layout, null);
			dialog.setView(view);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
	}

	/**
	 * Fixed developer payload attached at launch and required on every purchase; it differs from
	 * ValnovelPurchase's.
	 */
	private static final String payload = "PraisePurchase_CAQEAhaYH9MrPxYOPrLJAyFCdpYC76V6MPgu0v9";
	private static final String GOOGLE_STORE_PACKAGE = "com.android.vending";

	/**
	 * The purchase JSON and signature are sent unchanged with the item's props_id; the activity
	 * must be a BaseActivity, and the last argument is true only when no connecting dialog is
	 * showing.
	 */
	private void sendMsgToServer(Purchase purchase, PurchaseDetails purchaseDetail) {
		if (purchase != null) {
			String purchData = purchase.getOriginalJson();
			MATLog.d(Valnovel_Test_P2.TAG, "OriginalJson :" +purchData);
			String dataSignature = purchase.getSignature();
			MATLog.d(Valnovel_Test_P2.TAG, "signature :" +dataSignature);
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("signed_data", purchData);
			postParams.put("signature", dataSignature);
			
			postParams.put("props_id", purchaseDetail.getProps_id());
			postData(((BaseActivity) activity), new PurchaseListener(purchase, purchaseDetail),
                    "inapp/market_purchase", postParams,
                    dialog == null || !dialog.isShowing());

		}
	}
}
