/*
 * Loads feedback categories from the server, lets the user pick one and type a message, then posts
 * the message with device details. onCreateView starts the category request, and its reply reaches
 * handler, which fills beansMap through parseResult. The chooser dialog built from beansMap sets
 * categoryId and the label. Pressing send checks the text and categoryId, then performRequest
 * posts to the action URL, and feedBackHandler shows a success dialog that finishes the activity.
 * State is shared through instance fields, so a category must be chosen before any request is
 * sent.
 */
package jp.valnovel.android.hsb.fragment.feedback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DeviceUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackFragment extends BaseFragment implements View.OnClickListener {
	private View contentView;
	private Button sendButton;
	private EditText contentEditView;
	private DTextView itemsView;
	private String url = MATConfig.FEEDBACK_TOP;
	private String urlAction = MATConfig.FEEDBACK_ACTION;
	/**
	 * Maps display name to category id in the server's order; LinkedHashMap keeps that order for
	 * the chooser rows, and a repeated name keeps only its last id.
	 */
	private Map<String, String> beansMap = new LinkedHashMap<String, String>(20);
	/**
	 * "-1" means no category has been chosen yet; while it holds, pressing send opens the chooser
	 * instead of sending.
	 */
	private String categoryId = "-1";
	/**
	 * Index of the last tapped chooser row; it starts at 0, so confirming without tapping picks
	 * the first item.
	 */
	private int tempSelectedId;
	private boolean isJp = false;
	/**
	 * Cleared after the first successful load, so when this same instance recreates its view the
	 * categories already in beansMap are not fetched again.
	 */
	private boolean firstLoad = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_res_id = R.string.feedback_top_title;
		// Read once here; parseResult uses it to pick jp_name or en_name as the label.
		isJp = isJapan();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.feedback_fragment_layout,
				container, false);
		TouchDismissUtil.dismissTouchEvent(contentView);
		initComponent();
		if (firstLoad) {
			String params = getUserTokenInfo();
			DataLoader dataLoader = new DataLoader(activity, url, handler);
			dataLoader.execute(params);
		}
		return contentView;
	}

	private void initComponent() {
		sendButton = (Button) contentView.findViewById(R.id.feedback_submit_button);
		sendButton.setOnClickListener(this);
		itemsView = (DTextView) contentView.findViewById(R.id.feedback_items_text);
		itemsView.setOnClickListener(this);
		contentEditView = (EditText) contentView
				.findViewById(R.id.feedback_content_edit_view);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object data = msg.obj;
			switch (what) {
			case MATConfig.MSG_SUCCESS:
				if (data != null) {
					// Only a non-empty success reply is parsed; other message codes and empty
					// replies leave beansMap and firstLoad unchanged.
					if (!MATHelper.isEmpty(data.toString())) {
						parseResult(String.valueOf(data));
						inflateViewData();
						firstLoad = false;
					}
				}
				break;
			}
		}
	};

	private void parseResult(String value) {
		try {
			JSONObject jsonObject = new JSONObject(value);
			if (jsonObject != null) {
				// Copies the top-level reply fields into members declared outside this class
				// before reading the category list.
				status = jsonObject.getString("status");
				top_img_url = jsonObject.getString("top_img_url");
				top_img_version = jsonObject.getString("top_img_version");
				version = jsonObject.getString("version");
				JSONArray array = jsonObject
						.getJSONArray("feedback_category_list");
				// A reply without categories leaves beansMap empty, so the chooser opens with no
				// rows.
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						if (isJp) {
							beansMap.put(obj.getString("jp_name"),obj.getString("feedback_category_id"));
						} else {
							beansMap.put(obj.getString("en_name"),obj.getString("feedback_category_id"));
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void inflateViewData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_submit_button:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			showConfirmDialogAndSendRequest();
			break;
		case R.id.feedback_items_text:
			AlertDialog dialog = createChooseItemDialog(beansMap.keySet());
			dialog.show();
			break;
		default:
			break;
		}
	}

	private void showConfirmDialogAndSendRequest() {
		if (MATHelper.isEmpty(contentEditView.getText().toString().trim())) {
			MATAlertDialog.showAlertDialog(activity, R.string.contact_message_null);
		} else if ("-1".equals(categoryId)) {
			// With no category yet, the chooser opens instead, and the user must press send again
			// after choosing.
			itemsView.performClick();
		} else {
			// Appends the device model and OS release on their own lines, e.g. "Hello" becomes
			// "Hello\nmobile:<model>\nOS:<release>".
			this.performRequest(contentEditView.getText().toString()
					+ "\nmobile:" + DeviceUtil.getDeviceModel() + "\nOS:"
					+ Build.VERSION.RELEASE);
		}
	}

	private void performRequest(String content) {
		// Builds a key=value parameter string from the token info plus category, text and app
		// name; the loader is switched to POST before execute.
		String params = getUserTokenInfo() + "&feedback_category_id=" + categoryId + "&content=" + content + "&app_name="
				+ activity.getString(R.string.app_name);
		DataLoader dataLoader = new DataLoader(activity, urlAction, feedBackHandler);
		dataLoader.setPost(true);
		dataLoader.execute(params);
	}
	Handler feedBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object data = msg.obj;
			switch (what) {
			case MATConfig.MSG_SUCCESS:
				if (data != null) {
					if (!MATHelper.isEmpty(data.toString())) {
						Response res = GsonUtils.string2Obj(data.toString(), Response.class);
						// Only a reply whose status equals STATUS_OK gives feedback; any other
						// reply shows nothing. The success dialog's OK button finishes the host
						// activity.
						if (res != null && res.getStatus().equals(Response.STATUS_OK)) {
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SEND_WORD);
							MATAlertDialog.showAlertDialog(activity, null,
									R.string.contact_successful, 0,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											getActivity().finish();
										}
										
									}, null, "OK", null);
						}
					}
				}
				break;
			}
		}
	};

	private AlertDialog createChooseItemDialog(Set<String> set) {
		Iterator<String> iter = set.iterator();
		int i = 0;
		// Copies the keys into an array in map order, so row i maps back to its id through
		// beansMap.get(items[i]).
		final String[] items = new String[set.size()];
		while (iter.hasNext()) {
			items[i] = iter.next();
			i++;
		}
		 
		return new AlertDialog.Builder(activity)
				.setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int selectedId) {
							if (selectedId != -1)
								tempSelectedId = selectedId;

						}
					})
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Guards the empty list, where items[tempSelectedId] would be out of
							// range; the chosen name sets both categoryId and the visible label.
							if (items.length > 0) {
								categoryId = beansMap.get(items[tempSelectedId]);
								itemsView.setText(items[tempSelectedId]);
							}
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					}).create();
	}
	
	private boolean isJapan() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		MATLog.d(Valnovel_Test_P2.TAG, language);
		// Matches language codes ending in "ja", such as "ja" itself; all other languages use the
		// English names.
		return language.endsWith("ja");
	}
};
