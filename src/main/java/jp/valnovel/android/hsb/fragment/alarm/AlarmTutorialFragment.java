/*
 * One page of the alarm tutorial. It shows the image for its index over a dark tint, which is
 * heavier unless AlarmFragment.isDayLight is FALSE. The next button plays a click sound and either
 * swaps in the following page through the host activity or, after the last page, finishes the
 * activity.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.HSBSoundPool;

public class AlarmTutorialFragment extends BaseFragment implements View.OnClickListener {
    private ImageView tutorialImage = null;
    private ImageView nextBtn = null;
    private ImageView volumeLayer = null;
    /**
     * Pages in display order; index must stay within 0 to 1.
     */
    int[] imageArray = new int[]{R.drawable.alarm_tutorial_1, R.drawable.alarm_tutorial_2};
    private int index = 0;

    public AlarmTutorialFragment(int index) {
        this.index = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_tutorial_fragment_layout, null);
        tutorialImage = (ImageView) view.findViewById(R.id.tutorial_image);

        // A null isDayLight counts like true and gives the darker tint: alpha 0x99 (about 60%)
        // black instead of 0x4d (about 30%).
        tutorialImage.setBackgroundColor(!Boolean.FALSE.equals(AlarmFragment.isDayLight) ? 0x99000000 : 0x4d000000);

        tutorialImage.setImageResource(imageArray[index]);
        // onClick handles only the next button, so taps on the image do nothing.
        tutorialImage.setOnClickListener(this);

        nextBtn = (ImageView) view.findViewById(R.id.tutorial_next);
        nextBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.tutorial_next:
            HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_TUTORIAL_BTN);

            index++;
            // For example, from page 0 the index becomes 1 and page 2 is shown, and from page 1 it
            // becomes 2, which equals the array length, so the activity finishes. The cast assumes
            // that AlarmTutorialActivity is the host.
            if (index < imageArray.length) {
                ((AlarmTutorialActivity) activity).replace(new AlarmTutorialFragment(index));
            } else {
                activity.finish();
            }
            break;

        }
    }
}
