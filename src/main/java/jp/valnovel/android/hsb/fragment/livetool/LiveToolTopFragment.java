/*
 * Shows the live tool menu with two entries: the fire entry opens FireActivity only while the
 * static enable flag is true, and the shake entry plays a sound and swaps in ShakeRankFragment. On
 * view creation it shows a tutorial the first time, then stores a flag so later openings skip it.
 */
package jp.valnovel.android.hsb.fragment.livetool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.FireActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;

/**
 * 
 * <pre>
 * Live Tool class.
 * It also include Shake And Fire
 * </pre>
 *
 */
public class LiveToolTopFragment extends BaseFragment {

	private BaseActivity mActivity = null;
	/**
	 * Process-wide switch shared with FireFragment, which sets it true when its dialog closes or
	 * starts; nothing here sets it false.
	 */
	public static boolean enable = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		title_res_id = R.string.live_title;
		
		
	}

	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		MATLog.d(Valnovel_Test_P2.TAG, "onResume()");
		super.onResume();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.live_tool_fragment_layout, container, false);
		 
		
		init(mContextView);
		
		((MainActivity)activity).setTopImage(imageLoader);
		// The default of true makes the very first opening show the tutorial; writing false
		// afterwards suppresses it from then on.
		if (DataStoreUtil.getInstance(mActivity).getBooleanFromDb("first_open_livetool", true)) {
			TutorialActivity.ShowTutorial(activity,TutorialActivity.FirstAction.LIVETOOLS_FIREST_OPEN);
			DataStoreUtil.getInstance(mActivity).setDataBooleanDb("first_open_livetool", false);
		}
		return mContextView;
	}

	private void init(View mContextView) {

		mContextView.findViewById(R.id.rl_lt_fire_item).setOnClickListener(
				itemClickListener);

		mContextView.findViewById(R.id.rl_lt_shake_item).setOnClickListener(
				itemClickListener);

	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_lt_fire_item:
				if(enable ){
					FireActivity.lunch(activity);
				}
				break;

			case R.id.rl_lt_shake_item:
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_OPENING_LIVE_TOOL_SHAKE_FIRE);
				((MainActivity) activity).replace(new ShakeRankFragment());
				break;

			default:
				break;
			}

		}
	};

}
