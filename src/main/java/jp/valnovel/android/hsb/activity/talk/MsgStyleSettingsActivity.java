/*
 * Lets the user choose a chat bubble frame picture, frame color and text color, previews typed
 * text in that style, and returns the text and the chosen style to the caller. The style lives in
 * one static MsgStyleModel: getMsgStyleModel loads it from a private file or builds defaults, the
 * click listeners change it, and saveMsgStyleConfig writes it back on a background thread after
 * each change. initView waits for the first layout pass because it sizes the swatches from
 * measured container widths and heights. A frame style is applied only once both a frame color and
 * a frame picture are selected, so initView clicks the saved color before the saved picture.
 * Tapping send or back, or pressing the back key, sets the result and finishes.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendetra.dxlibrary.views.DxTextView3;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Stack;

import jp.valnovel.android.hsb.FrameConfig.FrameColorEnum;
import jp.valnovel.android.hsb.FrameConfig.FramePicEnum;
import jp.valnovel.android.hsb.FrameConfig.FrameTxtSizeTypeEnum;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.talk.FrameStyle;
import jp.valnovel.android.hsb.dto.talk.MsgStyleModel;
import jp.valnovel.android.hsb.util.DRect;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MRunnable;
import jp.valnovel.android.hsb.view.DEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 花文字変更画面
 * 
 */
public class MsgStyleSettingsActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,DEditText.ImeEventListener
{
    public static final String PRE_STR_KEY = "pre_str";
    public static final String MSG_STR_KEY = "msg_str";
    public static final String MSG_STYLE_MODEL = "msg_style";
    /**
     * Both the send and back paths pass this same result code, so the caller tells them apart by
     * which extra is present: MSG_STR_KEY for send, PRE_STR_KEY for back.
     */
    public static final int MSG_STYLE_SETTING_DONE = 0xf0f1;
    private static final String TAG = "MsgStyleSettingsActivity";

