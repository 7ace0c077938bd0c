/*
 * Lets rows be reordered by dragging, and measures itself tall enough to show every row. A
 * touch-down on a row's switch view is intercepted, and the row is snapshotted into a bitmap shown
 * in an overlay window. Later moves call onDrag, which slides the overlay, tracks the row under
 * the finger and scrolls near the edges. Up or cancel removes the overlay and calls onDrop to move
 * the adapter item. Offsets, bounds and positions are fields set at touch-down and read by these
 * later calls.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.fragment.alarm.AlarmEditFragment;
import jp.valnovel.android.hsb.util.MATLog;

/**
 * 全アイテムの高さを表示するListView
 */
public class AllHeightListViewForDrag extends ListView {

	private int dragSrcPosition;//拖动的项原下标
	private int dragPosition; //拖动的项的下标
	private int dragPoint;//在当前数据项中的位置（ 姿态偏差）
	private int dragOffset;//当前视图与屏幕的距离(绝对距离)
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams layoutParams = null;
	private ImageView imageView = null;// 这主要是按条目建立的可视快照

	private int upScrollBounce;//拖动到当前item的上边，开始向上滚动的边界值
	private int downScrollBounce;//拖动到当前item的下边，开始向下滚动的边界值

	private int scaledTouchSlop;

	private ViewGroup stopTouchView;

