/*
 * A reverb control panel: five sliders (predelay, size, damp, width, dry/wet) and enable and reset
 * buttons that read and write the app-wide EffectorManager, reached through
 * Valnovel_Test_P2.getInstance(). Slider progress maps to an engine scale by dividing by 100, and
 * each label shows that progress followed by "%". The isStarted flag keeps the slider and reset
 * handlers idle until a one-shot global layout listener has loaded the engine's current settings
 * into the controls. While that load runs, the setProgress calls it makes do not write back into
 * the engine. The mode and easy-mode buttons only forward clicks to the optional EffectorListener.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.media.effect.EffectorManager;

public class ReverbFragment extends Fragment {

	/**
	 * Optional callback for switching panels; both mode buttons check it for null, so with no
	 * listener those clicks do nothing.
	 */
	public EffectorListener mEffectorListener;
	private SeekBar mPredelaySeekBar;
	private SeekBar mSizeSeekBar;
	private SeekBar mDampSeekBar;
	private SeekBar mWidthSeekBar;
	private SeekBar mDryWetSeekBar;
	private TextView mPredelayTextView;
	private TextView mSizeTextView;
	private TextView mDampTextView;
	private TextView mWidthTextView;
	private TextView mDryWetTextView;
	/**
	 * Local copy of the reverb on/off state, flipped by the enable button and re-read from the
	 * engine during the first layout.
	 */
	private boolean isEnabled = false;
	/**
	 * False from onCreateView until the first layout pass has loaded the engine settings; the
	 * slider and reset handlers do nothing while it is false.
	 */
	private boolean isStarted = false;
	/**
	 * Root of the inflated layout, kept so the reset and layout handlers can look up the enable
	 * button later.
	 */
	private View view;
	
	/**
	 * Leaves mEffectorListener null, so the mode and easy-mode buttons are no-ops for a fragment
	 * built this way.
	 */
	public ReverbFragment(){
	}
	
	public ReverbFragment(EffectorListener listener){
		this.mEffectorListener = listener;
	}
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		// Cleared on every view creation so a recreated view ignores slider events until its own
		// layout load has run.
		isStarted = false;
        Log.d("tag","onCreateView");
		
        view = inflater.inflate(R.layout.fragment_reverb, container, false);
        
        mPredelayTextView = (TextView) view.findViewById(R.id.PredelayTextView);
        mSizeTextView = (TextView) view.findViewById(R.id.SizeTextView);
        mDampTextView = (TextView) view.findViewById(R.id.DampTextView);
        mWidthTextView = (TextView) view.findViewById(R.id.WidthTextView);
        mDryWetTextView = (TextView) view.findViewById(R.id.DryWetTextView);
        
        Button modeButton = (Button) view.findViewById(R.id.ModeButton);
    	modeButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			if(mEffectorListener != null){
    				mEffectorListener.OnSelectEffectorMode();
    			}
    		}
    	});
    
    	Button easyButton = (Button) view.findViewById(R.id.EasyModeButton);
    	easyButton.setOnClickListener(new View.OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			if(mEffectorListener != null){
    				mEffectorListener.OnSelectEasyMode();
    			}
    		}
    	});
    	
    	Button enableButton = (Button) view.findViewById(R.id.EnableButton);
    	enableButton.setOnClickListener(new View.OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			// The local flag flips first, but the button background is then taken from the
    			// engine's reported state, so the button shows what the engine actually holds.
    			isEnabled = !isEnabled;
    			
        		Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
        		EffectorManager mEffectorManager = app.getMyEffectorManager();

        		mEffectorManager.setReverbActive(isEnabled);
				
				v.setBackgroundResource((mEffectorManager.getReverbEngine().getReverbActive()) ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);
	    		
	    		// Recomputes the combined all-effects flag after this change, so it stays in line
	    		// with the reverb's new state.
	    		mEffectorManager.setAllEffectActive(mEffectorManager.checkAllEffectActive());
    		}
    	});
    	
    	Button resetButton = (Button) view.findViewById(R.id.ResetButton);
    	resetButton.setOnClickListener(new View.OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			// Ignored until the initial settings load has finished.
    			if(isStarted){

    	    		Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
            		EffectorManager mEffectorManager = app.getMyEffectorManager();

            		mEffectorManager.setReverbResetSetting();
            		
            		// Pushes the reset values into the sliders, e.g. mDampScale 0.5 gives progress
            		// 50. Because isStarted is true here, any setProgress that changes the value
            		// fires onProgressChanged, which refreshes the label and sets that scale on
            		// the engine again.
            		mDampSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mDampScale * 100));
            		mDryWetSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mMixScale * 100));
            		mPredelaySeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mPredelayScale * 100));
            		mSizeSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mSizeScale * 100));
            		mWidthSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mWidthScale * 100));
            		
            		// keep the current on/off state across the reset
        			Button enableButton = (Button) view.findViewById(R.id.EnableButton);
					// Reapplies the on/off state held before the reset, so the reset changes only
					// the parameter values; the background again follows the engine.
					mEffectorManager.setReverbActive(isEnabled);    		
					
					enableButton.setBackgroundResource((mEffectorManager.getReverbEngine().getReverbActive()) ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);
    			}
    		}
    	});
    	    	

    	// All five sliders are assigned and given listeners here, before the layout listener below
    	// can use them.
    	mPredelaySeekBar = (SeekBar) view.findViewById(R.id.PredelaySeekBar);
    	mPredelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isStarted){

					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
		    		EffectorManager mEffectorManager = app.getMyEffectorManager();
					
					// Label and engine receive the same number: progress 35 shows "35%" and sets a
					// scale of 0.35. The float division keeps the fraction instead of truncating
					// to 0.
					mPredelayTextView.setText(progress+"%");
					mEffectorManager.setReverbPredelayScale((float)progress / (float)100);								
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    		
    	});
    	
    	mSizeSeekBar = (SeekBar) view.findViewById(R.id.SizeSeekBar);
    	mSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isStarted){

					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
		    		EffectorManager mEffectorManager = app.getMyEffectorManager();
					
					mSizeTextView.setText(progress+"%");
					// Same progress-to-scale mapping as predelay, for room size.
					mEffectorManager.setReverSizeScale((float)progress / (float)100);				
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    		
    	});
    	
    	mDampSeekBar = (SeekBar) view.findViewById(R.id.DampSeekBar);
    	mDampSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isStarted){

					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
		    		EffectorManager mEffectorManager = app.getMyEffectorManager();
					
					mDampTextView.setText(progress+"%");
					// Same mapping for damping, e.g. progress 80 sets 0.8.
					mEffectorManager.setReverbDampScale((float)progress / (float)100);			
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    		
    	});
    	
    	mWidthSeekBar = (SeekBar) view.findViewById(R.id.WidthSeekBar);
    	mWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isStarted){

					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
		    		EffectorManager mEffectorManager = app.getMyEffectorManager();
					
					mWidthTextView.setText(progress+"%");
					// Same mapping for stereo width.
					mEffectorManager.setReverbWidthScale((float)progress / (float)100);				
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    		
    	});
    	
    	mDryWetSeekBar = (SeekBar) view.findViewById(R.id.DryWetSeekBar);
    	mDryWetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(isStarted){

					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
		    		EffectorManager mEffectorManager = app.getMyEffectorManager();
					
					mDryWetTextView.setText(progress+"%");
					// Same mapping for the dry/wet mix; progress 0 sets 0.0 and progress 100 sets
					// 1.0.
					mEffectorManager.setReverbMixScale((float)progress / (float)100);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    		
    	});
    	
        // load the current reverb settings into the controls once, after the first layout
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	        	
	    		// Runs after the first layout pass, by which time every slider and label field has
	    		// been assigned.
	    		Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
        		EffectorManager mEffectorManager = app.getMyEffectorManager();
	        	
				Log.d("tag","OnGlobalLayoutListener : "+
						mEffectorManager.getReverbEngine().getRevSetting().toString()+mEffectorManager.getReverbEngine().getRevSetting().hashCode());
				

        		// The cast truncates, so a scale of 0.456 becomes progress 45. isStarted is still
        		// false, so the resulting onProgressChanged calls neither write back nor update
        		// labels, which is why the labels are set explicitly below.
        		mDampSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mDampScale * 100));
        		mDryWetSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mMixScale * 100));
        		mPredelaySeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mPredelayScale * 100));
        		mSizeSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mSizeScale * 100));
        		mWidthSeekBar.setProgress((int)(mEffectorManager.getReverbEngine().getRevSetting().mWidthScale * 100));
        		
        		mDampTextView.setText(mDampSeekBar.getProgress()+"%");
        		mDryWetTextView.setText(mDryWetSeekBar.getProgress()+"%");
        		mPredelayTextView.setText(mPredelaySeekBar.getProgress()+"%");
        		mSizeTextView.setText(mSizeSeekBar.getProgress()+"%");
        		mWidthTextView.setText(mWidthSeekBar.getProgress()+"%");
        		
    			// Syncs the local flag with the engine, so the next enable click toggles from the
    			// real state.
    			isEnabled = mEffectorManager.getReverbEngine().getReverbActive();
    			Button enableButton = (Button) view.findViewById(R.id.EnableButton);
				
						
				enableButton.setBackgroundResource((mEffectorManager.getReverbEngine().getReverbActive()) ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);
        		
        		// Only from here on can slider moves and reset clicks reach the engine.
        		isStarted = true;
	            // Unregistering makes the load run once; otherwise every later layout pass would
	            // reload the engine settings and overwrite the user's slider positions.
	            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
        });
    	
    	return view;
	}

	@Override
	public void onResume(){
		super.onResume();
	}
}
