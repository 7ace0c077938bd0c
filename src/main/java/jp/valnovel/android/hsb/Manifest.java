/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.valnovel.android.hsb;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.valnovel.android.hsb.permission.C2D_MESSAGE";
	}
}