	public AllHeightListViewForDrag(Context context, AttributeSet attrs) {
		super(context, attrs);//加载默认属性设置
		//getScaledTouchSlop是一个距离，表示滑动的时候，手的移动要大于这个距离才开始移动控件
		scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	/**
	 * Must be set before the first drag, because touch-down calls
	 * requestDisallowInterceptTouchEvent on this view.
	 */
	public void setStopInterceptTouchEvent(ViewGroup stopTouchView){
		this.stopTouchView = stopTouchView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean interceptFlag = true;
		int x = (int) event.getX();
		int y = (int) event.getY();
		//只在按下拖动按钮时截获，返回true之后就只会进ontouch中了
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragSrcPosition = dragPosition = pointToPosition(x, y);//通过点击的位置获取位置索引
			// 无效的位置,不处理
			if (dragPosition == AdapterView.INVALID_POSITION) {
				return super.onInterceptTouchEvent(event);
			}

			ViewGroup itemView = (ViewGroup) getChildAt(dragPosition
					- getFirstVisiblePosition());//获得当前项的的视图（视图上会有屏幕上看得到的上下滑动项）
			// dragPoint is the finger's offset inside the row and dragOffset is the list's offset
			// on screen. For example, row top 100, y 130 and rawY 430 give 30 and 300, so the
			// overlay top is 130 - 30 + 300 = 400.
			dragPoint = y - itemView.getTop();//拿到姿态偏差
			dragOffset = (int) (event.getRawY() - y);

			//			找到按钮进行判断是否允许处理
			View dragger = itemView.findViewById(R.id.alarm_alarmlist_switch);
			int[] location = new int[2];
			dragger.getLocationOnScreen(location);

			// A drag starts only for an x from 20 px left of the switch's on-screen left edge up
			// to its right edge; other touches get normal interception.
			if (dragger != null && dragger.getVisibility() == View.VISIBLE
					&& x > location[0] - 20 && x < (location[0] + dragger.getWidth())) {
				stopTouchView.requestDisallowInterceptTouchEvent(true);
				//parent.requestDisallowInterceptTouchEvent 是请求parent不要对你的接下来的事件进行拦截，
				//因为本来子view没有得到事件，onInterceptTouchEvent子view是得不到执行机会的

				upScrollBounce = Math.min(y - scaledTouchSlop, getHeight() / 3);
				// The auto-scroll bounds lie at least the touch slop away from the start point and
				// within the outer thirds. For example, height 900, y 500 and slop 16 give
				// min(484, 300) = 300 and max(516, 600) = 600.
				downScrollBounce = Math.max(y + scaledTouchSlop, getHeight() * 2 / 3);
				//提供了向上的滚动的边界和向下的顶点边界坐标的值

				itemView.setDrawingCacheEnabled(true);
				Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
				itemView.setDrawingCacheEnabled(false);
				startDrag(bm, y);
				return interceptFlag;
			}
		}
		interceptFlag = super.onInterceptTouchEvent(event);
		return interceptFlag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnFlag = false;
		// A drag is active only while the overlay exists; otherwise normal ListView handling
		// applies.
		if (imageView != null && dragPosition != AdapterView.INVALID_POSITION) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			MATLog.d("AllHeightListViewForDrag", action + "");
			switch (action) {
			// Cancel is handled like up, so a cancelled gesture still drops at its last y.
			case MotionEvent.ACTION_UP://单点控制drop时候的
			case MotionEvent.ACTION_CANCEL://任意手指控制drop的时候
				int upY = (int) ev.getY();
				stopDrag();
				onDrop(upY);
				break;
			case MotionEvent.ACTION_MOVE://拖动move时候
				Log.v("move", "move---------");
				int moveY = (int) ev.getY();
				onDrag(moveY);
				break;
			default:
				break;
			}
			returnFlag = true;
		} else {
			returnFlag = super.onTouchEvent(ev);
		}
		return returnFlag;
	}

	/**
	 * 准备拖动，初始化拖动项的图像
	 * 
	 * @param bm
	 * @param y
	 */
	public void startDrag(Bitmap bm, int y) {
		stopDrag();//停止上次的拖动

		//从新加载页面，并拖动视图（虽然改变了dragPosition，但是并没有改变原始视图的背景图片）
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = y - dragPoint + dragOffset;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay is neither focusable nor touchable, so it never takes touch events away from
		// the list underneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSLUCENT;//拖动图像背景设为透明
		layoutParams.windowAnimations = 0;

		ImageView imageViewForDragAni = new ImageView(getContext());
		imageViewForDragAni.setImageBitmap(bm);
		windowManager = (WindowManager) getContext().getSystemService("window");
		windowManager.addView(imageViewForDragAni, layoutParams);//加载被拖动的页面
		imageView = imageViewForDragAni;
	}

	/**
	 * 停止拖动，去除拖动项的图像
	 */
	public void stopDrag() {
		if (imageView != null) {
			windowManager.removeView(imageView);
			imageView = null;
		}
	}

	/**
	 * 拖动执行，在Move方法中执行
	 * 
	 * @param y
	 */
	public void onDrag(int y) {
		int scrollHeight = 0;

		if (imageView != null) {
			layoutParams.alpha = 0.8f;
			// Uses the same mapping as startDrag, which keeps the snapshot at the offset where it
			// was grabbed.
			layoutParams.y = y - dragPoint + dragOffset;
			windowManager.updateViewLayout(imageView, layoutParams);//对被拖动的图片进行重新定位

		}

		//获取当前的索引
		int tempPosition = pointToPosition(0, y);
		// A y over no row leaves the last valid target in place.
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dragPosition = tempPosition;
		}

		// Above the upper bound the target row is set 8 px lower, which scrolls to reveal rows
		// above; below the lower bound it is set 8 px higher.
		if (y < upScrollBounce) {
			scrollHeight = 8;
		} else if (y > downScrollBounce) {
			scrollHeight = -8;
		}
		if (scrollHeight != 0) {
			setSelectionFromTop(dragPosition, getChildAt(
					dragPosition - getFirstVisiblePosition()).getTop()
					+ scrollHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds. With AT_MOST, ListView
		// measures every row and reports their summed height rather than one screenful.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	/**
	 * 停止拖动，执行释放
	 * 
	 * @param y
	 */
	public void onDrop(int y) {
		int tempPosition = pointToPosition(0, y);
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		// A drop above the second visible child's top goes to index 0, and one below the last
		// child's bottom goes to the last index.
		try {
			// 超过上边界和下边界的处理
			if (y < this.getChildAt(1).getTop()) {
				dragPosition = 0;
			} else if (y > this.getChildAt(getChildCount() - 1).getBottom()) {
				dragPosition = getAdapter().getCount() - 1;
			}
			if (dragPosition >= 0 && dragPosition < getAdapter().getCount()) {
				// The adapter must be an AlarmEditFragment.VoiceAdapter. The item at the source
				// index is removed and inserted at the target index, and any exception in this
				// block is ignored.
				AlarmEditFragment.VoiceAdapter va = (AlarmEditFragment.VoiceAdapter) getAdapter();
				AlarmVoice tmp = (AlarmVoice) va.getItem(dragSrcPosition);
				va.remove(tmp);
				va.insert(tmp, dragPosition);
			}
		} catch (Exception e) {

		}
	}
}