    /**
     * Starts the screen with request code 1 and no draft text, so mPreStr stays null.
     */
    public static final void lanuch(Activity activity){
        Intent i = new Intent(activity, MsgStyleSettingsActivity.class);
        activity.startActivityForResult(i, 1);
        activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * The literal key matches PRE_STR_KEY, which onCreate reads back as the draft to preload.
     * Starting from the fragment sends the result to that fragment.
     */
    public static final void lanuch(Fragment fragment,String preStr){
        Intent i = new Intent(fragment.getActivity(), MsgStyleSettingsActivity.class);
        i.putExtra("pre_str", preStr);
        fragment.startActivityForResult(i, 1);
        fragment.getActivity().overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private RelativeLayout mContextView;
    private DisplayMetrics dm = null;
    private LayoutInflater mLayoutInflater;
    private TextView curSelTxtColorView = null;
    private TextView curSelFrameColorView = null;
    private FrameColorEnum selFrameColorEnum = null;
    private FramePicEnum selFramePicEnum = null;

    private MsgStyleChangedListener mMsgStyleChangedListener = null;

    private View mTalkStyleBottomView = null;
    private DxTextView3 mStyleDxTextView = null;
    private View mStyleSampleAreaSv = null;
    private ImageLoader mImageLoader = null;
    private DEditText mChatTableEt = null;
    private Activity mActivity = null;
    /**
     * Holds the frame picture thumbnails decoded in initView so that onDestroy can recycle them.
     */
    private Stack<Bitmap> mBottomBitmapList = new Stack<Bitmap>();
    private View mBackBtn = null;
    /**
     * Static, so every instance in the process shares one model. Once loaded, getMsgStyleModel
     * returns it without reading the file again, and edits made here stay in memory even if a file
     * write fails.
     */
    private static MsgStyleModel mMsgStyle = null;
    private Socket mSocket = null;
    private IOSocketManager mSocketManager = null;
    private CheckBox mExtBtn = null;
    private String mPreStr = null;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Taken in initView after the first layout, and used by onImeBack to restore the bottom panel
     * once onImeOpen has collapsed it to 0.
     */
    private int mTalkStyleBottomViewHeight = 0;

    /**
     * Returns the cached model if there is one. Otherwise it deserializes it from the private file
     * "msg_style_config", and any read error, such as a missing file or an incompatible class, is
     * swallowed. If nothing was loaded, it falls back to defaults: white relief text, SMALL size
     * and the PIC_1 frame in white.
     */
    public static final MsgStyleModel getMsgStyleModel(Context c){
        if(mMsgStyle != null){
            return mMsgStyle;
        }
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = c.openFileInput("msg_style_config");
            ois = new ObjectInputStream(fis);
            mMsgStyle = (MsgStyleModel)ois.readObject();
            ois.close();
            fis.close();
        } catch (IOException | ClassNotFoundException e) {
        } catch(Exception e){}

        // Reached on first use, or whenever the file could not be read or deserialized.
        if(mMsgStyle == null){
            mMsgStyle = new MsgStyleModel();
            mMsgStyle.setTxtColor(FrameColorEnum.COLOR_WHITE_REL.getColor16());
            mMsgStyle.setTxtSizeType(FrameTxtSizeTypeEnum.SMALL);
            mMsgStyle.setFrameStyle(FramePicEnum.PIC_1.findFrameStyle(FrameColorEnum.COLOR_WHITE));
        }

        return mMsgStyle;
    }
    // 点击图片设置边框样式
    private View.OnClickListener framePicSetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the FramePicEnum that initView attached to each thumbnail. It is stored
            // before the null check, so a picture picked before any frame color is remembered for
            // later.
            selFramePicEnum = (FramePicEnum)v.getTag();

            // A frame style needs both a picture and a color. frameColorSetListener applies the
            // remembered picture once a color arrives.
            if(selFramePicEnum == null || selFrameColorEnum == null)
                return;

            // 修改预览文字
            mMsgStyle.setTxtSizeType(FrameTxtSizeTypeEnum.LARGE);
            // Choosing a picture always forces LARGE bold text in the preview. This overrides
            // whatever size onCheckedChanged applied earlier.
            mStyleDxTextView.setTextSize(mMsgStyle.getTxtSizeType().getSize(dm.density));
            mStyleDxTextView.setTextBold(true);

            frameStyleChanged(selFramePicEnum.findFrameStyle(selFrameColorEnum));
        }
    };

    private View.OnClickListener txtColorSetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The two-level tag lookup: the clicked view is the transparent click target, its tag
            // is the letter TextView, and that letter's tag is its FrameColorEnum.
            TextView view = (TextView)v.getTag();
            FrameColorEnum color = (FrameColorEnum)view.getTag();
            // Clears the previous selection by removing its circle and returning its letter to its
            // own color. Without this, two swatches would look selected at once.
            if(curSelTxtColorView != null){
                curSelTxtColorView.setBackgroundDrawable(null);
                TextView ctv = (TextView)curSelTxtColorView.getTag();
                ctv.setTextColor(((FrameColorEnum)ctv.getTag()).getColor());
            }
            curSelTxtColorView = (TextView)v;
            view.setTextColor(Color.WHITE);
            // Marks the selection with a filled circle the width of the clicked view, drawn behind
            // the letter, which was turned white on the line above.
            setCircleColorBg(v,color.getColor(),v.getWidth());
            mStyleDxTextView.setTextColor(color.getColor());

            if(mMsgStyleChangedListener != null)
                mMsgStyleChangedListener.onTxtColorChanged(color.getColor16());

            mMsgStyle.setTxtColor(color.getColor16());
            // Text color changes are saved here directly, because they do not go through
            // frameStyleChanged.
            saveMsgStyleConfig(mMsgStyle);
        }
    };

    private View.OnClickListener frameColorSetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
                // The selected frame color swatch is shown at full scale and all others at half
                // scale. The old one is shrunk before the new one is enlarged.
                if(curSelFrameColorView != null){
                    curSelFrameColorView.setScaleX(0.5f);
                    curSelFrameColorView.setScaleY(0.5f);
                }
                curSelFrameColorView = (TextView)v;
                curSelFrameColorView.setScaleX(1.0f);
                curSelFrameColorView.setScaleY(1.0f);

                selFrameColorEnum = (FrameColorEnum)v.getTag();
                // If no picture has been chosen yet, the color is only recorded. This is the case
                // on the first click from initView, and a later picture click then applies both.
                if(selFramePicEnum == null || selFrameColorEnum == null)
                    return;

                FrameColorEnum color;
                // Text color follows the frame color: a yellow frame gets black relief text, and
                // every other frame color gets white relief text. The model change is written to
                // disk by saveMsgStyleConfig inside frameStyleChanged.
                if(selFrameColorEnum != FrameColorEnum.COLOR_YELLOW){
                    color = FrameColorEnum.COLOR_WHITE_REL;
                    mStyleDxTextView.setTextColor(color.getColor());
                    if(mMsgStyleChangedListener != null)
                        mMsgStyleChangedListener.onTxtColorChanged(color.getColor16());

                    mMsgStyle.setTxtColor(color.getColor16());
                }else{
                    color = FrameColorEnum.COLOR_BLACK_REL;
                    mStyleDxTextView.setTextColor(color.getColor());
                    if(mMsgStyleChangedListener != null)
                        mMsgStyleChangedListener.onTxtColorChanged(color.getColor16());

                    mMsgStyle.setTxtColor(color.getColor16());
                }
                frameStyleChanged(selFramePicEnum.findFrameStyle(selFrameColorEnum));
        }
    };

    /**
     * 设置外部单聊消息样式改变监听器
     * @param l 监听器
     */
    public void setMsgStyleChangedListener(MsgStyleChangedListener l){
        // Only the text color and frame listeners and frameStyleChanged read this listener, and a
        // null value turns notifications off.
        mMsgStyleChangedListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mImageLoader = ImageLoader.getInstance();
        // Loads the style before any view work so that initView and the listeners can use
        // mMsgStyle without a null check.
        getMsgStyleModel(this);
        dm = getResources().getDisplayMetrics();

        mLayoutInflater = LayoutInflater.from(this);
        mContextView = (RelativeLayout) mLayoutInflater.inflate(R.layout.talk_msg_style_settings_layout, null, false);
        setContentView(mContextView);

        Intent i = getIntent();
        if(i != null && i.hasExtra(PRE_STR_KEY)){
            mPreStr = i.getStringExtra(PRE_STR_KEY);
        }

        // initView divides measured layout widths and heights, which are still 0 before layout.
        // Removing the listener first makes initView run only once, even though global layout
        // fires repeatedly.
        mContextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mContextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                initView();
            }
        });

        mSocketManager = IOSocketManager.getInstance();
        mSocket = mSocketManager.getSocket();

        // The response handler only logs. It ignores calls with fewer than two arguments and
        // treats a null first argument as success.
        setSocketListener("update_msg_container_resp", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if(args == null || args.length < 2)
                    return;

                MATLog.d("","save style over"+((args[0] == null)? " success!!":" fail!!"));
            }
        });
    }

    /**
     * A null listener removes every handler for the event. onDestroy uses this to detach the
     * handler registered in onCreate.
     */
    private void setSocketListener(String event, Emitter.Listener l){
        if(l == null){
            mSocket.off(event);
            return;
        }
        mSocket.on(event, l);
    }

    private void initView(){
        mTalkStyleBottomView = mContextView.findViewById(R.id.talk_style_settings_bottom);
        // Recorded now, while the keyboard is closed, because onImeOpen later sets this panel's
        // height to 0.
        mTalkStyleBottomViewHeight = mTalkStyleBottomView.getHeight();
        // 预览区
        mStyleDxTextView = (DxTextView3)mContextView.findViewById(R.id.message_style_tv);
        mStyleSampleAreaSv = mContextView.findViewById(R.id.message_style_sample_sv);
        View tempView = mContextView.findViewById(R.id.message_style_sample_area);
        // Makes the preview area at least as tall as its scroll view, so a short message still
        // fills the visible sample area.
        tempView.setMinimumHeight(mStyleSampleAreaSv.getHeight());

        // 返回键
        mBackBtn = mContextView.findViewById(R.id.back);
        mBackBtn.setOnClickListener(this);

        // 输入区
        mChatTableEt = (DEditText)mContextView.findViewById(R.id.chat_table_et);
        mChatTableEt.setImeEventListener(this);
        mContextView.findViewById(R.id.chat_table_send).setOnClickListener(this);
        mChatTableEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The watcher can fire before the preview view exists. Each edit reapplies the
                // current frame's text padding and re-renders the whole text.
                if(mStyleDxTextView == null || s == null)
                    return;
                DRect padding = mMsgStyle.getFrameStyle().getPicEnum().getTextPadding();
                mStyleDxTextView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                mStyleDxTextView.setUrlText(MsgStyleSettingsActivity.this, s.toString());
                mStyleDxTextView.invalidate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The checkbox mirrors keyboard state. Checking it focuses the input and opens the
        // keyboard, and unchecking it closes the keyboard and drops focus. onImeBack and onImeOpen
        // set it to keep it in step.
        mExtBtn = (CheckBox)mContextView.findViewById(R.id.ext_btn_bg);
        mExtBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mChatTableEt.requestFocus();
                    openSoftKeyboard();
                }else{
                    closeSoftKeyboard();
                    mChatTableEt.clearFocus();
                }
            }
        });

        // 文字大小选择
        RadioGroup txtSizeChose = (RadioGroup)mContextView.findViewById(R.id.msg_txt_size_chose);
        // The listener is attached even though the group is hidden next. The check() calls below
        // still reach onCheckedChanged, so the saved size is applied to the preview and saved
        // again.
        txtSizeChose.setOnCheckedChangeListener(this);
        txtSizeChose = (RadioGroup)mContextView.findViewById(R.id.msg_txt_size_chose);
        txtSizeChose.setVisibility(View.GONE);

        if(mMsgStyle != null) {
            mStyleDxTextView.setTextColor(Color.parseColor(mMsgStyle.getTxtColor()));
            // The frame image is cut into three bands spanning x=0 to the repeat rect's right
            // edge: top, repeat and bottom. For example, with a repeat rect of (0,20,100,60) on a
            // 100x90 image, the top band is (0,0,100,20) and the bottom band is (0,60,100,90).
            mImageLoader.loadImage("assets://"+mMsgStyle.getFrameStyle().getImagePath(), ImageLoadUtil.talkBubbleOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        Rect mrepeatRect = mMsgStyle.getFrameStyle().getRepeatRect().toRect();
                        Rect npatchRect = new Rect(0, 0, mrepeatRect.right, mrepeatRect.top);
                        Rect fpatchRect = new Rect(0, mrepeatRect.bottom, mrepeatRect.right, loadedImage.getHeight());
                        mStyleDxTextView.setBackgroundImage(loadedImage, false);
                        mStyleDxTextView.setRepeatRect(npatchRect, mrepeatRect, fpatchRect);

                        // The draft text is set 50 ms after the background image is in place.
                        // Setting it fires the TextWatcher, and the preview is then rendered again
                        // directly with the padding.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mChatTableEt.setText(mPreStr);
                                DRect padding = mMsgStyle.getFrameStyle().getPicEnum().getTextPadding();
                                mStyleDxTextView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                                mStyleDxTextView.setUrlText(MsgStyleSettingsActivity.this, mPreStr);
                            }
                        },50);
                    }
                }
            });

            switch(mMsgStyle.getTxtSizeType()){
                case SMALL:
                    txtSizeChose.check(R.id.txt_size_set_small);
                    break;
                case MIDDLE:
                    txtSizeChose.check(R.id.txt_size_set_middle);
                    break;
                case LARGE:
                    txtSizeChose.check(R.id.txt_size_set_large);
                    break;
                default:
                    break;
            }
        }

        // 字体颜色设置
        FrameColorEnum[] frameColorEnum = FrameColorEnum.values();
        if(frameColorEnum != null){
            // 字体颜色
            LinearLayout setTxtColorLayout = (LinearLayout)mContextView.findViewById(R.id.set_txt_color_layout);
            // The width is split evenly across all color values, less 2 px each. For example, 700
            // px and 7 colors give 98 px cells. The height is the full layout height.
            int defW = setTxtColorLayout.getWidth()/frameColorEnum.length-2,height = setTxtColorLayout.getHeight();

            for(FrameColorEnum colorEnum : frameColorEnum){
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(defW,height);
                RelativeLayout grid = new RelativeLayout(mActivity);
                setTxtColorLayout.addView(grid,lp);
                // The whole text color row is hidden, but its swatches are still built and the
                // saved color is still clicked below.
                setTxtColorLayout.setVisibility(View.GONE);

                TextView strokeTxtColor = null;
                TextView inView = new TextView(mActivity);
                inView.setOnClickListener(txtColorSetListener);
                // Only white gets an extra letter drawn as a black stroke outline. It is added
                // beneath the filled letter, so a white "A" stays visible on a light background.
                if(FrameColorEnum.COLOR_WHITE.getColor() == colorEnum.getColor()){
                    strokeTxtColor = new TextView(mActivity);
                }
                TextView tv = new TextView(mActivity);
                inView.setTag(tv);
                tv.setTag(colorEnum);
                tv.setText("A");
                MATHelper.setBoldText(tv);
                tv.setTextColor(colorEnum.getColor());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                tv.setGravity(Gravity.CENTER);
                // Each swatch is a square whose side is the smaller of the cell width and height.
                // For example, 98x60 gives 60x60.
                int w = (defW > height) ? height : defW;
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w,w);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                tv.setLayoutParams(rlp);
                // The click target is added first and the letters on top of it.
                // txtColorSetListener reaches the letter through the target's tag, not through the
                // layout.
                grid.addView(inView, rlp);
                // 文字描边
                if(strokeTxtColor != null) {
                    strokeTxtColor.setText("A");
                    MATHelper.setBoldText(strokeTxtColor);
                    strokeTxtColor.getPaint().setStrokeWidth(4);
                    strokeTxtColor.getPaint().setStyle(Paint.Style.STROKE);
                    strokeTxtColor.setTextColor(Color.parseColor("#000000"));
                    strokeTxtColor.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    strokeTxtColor.setGravity(Gravity.CENTER);
                    strokeTxtColor.setLayoutParams(rlp);
                    grid.addView(strokeTxtColor);
                }
                grid.addView(tv);

                // The saved text color is clicked 50 ms later, so it runs after initView finishes
                // the synchronous frame color and frame picture clicks below.
                if(mMsgStyle != null && mMsgStyle.getTxtColor().equalsIgnoreCase(colorEnum.getColor16())){
                    inView.postDelayed(new MRunnable<TextView>(inView){
                        @Override
                        public void mrun(TextView view) {
                            if (view != null) {
                                view.performClick();
                            }
                        }
                    },50);
                }
            }
        }

        // 边框颜色设置
        if(frameColorEnum != null){
            LinearLayout setFrameColorLayout = (LinearLayout)mContextView.findViewById(R.id.set_msg_frame_color_layout);
            // There is no 2 px reduction here, so frame cells are slightly wider than text color
            // cells for the same layout width.
            int defW = setFrameColorLayout.getWidth()/frameColorEnum.length,
                    height = setFrameColorLayout.getHeight();
            setFrameColorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            for(FrameColorEnum colorEnum : frameColorEnum){
                // The loop stops at the first relief constant, so only the enum values declared
                // before it get frame swatches.
                if(FrameColorEnum.COLOR_BLACK_REL == colorEnum || FrameColorEnum.COLOR_WHITE_REL == colorEnum)
                    break;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(defW,height);
                RelativeLayout grid = new RelativeLayout(mActivity);
                setFrameColorLayout.addView(grid,lp);

                TextView gridView = new TextView(mActivity);
                gridView.setTag(colorEnum);
                gridView.setOnClickListener(frameColorSetListener);
                int w = (defW > height) ? height : defW;
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w,w);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                gridView.setScaleX(0.5f);
                gridView.setScaleY(0.5f);
                // Four frame colors are shown with a different display color than the color value
                // they carry. All other colors use their own value.
                if(colorEnum.getColor16().equals("#fcf504")){
                    setCircleColorBg(gridView,Color.parseColor("#FEE026"),w);
                }else if(colorEnum.getColor16().equals("#f7623b")){
                    setCircleColorBg(gridView,Color.parseColor("#FD9518"),w);
                }else if(colorEnum.getColor16().equals("#66dbfd")){
                    setCircleColorBg(gridView,Color.parseColor("#73ADFF"),w);
                }else if(colorEnum.getColor16().equals("#71d00e")){
                    setCircleColorBg(gridView,Color.parseColor("#84F4B5"),w);
                }else{
                    setCircleColorBg(gridView,colorEnum.getColor(),w);
                }
                gridView.setPadding(4,4,4,4);

                if(colorEnum != FrameColorEnum.COLOR_BLACK_REL && colorEnum != FrameColorEnum.COLOR_WHITE_REL){
                    rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    grid.addView(gridView,rlp);
                }

                // This click runs synchronously. It sets selFrameColorEnum and scales the swatch,
                // but it applies nothing yet because the picture loop below has not run.
                if(mMsgStyle != null && mMsgStyle.getFrameStyle().getColorEnum() == colorEnum){
                    gridView.performClick();
                }
            }
        }

        // 边框图片
        FramePicEnum[] framePicEnum = FramePicEnum.values();
        if(framePicEnum != null) {
            LinearLayout setFramePicLayout = (LinearLayout) mContextView.findViewById(R.id.set_msg_frame_pic_layout);
            // 正方形
            int height = setFramePicLayout.getHeight();
            for (FramePicEnum picEnum : framePicEnum) {
                ImageView view = new ImageView(mActivity);
                // The asset name has "ffffff" replaced with "white2" for the thumbnail. Each
                // decoded bitmap is kept on the stack so it can be recycled later.
                Bitmap temp = MATBitmapFactory.getBitmapFromAssets(mActivity, picEnum.resName.replace("ffffff","white2"),2, Bitmap.Config.ARGB_4444);
                view.setImageBitmap(temp);
                mBottomBitmapList.add(temp);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
                lp.leftMargin = 10;
                view.setTag(picEnum);
                setFramePicLayout.addView(view, lp);
                view.setOnClickListener(framePicSetListener);
                // The frame color was already recorded by the color loop, so this click applies
                // the saved frame style in full. It also forces LARGE bold text.
                if (mMsgStyle != null && mMsgStyle.getFrameStyle().getPicEnum() == picEnum) {
                    view.performClick();
                }
            }
        }
    }

    /**
     * The image loads asynchronously. The listener notification, the model update and the save all
     * happen right away, before the new background is shown. A null style changes nothing.
     */
    private void frameStyleChanged(final FrameStyle fs){
        if(fs != null) {
            mImageLoader.loadImage("assets://"+fs.getImagePath(), ImageLoadUtil.talkBubbleOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if(loadedImage == null || loadedImage.isRecycled())
                        return;
                    Rect mrepeatRect = fs.getRepeatRect().toRect();
                    Rect npatchRect = new Rect(0, 0, mrepeatRect.right, mrepeatRect.top);
                    // Uses the same three-band split as the initial load in initView, here from
                    // the new style's repeat rect.
                    Rect fpatchRect = new Rect(0, mrepeatRect.bottom, mrepeatRect.right, loadedImage.getHeight());
                    mStyleDxTextView.setRepeatRect(npatchRect, mrepeatRect, fpatchRect);
                    mStyleDxTextView.setBackgroundImage(loadedImage,false);
                }
            });

            if(mMsgStyleChangedListener != null && fs != null)
                mMsgStyleChangedListener.onFrameChanged(fs);

            mMsgStyle.setFrameStyle(fs);
            saveMsgStyleConfig(mMsgStyle);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unknown ids leave the size unchanged, but the preview is still re-rendered and the model
        // saved.
        switch(checkedId){
            case R.id.txt_size_set_small:
                mMsgStyle.setTxtSizeType(FrameTxtSizeTypeEnum.SMALL);
                break;
            case R.id.txt_size_set_middle:
                mMsgStyle.setTxtSizeType(FrameTxtSizeTypeEnum.MIDDLE);
                break;
            case R.id.txt_size_set_large:
                mMsgStyle.setTxtSizeType(FrameTxtSizeTypeEnum.LARGE);
                break;
            default:
                break;
        }
        // Reapplies padding and re-sets the preview's current text so it is laid out again at the
        // new size.
        mStyleDxTextView.setTextSize(mMsgStyle.getTxtSizeType().getSize(dm.density));
        DRect padding = mMsgStyle.getFrameStyle().getPicEnum().getTextPadding();
        mStyleDxTextView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        mStyleDxTextView.setUrlText(this,mStyleDxTextView.getText().toString());
        saveMsgStyleConfig(mMsgStyle);
    }

    /**
     * Gives the view a w by w circle anchored at its top-left corner, whatever the view's own
     * size.
     */
    private void setCircleColorBg(View view,int color,int w){
        ShapeDrawable temp = new ShapeDrawable(new CircleShape(color,new RectF(0,0,w,w)));
        view.setBackgroundDrawable(temp);
    }

    /**
     * Ignores the rectangle RectShape is given and draws a full 360-degree filled arc in the fixed
     * rect from the constructor, using the stored color.
     */
    public class CircleShape extends RectShape{
        private RectF size;
        private int color;

        public CircleShape(int color,RectF size){
            this.color = color;
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            paint.setAntiAlias(true);
            canvas.drawColor(Color.TRANSPARENT);
            RectF rf = size;
            paint.setColor(color);
            paint.setFakeBoldText(true);
            canvas.drawArc(rf,0,360,true,paint);
        }
    }

    /**
     * Each call starts a new thread that serializes the model to the private file. saveStyle2Sever
     * then runs on that same thread, whether or not the write succeeded.
     */
    private void saveMsgStyleConfig(final MsgStyleModel msm){
        // 保存本地
        new Thread(){
            public void run(){
                try {
                    FileOutputStream fos = mActivity.openFileOutput("msg_style_config", Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(msm);
                    oos.flush();
                    fos.flush();
                    oos.close();
                    fos.close();
                } catch (IOException ios) {
                    MATLog.e("", "saveMsgStyleConfig exception:" + ios.getMessage());
                }
                saveStyle2Sever(msm);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();

        // Send is rejected with a toast when the trimmed text is empty. Otherwise the untrimmed
        // text is returned with the model.
        if(R.id.chat_table_send == v.getId()){
            String sendMsg = mChatTableEt.getText().toString().trim();
            if(sendMsg.isEmpty()){
                Toast.makeText(mActivity, "mssage is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            i.putExtra(MSG_STR_KEY,mChatTableEt.getText().toString());
            Bundle bundle = new Bundle();
            bundle.putSerializable(MSG_STYLE_MODEL,mMsgStyle);
            i.putExtras(bundle);
        }else if(R.id.back == v.getId()){
            // Back returns the current draft under PRE_STR_KEY together with the model, so the
            // caller can restore the unsent text.
            i.putExtra(PRE_STR_KEY,mChatTableEt.getText().toString());
            Bundle bundle = new Bundle();
            bundle.putSerializable(MSG_STYLE_MODEL,mMsgStyle);
            i.putExtras(bundle);
        }

        // Only the send and back views use this handler, and both fill the intent before the
        // shared result code is set.
        setResult(MSG_STYLE_SETTING_DONE, i);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean out = false;
        if(KeyEvent.KEYCODE_BACK == keyCode){
            // The hardware back key goes through the back button's click, so it returns the same
            // result as tapping back.
            mBackBtn.performClick();
            out = true;
        }else{
            out = super.onKeyDown(keyCode, event);
        }
        return out;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the socket handler registered in onCreate, so it does not outlive this
        // activity.
        setSocketListener("update_msg_container_resp", null);

        if(mBottomBitmapList == null || mBottomBitmapList.size() < 1)
            return;

        // The size check above ensures the first pop finds an element. The loop then empties the
        // stack and recycles each thumbnail that is not already recycled.
        do{
            Bitmap temp = mBottomBitmapList.pop();
            if(temp != null && !temp.isRecycled()){
                temp.recycle();
            }
        }while(mBottomBitmapList.size()>= 1);
    }

    /**
     * 组装向服务器保存样式的参数
     * @param msm
     */
    private void saveStyle2Sever(MsgStyleModel msm){
        // Reads the frame type, lowercased text color, size type and lowercased frame color from
        // the model. Any exception, such as a missing frame style, is swallowed.
        JSONObject para = new JSONObject();
        try {
            para.put("border_type",msm.getFrameStyle().getPicEnum().getPicType());
            para.put("font_color",msm.getTxtColor().toLowerCase());
            para.put("font_size",msm.getTxtSizeType().getSizeType());
            para.put("bg_color",msm.getFrameStyle().getColorEnum().getColor16().toLowerCase());
        }catch(JSONException je){

        }catch(Exception e){}
    }

    @Override
    public void onImeBack(DEditText det, String text) {
        // Unchecking the checkbox fires its listener, which hides the keyboard and clears focus
        // from the input.
        mExtBtn.setChecked(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a 20 ms delay, the bottom panel gets back the height recorded in initView.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mTalkStyleBottomView.getLayoutParams();
                lp.height = mTalkStyleBottomViewHeight;
                mTalkStyleBottomView.setLayoutParams(lp);
            }
        },20);
    }

    @Override
    public void onImeOpen() {
        // Checking the checkbox fires its listener only if it was unchecked. The bottom panel is
        // then collapsed to height 0 after 20 ms.
        mExtBtn.setChecked(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mTalkStyleBottomView.getLayoutParams();
                lp.height = 0;
                mTalkStyleBottomView.setLayoutParams(lp);
            }
        },20);
    }

    // 打开软键盘
    private void openSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown, so this
        // opens it only when it is closed.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    // 关闭软键盘
    private void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the input field's window token, so it must run after initView has found
        // mChatTableEt.
        imm.hideSoftInputFromWindow(mChatTableEt.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 消息样式监听器
     */
    public interface MsgStyleChangedListener{
        /**
         * 边框样式改变时的回调方法
         * @param fs
         */
        void onFrameChanged(FrameStyle fs);

        /**
         * 字体颜色改变
         * @param txtColor
         */
        void onTxtColorChanged(String txtColor);
    }
}
