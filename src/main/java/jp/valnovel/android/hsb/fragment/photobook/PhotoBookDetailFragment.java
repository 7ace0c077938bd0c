/*
 * Shows one photobook photo at a time, fetched by id through PhotobookDetailLoader, and lets the
 * user pan, pinch-zoom, double-tap zoom and swipe between photos, tap to hide or show the title
 * and buttons, like the photo or open its comments. The first successful detail reply also
 * supplies the ordered id list that swiping walks through. Replies are cached in photoDataMap, so
 * revisiting an id needs no request. The state shared by swiping, liking and reply handling is
 * mPhotobook_id, currentIndex and photobookDetail. The touch listener is installed only after the
 * first bitmap arrives, because the matrix checks read imageBitmap and viewSize.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.dto.PhotoBookItemDetail;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.response.PhotoBookDetailResponse;
import jp.valnovel.android.hsb.response.PraiseResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactory;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactoryInterface;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.PhotobookDetailLoader;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.HSBImageSwitcher;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATPopupWindow;
import jp.valnovel.android.hsb.view.PurchaseTipPopupView;
import jp.valnovel.android.hsb.view.PurchaseView;
import jp.valnovel.android.hsb.view.TitleBarView;

public class PhotoBookDetailFragment extends BaseFragment implements
		View.OnClickListener {
	BaseActivity mActivity = null;
	View mContextView = null;
	LayoutInflater mLayoutInflater = null;
	HSBImageSwitcher imageSwitcher;
	DTextView likeNumTextView;
	DTextView commentNumTextView;
	ImageButton likeImageView;
	ImageButton commentiImageView;
	LinearLayout buttonsLayout;// 包括喜欢数，评论数和按钮
	FrameLayout mainView;//fragment主框架
	private View popupBg;//背景
	private MATPopupWindow popupWindow = null;
	RelativeLayout imageLayout;//图片区域（适应键盘）
	private int defaultHeight;//键盘默认高度
	
	TitleBarView titleBar;
	
	String imgURL = null;
	PhotoBookItemDetail photobookDetail;
	/**
	 * Cache of detail replies keyed by photobook id. nextImage and previousImage read from it
	 * before sending a request, and likeIt updates the cached entry for the liked id.
	 */
	Map<Integer, PhotoBookItemDetail> photoDataMap = new HashMap<Integer, PhotoBookItemDetail>();
	private Bitmap imageBitmap = null;
	
	private PlayerSkinFactoryInterface skinFactory = null;

	int mPhotobook_id;
	private ArrayList<Integer> photobook_ids = null;
	/**
	 * Position of mPhotobook_id inside photobook_ids. It stays -1 until a reply whose id list
	 * contains that id has been parsed.
	 */
	private int currentIndex = -1;
	/**
	 * Receives detail replies from sendRequest. A non-empty reply is parsed and shown with no
	 * switch animation. The null anim is what the first load and the reload after the comment
	 * screen pass on.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MATConfig.MSG_SUCCESS:
				if(msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())){
					parseResult(msg.obj.toString());
					if(photobookDetail != null){
						inflateData(null);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	//touch屏幕需要用到的变量
	protected int mode = 0;//0静止状态，1拖拽状态，2缩放状态
	protected float dragX = 0;//图片拖到边缘时的x坐标
	protected PointF point;//按下时的位置
	protected Matrix matrix = new Matrix();
	protected Matrix startmatrix = new Matrix();
	protected float distance;//触点间距离
	protected Point viewSize = new Point();//显示框尺寸
	
	//窗口可见区域
	protected Rect frame;
	//单击屏幕 显示/隐藏其他view
	protected boolean isShowInfo = true;
	
	private boolean isFirstPicLoaded = false;
	
	//双击
	private long lastTouchTime = System.currentTimeMillis();
	private PointF lastPoint = new PointF();
	private Handler checkDoubleClickHandler = new Handler();
	private boolean isDoubleClick = false;
	/**
	 * Runs 400 ms after a single tap. This is longer than the 300 ms double-tap window, so a
	 * second tap can set isDoubleClick first. In that case the task only clears the flag and
	 * returns, and the title and buttons are not toggled.
	 */
	private Runnable doubleClickTask = new Runnable() {
		@Override
		public void run() {
			if(isDoubleClick){
				isDoubleClick = false;
				return;
			}
			if(isShowInfo){
				// This expression yields false when isShowInfo is true, so this branch hides the
				// views and marks them hidden. The else branch does the reverse.
				isShowInfo = !isShowInfo ? true : false;
				buttonsLayout.setVisibility(View.INVISIBLE);
				titleBar.setVisibility(View.INVISIBLE);
			}else{
				isShowInfo = isShowInfo ? false : true;
				buttonsLayout.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Turns touches into the one-finger drag (mode 1) and the two-finger pinch (mode 2). Each
	 * gesture is rebuilt from startmatrix, so the moves within a gesture do not add up.
	 */
	private View.OnTouchListener touchListener_select = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
				if(imageSwitcher.hasPicShowing()){
					((ImageView)imageSwitcher.getChildAt(0)).setScaleType(ImageView.ScaleType.MATRIX);
				}
				mode = 1;
				dragX = 0;
				point = new PointF(event.getX(), event.getY());
				startmatrix.set(imageSwitcher.getImageMatrix());
				matrix.set(startmatrix);
				MATLog.d(Valnovel_Test_P2.TAG, "matrix=" + matrix.toString());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(imageSwitcher.hasPicShowing()){
					// mode becomes the pointer count. With three or more fingers, ACTION_MOVE
					// matches no case and the image stays still.
					mode = event.getPointerCount();
					if(2 == mode){
						startmatrix.set(imageSwitcher.getImageMatrix());
						distance = getdistance(event);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				switch(mode){
				case 1:
					matrix.set(startmatrix);
					matrix.postTranslate(event.getX() - point.x, event.getY() - point.y);
					break;
				case 2: 
					float dis = getdistance(event);
					// The zoom is the ratio of the current finger gap to the gap at the second
					// touch. For example, 200 px growing to 300 px gives a scale of 1.5 about the
					// midpoint. Gaps of 10 px or less are ignored so that the ratio cannot blow
					// up.
					float scale = dis/distance;
					if(distance > 10 && getdistance(event) > 10){
						PointF mid = getmid(event);
						matrix.set(startmatrix);
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
					break;
				default:
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				long curTime = System.currentTimeMillis();
				double clickDistance = Math.sqrt(Math.pow(point.x - event.getX(), 2) + Math.pow(point.y - event.getY(), 2));
				// A single-finger release within 20 px of the press counts as a tap. Anything
				// further is treated as a drag.
				if(mode == 1 && clickDistance < 20){
					if((curTime - lastTouchTime <= 300) && 
						(Math.sqrt(Math.pow(lastPoint.x - event.getX(), 2) + Math.pow(lastPoint.y - event.getY(), 2)) < 20)){
						isDoubleClick = true;
						// Zooms in 1.5x about the tap. curTime is set to 0, which makes
						// lastTouchTime 0, so a third quick tap starts a new pair instead of
						// zooming again.
						matrix.postScale(1.5f, 1.5f, event.getX(), event.getY());
						curTime = 0;
					}else{
						checkDoubleClickHandler.removeCallbacks(doubleClickTask); 
						checkDoubleClickHandler.postDelayed(doubleClickTask, 400);
					}
					lastTouchTime = curTime;
					lastPoint.x = event.getX();
					lastPoint.y = event.getY();
				}else{
					if(mode == 1){//单击后拖拽
						// dragX is non-zero only once matrixCorrect has pushed the image back
						// during this drag. A swipe needs the finger to travel more than a quarter
						// of the visible frame width past that point. On a 1080 px wide frame that
						// is 270 px. Moving left shows the next photo and moving right the
						// previous one.
						if(dragX != 0 && (Math.abs(dragX - event.getX()) > (frame.right - frame.left)/4)){
							if(dragX > event.getX()){
								nextImage();
							}else if(dragX < event.getX()){
								previousImage();
							}
						}
					}
				}
				mode = 0;
				break;
			default:
				break;
			}
			// On every event except the press, the matrix is applied only when its scale is within
			// limits, and only after it has been pulled back into bounds. A rejected scale leaves
			// the view showing its last applied matrix. The first event whose correction reports
			// outScreen records dragX.
			if((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN &&
				matrixCheckScale(viewSize.x, viewSize.y)){
				boolean outScreen = matrixCorrect(viewSize.x, viewSize.y);
				imageSwitcher.setImageMatrix(matrix);
				if(dragX == 0 && outScreen){
					dragX = event.getX();
				}
			}
			return true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		title_res_id = R.string.photo_book_title;
		skinFactory = PlayerSkinFactory.getSkin();
		
		// The visible frame is measured once here and is used only for the swipe threshold.
		frame = new Rect(); 
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
		// The fragment must be created with a "photobook_id" integer argument.
		mPhotobook_id = getArguments().getInt("photobook_id");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = LayoutInflater.from(mActivity);
		// This view is inflated without a parent and returned to the framework. Then the dimming
		// layer is added, the keyboard-height listener is registered, the views are bound and the
		// first detail request is sent, in that order.
		mContextView = mLayoutInflater.inflate(
				R.layout.photobook_detail_fragment_layout, null, false);
		addPopupBg();
		getSoftKeyboardDefaultHeight();
		init();
		sendRequest(getUserTokenInfo() + "&artist_id="
				+ MATConfig.ARTIST_ID + "&photobook_id="
				+ mPhotobook_id);
		
		return mContextView;
	}
	
	/**
	 * 添加半透明背景
	 */
	private void addPopupBg() {
		// Dimming layer placed over the activity's top layout, not inside this fragment. It stays
		// GONE until a popup opens, and onDestroyView removes it again.
		popupBg = new View(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		popupBg.setLayoutParams(lp);
		popupBg.setVisibility(View.GONE);
		// The alpha byte b0 makes the black about 69% opaque.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupBg.setBackgroundDrawable(dw);
		((FrameLayout) activity.findViewById(R.id.main_activity_top_layout)).addView(popupBg);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((FrameLayout) activity.findViewById(R.id.main_activity_top_layout)).removeView(popupBg);
	}
	
	@Override
	public void onDestroy() {
	    ((MainActivity)mActivity).setTitleVisibility(true);
		super.onDestroy();
	}

	private void init() {
		likeImageView = (ImageButton) mContextView.findViewById(R.id.img_like);
		commentiImageView = (ImageButton) mContextView
				.findViewById(R.id.img_comment);
		likeNumTextView = (DTextView) mContextView
				.findViewById(R.id.text_like_number);
		commentNumTextView = (DTextView) mContextView
				.findViewById(R.id.text_comment_number);
		imageSwitcher = (HSBImageSwitcher) mContextView.findViewById(R.id.photobook_detail_img);
		mainView = (FrameLayout) mContextView.findViewById(R.id.photobook_detail_main);
		imageLayout = (RelativeLayout) mContextView.findViewById(R.id.photobook_image_area);
		buttonsLayout = (LinearLayout) mContextView.findViewById(R.id.photobook_detail_buttons);
		titleBar = (TitleBarView) mContextView.findViewById(R.id.title_bar);
		
		commentiImageView.setImageResource(R.drawable.comment_icon);
		likeImageView.setImageResource(skinFactory.getPhotoBookPraiseBefore());
		titleBar.setTitle(R.string.photo_book_title);
		// The activity's title is hidden while this fragment's TitleBarView is in use.
		titleBar.modifyBackKeyResource(true);
		((MainActivity)mActivity).setTitleVisibility(false);
		likeImageView.setOnClickListener(this);
		commentiImageView.setOnClickListener(this);
		buttonsLayout.setOnClickListener(this);
		titleBar.setOnClickListener(this);
	}

	/**
	 * 限制缩放比例
	 * @param widthScreen
	 * @param heightScreen
	 * @return 当前矩阵是否在允许的缩放范围内
	 */	
	private boolean matrixCheckScale(int widthScreen, int heightScreen){
		// Maps the bitmap's corners (0,0), (w,0) and (0,h) through the matrix to get its on-screen
		// width and height. The check passes when the height fills the view and the width is at
		// most 3x the view width, or when the width lies between 1x and 3x the view width. With a
		// 1080x1920 view, 800x1400 fails and 3500 px wide fails, but 1080 px wide passes. With no
		// picture showing, it always passes.
		boolean checkPass = false;
		if(!imageSwitcher.hasPicShowing()){
			checkPass = true;
			return checkPass;
		}
		float x1, x2, x3;
		float y1, y2, y3;
		double xDistance;
		double yDistance;
		double dMaxScreenScale = 3;
		float m[] = new float[9];
		matrix.getValues(m);
		x1 = m[0] * 0 + m[1] * 0 + m[2];
		y1 = m[3] * 0 + m[4] * 0 + m[5];
		x2 = m[0] * imageBitmap.getWidth() + m[1] * 0 + m[2];
		y2 = m[3] * imageBitmap.getWidth() + m[4] * 0 + m[5];
		x3 = m[0] * 0 + m[1] * imageBitmap.getHeight() + m[2];
		y3 = m[3] * 0 + m[4] * imageBitmap.getHeight() + m[5];
		float x4 = m[0] * imageBitmap.getWidth() + m[1] * imageBitmap.getHeight() + m[2];
		float y4 = m[3] * imageBitmap.getWidth() + m[4] * imageBitmap.getHeight() + m[5];
		xDistance = Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
		yDistance = Math.sqrt((x1-x3)*(x1-x3) + (y1-y3)*(y1-y3));
		
		if(((yDistance >= heightScreen && xDistance <= widthScreen * dMaxScreenScale) ||
			(xDistance >= widthScreen && xDistance <= widthScreen * dMaxScreenScale))){
			checkPass = true;
		}
		
		return checkPass;
	}
	
	/**
	 * 自动修正图片到合适位置
	 * @param widthScreen
	 * @param heightScreen
	 * @return
	 */
	private boolean matrixCorrect(int widthScreen, int heightScreen){
		// Shifts the matrix so the image covers the view without gaps, or is centred where it is
		// smaller. Horizontally, a wider image is pinned to whichever edge shows a gap, a narrower
		// one is centred, and an equal one is aligned to x=0. The vertical axis uses the left
		// edge's bottom corner y3 in the same way. It returns true when a horizontal adjustment
		// branch was taken, and it always does so for a narrower or equal-width image, even when
		// the shift is zero.
		boolean outScreen = false;
		if(!imageSwitcher.hasPicShowing()){
			outScreen = true;
			return outScreen;
		}
		float x1, x2, x3;
		float y1, y2, y3;
		double xDistance;
		double yDistance;
		float m[] = new float[9];
		matrix.getValues(m);
		x1 = m[0] * 0 + m[1] * 0 + m[2];
		y1 = m[3] * 0 + m[4] * 0 + m[5];
		x2 = m[0] * imageBitmap.getWidth() + m[1] * 0 + m[2];
		y2 = m[3] * imageBitmap.getWidth() + m[4] * 0 + m[5];
		x3 = m[0] * 0 + m[1] * imageBitmap.getHeight() + m[2];
		y3 = m[3] * 0 + m[4] * imageBitmap.getHeight() + m[5];
		float x4 = m[0] * imageBitmap.getWidth() + m[1] * imageBitmap.getHeight() + m[2];
		float y4 = m[3] * imageBitmap.getWidth() + m[4] * imageBitmap.getHeight() + m[5];
		xDistance = Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
		yDistance = Math.sqrt((x1-x3)*(x1-x3) + (y1-y3)*(y1-y3));
		
		if(xDistance > widthScreen){//有多的空间，移至贴边
			if(x1 > 0){
				matrix.postTranslate(0-x1, 0);
				outScreen = true;
			}else if(x2 < widthScreen){
				matrix.postTranslate(widthScreen - x2, 0);
				outScreen = true;
			}
		}else if(xDistance < widthScreen){//没有占满，居中显示
			matrix.postTranslate((float) (widthScreen/2 - xDistance/2 - x1), 0);
			outScreen = true;
		}else{//刚刚好，归0
			matrix.postTranslate(0-x1, 0);
			outScreen = true;
		}
		if(yDistance < heightScreen){
			matrix.postTranslate(0, (float) (heightScreen/2 - yDistance/2 - y1));
		}else if(yDistance > heightScreen){
			if(y1 > 0){
				matrix.postTranslate(0, 0-y1);
			}else if(y3 < heightScreen){
				matrix.postTranslate(0, heightScreen - y3);
			}
		}else{
			matrix.postTranslate(0, 0-y1);
		}
		
		return outScreen;
	}
	
	/**
	 * 取多点触控的中点
	 * @param event
	 * @return
	 */
	private PointF getmid(MotionEvent event){
		// Reads pointer indices 0 and 1, so the caller must have at least two pointers down. Here
		// this holds because it is only used in mode 2.
		return new PointF((event.getX(1) + event.getX(0))/2, (event.getY(1) + event.getY(0))/2);
	}
	
	/**
	 * 取多点触控的距离
	 * @param event
	 * @return
	 */
	private float getdistance(MotionEvent event){
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private PhotobookDetailLoader photolLoader;
	/**
	 * Keeps the latest detail loader in a field so that swiping can cancel it. Like requests use
	 * their own local loader instead.
	 */
	private void sendRequest(String param) {
		photolLoader = new PhotobookDetailLoader(mActivity, MATConfig.PHOTOBOOK_DETAIL, handler, false);
		photolLoader.execute(param);
	}

	/**
	 * Only replies with status STATUS_OK are used. Each detail is cached under whatever
	 * mPhotobook_id is current when the reply is handled. The id list and currentIndex are built
	 * from the first parsed detail only; later replies leave them unchanged.
	 */
	private void parseResult(String res) {
		if(res != null){
			PhotoBookDetailResponse response = GsonUtils.string2Obj(res, PhotoBookDetailResponse.class);
			if (response != null
					&& response.getStatus().equals(Response.STATUS_OK)) {
				photobookDetail = response.getPhotoBookDetail();
				if(photobookDetail != null){
					photoDataMap.put(mPhotobook_id, photobookDetail);	
				}
				if(photobook_ids == null && photobookDetail != null){
					photobook_ids = new ArrayList<Integer>();
					for(int i=0; i< photobookDetail.getPhotobook_ids().size(); i++){
						PhotoBookItemDetail.IdHolder id = (PhotoBookItemDetail.IdHolder) photobookDetail.getPhotobook_ids().get(i);
						photobook_ids.add(id.getPhotobook_id());
						if(id.getPhotobook_id() == mPhotobook_id){
							currentIndex = i;
						}
					}	
				}
			}
		}
	}
	
	private void inflateData(HSBImageSwitcher.ImageSwitchAnim anim){
		// The comment count is refreshed every time. After returning from the comment screen, the
		// image and like state are left as they were, and the flag is consumed.
		commentNumTextView.setText(photobookDetail.getCurrentPhotoBookItemDetail().getComment_total() + "");
		if(isBackFromComment){
			isBackFromComment = false;
		}else{
		
			imgURL = photobookDetail.getCurrentPhotoBookItemDetail().getImage_url();
	
			loadImage(imgURL, anim);
			// 显示like数量
			likeNumTextView.setText(photobookDetail.getCurrentPhotoBookItemDetail().getLike_total() + "");
			// 点赞按钮
			if(photobookDetail.getCurrentPhotoBookItemDetail().getUser_like_num() >= 50) {
				likeImageView.setImageResource(skinFactory.getPhotoBookPraiseMax());//如果已经最高赞，设为红色桃心
			} else if(photobookDetail.getCurrentPhotoBookItemDetail().getUser_like_num() == 0){
				likeImageView.setImageResource(skinFactory.getPhotoBookPraiseBefore());//未点过赞
			} else {
				likeImageView.setImageResource(skinFactory.getPhotoBookPraiseAlready());//已点过赞，但未到上限
			}
		}
	}
	
	private void loadImage(String imgURL, HSBImageSwitcher.ImageSwitchAnim anim){

		// Shows fire_icon while loading and caches the bitmap in memory and on disk. The bitmap
		// reaches the switcher through PhotoLoadingListener, which carries the switch animation.
		DisplayImageOptions build = 
				new DisplayImageOptions.Builder()
			  .showImageOnLoading(R.drawable.fire_icon)
			  .cacheInMemory(true)
			  .cacheOnDisc(true)
			  .displayer(new SimpleBitmapDisplayer())
			  .build();
	ImageLoader.getInstance().loadImage(imgURL, null, build,
			new PhotoLoadingListener(anim));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.img_comment:
			// The comment button stays disabled until callBackForBackKey runs on return from the
			// comment screen.
			commentiImageView.setClickable(false);
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			PhotoBookCommentFragment.open(mActivity, mPhotobook_id, callBackForBackKey);
			break;
		case R.id.img_like:
			// The like button is disabled here and re-enabled by a popup's dismiss listener, by
			// refreshHandler after a like reply, or when an image finishes loading.
			likeImageView.setClickable(false);
			if(photobookDetail != null){
				if(photobookDetail.getCurrentPhotoBookItemDetail().getUserCoin() <= 0){
					//币不足
					showNoCoinsPopup();
					break;
				}
				// A first like is sent straight away as a single like. For counts from 1 to 49, a
				// purchase popup lets the user choose how many more, sized with the keyboard
				// height measured earlier.
				if(photobookDetail.getCurrentPhotoBookItemDetail().getUser_like_num() == 0){
					likeIt(1);
				}else if(photobookDetail.getCurrentPhotoBookItemDetail().getUser_like_num() < 50){
					popupBg.setVisibility(View.VISIBLE);
					popupWindow = new MATPopupWindow(v, new PurchaseView(activity, photobookDetail.getCurrentPhotoBookItemDetail().getUserCoin(), photobookDetail.getCurrentPhotoBookItemDetail().getUser_like_num(), new Messageable() {
						
						@Override
						public void sendMessage(int message) {
							popupWindow.dismissPopupWindow();
							popupWindow = null;
							switch (message) {
							// Three fixed codes are handled separately. -2147483646 only closes
							// the popup, -2147483647 shows the too-many alert, and -2147483648
							// opens the not-enough-coins popup. Any other value is sent as the
							// like count.
							case -2147483646:
								break;
							case -2147483647:
								MATAlertDialog.showAlertDialog(activity, R.string.purchase_too_much);
								break;
							case -2147483648:
								showNotEnoughPopup();
								break;

							default:
								likeIt(message);
								break;
							}
						}
					}, defaultHeight), new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							popupBg.setVisibility(View.GONE);
							likeImageView.setClickable(true);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Runs when the comment screen returns. It re-enables the comment button and re-requests the
	 * current detail so the comment count can be updated, while isBackFromComment stops the image
	 * from reloading.
	 */
	private CallBackForBackKey callBackForBackKey = new CallBackForBackKey(){
		@Override
		public void callBack() {
			commentiImageView.setClickable(true);
			isBackFromComment = true;
			sendRequest(getUserTokenInfo() + "&artist_id="
					+ MATConfig.ARTIST_ID + "&photobook_id="
					+ mPhotobook_id);
		}
	};
	private boolean isBackFromComment = false;
	
	/**
	 * 点赞
	 */
	private void likeIt(int likeNum){
		// The id is captured now, so the reply updates the cache entry of the photo that was liked
		// even if the user has since swiped away.
		final int likedId = mPhotobook_id;
		PhotobookDetailLoader photolLoader = new PhotobookDetailLoader(activity, MATConfig.PHOTOBOOK_LIKE, new Handler(){
			public void handleMessage(Message msg) {
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					String result = msg.obj.toString();
					PraiseResponse res = GsonUtils.string2Obj(result, PraiseResponse.class);
					// Success here is the literal status "0200", not Response.STATUS_OK.
					if (res != null && res.getStatus().equals("0200")) {

						int userCoin = res.getUser_coin_num();
						int userLikeNum = res.getUser_like_num();
						int totalLikeNum = res.getObject_like_num();
						
						PhotoBookItemDetail photobookDetail = photoDataMap.get(likedId);
						
						photobookDetail.getCurrentPhotoBookItemDetail().setUserCoin(userCoin);
						photobookDetail.getCurrentPhotoBookItemDetail().setLike_total(totalLikeNum);
						photobookDetail.getCurrentPhotoBookItemDetail().setUser_like_num(userLikeNum);
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("userCoin", userCoin);
						obj.put("userLikeNum", userLikeNum);
						obj.put("totalLikeNum", totalLikeNum);
						
						Message message = new Message();
						// The message is tagged with the liked id, and refreshHandler only updates
						// the views if that id is still the one shown.
						message.what = likedId;
						message.obj = obj;
						refreshHandler.sendMessage(message);
						// A like count above 1 plays the purchase sound, and a single like plays
						// the normal push sound.
						if(userLikeNum > 1){
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_VALNOVEL_BUY);
						}else{
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
						}
					}
				}
			}
		});
		// like_type=2 is sent with this photo's id as object_id and the chosen like_num.
		photolLoader.execute(getUserTokenInfo() + "&artist_id="
				+ MATConfig.ARTIST_ID + "&like_type=2&object_id=" + mPhotobook_id + "&like_num=" + likeNum);
	}
	
	
	/**
	 * Updates the visible like total and icon from a like reply. The icon is the maximum one at 50
	 * or more likes, otherwise the already-liked one.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == mPhotobook_id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> obj = (Map<String, Object>) msg.obj;
				likeNumTextView.setText(String.valueOf(obj.get("totalLikeNum")));
				if((Integer)obj.get("userLikeNum") >= 50){
					likeImageView.setImageResource(skinFactory.getPhotoBookPraiseMax());
				}else{
					likeImageView.setImageResource(skinFactory.getPhotoBookPraiseAlready());
				}
			}
			// The like button is enabled again after a successful like, even if the user swiped on.
			likeImageView.setClickable(true);
		}
	};
	
	/**
	 * 余额不足时弹出的提示框
	 */
	private void showNotEnoughPopup() {
		// Anchored on the fragment's root view. Message 2 opens the account purchase screen, and
		// any other message only closes the popup.
		popupBg.setVisibility(View.VISIBLE);
		popupWindow = new MATPopupWindow(mContextView, new PurchaseTipPopupView(activity, new Messageable() {
			
			@Override
			public void sendMessage(int message) {
				popupWindow.dismissPopupWindow();
				popupWindow = null;
				switch (message) {
				case 2:
					Fragment accountPurchaseFragment = new AccountPurchaseFragment();
					replaceFragment(accountPurchaseFragment, "AccountPurchaseFragment");
					break;
				default:
					break;
				}
			}
		}, R.string.purchase_not_enough_title, R.string.purchase_not_enough_subtitle, R.string.purchase_not_enough_description), new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupBg.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 余额为0时弹出的提示框
	 */
	private void showNoCoinsPopup() {
		// The same as showNotEnoughPopup but with the no-coins title, and dismissing it also
		// re-enables the like button that onClick disabled.
		popupBg.setVisibility(View.VISIBLE);
		popupWindow = new MATPopupWindow(mContextView, new PurchaseTipPopupView(activity, new Messageable() {
			
			@Override
			public void sendMessage(int message) {
				popupWindow.dismissPopupWindow();
				popupWindow = null;
				switch (message) {
				case 2:
					Fragment accountPurchaseFragment = new AccountPurchaseFragment();
					replaceFragment(accountPurchaseFragment, "AccountPurchaseFragment");
					break;
				default:
					break;
				}
			}
		}, R.string.purchase_no_coins_title, R.string.purchase_not_enough_subtitle, R.string.purchase_not_enough_description), new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupBg.setVisibility(View.GONE);
				likeImageView.setClickable(true);
			}
		});
	}
	
	/**
	 * 切换Fragment
	 * 
	 * @param fragment
	 * @param fragmentTag
	 */
	private void replaceFragment(Fragment fragment, String fragmentTag) {
		// Replaces the main content area and adds the change to the back stack, so pressing back
		// returns to this fragment. A null tag replaces without a tag.
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		if (fragmentTag == null) {
			trans.replace(R.id.main_content_area, fragment);
		} else {
			trans.replace(R.id.main_content_area, fragment, fragmentTag);
		}
		trans.addToBackStack(null);
		trans.commit();
	}
	
	public void nextImage(){
		// photobook_ids is non-null here because swiping only starts after the first image has
		// loaded, which in turn follows a parsed reply. At the last index nothing happens.
		if(currentIndex != photobook_ids.size()-1){
			mPhotobook_id = photobook_ids.get(++currentIndex);
			photobookDetail = photoDataMap.get(mPhotobook_id);
			
			// Cancels the pending detail request. isBackFromComment is cleared so that inflateData
			// loads the new image instead of only the comment count.
			if(photolLoader != null){
				photolLoader.cancel(true);
			}
			isBackFromComment = false;
			if(photobookDetail != null){
				inflateData(HSBImageSwitcher.ImageSwitchAnim.ANIM_SHOW_NEXT);
			}else{
				// An uncached photo clears the switcher with the slide animation first. The reply
				// handler then shows it with no animation.
				imageSwitcher.changeImage(null, HSBImageSwitcher.ImageSwitchAnim.ANIM_SHOW_NEXT);
				sendRequest(getUserTokenInfo() + "&artist_id="
						+ MATConfig.ARTIST_ID + "&photobook_id="
						+ mPhotobook_id);
			}
		}
	}
	
	public void previousImage(){ 
		// Mirrors nextImage. At index 0, or at -1 when the id was never found in the list, nothing
		// happens.
		if(currentIndex > 0){
			mPhotobook_id = photobook_ids.get(--currentIndex);
			photobookDetail = photoDataMap.get(mPhotobook_id);
			
			if(photolLoader != null){
				photolLoader.cancel(true);
			}
			isBackFromComment = false;
			if(photobookDetail != null){
				inflateData(HSBImageSwitcher.ImageSwitchAnim.ANIM_SHOW_PREVIOUS);
			}else{
				imageSwitcher.changeImage(null, HSBImageSwitcher.ImageSwitchAnim.ANIM_SHOW_PREVIOUS);
				sendRequest(getUserTokenInfo() + "&artist_id="
						+ MATConfig.ARTIST_ID + "&photobook_id="
						+ mPhotobook_id);
			}
		}
	}
	
	/**
	 * 读取键盘默认高度
	 */
	private void getSoftKeyboardDefaultHeight() {
		final RelativeLayout myLayout = (RelativeLayout) mContextView.findViewById(R.id.photobook_image_area);  
		// Runs on every layout pass, so defaultHeight always reflects the latest layout. It is the
		// root view height minus the visible frame height: for example, 1920 − 1200 = 720 when a
		// keyboard is up. Without a keyboard it covers only the window decorations.
		myLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override  
		    public void onGlobalLayout() {  
		        Rect r = new Rect();  
		        myLayout.getWindowVisibleDisplayFrame(r); 
		        
		        int screenHeight = myLayout.getRootView().getHeight();
		        defaultHeight = screenHeight - (r.bottom - r.top);
		        MATLog.e("Keyboard Size", "Size: " + defaultHeight);
		    }  
		});  
	}
	
	/**
	 * Delivers each loaded bitmap to the switcher with the animation chosen by the caller. A
	 * failed load is only logged, and the switcher keeps whatever it showed before.
	 */
	private class PhotoLoadingListener implements ImageLoadingListener {
		private HSBImageSwitcher.ImageSwitchAnim anim;
		
		public PhotoLoadingListener(HSBImageSwitcher.ImageSwitchAnim anim){
			this.anim = anim;
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			MATLog.e(Valnovel_Test_P2.TAG, "photobookedetail image load failed!");
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
				if(loadedImage != null){	
					// The bitmap is stored because matrixCheckScale and matrixCorrect read its
					// width and height.
					imageBitmap = loadedImage;
					imageSwitcher.changeImage(loadedImage, anim); //change image
					
					if(!isFirstPicLoaded){//第一张图加载后才能滑动
						imageSwitcher.setOnTouchListener(touchListener_select);
						isFirstPicLoaded = true;
					}
					likeImageView.setClickable(true);
					
					// The view size is recorded after each load for the bounds checks in the touch
					// listener.
					viewSize.x = imageSwitcher.getWidth();
					viewSize.y = imageSwitcher.getHeight();
				}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
		
	}
}
