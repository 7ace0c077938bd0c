/*
 * Shows a saved picture, decoded from the file path passed in the "savePath" argument, in an image
 * area whose height is set to the screen width. The activity's done button closes the whole
 * activity. The decoded bitmap belongs to this fragment and is recycled in onDestroy.
 */
package jp.valnovel.android.hsb.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.MATBitmapFactory;

@Deprecated
public class MPhotoSavePicFragment extends BaseFragment {

    private View mContextView = null;
    private LayoutInflater mLayoutInflater = null;
    private String imagePath = null;
    private ImageView imgShowArea = null;
    private Bitmap image = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the activity field that super.onCreate sets, so this line must come after that
        // call.
        mLayoutInflater = LayoutInflater.from(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("savePath")) {
                imagePath = bundle.getString("savePath");
                // Decoded before any view exists; image stays null when the argument or key is
                // missing, and init checks for that.
                image = MATBitmapFactory.getBitmapFromFile(imagePath, Bitmap.Config.ARGB_8888);
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container passed in is not used; the layout is inflated with no parent.
        mContextView = mLayoutInflater.inflate(R.layout.mphoto_save_fg_layout, null, false);
        preventEventThrough(mContextView);
        init();
        return mContextView;
    }

    private void init() {

        imgShowArea = (ImageView) mContextView.findViewById(R.id.m_image);
        ViewGroup.LayoutParams lp = imgShowArea.getLayoutParams();
        // Only the height changes, set to the screen width in pixels taken from dm.
        lp.height = dm.widthPixels;
        imgShowArea.setLayoutParams(lp);

        if (image != null)
            imgShowArea.setImageBitmap(image);

        // The done button belongs to the activity's layout, not to this fragment's view, so it is
        // looked up on the activity.
        activity.findViewById(R.id.right_done_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The drawable is cleared before recycle so the ImageView no longer refers to the bitmap
        // that is about to be recycled.
        if (imgShowArea != null)
            imgShowArea.setImageDrawable(null);
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
    }

}
