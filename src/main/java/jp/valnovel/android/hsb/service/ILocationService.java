/*
 * EquipmentLocationService's binder extends Stub. A client passes the IBinder from
 * onServiceConnected to asInterface, which returns that same object by descriptor lookup. The
 * client then calls registCallback, and later unregistCallback with the same callback.
 */
package jp.valnovel.android.hsb.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of EquipmentLocationService: clients register an ILocationCallback to receive
 * positions. Both sides run in the app's process, so the binder is used directly.
 */
public interface ILocationService extends IInterface {

	public void registCallback(ILocationCallback cb) throws RemoteException;

	public void unregistCallback(ILocationCallback cb) throws RemoteException;

	public static abstract class Stub extends Binder implements ILocationService {
		private static final String DESCRIPTOR = "jp.valnovel.android.hsb.service.ILocationService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service interface behind the binder from onServiceConnected, or null when it holds
		 * none.
		 */
		public static ILocationService asInterface(IBinder binder) {
			// queryLocalInterface finds the object only in the process that attached it; a remote
			// proxy gives null, and so does this method.
			return binder == null ? null : (ILocationService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
