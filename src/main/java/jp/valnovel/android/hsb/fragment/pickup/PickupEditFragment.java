/*
 * Lets the user write a post of up to 140 characters, optionally with one image from the in-app
 * camera fragment or the gallery, and sends it through MyTwitter.shareImage. The constructor used
 * sets the mode. A reply prefills "@name " and adds the status id to the request, while a quote
 * appends the URL to the caption and turns off both image buttons. The chosen image's path is kept
 * in savePath; the camera callback and the gallery result set it, and the cancel button clears it.
 * A send with only whitespace and no image is refused.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.NetWorkUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * Composes a tweet, optionally with an image, as a reply or quoting a URL.
 * 
 */
public class PickupEditFragment extends BaseFragment implements View.OnClickListener {
	/** Take Image camera **/
	public static final int TAKE_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE = 0x01;

	/** Take Image gallery **/
	public static final int TAKE_IMAGE_GALLERY_ACTIVITY_REQUEST_CODE = 0x02;

	/** Crop image **/
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 0x03;

	private View contentView;

	private TextView wordCount;
	private ImageView backBtn;
	private ImageView sendBtn;
	private ImageView taklePhoto;
	private ImageView selectPic;
	private ImageView tweetImage;
	private ImageView picCancel;
	private RelativeLayout picLayout;
	private EditText editText;


	/**
	 * Empty means this is not a reply; the reply constructor sets it to the screen name put in
	 * front of the text.
	 */
	private String inReplyToScreenName = "";
	/**
	 * Zero means no reply; only a positive id is sent as in_reply_tostatus_id.
	 */
	private long inReplyToStatusId = 0;

	/**
	 * Absolute path of the image to attach; null or empty means a text-only post.
	 */
	private String savePath;
	/**
	 * Set after a gallery copy, and read when the camera request code comes back.
	 */
	private String takePicturePath;

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows the characters left, e.g. 12 typed shows 128; the length filter caps input at
			// 140, so typing never drives it below zero.
			wordCount.setText(140 - s.length() + "");

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private String quoteUrl;

	public PickupEditFragment() {
	}

	/**
	 * Quote mode: the URL is added after a newline at the end of the caption, and image picking is
	 * turned off.
	 */
	public PickupEditFragment(String url) {
		this.quoteUrl = url;
	}

	public PickupEditFragment(String inReplayToScreenName, long statusId) {
		this.inReplyToScreenName = inReplayToScreenName;
		this.inReplyToStatusId = statusId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.pickup_edit_layout, container, false);

