package jp.valnovel.android.hsb.activity.talk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.talk.MsgStyleModel;
import jp.valnovel.android.hsb.util.MATHelper;

/**
 * The bar that opens under the chat input: take a photo, pick a picture, choose a stamp, or write
 * a message in a bubble style of one's own. What the user makes goes to the chat through its
 * ExtBarStatusListener; the chat then closes the bar.
 */
@SuppressLint("ValidFragment")
public class TalkExtBarFragment extends Fragment {

	public interface ExtBarStatusListener {
		/** A photo taken or a picture picked, as a file path. */
		void onTakeImage(String imgPath);

		/**
		 * The result of the style screen: key is MSG_STR_KEY with a message to send, PRE_STR_KEY
		 * with a draft for the input, or null; model is the chosen style.
		 */
		void onMakeNewMsg(String key, String msg, MsgStyleModel model);

		void onStampSelected(int type, String path);
	}

	private static final int REQUEST_STYLE = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_GALLERY = 3;

	private final RoomChatActivity.ChatFragment chatFragment;
	private final RelativeLayout bottomBoard;
	private final RelativeLayout bottomLayout;
	private ExtBarStatusListener statusListener;
	private StampChooseFragment stampFragment;
	private String photoPath;

	/**
	 * bottomBoard is where the stamp list shows; bottomLayout is the chat's input bar.
	 */
	public TalkExtBarFragment(RoomChatActivity.ChatFragment chatFragment, RelativeLayout bottomBoard,
			RelativeLayout bottomLayout) {
		this.chatFragment = chatFragment;
		this.bottomBoard = bottomBoard;
		this.bottomLayout = bottomLayout;
	}

	public void setStatusListener(ExtBarStatusListener listener) {
		statusListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout bar = new LinearLayout(getActivity());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(Color.parseColor("#f5f5f5"));
		addButton(bar, "Camera", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		addButton(bar, "Photo", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startForResult(intent, REQUEST_GALLERY);
			}
		});
		addButton(bar, "Stamp", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isStampFragmentShow()) {
					RemoveStampShowFragment();
				} else {
					showStamps();
				}
			}
		});
		addButton(bar, "Style", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The draft in the chat input goes to the style screen and comes back from it.
				MsgStyleSettingsActivity.lanuch(TalkExtBarFragment.this, chatFragment.editText.getText().toString());
			}
		});
		return bar;
	}

	private void addButton(LinearLayout bar, String text, View.OnClickListener listener) {
		Button button = new Button(getActivity());
		button.setText(text);
		button.setOnClickListener(listener);
		bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	private void takePhoto() {
		File file = MATHelper.getSaveImageFile(".jpeg");
		photoPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startForResult(intent, REQUEST_CAMERA);
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showStamps() {
		stampFragment = new StampChooseFragment();
		stampFragment.setStampListener(new StampChooseFragment.StampListener() {
			@Override
			public void onStampSelected(int type, String path) {
				if (statusListener != null) {
					statusListener.onStampSelected(type, path);
				}
			}
		});
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.ext_bottom_board, stampFragment).commit();
		// The chat list keeps its last message above the stamps once they are laid out.
		bottomBoard.postDelayed(new Runnable() {
			@Override
			public void run() {
				chatFragment.setFooterHeight(bottomBoard.getHeight() + bottomLayout.getHeight());
			}
		}, 100);
	}

	public boolean isStampFragmentShow() {
		return stampFragment != null;
	}

	public void RemoveStampShowFragment() {
		if (stampFragment != null) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(stampFragment).commit();
			stampFragment = null;
			chatFragment.setFooterHeight(bottomLayout.getHeight());
		}
	}

	/**
	 * Closes the stamps, if shown, and the bar.
	 */
	public void close() {
		if (getActivity() == null) {
			return;
		}
		RemoveStampShowFragment();
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (statusListener == null) {
			return;
		}
		if (requestCode == REQUEST_STYLE && resultCode == MsgStyleSettingsActivity.MSG_STYLE_SETTING_DONE) {
			String key = null;
			MsgStyleModel model = null;
			if (data != null) {
				if (data.hasExtra(MsgStyleSettingsActivity.MSG_STR_KEY)) {
					key = MsgStyleSettingsActivity.MSG_STR_KEY;
				} else if (data.hasExtra(MsgStyleSettingsActivity.PRE_STR_KEY)) {
					key = MsgStyleSettingsActivity.PRE_STR_KEY;
				}
				model = (MsgStyleModel) data.getSerializableExtra(MsgStyleSettingsActivity.MSG_STYLE_MODEL);
			}
			statusListener.onMakeNewMsg(key, key == null ? null : data.getStringExtra(key), model);
		} else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK
				&& photoPath != null && new File(photoPath).exists()) {
			statusListener.onTakeImage(photoPath);
		} else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
			String path = MATHelper.uriToPath(getActivity(), data.getData());
			// A picked item with no file behind it, e.g. one kept only online, is not sent.
			if (path != null) {
				statusListener.onTakeImage(path);
			}
		}
	}
}
