/*
 * Shows two tabs for account transfer: one displays the current transfer ID and binds an email to
 * it, the other moves data in from another account by entering that account's transfer ID. The tab
 * headers swap which panel is visible and restyle both headers. Binding posts to
 * "account/bind_email". Moving data is a chain: "account/check_transfer_id" must answer OK, then a
 * confirmation dialog appears, and only its positive button sends "account/move_data". A
 * successful move replaces the user ID, token, image URL and transfer ID in MATConfig, then calls
 * MainActivity.clearAllWithOutMainFragment; the forgot-ID link opens SendMailFragment.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import jp.valnovel.android.hsb.util.FormatCheckUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class TransferSettingFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Corner radii in GradientDrawable.setCornerRadii order, as x/y pairs for top-left, top-right,
	 * bottom-right and bottom-left. cornersRight rounds only the right-hand corners by 10 px and
	 * cornersLeft only the left-hand ones, so the two tab headers side by side form one rounded
	 * bar.
	 */
	float [] cornersRight = new float [] { 0, 0, 10, 10, 10, 10, 0, 0 };
	float [] cornersLeft = new float [] { 10, 10, 0, 0, 0, 0, 10, 10};
	
	private DTextView settingPsdTv = null;
	private DTextView moveDataTv = null;
	
	private DTextView settingIdTv = null;
	private EditText settingEmailEt = null;
	private EditText moveDataIdEt = null;
	
	private ImageView saveEmailBt = null;
	private ImageView moveDataBt = null;
	
	private LinearLayout settingLayout = null;
	private LinearLayout movedataLayout = null;

	/**
	 * Shortest transfer ID accepted locally: a 9-character ID is rejected with an error alert
	 * before any request, while 10 or more characters go on to the server check.
	 */
	private final int MIN_LENGTH = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_res_id = R.string.account_pass_title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.account_transfer_fragment_layout, container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent(contentView);
		return contentView;
	}

	private void initComponent(View mContextView){
		mContextView.findViewById(R.id.head_menu_2_layout).setBackgroundColor(
				ThemeHelper.getInstance().getMenuBgColor());
		settingPsdTv = (DTextView) mContextView.findViewById(R.id.tv_btn_all_event);
		moveDataTv = (DTextView) mContextView.findViewById(R.id.tv_btn_my_favorite);
		settingPsdTv.setOnClickListener(this);
		moveDataTv.setOnClickListener(this);
		
		settingLayout = (LinearLayout) mContextView.findViewById(R.id.transfer_setting);
		settingIdTv = (DTextView) mContextView.findViewById(R.id.transfer_setting_id);
		// Shows the transfer ID and any bound email held in MATConfig at the time the view is
		// built; the email field is only filled when one is set.
		settingIdTv.setText(MATConfig.TRANSFER_ID);
		settingEmailEt = (EditText) mContextView.findViewById(R.id.transferid_setting_edittext);
		if(MATConfig.USER_EMAIL != null){
			settingEmailEt.setText(MATConfig.USER_EMAIL);
		}
		saveEmailBt = (ImageView) mContextView.findViewById(R.id.transferid_setting_save_btn);
		saveEmailBt.setOnClickListener(this);

		moveDataIdEt = (EditText) mContextView.findViewById(R.id.transfer_id_et);
		moveDataBt = (ImageView) mContextView.findViewById(R.id.transfer_movedata_btn);
		moveDataBt.setOnClickListener(this);

		movedataLayout = (LinearLayout) mContextView.findViewById(R.id.transfer_movedata);
		DTextView forgotId =(DTextView) mContextView.findViewById(R.id.transfer_movedata_forgotid); 
		forgotId.setOnClickListener(this);
		MATHelper.setUnderLineText(forgotId);
		// Runs onClick as if the settings tab were tapped, so the screen opens on the settings tab
		// with its styling applied, click sound included. It must stay last because onSettingClick
		// touches both layouts looked up above.
		settingPsdTv.performClick();
	}


	@Override
	public void onClick(View v) {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
		String transferId;
		String email ;
		// The header ids carry other names: tv_btn_all_event selects the settings tab and
		// tv_btn_my_favorite the move-data tab.
		switch (v.getId()) {
		case R.id.tv_btn_all_event:
			onSettingClick();
			break;
		case R.id.tv_btn_my_favorite:
			onMoveDataClick();
			break;
		case R.id.transfer_movedata_btn:
			transferId = moveDataIdEt.getText().toString().trim();
			movedata(transferId);
			break;
		case R.id.transferid_setting_save_btn:
			email = settingEmailEt.getText().toString().trim();
			saveEmail(email);
			break;
		case R.id.transfer_movedata_forgotid:
			Fragment sendMailFragment = new SendMailFragment();
			jumpFragment(sendMailFragment);
			break;
		default:
			break;
		}
	}

	private void jumpFragment(Fragment f) {
		jumpFragment(f,null);
	}

	/**
	 * Adds the fragment over main_content_area rather than replacing the current one, and puts the
	 * transaction on the back stack so the back action removes it and returns here.
	 */
	private void jumpFragment(Fragment f,String tag) {
		FragmentTransaction trans = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if(tag == null)
			trans.add(R.id.main_content_area, f);
		else
			trans.add(R.id.main_content_area, f, tag);
		trans.addToBackStack(null);
		trans.commit();
	}
	private void saveEmail(String email) {
		// Empty or malformed addresses stop here with a format alert and no request is sent.
		if(email == null || email.isEmpty() ||!FormatCheckUtil.isEmail(email)){
			MATAlertDialog.showAlertDialog(activity, R.string.transfer_setting_email_format_error);
			return;
		}
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("app_name", getResources().getString(R.string.app_name));
		map.put("email", email);
		map.put("language", getResources().getConfiguration().locale.getLanguage());
		// The email is handed to BindResponse so it is stored in MATConfig only after the server
		// accepts it.
		activity.getData(new BindResponse(email),
				"account/bind_email", map);
	}

	private void movedata(String transferId) {
		// An ID that passes only this length rule is still checked by the server before anything
		// is moved.
		if(transferId == null || transferId.isEmpty() || transferId.length()<MIN_LENGTH){
			MATAlertDialog.showAlertDialog(activity, R.string.transfer_movedata_id_error);
			return;
		}
		checkTransferId(transferId);
	}
	private void checkTransferId(String transferId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("transfer_id", transferId);
		activity.getData(new CheckIdResponse(transferId),
				"account/check_transfer_id", map);
		
	}

	/**
	 * Confirmation step of the move: the positive button sends the transfer ID with this device's
	 * GCM registration id and a fixed device type. Cancelling only dismisses the dialog without
	 * any request.
	 */
	private void showTopDialog(final String transferId) {
		MATAlertDialog.showAlertDialog(activity, null, R.string.transfer_movedata_tip_msg,R.string.transfer_movedata_tip_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("transfer_id", transferId);
						map.put("device_token", GCMRegistrar.getRegistrationId(activity));
						map.put("device_type", "2");
						activity.getData(new MovedataResponse(),
								"account/move_data", map);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}, "Done", "Cancel");
	}

	
	class BindResponse implements ResponseListener{

		String email;
		public BindResponse(String email) {
			this.email = email;
		}
		@Override
		public void onResponse(String result) {
			Response res = GsonUtils.string2Obj(result, Response.class);
			if(res != null){
				if(res.getStatus() .equals( Response.STATUS_OK)){
					MATConfig.USER_EMAIL = email;
					// On success the field stops taking focus, so the bound address can no longer
					// be edited in this view.
					settingEmailEt.setFocusable(false);
					MATAlertDialog.showAlertDialog(activity, R.string.transfer_setting_id_saved);
				}else if(res.getStatus() .equals( Response.EMAIL_IN_USE)){
					MATAlertDialog.showAlertDialog(activity, R.string.transfer_setting_email_already_use);
				}

			}

		}
	
	}
	
	class CheckIdResponse implements ResponseListener{
		
		/**
		 * Local status code treated the same as PARAM_ERROR: both show the invalid-ID alert.
		 */
		private static final String USER_NOT_EXIT = "0012";
		private String transferId;
		
		public CheckIdResponse(String transferId) {
			super();
			this.transferId = transferId;
		}

		@Override
		public void onResponse(String result) {
				Response res = GsonUtils.string2Obj(result, Response.class);
				if(res!= null){
					// Only an OK status continues to the confirmation dialog, passing the same
					// transfer ID along.
					if(res.getStatus().equals(Response.STATUS_OK)){
						showTopDialog(transferId);
					}else if(res.getStatus().equals(Response.PARAM_ERROR)|| res.getStatus().equals(USER_NOT_EXIT)){
						MATAlertDialog.showAlertDialog(activity, R.string.transfer_movedata_id_error);
					}
				}
			
		}
		
	}
	
	class MovedataResponse implements ResponseListener{

		@Override
		public void onResponse(String result) {
			UserRegistResponse res = GsonUtils.string2Obj(result,
					UserRegistResponse.class);
			if (res != null) {
				if (res.getStatus().equals(Response.STATUS_OK)) {
					MATLog.d("", "Movedata  success");
					moveDataIdEt.setText("");
					
					// The new account's credentials replace the in-memory ones before the socket
					// manager is reinitialised and before anything is written to storage.
					MATConfig.USER_ID = res.getUser_id();
					MATConfig.USER_TOKEN = res.getUser_token();
					MATConfig.TOP_IMAGE_URL = res.getTop_img_url();

					MATConfig.TRANSFER_ID = res.getTransfer_id();
					IOSocketManager.getInstance().reInit();

					// Storage is written only when both user ID and token arrived; otherwise
					// MATConfig holds the new values but the stored ones stay unchanged.
					if (MATConfig.USER_ID != null
							&& MATConfig.USER_TOKEN != null) {
						DataStoreUtil ds = DataStoreUtil
								.getInstance(activity);
						ds.setDataInDb("tag_userid",
								MATConfig.USER_ID);
						ds.setDataInDb("tag_usertoken",
								MATConfig.USER_TOKEN);
						ds.setDataInDb("tag_transfer_id",
								MATConfig.TRANSFER_ID);
					}
					((MainActivity) activity)
							.clearAllWithOutMainFragment();

				}else if(res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)){
					MATAlertDialog.showAlertDialog(activity, R.string.user_not_exit);
				}else if(res.getStatus().equals(Response.STATUS_PASSWORD_ERROR)){
					MATAlertDialog.showAlertDialog(activity, R.string.password_error);
				}

			}
			
		}
		
	}
	private void onSettingClick() {
		// getDimension returns pixels as a float, and the cast truncates it, so 1.5 px becomes a 1
		// px stroke.
		int strokeWidth = (int) activity.getResources().getDimension(R.dimen.button_border_stroke_width);

		// The selected tab is filled with the theme colour and uses the menu text colour. The
		// other tab gets a transparent fill (alpha 00) with the theme colour for border and text,
		// so the pair reads as a two-way switch.
		GradientDrawable gdAllEvent = new GradientDrawable();
		gdAllEvent.setColor(ThemeHelper.getInstance().getThemeColor());
		gdAllEvent.setCornerRadii(cornersLeft);
		gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor()); // set border of tab
		settingPsdTv.setBackgroundDrawable(gdAllEvent);
		settingPsdTv.setTextColor(ThemeHelper.getInstance().getMenuTextColor());
		
		GradientDrawable gdMyFavo = new GradientDrawable();
		gdMyFavo.setColor(Color.parseColor("#00ffffff"));
		gdMyFavo.setCornerRadii(cornersRight);
		gdMyFavo.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor()); // set border of tab
		moveDataTv.setBackgroundDrawable(gdMyFavo);
		moveDataTv.setTextColor(ThemeHelper.getInstance().getThemeColor());

		// Only one content panel is visible at a time; GONE also frees its space in the layout.
		settingLayout.setVisibility(View.VISIBLE);
		movedataLayout.setVisibility(View.GONE);
	}
	
	private void onMoveDataClick() {
		int strokeWidth = (int) activity.getResources().getDimension(R.dimen.button_border_stroke_width);

		// Mirror of onSettingClick, with the fill and text colours swapped between the two tabs
		// and the move-data panel shown instead.
		GradientDrawable gdAllEvent = new GradientDrawable();
		gdAllEvent.setColor(Color.parseColor("#00ffffff"));
		gdAllEvent.setCornerRadii(cornersLeft);
		gdAllEvent.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor()); // set border of tab
		settingPsdTv.setBackgroundDrawable(gdAllEvent);
		settingPsdTv.setTextColor(ThemeHelper.getInstance().getThemeColor());
		
		GradientDrawable gdMyFavo = new GradientDrawable();
		gdMyFavo.setColor(ThemeHelper.getInstance().getThemeColor());
		gdMyFavo.setCornerRadii(cornersRight);
		gdMyFavo.setStroke(strokeWidth, ThemeHelper.getInstance().getThemeColor()); // set border of tab
		moveDataTv.setBackgroundDrawable(gdMyFavo);
		moveDataTv.setTextColor(ThemeHelper.getInstance().getMenuTextColor());

		settingLayout.setVisibility(View.GONE);
		movedataLayout.setVisibility(View.VISIBLE);
	}

}
