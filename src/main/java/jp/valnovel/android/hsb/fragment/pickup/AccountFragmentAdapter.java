/*
 * Feeds a pager a fixed array of fragments, one page per element in array order, through the given
 * activity's support fragment manager. The array is kept by reference, not copied.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;

public class AccountFragmentAdapter extends FragmentPagerAdapter {
	
	private BaseFragment[] list = null;
	public AccountFragmentAdapter(BaseActivity activity, BaseFragment[] list) {
		super(activity.getSupportFragmentManager());
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Fragment getItem(int arg0) {
		return list[arg0];
	}

}
