/*
 * Runs a settings screen with switches for push, sound, location and the Facebook and Twitter
 * links. The view is built first: stored "fb_email" and "tw_username" values preset the social
 * switches, then a DataLoader fetches the account settings, and the MSG_SUCCESS reply sets the
 * push switch from push_set. Push, Facebook and Twitter changes go to the update URL as
 * change_type 1, 2 or 3 with change_value 1 or 0. Sound and location are kept on the device
 * through HSBSoundPool and MATHelper. The social switches turn on only after a sign-in callback,
 * which reaches the shared handler so labels come from stored values.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.model.GraphUser;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyFacebook;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

import org.json.JSONObject;

public class AppSettingFragment extends BaseFragment implements
		View.OnClickListener {
	
	private Switch soundSwitch;
	private Switch locationSwitch;

	private Switch pushSwitch;
	private Switch facebookSwitch; // 销毁check change listener
	private Switch twitterSwitch;
	private DTextView fb_email;
	private DTextView tw_user;

	/**
	 * Holds the push state last parsed from the server and is also updated when the user flips the
	 * push switch.
	 */
	private boolean pushIsChecked;

	private String url = MATConfig.ACCOUNT_SETTING;
	private String dupateUrl = MATConfig.ACCOUNT_SETTING_UPDATE;

	private DataStoreUtil ds = null;

	/**
	 * These codes share one switch in the handler with MATConfig.MSG_SUCCESS, so each must keep a
	 * value distinct from it.
	 */
	private final int SHOW_FB_EMAIL = 100;
	private final int HIDE_FB_EMAIL = 200;

	private final int SHOW_TW_USER = 300;
	private final int HIDE_TW_USER = 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_res_id = R.string.account_setting_title;
		ds = DataStoreUtil.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.account_setting_fragment_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent(contentView);

		// The user's token info is the request body, and the reply comes back to this fragment's
		// handler.
		DataLoader dataLoader = new DataLoader(activity, url, handler);
		dataLoader.execute(getUserTokenInfo());
		return contentView;
	}

	private void initComponent(View contentView) {
		pushSwitch = (Switch) contentView
				.findViewById(R.id.account_setting_push_switch);
		facebookSwitch = (Switch) contentView
				.findViewById(R.id.account_setting_facebook_switch);
		twitterSwitch = (Switch) contentView
				.findViewById(R.id.account_setting_twitter_switch);
		fb_email = (DTextView) contentView
				.findViewById(R.id.account_setting_facebook_text);
		tw_user = (DTextView) contentView
				.findViewById(R.id.account_setting_twitter_text);
		
		
		soundSwitch = (Switch) contentView
				.findViewById(R.id.account_setting_sound_switch);
		locationSwitch = (Switch) contentView
				.findViewById(R.id.account_setting_location_switch);
		// The sound state is applied before its listener is attached, so restoring it neither
		// toggles the pool nor plays a click.
		soundSwitch.setChecked(HSBSoundPool.INSTANCE.isEnable());
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				if (isChecked) {
					pushIsChecked = true;
					// Push is change_type 1, so turning push on posts change_value 1.
					processSettingStatusChange(1, 1);
				} else {
					pushIsChecked = false;
					processSettingStatusChange(1, 0);
				}
			}
		});
		
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				HSBSoundPool.INSTANCE.enable(isChecked);
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			}
		});

		// The social switches are preset from stored values before their listeners are attached at
		// the end of this setup. Restoring them therefore starts no sign-in and sends nothing to
		// the server.
		String email = ds.getDataFromDb("fb_email", null);
		if (email != null) {
			facebookSwitch.setChecked(true);
			fb_email.setText(email);
		}

		String username = ds.getDataFromDb("tw_username", null);
		if (username != null) {
			twitterSwitch.setChecked(true);
			tw_user.setText(username);
		}

		facebookSwitch.setOnCheckedChangeListener(new facebookCheckChange());

		twitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
				if (isChecked) {
					// As with Facebook, the switch stays off until the sign-in reports the user.
					final CompoundButton.OnCheckedChangeListener listener = this;
					buttonView.setOnCheckedChangeListener(null);
					buttonView.setChecked(false);
					buttonView.setOnCheckedChangeListener(listener);
					MyTwitter.getInstance().
							 tw_getUsername(activity,new MyTwitter.FetchUsernameListener() {
									@Override
									public void fetchUsername(String name) {
										// The label is refilled from the stored tw_username, not
										// from name. The switch turns on and the server hears of
										// the link there too.
										handler.obtainMessage(SHOW_TW_USER, listener).sendToTarget();
									}
								});
				} else {
					// Turning Twitter off logs out, clears the label through the handler and posts
					// change_type 3 with value 0.
					MyTwitter.getInstance().logout(activity);
					handler.sendEmptyMessage(HIDE_TW_USER);
					processSettingStatusChange(3, 0);
				}
			}
		});
		
		// The switch shows on only if the saved preference is on and a GPS or network provider is
		// enabled.
		locationSwitch.setChecked(MATHelper.isShowLocation()&&isLocationOPen());
		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// The preference is stored only when a provider is available, and the
					// setChecked(true) below changes nothing because the switch is already on.
					if(isLocationOPen()){
						MATHelper.setIsShowLocation(activity, true);
						locationSwitch.setChecked(true);
					}else{
						// Forcing the switch off re-enters this listener with false, which also
						// stores false for the preference. After enabling location in the system
						// settings, the user has to flip the switch again.
						locationSwitch.setChecked(false);
						// The first click listener opens the system location-source settings, and
						// the second only dismisses the dialog.
						MATAlertDialog.showAlertDialog(activity, null, R.string.account_setting_location_pop, R.string.account_setting_location_title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, activity.getString(R.string.set), activity.getString(R.string.wait));
					}
				}else{
					MATHelper.setIsShowLocation(activity, false);
					locationSwitch.setChecked(false);
				}
			}
		});
	}

	/**
	 * push_set "1" sets pushIsChecked true, and any other non-empty value such as "0" sets it
	 * false. A reply with no push_set, an empty value or JSON that fails to parse leaves it as it
	 * was.
	 */
	private void parseResult(String value) {
		try {
			JSONObject jsonObject = new JSONObject(value);
			if (jsonObject != null && jsonObject.has("push_set")
					&& !MATHelper.isEmpty(jsonObject.getString("push_set")))
				pushIsChecked = "1".equals(jsonObject.getString("push_set")) ? true
						: false;
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private void gotoStartActivity() {
		Intent intent = new Intent();
		intent.setClass(activity, StartActivity.class);
		intent.putExtra("logout", true);
		activity.startActivity(intent);
	}

	/**
	 * The push listener is already attached, so if the server state differs from the switch, this
	 * runs it. That plays the click and posts change_type 1 with the value just received.
	 */
	private void inflateViewData() {
		if (pushIsChecked) {
			pushSwitch.setChecked(true);
		} else {
			pushSwitch.setChecked(false);
		}
	}

	/**
	 * For a Facebook link the body becomes the token info followed by
	 * "&change_type=2&change_value=1". The reply goes to a plain new Handler that does nothing
	 * with it, so the result is never checked.
	 */
	private void processSettingStatusChange(int change_type, int change_value) {
		StringBuffer params = new StringBuffer();
		params.append(getUserTokenInfo()).append("&change_type=")
				.append(change_type).append("&change_value=")
				.append(change_value);
		DataLoader dataLoader = new DataLoader(activity, dupateUrl,
				new Handler());
		dataLoader.execute(params.toString());
	}

	/**
	 * The switch is forced off and the listener detached before the Facebook sign-in starts. The
	 * sign-in callback then checks the switch, updates the label, reattaches a listener and posts
	 * change_type 2 with value 1.
	 */
	private class facebookCheckChange implements
			android.widget.CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			if (isChecked) {
				// Detaching first keeps setChecked(false) from running the off branch, which would
				// log out and post change_type 2 with value 0.
				facebookSwitch.setOnCheckedChangeListener(null);
				facebookSwitch.setChecked(false);
				activity.fetch_fb_email(new MyFacebook.UserInfoCallback() {
					
					@Override
					public void obtainUserInfo(GraphUser user, String email) {
						facebookSwitch.setOnCheckedChangeListener(null);
						facebookSwitch.setChecked(true);
						handler.sendEmptyMessage(SHOW_FB_EMAIL);
						facebookSwitch.setOnCheckedChangeListener(new facebookCheckChange());
						// The server hears of the link only once Facebook has reported the user.
						processSettingStatusChange(2, 1);
					}
					
				});
				
				// If the callback has already run at this point, the switch is on and it has
				// reattached a listener itself. Otherwise the listener is reattached here so the
				// switch stays usable while sign-in is pending.
				if (!facebookSwitch.isChecked()) {
					facebookSwitch.setOnCheckedChangeListener(new facebookCheckChange());
				}
				
			} else {
				// Turning Facebook off logs out, clears the label through the handler and posts
				// change_type 2 with value 0.
				activity.facebookLogout();
				handler.sendEmptyMessage(HIDE_FB_EMAIL);
				processSettingStatusChange(2, 0);
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_FB_EMAIL:
				// The label is read from the stored fb_email rather than the email passed to the
				// callback.
				fb_email.setText(ds.getDataFromDb("fb_email", ""));
				break;

			case HIDE_FB_EMAIL:
				fb_email.setText("");
				break;

			case SHOW_TW_USER:
				// msg.obj carries the Twitter listener, which is detached while the switch is
				// turned on so the on branch does not start another sign-in, then reattached.
				twitterSwitch.setOnCheckedChangeListener(null);
				twitterSwitch.setChecked(true);
				twitterSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) msg.obj);
				tw_user.setText(ds.getDataFromDb("tw_username", ""));
				processSettingStatusChange(3, 1);
				break;

			case HIDE_TW_USER:
				tw_user.setText("");
				break;

			// settings loaded by DataLoader
			case MATConfig.MSG_SUCCESS:
				// A null or empty reply is ignored, so the push switch keeps its current state.
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					Log.e(TAG, msg.obj.toString());
					parseResult(String.valueOf(msg.obj));
					inflateViewData();
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Returns true when either the GPS or the network provider is enabled, and false only when
	 * both are off.
	 */
	private boolean isLocationOPen(){
		LocationManager locationManager = (LocationManager) 
				activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(gps || network){
			return true;
		}
		return false;
	}
}
