/*
 * Shows the app version screen: onCreate sets the title resource, and onCreateView inflates the
 * layout and fills the version text from the version_name string resource. A private helper reads
 * versionName from the installed package's PackageInfo and turns a NameNotFoundException into a
 * RuntimeException.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;

/**
 * @ClassName: AccountAppVersionFragment
 * @Description: アプリケーションのバージョン
 * 
 */
public class AccountAppVersionFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title_res_id = R.string.account_setting_appversion_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_appversion_fragment_layout,
				container, false);
		
		TouchDismissUtil.dismissTouchEvent(view);
		
		DTextView tv = (DTextView) view.findViewById(R.id.appversion);
		// The displayed text comes from a string resource, not from the package manager.
		tv.setText(activity.getString(R.string.version_name));
		
		return view;
	}

	private String getAppVersion() {
		try {
			// Flags 0 request the basic PackageInfo, which already includes versionName.
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
