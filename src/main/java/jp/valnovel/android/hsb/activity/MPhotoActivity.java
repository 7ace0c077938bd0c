/*
 * Runs a photo-frame screen: the activity sets up its header and hosts a fragment that shows a
 * user photo with a downloaded frame laid over it. The fragment asks the server for the frame list
 * and artist name, and lays the frames out in a single-row grid; tapping one loads it over the
 * photo. A photo comes from the camera or the gallery, then goes through the system crop intent,
 * and is accepted only if the cropped result is square. Saving draws photo and frame into a
 * 640x640 PNG, then offers sharing and stores the photo path, frame URL and frame id. Those three
 * values are read back the next time the view is created, so the last composition reappears.
 */
package jp.valnovel.android.hsb.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.TutorialActivity.FirstAction;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.NetWorkUtil;
import jp.valnovel.android.hsb.view.PromptInfoWindow;
import jp.valnovel.android.hsb.view.PromptInfoWindow.PromptInfoListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the header and hosts the fragment. It also holds savePath and artistName, which the
 * inner fragment writes and its share code reads.
 */
public class MPhotoActivity extends BackBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title.setText("M Photo");
        backButton.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        // The fragment instance is kept in a field, so a second onCreate on the same object reuses
        // it instead of building a new one.
        if (mFragment == null) {
            mFragment = new MPhotoFragment();
        }
        replaceContent(R.id.back_container, mFragment);
    }

    private BaseFragment mFragment;
    /**
     * Absolute path of the last PNG written by savePic; the share dialog preview and both share
     * actions read the image from here.
     */
    private String savePath = null;
    /**
     * Filled from the "artist_name" field of the frame-list response and passed along as the
     * artist text when sharing.
     */
    private String artistName = null;

    /**
     * Options for the share-dialog preview only: no memory or disc cache and the lighter ARGB_4444
     * config, with a placeholder shown for an empty URI or a failed load.
     */
    private DisplayImageOptions previewOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.no_image_small).showImageOnFail(R.drawable.no_image_small).cacheInMemory(false)
            .cacheOnDisc(false).bitmapConfig(Config.ARGB_4444).displayer(new SimpleBitmapDisplayer()).build();

    /**
     * Reports one use of a frame to "photoframe/download_times" with the id as a string; the
     * response is only logged. savePic calls it after each written save, with 0 when no frame was
     * ever chosen or restored.
     */
    private void recordFrameUseInfo(final int frameId) {
        HashMap<String, String> paras = new HashMap<String, String>();
        paras.put("frame_id", frameId + "");
        getData2(new ResponseListener() {
            @Override
            public void onResponse(String stringData) {
                MATLog.d("", "recordFrameUseInfo" + frameId);
            }
        }, "photoframe/download_times", paras, false);
    }

    /**
     * One entry of the server frame list: id comes from "frame_id" and url from "image_url".
     */
    class FrameImage {
        public int id;
        public String url;
    }

    /**
     * Holds the screen state: the current photo bitmap, the current frame bitmap and its URL and
     * id, plus the file paths used by the camera, gallery and crop flow.
     */
    class MPhotoFragment extends BaseFragment {

        /**
         * Path of the file the camera writes to, or of the gallery copy; the crop intent writes
         * its output over this same file, and the crop result is read back from it.
         */
        protected String takePicturePath = null;
        /**
         * Path of the photo now on screen. It changes only after an accepted crop and is persisted
         * by recordSaveInfo.
         */
        protected String oriPicturePath = null;
        protected Uri takePictureUri = null;

        /**
         * Request codes that onActivityResult uses to tell the camera, gallery and crop results
         * apart.
         */
        public static final int TAKE_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE = 1;
        public static final int TAKE_IMAGE_GALLERY_ACTIVITY_REQUEST_CODE = 2;
        public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3;

        private View mContextView = null;
        private LayoutInflater mLayoutInflater = null;

        private List<FrameImage> frameImgList = null;
        private ImageView oriImageView = null;
        private ImageView frameImageView = null;
        private GridView frameGallery = null;
        private Bitmap oriBitmap = null;
        /**
         * Set only in image-loader completion callbacks, so it stays null or holds the previous
         * frame until the new frame image finishes loading.
         */
        private Bitmap curFrameBitmap = null;
        private String selFrameUrl = null;
        private PromptInfoWindow<String> mSaveImgSuccessDialog = null;
        // 选择的相框id
        private int selFrameId = 0;
        // 保存图片的按钮框
        private View savePicGroupBtn = null;

        /**
         * Storage keys for the last saved composition; recordSaveInfo writes them and onCreateView
         * reads them.
         */
        public static final String SEL_M_IMAGE_PATH = "SEL_M_IMAGE_PATH";
        public static final String SEL_M_FRAME_URL = "SEL_M_FRAME_URL";
        public static final String SEL_M_FRAME_ID = "SEL_M_FRAME_ID";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mLayoutInflater = LayoutInflater.from(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The layout is inflated with the inflater made in onCreate, not the one passed in,
            // and without a parent; init() then looks up every child view from mContextView.
            mContextView = mLayoutInflater.inflate(R.layout.m_photo_fg_layout, null, false);

            preventEventThrough(mContextView);
            init();
            DataStoreUtil dataUtil = DataStoreUtil.getInstance(MPhotoActivity.this);
            // With nothing stored, the path is empty, the stream cannot be opened and
            // decodeUriToBitmap returns null, so the default photo is shown instead.
            oriPicturePath = dataUtil.getDataFromDb(SEL_M_IMAGE_PATH, "");
            // oriPicturePath是用于恢复选择的图片数据
            selFrameUrl = dataUtil.getDataFromDb(SEL_M_FRAME_URL, "");
            oriBitmap = decodeUriToBitmap(Uri.fromFile(new File(oriPicturePath)));
            if (oriBitmap == null) {
                // The default photo is loaded through the image loader, and oriBitmap is set only
                // when loading completes, so savePic does nothing until then.
                imageLoader.displayImage("drawable://" + R.drawable.mphoto_default_photo, oriImageView,
                        ImageLoadUtil.mDisplayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(
                                    String imageUri,
                                    View view,
                                    Bitmap loadedImage) {
                                oriBitmap = loadedImage;
                            }
                        });
            } else {
                oriImageView.setImageBitmap(oriBitmap);
            }

            if (MATHelper.isEmpty(selFrameUrl) == false) {
                String saveFrameId = dataUtil.getDataFromDb(SEL_M_FRAME_ID, "");
                // The stored id is parsed as a decimal integer, e.g. "12" gives 12; an empty value
                // gives 0, the same as no frame chosen.
                selFrameId = MATHelper.isEmpty(saveFrameId) ? 0 : (new Integer(saveFrameId)).intValue();
                imageLoader.displayImage(selFrameUrl, frameImageView,
                        ImageLoadUtil.mDisplayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(
                                    String imageUri,
                                    View view,
                                    Bitmap loadedImage) {
                                curFrameBitmap = loadedImage;
                            }
                        });
            }
            // The tutorial is shown only on the first open; the flag is then stored as false so
            // later opens skip it.
            if (DataStoreUtil.getInstance(activity).getBooleanFromDb("first_open_mphoto", true)) {
                TutorialActivity
                        .ShowTutorial(activity, FirstAction.MPHOTO_FIREST_OPEN);
                DataStoreUtil.getInstance(activity).setDataBooleanDb("first_open_mphoto", false);
            }
            return mContextView;
        }

        private void init() {

            // 初始化选项
            RelativeLayout imgShowArea = (RelativeLayout) mContextView.findViewById(R.id.image_show_area);
            // The image area is set as tall as the screen is wide, which makes it square to match
            // the square photos and frames drawn in it.
            ViewGroup.LayoutParams lp = imgShowArea.getLayoutParams();
            lp.height = dm.widthPixels;
            imgShowArea.setLayoutParams(lp);

            oriImageView = (ImageView) mContextView.findViewById(R.id.ori_img);
            frameImageView = (ImageView) mContextView.findViewById(R.id.frame_img);
            frameGallery = (GridView) mContextView.findViewById(R.id.frame_img_list);
            frameGallery.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // Taps that come before the frame list has loaded, or after an empty list,
                    // only play the sound.
                    if (frameImgList == null || frameImgList.size() == 0) {
                        return;
                    }
                    FrameImage frame = frameImgList.get(position);
                    if (frame != null) {
                        selFrameId = frame.id;
                        // selFrameUrl is updated right away, but curFrameBitmap changes only when
                        // the load completes, so a save made in between uses the previous frame
                        // bitmap.
                        imageLoader.displayImage(selFrameUrl = frame.url, frameImageView,
                                ImageLoadUtil.mDisplayOptions, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri,
                                            View view,
                                            Bitmap loadedImage) {
                                        curFrameBitmap = loadedImage;
                                    }
                                });
                    }
                }
            });

            RadioGroup rg = (RadioGroup) mContextView.findViewById(R.id.m_photo_op_board);
            rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The radio buttons act as plain action buttons: each case plays the push
                    // sound and starts its action.
                    switch (checkedId) {
                        case R.id.to_camera_btn:
                            HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                            openCamera();
                            break;
                        case R.id.to_gallery_btn:
                            HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                            openGallery();
                            break;
                        case R.id.save_pic_btn:
                            HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                            // The save button is made unclickable until savePic ends. It becomes
                            // clickable again when the success dialog is dismissed, or at once if
                            // the write failed.
                            savePicGroupBtn = group.findViewById(R.id.save_pic_btn);
                            savePicGroupBtn.setClickable(false);
                            savePic();
                            break;
                    }
                    // Moving the checked id off the tapped button lets the same button fire again
                    // on its next tap; this re-runs the listener with id 0, which matches no case.
                    group.check(0);
                }
            });
            // The frame list is requested each time the view is built, so the grid is rebuilt from
            // fresh data every time.
            reqData();
            MPhotoActivity.this.initFacebook();
        }

        /**
         * 保存图片
         */
        protected void savePic() {
            // No photo bitmap means nothing to compose, for example while the default photo is
            // still loading.
            if (oriBitmap == null || oriBitmap.isRecycled()) {
                return;
            }
            // 图像叠加
            final float newBitmapSize = 640f;
            // The output is always 640x640, the same size the crop intent asks for.
            Bitmap newBitmap = Bitmap.createBitmap((int) newBitmapSize, (int) newBitmapSize, Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            Matrix matrix = new Matrix();
            Paint paint = null;
            // 画人物背景图
            matrix.setScale(newBitmapSize / oriBitmap.getWidth(), newBitmapSize / oriBitmap.getHeight());
            // The photo is scaled on each axis separately to fill the square; a 1280x960 bitmap
            // gets scales 0.5 and about 0.667, so a non-square source would be stretched.
            canvas.drawBitmap(oriBitmap, matrix, paint);
            // 画相框
            if (curFrameBitmap != null && !curFrameBitmap.isRecycled()) {
                // The frame is scaled the same way and drawn after the photo so it lies on top;
                // without a loaded frame only the photo is saved.
                matrix.setScale(newBitmapSize / curFrameBitmap.getWidth(), newBitmapSize / curFrameBitmap.getHeight());
                canvas.drawBitmap(curFrameBitmap, matrix, paint);
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            // The file gets a ".png" extension to match the PNG compression below; for PNG the
            // quality value of 80 has no effect because the format is lossless.
            File file = MATHelper.getSaveImageFile(".png");
            boolean isSaveSuccess = false;
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                isSaveSuccess = newBitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                if (isSaveSuccess) {
                    savePath = file.getAbsolutePath();
                    // The composed bitmap is recycled only after a written save, because nothing
                    // else keeps a reference to it.
                    newBitmap.recycle();
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                    }
                }
                // The dialog, the media scan and the usage records follow a save that was written;
                // after a failed one only the save button comes back.
                if (isSaveSuccess) {
                    // A bottom-aligned, screen-wide success dialog 200 dp tall; it cannot be
                    // cancelled, so it closes only through the share or skip buttons.
                    mSaveImgSuccessDialog = new PromptInfoWindow<String>(activity).init(
                            R.layout.mphoto_save_dialog_layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, dm.widthPixels,
                            MATHelper.dpToPix(dm.density, 200), 0, 0);
                    mSaveImgSuccessDialog.setCancelable(false);
                    mSaveImgSuccessDialog.show();
                    mSaveImgSuccessDialog.findViewById(R.id.share_to_facebook).setVisibility(View.GONE);
                    mSaveImgSuccessDialog.findViewById(R.id.share_to_twitter).setOnClickListener(
                            saveSuccessOptListener);
                    mSaveImgSuccessDialog.findViewById(R.id.share_to_skip).setOnClickListener(
                            saveSuccessOptListener);
                    mSaveImgSuccessDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (savePicGroupBtn != null) {
                                // 重新启用保存图片按钮
                                savePicGroupBtn.setClickable(true);
                            }
                        }
                    });
                    // The media scan, the frame-use report and the persisted state run only here,
                    // after the file has been written.
                    MATHelper.scanPhotos(savePath, activity);
                    recordFrameUseInfo(selFrameId);
                    recordSaveInfo();
                } else if (savePicGroupBtn != null) {
                    savePicGroupBtn.setClickable(true);
                }
            }
        }

        private void reqData() {
            // DataLoader fetches the frame list with the user token and posts the result to
            // dataHandler, which parses it and calls bindData.
            DataLoader dataLoader = new DataLoader(activity, MATConfig.M_PHOTO_TOP, dataHandler);
            dataLoader.execute(getUserTokenInfo());
        }

        private android.view.View.OnClickListener saveSuccessOptListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed and the field cleared before acting, so any later save
                // builds a fresh dialog.
                if (mSaveImgSuccessDialog != null && mSaveImgSuccessDialog.isShowing()) {
                    mSaveImgSuccessDialog.dismiss();
                }
                mSaveImgSuccessDialog = null;
                switch (v.getId()) {
                    case R.id.share_to_facebook:
                        openShareDialog(MPhotoFragment.this.activity, new PromptInfoListener<String>() {
                            @Override
                            public void onPromptInfoWindowClosed(
                                    View eventView,
                                    String... param) {

                                // The network is checked before sharing, and a closed dialog that
                                // returns no params does nothing; param[0] is taken as the comment
                                // text.
                                if (NetWorkUtil.checkNetworkWithDialog(MPhotoFragment.this.activity) == false) {
                                    return;
                                }
                                if (param == null || param.length < 1) {
                                    return;
                                }
                                // The shared image is decoded again from savePath, because savePic
                                // has recycled its in-memory bitmap.
                                Bitmap bitmap = MATBitmapFactory.getBitmapFromFile(savePath, Config.ARGB_8888);
                                MPhotoActivity.this.facebook.fb_shareImage(bitmap, artistName, param[0]);
                            }
                        });
                        break;
                    case R.id.share_to_twitter:
                        // Twitter sharing is handed the file path and artist name, with an empty
                        // extra-parameter map.
                        if (NetWorkUtil.checkNetworkWithDialog(MPhotoFragment.this.activity)) {
                            MyTwitter.getInstance().shareImage(MPhotoActivity.this, savePath, artistName,
                                    new LinkedHashMap<String, String>());
                        }
                        break;
                }
            }
        };

        /**
         * 解析接口呼出数据
         */
        protected void bindData() {
            // Lays out every frame in one row wider than the screen. At density 2, spacing is 20
            // px and itemSize 200 px; with 5 frames the grid is (200+20)*5+20 = 1120 px wide. If
            // the list area is shorter than an item, for example 150 px, itemSize drops to 150-20
            // = 130. It reads the list area's measured height, so it gives a useful size only
            // after layout.
            int size = frameImgList.size();
            DisplayMetrics dm = new DisplayMetrics();
            (MPhotoActivity.this).getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            int spacing = MATHelper.dpToPix(density, 10);
            View pView = mContextView.findViewById(R.id.frame_img_list_area);
            int itemSize = MATHelper.dpToPix(density, 100);
            int pViewHeight = pView.getHeight();
            if (itemSize > pViewHeight) {
                itemSize = pViewHeight - spacing;
            }

            /* 取得图库宽度 */
            LinearLayout.LayoutParams params = new LayoutParams(((itemSize + spacing) * size)
                    + spacing, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

            // *** 配置图库属性 ***
            // 设定图库能延展到的宽度
            frameGallery.setLayoutParams(params);
            // 设定图库图片单元宽度
            frameGallery.setColumnWidth(itemSize);
            // 设定图库图片间隔
            frameGallery.setHorizontalSpacing(spacing);
            // 设定图库对齐形式
            frameGallery.setStretchMode(GridView.NO_STRETCH);
            // 所有相框排成一行
            frameGallery.setNumColumns(size);
            // 设定adapter
            frameGallery.setAdapter(new GalleryImageAdapter(frameImgList, itemSize));
        }

        /**
         * Serves frame thumbnails as square ImageViews of itemSize pixels; a null list is replaced
         * by an empty one, so getCount returns 0.
         */
        public class GalleryImageAdapter extends BaseAdapter {
            List<FrameImage> frameList = null;
            int itemSize = 100;

            public GalleryImageAdapter(List<FrameImage> fl, int itemSize) {
                this.itemSize = itemSize;
                frameList = fl;
                if (frameList == null) {
                    frameList = new ArrayList<FrameImage>();
                }
            }

            @Override
            public int getCount() {
                return frameList.size();
            }

            @Override
            public FrameImage getItem(int position) {
                return frameList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(
                    final int position,
                    View v,
                    ViewGroup parent) {

                // A view handed back for position 0 is returned as it is, without loading its
                // image again.
                if (position == 0 && v != null) {
                    return v;
                }
                ImageView view = null;
                // New cells get explicit square layout params; recycled cells already have them
                // and only get the new image.
                if (v == null) {
                    // 取得属性并设定
                    view = new ImageView(MPhotoActivity.this);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            this.itemSize, this.itemSize);
                    view.setLayoutParams(lp);
                } else {
                    view = (ImageView) v;
                }
                FrameImage fImage = getItem(position);
                if (fImage != null) {
                    imageLoader.displayImage(fImage.url, view, ImageLoadUtil.mDisplayOptions,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(
                                        String imageUri,
                                        View view,
                                        Bitmap loadedImage) {
                                    // When no frame has been chosen yet, loading the first
                                    // thumbnail scrolls the grid back to its start.
                                    if (position == 0 && MATHelper.isEmpty(selFrameUrl)) {
                                        frameGallery.setSelection(0);
                                    }
                                }
                            });
                }
                return view;
            }
        }

        /**
         * Parses the frame-list response. Any JSONException or other exception, including one
         * thrown inside bindData, is swallowed, and the grid is left as it was.
         */
        private Handler dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only a success message with a non-null body is handled; an empty body skips both
                // parsing and binding.
                if (msg.what == MATConfig.MSG_SUCCESS && msg.obj != null) {
                    boolean empty = MATHelper.isEmpty(msg.obj.toString());
                    JSONObject resObj = null;
                    try {
                        if (!empty) {
                            resObj = new JSONObject(msg.obj.toString());
                            artistName = resObj.optString("artist_name");
                            JSONArray frameArray = resObj.optJSONArray("photo_frame_list");
                            // A missing or empty "photo_frame_list" leaves frameImgList as it was
                            // before, and bindData still runs with it.
                            if (frameArray != null && frameArray.length() >= 1) {
                                frameImgList = new ArrayList<FrameImage>();
                                for (int i = 0; i < frameArray.length(); i++) {
                                    // Each entry becomes a FrameImage; optInt and optString give 0
                                    // and an empty string when a field is missing.
                                    JSONObject obj = (JSONObject) frameArray.getJSONObject(i);
                                    FrameImage fi = new FrameImage();
                                    fi.id = obj.optInt("frame_id");
                                    fi.url = obj.optString("image_url");
                                    frameImgList.add(fi);
                                }
                            }
                            // Binding happens inside the try, so a failure while laying out the
                            // grid ends as silently as a parse error.
                            bindData();
                        }
                    } catch (JSONException je) {

                    } catch (Exception e) {
                    }
                }
            }
        };

        @Override
        public void onActivityResult(
                int requestCode,
                int resultCode,
                Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // 显示图像
            if (TAKE_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE == requestCode) {
                if (takePicturePath == null || "".equalsIgnoreCase(takePicturePath)) {
                    return;
                }
                File file = new File(takePicturePath);
                if (file.exists()) {
                    takePictureUri = Uri.fromFile(file);
                    cropImage(takePictureUri);
                }

            } else if (TAKE_IMAGE_GALLERY_ACTIVITY_REQUEST_CODE == requestCode) {
                if (data != null) {
                    // The gallery URI is resolved to a file path; a null path ends the flow here.
                    String oriPath = MATHelper.uriToPath(activity, data.getData());
                    // A picked item with no file behind it, e.g. one kept only online, is not taken.
                    if (oriPath == null) {
                        return;
                    }

                    File file = new File(oriPath);
                    // The picked image is copied to a new file with the same extension, so the
                    // crop, which overwrites its input, changes the copy and not the user's
                    // original.
                    File file1 = MATHelper.getSaveImageFile("." + MATHelper.getExtensionName(oriPath));
                    if (MATHelper.copyFile(file, file1)) {
                        takePictureUri = Uri.fromFile(file1);
                        takePicturePath = file1.getPath();
                        if (takePictureUri != null) {
                            cropImage(takePictureUri);
                        }
                    }
                }

            } else if (CROP_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
                // The cropped image is decoded from takePicturePath as RGB_565. It is accepted
                // only if it is square, so a crop that ignored the 1:1 aspect leaves the current
                // photo in place.
                if (takePictureUri != null) {
                    Bitmap bmp = MATBitmapFactory.getBitmapFromFile(takePicturePath, Config.RGB_565);
                    if (bmp != null && bmp.getWidth() == bmp.getHeight()) {
                        oriImageView.setImageBitmap(bmp);
                        oriPicturePath = takePicturePath;
                        // The old photo bitmap is recycled before the reference is replaced, to
                        // free its memory.
                        if (oriBitmap != null && !oriBitmap.isRecycled()) {
                            oriBitmap.recycle();
                        }
                        oriBitmap = null;
                        oriBitmap = bmp;
                    }
                }
            }
        }

        /**
         * The capture is written to a new ".jpeg" file instead of being returned as a thumbnail,
         * and its path is kept for onActivityResult.
         */
        protected void openCamera() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定存储路径，这样就可以保存原图了
            File file = MATHelper.getSaveImageFile(".jpeg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

            takePicturePath = file.getAbsolutePath();

            startActivityForResult(intent, TAKE_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE);

        }

        /**
         * 打开相册
         */
        private void openGallery() {
            Intent intent = new Intent();
            /* 开启Pictures画面Type设定为image */
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, TAKE_IMAGE_GALLERY_ACTIVITY_REQUEST_CODE);
        }

        /**
         * Asks the system crop activity for a 1:1 crop scaled to 640x640 JPEG, with no data
         * returned in the intent and face detection off.
         */
        protected void cropImage(Uri type) {
            // 裁剪图片意图
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(type, "image/*");
            // just crop a square
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 640);
            intent.putExtra("outputY", 640);
            intent.putExtra("return-data", false);
            // The output URI is the input URI, so the crop result replaces the file at
            // takePicturePath.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, type);
            intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);

        }

        /**
         * Returns null instead of throwing when the URI cannot be opened or decoded; the stream is
         * not closed here.
         */
        protected Bitmap decodeUriToBitmap(Uri uri) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream((MPhotoActivity.this).getContentResolver()
                        .openInputStream(uri));
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
            }
            return bitmap;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

        }

        /**
         * 记录物理存图的信息
         */
        public void recordSaveInfo() {
            // Stores the current photo path, frame URL and frame id as strings, to be read back in
            // onCreateView.
            DataStoreUtil dataUtil = DataStoreUtil.getInstance(MPhotoActivity.this);
            dataUtil.setDataInDb(SEL_M_IMAGE_PATH, oriPicturePath);
            dataUtil.setDataInDb(SEL_M_FRAME_URL, selFrameUrl);
            dataUtil.setDataInDb(SEL_M_FRAME_ID, selFrameId + "");
        }

        /**
         * Builds a centred, non-cancellable dialog sized to the screen width and the visible
         * window height, previewing the saved PNG with a comment box.
         */
        private void openShareDialog(
                Activity activity,
                PromptInfoListener<String> l) {
            Rect displayRect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);
            final PromptInfoWindow<String> shareDialog = new PromptInfoWindow<String>(activity).init(
                    R.layout.share_image_dialog, Gravity.CENTER, dm.widthPixels, displayRect.height(), 0, 0);
            shareDialog.setCancelable(false);
            // Registers the caller's listener with no params to begin with; the share button later
            // sets the comment as the params before dismissing.
            shareDialog.setPromptInfoListener(l, new String[0]);
            shareDialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    imageLoader.displayImage("file://" + savePath,
                            (ImageView) shareDialog.findViewById(R.id.share_image), previewOptions);
                }
            });
            shareDialog.findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText commentView = (EditText) shareDialog.findViewById(R.id.comment_msg);
                    CharSequence charSequence = commentView.getText();
                    // A null text becomes an empty string, so the listener always gets one param
                    // after a share tap.
                    shareDialog.setParams(charSequence == null ? "" : charSequence.toString());
                    shareDialog.dismiss();
                }
            });
            shareDialog.findViewById(R.id.share_image).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    shareDialog.findViewById(R.id.comment_msg).clearFocus();
                    // Touching the preview drops focus from the comment box; returning false
                    // leaves the touch unconsumed.
                    return false;
                }
            });
            shareDialog.show();
        }
    }

}
