/*
 * Moves another install's account onto this device using the transfer ID the user types. A button
 * tap checks the ID locally: it must differ from the current MATConfig.TRANSFER_ID and be at least
 * MIN_LENGTH long. It then asks account/check_transfer_id whether the ID exists, and only an OK
 * reply opens a confirmation dialog. Its positive button sends account/move_data, and
 * MovedataResponse then replaces the global account values in MATConfig, reinitialises the socket
 * manager, persists the credentials and relaunches MainActivity.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.talk.IOSocketManager;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class MoveDataFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Shortest ID accepted before any server call: a 9-character ID is rejected locally, while a
	 * 10-character one goes on to the server check.
	 */
	private final int MIN_LENGTH = 10;// transfer id min length

	private EditText moveDataIdEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the inherited title resource for this screen before its view is created.
		title_res_id = R.string.move_data_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.movedata_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent(contentView);
		return contentView;
	}

	private void initComponent(View mContextView) {
		// Inside MainActivity the layout's own title bar is hidden; in any other host activity it
		// stays visible.
		if (getActivity() instanceof MainActivity) {
			mContextView.findViewById(R.id.title_bar).setVisibility(View.GONE);
		}
		moveDataIdEt = (EditText) mContextView
				.findViewById(R.id.movedata_transfer_id);
		mContextView.findViewById(R.id.movedata_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
		switch (v.getId()) {
		case R.id.movedata_btn:
			// The ID is trimmed once here, so surrounding spaces count neither toward MIN_LENGTH
			// nor in the same-ID comparison.
			String transferId = moveDataIdEt.getText().toString().trim();
			// Entering the current account's own transfer ID is refused before the length check or
			// any network call; a null stored ID never matches.
			if (transferId.trim().equals(MATConfig.TRANSFER_ID)) {
				MATAlertDialog.showAlertDialog(activity,
						R.string.transfer_setting_error_sameid);
				break;
			}
			movedata(transferId);
			break;
		default:
			break;
		}
	}

	private void movedata(String transferId) {
		// Any ID shorter than MIN_LENGTH after trimming, including an empty one, gets the same ID
		// error and sends nothing.
		if (transferId == null || transferId.isEmpty()
				|| transferId.length() < MIN_LENGTH) {
			MATAlertDialog.showAlertDialog(activity,
					R.string.transfer_movedata_id_error);
			return;
		}
		checkTransferId(transferId);
	}

	/**
	 * The ID is handed to CheckIdResponse so the confirmation step reuses exactly what was
	 * checked, without rereading the text field.
	 */
	private void checkTransferId(String transferId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("transfer_id", transferId);
		activity.getData(new CheckIdResponse(transferId),
				"account/check_transfer_id", map);
	}

	/**
	 * Nothing is transferred unless the positive button is pressed; the negative button only
	 * dismisses the dialog.
	 */
	private void showTopDialog(String transferId) {
		MATAlertDialog.showAlertDialog(activity, null,
				R.string.transfer_movedata_tip_msg,
				R.string.transfer_movedata_tip_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Builds the move request from the confirmed ID, this device's GCM
						// registration ID and a fixed device_type value.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("transfer_id", transferId);
						map.put("device_token", GCMRegistrar.getRegistrationId(activity));
						map.put("device_type", "2");
						activity.getData(new MovedataResponse(), "account/move_data",map);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, "Done", "Cancel");
	}


	/**
	 * Reply to the existence check. OK opens the confirmation dialog, while PARAM_ERROR or the
	 * local USER_NOT_EXIT code reuse the same error dialog as the local length check. Other
	 * statuses, or a reply that fails to parse, show nothing.
	 */
	class CheckIdResponse implements ResponseListener {

		private static final String USER_NOT_EXIT = "0012";
		private String transferId;

		public CheckIdResponse(String transferId) {
			this.transferId = transferId;
		}

		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			if (res != null) {
				if (res.getStatus().equals(Response.STATUS_OK)) {
					showTopDialog(transferId);
				} else if (res.getStatus().equals(Response.PARAM_ERROR)
						|| res.getStatus().equals(USER_NOT_EXIT)) {
					MATAlertDialog.showAlertDialog(activity,
							R.string.transfer_movedata_id_error);
				}
			}
		}
	}
	
	/**
	 * On OK stores the remembered email in MATConfig.USER_EMAIL and confirms; EMAIL_IN_USE gets
	 * its own dialog.
	 */
	class BindResponse implements ResponseListener {
		String email;

		public BindResponse(String email) {
			this.email = email;
		}

		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			if (res != null) {
				if (res.getStatus().equals(Response.STATUS_OK)) {
					MATConfig.USER_EMAIL = email;
					MATAlertDialog.showAlertDialog(activity,
							R.string.transfer_setting_id_saved);
				} else if (res.getStatus().equals(Response.EMAIL_IN_USE)) {
					MATAlertDialog.showAlertDialog(activity,
							R.string.transfer_setting_email_already_use);
				}
			}
		}
	}

	/**
	 * Reply to account/move_data; on OK the returned account replaces the one this device was
	 * using.
	 */
	class MovedataResponse implements ResponseListener {
		@Override
		public void onResponse(String result) {
			UserRegistResponse res = GsonUtils.string2Obj(result,
					UserRegistResponse.class);
			if (res != null) {
				if (res.getStatus().equals(Response.STATUS_OK)) {//transfer success
					MATLog.d("", "Movedata  success");
					// Clears the field so the moved ID is no longer shown.
					moveDataIdEt.setText("");
					// These globals are assigned before reInit() and before MainActivity is
					// relaunched, so code that reads MATConfig after this point sees the moved
					// account.
					MATConfig.USER_ID = res.getUser_id();
					MATConfig.USER_TOKEN = res.getUser_token();
					MATConfig.TOP_IMAGE_URL = res.getTop_img_url();
					MATConfig.TRANSFER_ID = res.getTransfer_id();
					IOSocketManager.getInstance().reInit();
					// Credentials are persisted only when both ID and token came back non-null;
					// the transfer ID is saved inside the same check, so it is skipped too in that
					// case.
					if(MATConfig.USER_ID!=null && MATConfig.USER_TOKEN!=null) {
						DataStoreUtil ds = DataStoreUtil.getInstance(activity);
						ds.setDataInDb("tag_userid", MATConfig.USER_ID);
						ds.setDataInDb("tag_usertoken", MATConfig.USER_TOKEN);
						ds.setDataInDb("tag_transfer_id", MATConfig.TRANSFER_ID);

					}
					
					// MainActivity is relaunched on OK even when persisting was skipped.
					Intent intent = new Intent();
					MainActivity.launch(activity, intent);

				} else if (res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)) {
					// STATUS_USER_NOT_EXIT and STATUS_PASSWORD_ERROR each get their own dialog;
					// any other failure status shows nothing.
					MATAlertDialog.showAlertDialog(activity,
							R.string.user_not_exit);
				}
				else if (res.getStatus().equals(Response.STATUS_PASSWORD_ERROR)) {
					MATAlertDialog.showAlertDialog(activity,
							R.string.password_error);
				}
			}
		}
	}
}
