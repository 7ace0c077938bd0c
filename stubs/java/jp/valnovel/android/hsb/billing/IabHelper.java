// Part of the in-app billing stand-in (IabHelper): no Play Store billing service is reached. The
// stand-in store answers unpaid: setup succeeds, an inventory query finds no owned items and a
// purchase flow ends cancelled. Only a test's own call to IabHelper.recordPurchase(sku) pays for
// a product; the app's next purchase flow for it then ends with the purchase (carrying the app's
// developer payload), which stays owned until consumed. Results come after the caller returns,
// as the real service answers asynchronously, and none come after dispose.
package jp.valnovel.android.hsb.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Products a test has paid for, waiting for the app's purchase flow. */
	private static final Set<String> paidSkus = new HashSet<String>();
	/** Purchases made and not consumed, by product id. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static int orderCount;
	/** The result the last purchase flow ended with. */
	private static IabResult lastPurchaseResult;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String packageName;
	private boolean setupDone;
	private boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
		packageName = context.getPackageName();
	}

	/** Test hook: pays for sku, so the app's next purchase flow for it succeeds. */
	public static void recordPurchase(String sku) {
		synchronized (owned) {
			paidSkus.add(sku);
		}
	}

	/** Test hook: empties the stand-in store (nothing paid, nothing owned, no purchase flow ended). */
	public static void resetStore() {
		synchronized (owned) {
			paidSkus.clear();
			owned.clear();
			lastPurchaseResult = null;
		}
	}

	/** Test reader: the result the last purchase flow handed to the app, or null. */
	public static IabResult lastPurchaseResult() {
		synchronized (owned) {
			return lastPurchaseResult;
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inventory = new Inventory();
		synchronized (owned) {
			for (Purchase purchase : owned.values()) {
				inventory.addPurchase(purchase);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		final IabResult result;
		Purchase purchase = null;
		synchronized (owned) {
			if (owned.containsKey(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned");
			} else if (paidSkus.remove(sku)) {
				orderCount++;
				purchase = new Purchase(itemType, packageName, sku, "local.order." + orderCount,
						UUID.randomUUID().toString(), extraData, System.currentTimeMillis());
				owned.put(sku, purchase);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} else {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			}
		}
		final Purchase info = purchase;
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (owned) {
					lastPurchaseResult = result;
				}
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	/** The stand-in starts no purchase screen, so no activity result is billing's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		final IabResult result;
		synchronized (owned) {
			Purchase held = owned.get(purchase.getSku());
			if (held != null && held.getToken().equals(purchase.getToken())) {
				owned.remove(purchase.getSku());
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					runnable.run();
				}
			}
		});
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}
}
