/*
 * Shows the account top page and routes its taps to the matching screens. When the view is
 * created, a DataLoader request is started with the user token. Its result reaches `handler`, is
 * parsed into an AccountTopResponse, and fills the icon, name, description, transfer ID and phone
 * field. Taps on those views open editor fragments, phone-number dialogs, transfer screens or the
 * picture picker, each added over main_content_area on the back stack. The SelectPictureTool built
 * in onCreate reports finished uploads through `uploadHandler`, which shows the local file as the
 * new icon.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.setting.MoveDataFragment;
import jp.valnovel.android.hsb.fragment.setting.SendTransferIDFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;
import jp.valnovel.android.hsb.response.AccountTopResponse;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.SelectPictureTool;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.RoundedLoadImageView;

/**
 * アカウントトップページ。
 */
public class AccountSettingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Root inflated in onCreateView; initComponents looks up every child view from it, so it must
	 * be assigned before that call.
	 */
	private View contentView;
	private TextView userNameView;
	private RoundedLoadImageView iconView;
	private DTextView descriptionView;
	private TextView certifyText;
	private TextView shareCode;

	/**
	 * Loader result sink: only a MSG_SUCCESS message whose payload MATHelper.isEmpty does not
	 * reject reaches parseResult, so any other message leaves the views at their layout defaults.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null
					&& !MATHelper.isEmpty(msg.obj.toString())) {
				parseResult(String.valueOf(msg.obj));
			}
		};
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
	 * upload callback's update is posted back to that thread before touching iconView.
	 */
	private Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String localPath = data.getString("localPath");
			iconView.setImageUrl("file://" + localPath);
			iconView.start(ImageLoadUtil.getDisplayImageOptions(
					R.drawable.user_header_144, false, false,
					new SimpleBitmapDisplayer()));
		};
	};
	/**
	 * Built once in onCreate and reused on every icon tap; each tap replaces its request
	 * parameters.
	 */
	private SelectPictureTool photoTool = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Second argument is the server path the picked image is uploaded to.
		photoTool = new SelectPictureTool(activity,
				"user/save_user_image");
		photoTool.setUploadListen(new SelectPictureTool.UploadListener() {

			@Override
			public void onUploadSuccess(String response, String localPath) {
				// The local path travels in a Bundle under "localPath", the same key uploadHandler
				// reads back.
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putString("localPath", localPath);
				msg.setData(data);
				uploadHandler.sendMessage(msg);
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// title_res_id is set before returning the view.
		title_res_id = R.string.account_pass_title_str;
		contentView = inflater.inflate(
				R.layout.account_top_setting_fragment_layout, container, false);
		// Views are wired before the loader starts, so parseResult never writes to a field that is
		// still null.
		initComponents();
		DataLoader dataLoader = new DataLoader(activity, MATConfig.ACCOUNT_TOP,
				handler);
		dataLoader.execute(getUserTokenInfo());
		return contentView;
	}

	private void initComponents() {
		certifyText = (TextView) contentView
				.findViewById(R.id.account_top_memeber_surplus);
		certifyText.setOnClickListener(this);
		View sendTransfer = contentView.findViewById(R.id.account_transfer_send);
		sendTransfer.setOnClickListener(this);
		
		View sendMoveData = contentView.findViewById(R.id.account_transfer_movedata);
		sendMoveData.setOnClickListener(this);

		iconView = (RoundedLoadImageView) contentView
				.findViewById(R.id.account_top_icon_img);
		iconView.setOnClickListener(this);

		userNameView = (TextView) contentView
				.findViewById(R.id.account_top_username_text_view);
		userNameView.setOnClickListener(this);

		descriptionView = (DTextView) contentView
				.findViewById(R.id.account_top_description_text_view);
		descriptionView.setOnClickListener(this);
		// ScrollingMovementMethod lets the description scroll inside its own bounds.
		descriptionView.setMovementMethod(new ScrollingMovementMethod());
		descriptionView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {// 要求父组件不处理TOUCH事件
				descriptionView.getParent()
						.requestDisallowInterceptTouchEvent(true);
				// Returning false keeps the touch flowing to the TextView, so it can still scroll
				// and receive clicks; the call above only stops the parent from taking the drag.
				return false;
			}
		});

		shareCode = (TextView) contentView.findViewById(R.id.account_top_setting_code);
	}

	/**
	 * Parses the account JSON; a null result from GsonUtils skips every update, leaving the views
	 * unchanged.
	 */
	private void parseResult(String value) {
		AccountTopResponse accountTopRes = GsonUtils.string2Obj(value,
				AccountTopResponse.class);
		if (accountTopRes != null) {
			iconView.setImageUrl(accountTopRes.getIcon());
			iconView.start(ImageLoadUtil.getDisplayImageOptions(
					R.drawable.user_header_144, true, true,
					new SimpleBitmapDisplayer()));
			userNameView.setText(accountTopRes.getUser_name());
			descriptionView.setText(accountTopRes.getDescription());
			shareCode.setText(accountTopRes.getUser_transfer_id());
			// Certification comes from the global MATConfig.user_certify_status, not from the
			// response; empty maps to -1. Example: "1" gives 1, so the certified phone number is
			// shown and certifyText is selected; "0" or empty leaves it unselected, which onClick
			// later uses to choose the dialog.
			int certified_status = TextUtils
					.isEmpty(MATConfig.user_certify_status) ? -1 : Integer
					.parseInt(MATConfig.user_certify_status);
			if (certified_status == 1) {
				certifyText.setText(accountTopRes.getUser_certified_tel());
				certifyText.setSelected(true);
			}
		}
	}
	
	/**
	 * Adds rather than replaces, so this fragment stays underneath; addToBackStack(null) lets Back
	 * pop the new screen. A null tag means an untagged add.
	 */
	private void jumpFragment(Fragment f,String tag) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		if (tag == null) {
			trans.add(R.id.main_content_area, f);
		} else {
			trans.add(R.id.main_content_area, f, tag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Type 0 opens the editor for the user name, seeded with the current text; the callback
		// writes the saved value back into this view.
		case R.id.account_top_username_text_view:
			AccontEditFragment fragment1 = new AccontEditFragment(
					0, userNameView
							.getText().toString());
			fragment1.setRefreshCall(new AccontEditFragment.RefreshCallback() {

				@Override
				public void refreshUI(String result) {
					userNameView.setText(result);
				}
			});
			jumpFragment(fragment1, null);
			break;
		// Same editor with type 1 for the description.
		case R.id.account_top_description_text_view:
			AccontEditFragment fragment = new AccontEditFragment(
					1, descriptionView
							.getText().toString());
			fragment.setRefreshCall(new AccontEditFragment.RefreshCallback() {

				@Override
				public void refreshUI(String result) {
					descriptionView.setText(result);
				}
			});
			jumpFragment(fragment, null);
			break;
		// The selected state set in parseResult marks a certified phone: selected offers update or
		// transfer, otherwise register or transfer. Both dialogs share one layout, and the second
		// button always leads to APP_TRANSFER.
		case R.id.account_top_memeber_surplus:
			if (v.isSelected()) {
				final AlertDialog builder = new AlertDialog.Builder(activity).create();
		        View layout=LayoutInflater.from(activity).inflate(R.layout.tel_alertdialog_layout, null);
		        TextView titleTv = (TextView) layout.findViewById(R.id.dialog_title);
		        Button btn1 = (Button) layout.findViewById(R.id.dialog_btn1);
		        Button btn2 = (Button) layout.findViewById(R.id.dialog_btn2);
		        titleTv.setText(R.string.account_setting_tel_change1);
		        btn1.setText(R.string.account_setting_tel_change2);
		        btn2.setText(R.string.account_setting_tel_change5);
		        btn1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Dismissing before jumping keeps the dialog from remaining over the new
						// fragment.
						builder.dismiss();
						jumpFragment(new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_UPDATE_TEL), null);
					}
				});
		        btn2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						builder.dismiss();
						jumpFragment(new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_TRANSFER), null);
					}
				});
		        
		        builder.setView(layout);
		        Window window = builder.getWindow();
		        WindowManager.LayoutParams lp = window.getAttributes();
		        // Alpha 0.6 makes the dialog window partly transparent; tapping outside cancels it
		        // without navigating.
		        lp.alpha = 0.6f;
		        window.setAttributes(lp);
		        builder.setCanceledOnTouchOutside(true);
		        builder.show();
			} else {
				final AlertDialog builder = new AlertDialog.Builder(activity).create();
		        View layout=LayoutInflater.from(activity).inflate(R.layout.tel_alertdialog_layout, null);
		        TextView titleTv = (TextView) layout.findViewById(R.id.dialog_title);
		        Button btn1 = (Button) layout.findViewById(R.id.dialog_btn1);
		        Button btn2 = (Button) layout.findViewById(R.id.dialog_btn2);
		        titleTv.setText(R.string.account_setting_tel_change3);
		        btn1.setText(R.string.account_setting_tel_change4);
		        btn2.setText(R.string.account_setting_tel_change5);
		        btn1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Uncertified branch: the first button starts phone registration.
						builder.dismiss();
						jumpFragment(new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_REGIST), null);
					}
				});
		        btn2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						builder.dismiss();
						jumpFragment(new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_TRANSFER), null);
					}
				});
		        
		        builder.setView(layout);
		        Window window = builder.getWindow();
		        WindowManager.LayoutParams lp = window.getAttributes();
		        lp.alpha = 0.6f;
		        window.setAttributes(lp);
		        builder.setCanceledOnTouchOutside(true);
		        builder.show();
			}
			break;
		case R.id.account_top_icon_img:
			// Plays the push sound, then sends artist_id and user_id from the global config as
			// upload parameters for the picked image; the tool is also handed to MainActivity.
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
			param.put("user_id", MATConfig.USER_ID);
			photoTool.setParam(param);
			photoTool.createDialog("\u5199\u771f\u3092\u6295\u7a3f\u3059\u308b");
			((MainActivity) activity).setPhotoTool(photoTool);
			break;
		// Opens the screen for sending the transfer ID.
		case R.id.account_transfer_send:
			jumpFragment(new SendTransferIDFragment(), null);
			break;
		// Opens the data-move screen.
		case R.id.account_transfer_movedata:
			jumpFragment(new MoveDataFragment(), null);
			break;
		// Other view IDs are ignored.
		default:
			break;
		}
	}

}
