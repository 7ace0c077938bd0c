/*
 * Extends VideoView so that its measured size is set from outside through setDimensions rather
 * than from the video or the layout's constraints.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class VideoViewCustom extends VideoView {
		
        public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public VideoViewCustom(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public VideoViewCustom(Context context) {
			super(context);
		}
		
		
		/**
		 * Both default to 0, so the view measures as 0 by 0 until setDimensions is called.
		 */
		private int mForceHeight = 0;	//default value
        private int mForceWidth = 0;
        
        public void setDimensions(int w, int h) {
                this.mForceHeight = h;
                this.mForceWidth = w;
        }
        
        /**
         * Measure specs are ignored; setDimensions requests no new layout, so new values apply on
         * the next measure pass.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		MATLog.d(Valnovel_Test_P2.TAG, "onMeasure");
                setMeasuredDimension(mForceWidth, mForceHeight);           
        }
}