		initComponents();
		return contentView;
	}

	private void initComponents() {
		wordCount = (TextView) contentView.findViewById(R.id.pickup_edit_word_count);
		backBtn = (ImageView) contentView.findViewById(R.id.pickup_edit_return);
		sendBtn = (ImageView) contentView.findViewById(R.id.pickup_edit_send);
		taklePhoto = (ImageView) contentView.findViewById(R.id.pickup_edit_takle_photo);
		selectPic = (ImageView) contentView.findViewById(R.id.pickup_edit_select_pic);
		tweetImage = (ImageView) contentView.findViewById(R.id.pickup_edit_pic);
		picCancel = (ImageView) contentView.findViewById(R.id.pickup_edit_pic_cancel);
		picLayout = (RelativeLayout) contentView.findViewById(R.id.pickup_edit_pic_layout);
		editText = (EditText) contentView.findViewById(R.id.pickup_edit_edittext);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });
		picCancel.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		contentView.findViewById(R.id.pickup_edit_footer).setOnClickListener(this);

		// The image buttons get listeners only when there is no quote URL; otherwise they are
		// disabled.
		if (TextUtils.isEmpty(quoteUrl)) {
			taklePhoto.setOnClickListener(this);
			selectPic.setOnClickListener(this);
		} else {
			taklePhoto.setEnabled(false);
			selectPic.setEnabled(false);
		}

		// Reply mode starts the text as the screen name after an at sign, followed by a trailing
		// space.
		editText.setText(TextUtils.isEmpty(inReplyToScreenName) ? "" : "@" + inReplyToScreenName + " ");

		if (!TextUtils.isEmpty(quoteUrl)) {
			// Posted so it runs on the UI thread after this setup returns; it puts the caret at
			// the start, before any text, and forces the keyboard open.
			editText.post(new Runnable() {

				@Override
				public void run() {
					editText.setSelection(0);
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
				}
			});
		}

		// Added after setText, so the prefilled reply text does not pass through the watcher.
		editText.addTextChangedListener(textWatcher);
		editText.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pickup_edit_send:
			if (NetWorkUtil.checkNetworkWithDialog(activity)) {
				// Spaces, newlines and ideographic spaces are stripped only for this check. Two
				// spaces and a newline with no image count as empty and show the alert, while any
				// attached image lets an empty caption through.
				if (TextUtils.isEmpty(editText.getText().toString().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\u3000", "")) && TextUtils.isEmpty(savePath)) {
					MATAlertDialog.showAlertDialog(activity, "Empty Message");
					return;
				}
				LinkedHashMap<String, String> parames = new LinkedHashMap<String, String>();
				// The caption is the text as typed, plus a newline and the quote URL in quote
				// mode.
				parames.put("caption", editText.getText().toString() + (TextUtils.isEmpty(quoteUrl) ? "" : "\n" + quoteUrl));
				parames.put("other", "true");

				if (inReplyToStatusId > 0) {
					parames.put("in_reply_tostatus_id", inReplyToStatusId + "");
				}

				MyTwitter.getInstance().shareImage(activity, savePath, MATConfig.artistName, parames, new MyTwitter.ShareStatusLinstener() {
					@Override
					public void onShared(boolean isSuccess) {
						// On success the fragment is left through the activity; on failure it
						// stays, so the typed text is kept.
						if (isSuccess) {
							((PickupActivity) activity).dealBackClicked();
						}
					}
				});
			}
			break;
		case R.id.pickup_edit_takle_photo:
			openCamera();
			break;
		case R.id.pickup_edit_select_pic:
			openGallery();
			break;
		case R.id.pickup_edit_pic_cancel:
			picLayout.setVisibility(View.GONE);
			savePath = null;
			break;
		// Footer clicks are taken here and do nothing.
		case R.id.pickup_edit_footer:
			break;
		case R.id.pickup_edit_return:
			// The keyboard is hidden before leaving so it does not stay over the previous screen.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			((PickupActivity) activity).dealBackClicked();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds TakePhotoFragment over this one; the chosen path comes back through takePhotoCallback.
	 */
	protected void openCamera() {
		((PickupActivity)activity).add(new TakePhotoFragment(takePhotoCallback));
	}

	TakePhotoFragment.TakePhotoCallback takePhotoCallback = new TakePhotoFragment.TakePhotoCallback() {
		
		@Override
		public void callback(String path) {
			// Replaces any earlier image and shows the preview from the local file.
			savePath = path;

			imageLoader.displayImage("file://" + savePath, tweetImage);
			picLayout.setVisibility(View.VISIBLE);
		}
		
	};

	private void openGallery() {
		Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intentImage, TAKE_IMAGE_GALLERY_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TAKE_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE:
			// Runs only when a path is known. savePath changes only if that file exists, but the
			// preview is shown from whatever savePath then holds.
			if (null != takePicturePath && !"".equalsIgnoreCase(takePicturePath)) {
				File file = new File(takePicturePath);
				if (file.exists()) {
					savePath = file.getAbsolutePath();
				}
				imageLoader.displayImage("file://" + savePath, tweetImage);
				picLayout.setVisibility(View.VISIBLE);
			}
			break;
		case TAKE_IMAGE_GALLERY_ACTIVITY_REQUEST_CODE:

			if (null != data) {
				String oriPath = MATHelper.uriToPath(activity, data.getData());
				File file = new File(oriPath);
				// The picked image is copied to a new save file whose name ends in a dot plus the
				// extension MATHelper reads from the source path.
				File savedFile = MATHelper.getSaveImageFile("." + MATHelper.getExtensionName(oriPath));
				// The image is attached and previewed only when the copy succeeds; otherwise the
				// earlier choice stays.
				if (MATHelper.copyFile(file, savedFile)) {

					savePath = savedFile.getAbsolutePath();
					takePicturePath = savedFile.getPath();
					imageLoader.displayImage("file://" + savePath, tweetImage);
					picLayout.setVisibility(View.VISIBLE);
				}
			}

			break;
		// Crop results fall through to default and are ignored.
		case CROP_IMAGE_ACTIVITY_REQUEST_CODE:

		default:
			break;
		}
	}

	/**
	 * Asks a crop activity for a square 640 by 640 JPEG, written back to the same URI instead of
	 * being returned as data. The result arrives under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	protected void cropImage(Uri fromFile) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(fromFile, "image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		intent.putExtra("return-data", false);
		intent.putExtra("output", fromFile);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	}
}
