/*
 * An implementation extends Stub, which attaches itself under DESCRIPTOR, and is handed over as
 * its own binder; asInterface recovers it by that descriptor. No proxy class exists, so a binder
 * from another process yields null there.
 */
package jp.valnovel.android.hsb.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback through which EquipmentLocationService reports each new position to a bound client.
 * Both sides run in the app's process, so the binder is used directly.
 */
public interface ILocationCallback extends IInterface {

	public void onLocationChanged(String provider, double latitude, double longitude, double altitude)
			throws RemoteException;

	public static abstract class Stub extends Binder implements ILocationCallback {
		/**
		 * The key the constructor attaches under; asInterface must query the same string.
		 */
		private static final String DESCRIPTOR = "jp.valnovel.android.hsb.service.ILocationCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The callback behind the binder, or null when it holds none.
		 */
		public static ILocationCallback asInterface(IBinder binder) {
			return binder == null ? null : (ILocationCallback) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
