/*
 * Creates a fresh image file and sends the camera intent as soon as the fragment is created,
 * before any view exists, then waits for the result in onActivityResult. photoPath is the state
 * the two steps share. Every way out ends by popping the back stack: no camera app, a result or a
 * cancel.
 */
package jp.valnovel.android.hsb.fragment.pickup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

/**
 * Takes a photo with the camera app for a tweet. The photo is saved to a new file, whose path goes
 * to the callback; then the fragment closes itself. A cancelled shot only closes it.
 */
@SuppressLint("ValidFragment")
public class TakePhotoFragment extends BaseFragment {

	public interface TakePhotoCallback {
		void callback(String path);
	}

	/**
	 * Marks the camera result so onActivityResult ignores results of other requests.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 0x01;

	private TakePhotoCallback takePhotoCallback;
	/**
	 * Set in onCreate before the camera starts and read back when its result arrives.
	 */
	private String photoPath;

	public TakePhotoFragment(TakePhotoCallback takePhotoCallback) {
		this.takePhotoCallback = takePhotoCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = MATHelper.getSaveImageFile(".jpeg");
		photoPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full picture to this file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A dark screen behind the camera app.
		View view = new View(activity);
		view.setBackgroundColor(Color.BLACK);
		TouchDismissUtil.dismissTouchEvent(view);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
			// The path goes out only for RESULT_OK with the file actually on disk and a callback
			// present; otherwise nothing is reported.
			if (resultCode == Activity.RESULT_OK && new File(photoPath).exists() && takePhotoCallback != null) {
				takePhotoCallback.callback(photoPath);
			}
			// Runs for success and cancel alike, so the fragment never stays on screen after the
			// camera returns.
			close();
		}
	}

	private void close() {
		getFragmentManager().popBackStack();
	}
}
