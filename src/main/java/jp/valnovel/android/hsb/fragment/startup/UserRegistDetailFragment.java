/*
 * Collects a password and user name for an email and registration type given by the caller, and
 * posts them as a registration request. The inflated layout shows the email. It also wires a head
 * area that goes back a step and a button that runs regestUser. When the server answers with an OK
 * status, RegisterUserListener copies the returned user id, token and top image URL into
 * MATConfig. It saves the id and token to the data store when both are present, then launches
 * MainActivity.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;

/**
 * 登録詳細Fragment
 */
public class UserRegistDetailFragment extends BaseFragment {
	/**
	 * Host activity captured in onCreate; onCreateView inflates the layout through it and
	 * regestUser posts through it.
	 */
	private BaseActivity mActivity = null;
	private EditText mEtRegistPwd = null;
	private EditText mEtRegistUserName = null;
	private DTextView emailTv;
	/**
	 * Email and registration type are fixed at construction. Both are sent unchanged in the
	 * request, and the email is also displayed.
	 */
	private String email = null;
	private int registType;

	public UserRegistDetailFragment(String email, int registType) {
		this.email = email;
		this.registType = registType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.login_regist_fragment_layout2, null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}

	private void init(View mContextView) {
		emailTv = (DTextView) mContextView.findViewById(R.id.tv_user_email);
		emailTv.setText(email);

		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(
				clickListener);
		mEtRegistPwd = (EditText) mContextView
				.findViewById(R.id.et_regist_pwd);
		// Moving focus down from the password field lands on the user name field.
		mEtRegistPwd.setNextFocusDownId(R.id.et_regist_user_name);
		mEtRegistUserName = (EditText) mContextView
				.findViewById(R.id.et_regist_user_name);
		mContextView.findViewById(R.id.iv_login_regist_btn)
				.setOnClickListener(clickListener);
	}

	/**
	 * user regist method
	 */
	protected void regestUser() {
		// Both inputs are trimmed, so input made only of spaces counts as empty and is rejected
		// below.
		String userName = mEtRegistUserName.getText().toString().trim();
		String password = mEtRegistPwd.getText().toString().trim();

		// Each failed check shows a debug toast and returns before any request is built. The user
		// name is checked first, so with both empty only the user name message appears.
		if (userName.isEmpty()) {
			MATHelper.showDebugToastMsg(activity, "user name is null!");
			return;
		}
		if(password.isEmpty()){
			MATHelper.showDebugToastMsg(activity, "password is null!");
			return;
		}

		// Request body: registration type and artist id as decimal strings, the email, the Android
		// release string, a fixed device type, the trimmed credentials and the GCM registration
		// id.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("regist_type", String.valueOf(registType));
		map.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
		map.put("email", email);
		map.put("os_version", Build.VERSION.RELEASE);
		map.put("device_type", "2");
		map.put("password", password);
		map.put("user_name", userName);
		map.put("device_token", GCMRegistrar.getRegistrationId(mActivity));

		// The server reply is handled by RegisterUserListener, which gets the activity for its
		// data store access.
		mActivity.postData(new RegisterUserListener(mActivity), "user/regist",
				map, true);
	}

	protected void setUserImage() {
	}

	/**
	 * 登録部位OnClickListener
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The head area clears the start activity's photo tool and goes back a step; both
			// casts require the host to be a StartActivity.
			case R.id.ll_head_area:
				((StartActivity) activity).setPhotoTool(null);
				((StartActivity) activity).back();
				break;
			case R.id.iv_login_regist_btn:
				regestUser();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 登録レスポンス処理
	 */

	private class RegisterUserListener implements ResponseListener {
		/**
		 * Activity passed in at construction, used to open the data store.
		 */
		BaseActivity activity;

		public RegisterUserListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onResponse(String result) {
			UserRegistResponse res = GsonUtils.string2Obj(result,
					UserRegistResponse.class);
			// A reply that does not parse, or any status other than OK, ends handling silently:
			// nothing is stored and the screen stays.
			if (res == null || !res.getStatus().equals(Response.STATUS_OK)) {
				return;
			}
			// The three values are assigned before the null check below, so MATConfig can end up
			// holding a null id or token.
			MATConfig.USER_ID = res.getUser_id();
			MATConfig.USER_TOKEN = res.getUser_token();
			MATConfig.TOP_IMAGE_URL = res.getTop_img_url();

			// Only a complete id and token pair is persisted, and the facebook login flag is
			// written as 0 alongside it.
			if (MATConfig.USER_ID != null && MATConfig.USER_TOKEN != null) {
				// save these keys to the data store
				DataStoreUtil ds = DataStoreUtil.getInstance(activity);
				ds.setDataInDb("tag_userid", MATConfig.USER_ID);
				ds.setDataInDb("tag_usertoken", MATConfig.USER_TOKEN);
				ds.writeIntToDb("tag_facebook_login", 0);
			}
			// MainActivity is launched for every OK reply, whether or not the pair was saved.
			MainActivity.launch(mActivity, new Intent());
		}
	}
}
