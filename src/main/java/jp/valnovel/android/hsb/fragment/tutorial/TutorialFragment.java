/*
 * Shows one tutorial page per fragment instance, using index to pick an image from imageArray. The
 * page image and the next-button image both depend on the index. Page 2 also shows the transfer id
 * and a save button. Tapping next plays a sound and increments the index, then either finishes the
 * activity or has TutorialActivity replace this fragment with a new one for the next page. The
 * save button writes a PNG of the whole window to external storage.
 */
package jp.valnovel.android.hsb.fragment.tutorial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class TutorialFragment extends BaseFragment implements View.OnClickListener {
	private ImageView tutorialImage = null;
	private ImageView nextBtn = null;
	private ImageView saveImage = null;
	private TextView transferTextView = null;

	/**
	 * This array has 38 entries (indices 0..37). Positions are referenced by number below, for
	 * example 2 is tutorial_login_3 and 19 is tutorial_user_2, so inserting an image shifts every
	 * later check.
	 */
	int[] imageArray = { R.drawable.tutorial_login_1,
			R.drawable.tutorial_login_2, R.drawable.tutorial_login_3,
			R.drawable.tutorial_news,
			R.drawable.tutorial_letstalk_1, R.drawable.tutorial_letstalk_2,
			R.drawable.tutorial_letstalk_3, R.drawable.tutorial_letstalk_4,
			R.drawable.tutorial_cloudplayer_1,
			R.drawable.tutorial_cloudplayer_2,
			R.drawable.tutorial_tour,
			R.drawable.tutorial_player_1, R.drawable.tutorial_player_2,
			R.drawable.tutorial_player_3,
			R.drawable.tutorial_photobook, R.drawable.tutorial_store,
			R.drawable.tutorial_profile, R.drawable.tutorial_sns,
			R.drawable.tutorial_user_1, R.drawable.tutorial_user_2,
			R.drawable.tutorial_blog,
			R.drawable.tutorial_videoplayer_1, R.drawable.tutorial_videoplayer_2,
			R.drawable.tutorial_mmap_1, R.drawable.tutorial_mmap_2, R.drawable.tutorial_mmap_3,
			R.drawable.tutorial_mradio,
			R.drawable.tutorial_mphoto_1, R.drawable.tutorial_mphoto_2, R.drawable.tutorial_mphoto_3, R.drawable.tutorial_mphoto_4,
			R.drawable.tutorial_livetools_1, R.drawable.tutorial_livetools_2, R.drawable.tutorial_livetools_3,
			R.drawable.tutorial_mywish,
			R.drawable.tutorial_feedback, R.drawable.tutorial_pickup,
			R.drawable.tutorial_setting };
	/**
	 * Must be within 0..37, or imageArray[index] throws ArrayIndexOutOfBoundsException during view
	 * creation.
	 */
	private int index;
	
	
    public TutorialFragment(int index) {
    	this.index = index;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_fragment_layout, null);
		tutorialImage = (ImageView) view.findViewById(R.id.tutorial_image);
		tutorialImage.setImageResource(imageArray[index]);
		tutorialImage.setOnClickListener(this);
		nextBtn = (ImageView) view.findViewById(R.id.tutorial_next);
		nextBtn.setOnClickListener(this);
		saveImage = (ImageView) view.findViewById(R.id.tutorial_save_image);
		saveImage.setImageResource(R.drawable.tutorial_savescreen);
		saveImage.setOnClickListener(this);
		transferTextView = (TextView) view.findViewById(R.id.tutorial_transfer_id);
		// Only page 2 shows the transfer id and save button; if TRANSFER_ID is null, the text view
		// keeps its layout text.
		if (index == 2) {
			saveImage.setVisibility(View.VISIBLE);
			transferTextView.setVisibility(View.VISIBLE);
			if (MATConfig.TRANSFER_ID != null) {
				transferTextView.setText(MATConfig.TRANSFER_ID);
			}
		}
		
		// Index 1 gets the letsenjoy image, the listed indices get go, and every other page gets
		// next.
		switch (index) {
		case 1:
			nextBtn.setImageResource(R.drawable.tutorial_letsenjoy);
			break;
		case 3:
		case 7:
		case 9:
		case 10:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 20:
		case 22:
		case 25:
		case 26:
		case 30:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			nextBtn.setImageResource(R.drawable.go);
			break;
		default:
			nextBtn.setImageResource(R.drawable.next);
			break;
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tutorial_save_image:
			View view = this.activity.getWindow().getDecorView();
			// The decor view's drawing cache captures the whole window, including the transfer id
			// text shown on page 2.
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap bmp = view.getDrawingCache();
			
			// ファイル保存する
			String path = Environment.getExternalStorageDirectory().getPath() +"/valnovel/pic/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			// Each save gets a new file named TransferId_<current millis>.png inside
			// /valnovel/pic/ under the external storage root.
			path += "TransferId_" + System.currentTimeMillis() + ".png";
			File file1 = new File(path);
			try {
				file1.createNewFile();
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file1));
				// The success alert appears only if no exception was thrown; failures are only
				// printed to the log.
				MATAlertDialog.showAlertDialog(this.activity, "Save Success!!");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			
			break;
		case R.id.tutorial_next:
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_TUTORIAL_BTN);
			// The index is advanced before the checks, so they test the page that would come next.
			index++;
			if(index < imageArray.length){
				TutorialActivity.FirstAction[] values = TutorialActivity.FirstAction.values();
				for (int i=0;i<values.length;i++) {
					// From page 1, next gives index 2 and the activity finishes instead of showing
					// page 2. Because this test sits inside the loop, it only runs when
					// FirstAction has at least one value.
					if (index == 19 || index == 2) {
						activity.finish();
						return;
					}
					// Reaching the index of any FirstAction value also ends the tutorial run.
					if(values[i].getIndex() == index){
						activity.finish();
						return;
					}
				}
				((TutorialActivity) activity).replace(new TutorialFragment(index));
			}else{
				// Tapping next on the last page (index 37) gives 38, which is past the end, so the
				// activity finishes.
				this.activity.finish();
			}
			break;
		}
	}

}
