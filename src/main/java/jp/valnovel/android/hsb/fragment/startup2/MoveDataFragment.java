/*
 * Moves existing account data to this device with a transfer ID, in two server steps. A button
 * press trims the entered ID, rejects IDs shorter than MIN_LENGTH, and checks the rest on
 * account/check_transfer_id. Only an OK status opens a confirmation dialog. Confirming sends the
 * ID and device token to account/move_data. On success, the returned id, token, top image URL and
 * transfer ID go into MATConfig and the store, and DoneFragment is shown; its button launches
 * MainActivity. The ID is passed as a parameter through the listener and dialog, not read back
 * from the field.
 */
package jp.valnovel.android.hsb.fragment.startup2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import jp.valnovel.android.hsb.fragment.setting.DoneFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * move data
 */
public class MoveDataFragment extends Fragment {
	private BaseActivity mActivity = null;
	/**
	 * Last entered ID, set on each button press; the request chain works on the copy passed along
	 * instead.
	 */
	private String transferId;
	/**
	 * Input bound to the movedata_transfer_id view, read and trimmed on each button press.
	 */
	private EditText usernameEt;
	/**
	 * Minimum accepted length: a 9-character ID is rejected locally, while 10 or more characters
	 * go to the server.
	 */
	private final int MIN_LENGTH = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContextView = LayoutInflater.from(mActivity).inflate(
				R.layout.movedata_layout, null, false);
		TouchDismissUtil.dismissTouchEvent(mContextView);
		init(mContextView);
		return mContextView;
	}

	private void init(View mContextView) {
		usernameEt = (EditText) mContextView.findViewById(R.id.movedata_transfer_id);
		mContextView.findViewById(R.id.movedata_btn).setOnClickListener(
				clickListener);

		mContextView.findViewById(R.id.ll_head_area).setOnClickListener(
				clickListener);
	}

	/**
	 * movedata
	 * 
	 * @param transferId
	 *            transfer ID
	 */
	private void movedata(String transferId) {
		// Null and empty input would also fail the length test; all three cases show the same ID
		// error and send nothing.
		if (transferId == null || transferId.isEmpty() || transferId.length() < MIN_LENGTH) {
			MATAlertDialog.showAlertDialog(mActivity,
					R.string.transfer_movedata_id_error);
			return;
		}
		checkTransferId(transferId);
	}

	private void checkTransferId(String transferId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("transfer_id", transferId);
		// CheckIdResponse keeps the ID, so the confirmation step reuses exactly the value that was
		// checked.
		mActivity.getData(new CheckIdResponse(transferId), "account/check_transfer_id", map);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.movedata_btn:
				transferId = usernameEt.getText().toString().trim();
				movedata(transferId);
				break;
			case R.id.ll_head_area:
				((StartActivity) getActivity()).back();
				break;
			default:
				break;
			}
		}
	};

	class CheckIdResponse implements ResponseListener {
		/**
		 * Extra status literal, compared alongside Response.PARAM_ERROR; both show the invalid ID
		 * alert.
		 */
		private static final String USER_NOT_EXIT = "0012";

		private String transferId;

		public CheckIdResponse(String transferId) {
			this.transferId = transferId;
		}

		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			// A reply that does not parse opens no dialog.
			if (res == null) return;

			// Any status other than OK, PARAM_ERROR or USER_NOT_EXIT shows nothing, and the user
			// stays on this screen.
			if (res.getStatus().equals(Response.STATUS_OK)) {
				showTopDialog(transferId);
			} else if (res.getStatus().equals(Response.PARAM_ERROR) || res.getStatus().equals(USER_NOT_EXIT)) {
				MATAlertDialog.showAlertDialog(mActivity, R.string.transfer_movedata_id_error);
			}
		}
	}

	private void showTopDialog(final String transferId) {
		// The first listener sends the move request and the second only dismisses. The "Done" and
		// "Cancel" labels are passed as literal strings, not resources.
		MATAlertDialog.showAlertDialog(mActivity, null,
				R.string.transfer_movedata_tip_msg,
				R.string.transfer_movedata_tip_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("transfer_id", transferId);
						// The device token comes from GCM for this activity, and the device type
						// is the same fixed value used at registration.
						map.put("device_token", GCMRegistrar.getRegistrationId(mActivity));
						map.put("device_type", "2");
						mActivity.getData(new MovedataResponse(), "account/move_data", map);
					}

				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, "Done", "Cancel");
	};

	class MovedataResponse implements ResponseListener {

		@Override
		public void onResponse(String result) {
			// Parsed as UserRegistResponse, because the move reply carries the user id, token, top
			// image URL and transfer id.
			UserRegistResponse res = GsonUtils.string2Obj(result, UserRegistResponse.class);
			if (res == null) return;

			if (res.getStatus().equals(Response.STATUS_OK)) {
				MATLog.d("", "Movedata  success");
				MATConfig.USER_ID = res.getUser_id();
				MATConfig.USER_TOKEN = res.getUser_token();
				MATConfig.TOP_IMAGE_URL = res.getTop_img_url();
				// All four values are assigned before the null check, so MATConfig can hold nulls
				// after a partial reply.
				MATConfig.TRANSFER_ID = res.getTransfer_id();

				// The transfer ID is saved only together with a non-null id and token, even though
				// it may itself be null.
				if (MATConfig.USER_ID != null && MATConfig.USER_TOKEN != null) {
					// save these keys to the data store
					DataStoreUtil ds = DataStoreUtil.getInstance(mActivity);
					ds.setDataInDb("tag_userid", MATConfig.USER_ID);
					ds.setDataInDb("tag_usertoken", MATConfig.USER_TOKEN);
					ds.setDataInDb("tag_transfer_id", MATConfig.TRANSFER_ID);
				}
				((StartActivity) getActivity()).turnToNextFragment(
					new DoneFragment(R.string.movedata_done, R.string.movedata_done_ok,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// call top page
								Intent intent = new Intent();
								// The top page opens only from DoneFragment's button, not
								// automatically; showing DoneFragment requires the host to be a
								// StartActivity.
								MainActivity.launch(mActivity, intent);
							}
					}));
			} else if (res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)) {
				// User-not-found and password errors each get their own alert; other non-OK
				// statuses show nothing.
				MATAlertDialog.showAlertDialog(mActivity, R.string.user_not_exit);
			} else if (res.getStatus().equals(Response.STATUS_PASSWORD_ERROR)) {
				MATAlertDialog.showAlertDialog(mActivity, R.string.password_error);
			}
		}
	}
}
