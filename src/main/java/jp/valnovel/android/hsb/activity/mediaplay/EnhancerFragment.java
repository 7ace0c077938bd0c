/*
 * Shows the enhancer controls: a volume control that sets the enhancer gain, a percentage label,
 * and buttons for enable, reset, easy mode and the next effect page. Gain moves between the
 * control and the shared effector manager scaled by GAIN_DIVIDE, so a control value of 0.5 is
 * stored as gain 1000 and shown as 100%. Page changes go to the host through EffectorListener,
 * while settings go straight to the effector manager. Label and control updates are posted to a
 * Handler created in onCreateView, so onCreateView must run before onResume or any callback.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.view.EffectorVolumeUI;

public class EnhancerFragment extends Fragment
{
    /**
     * Scale between the volume control value and the stored enhancer gain: multiplied when
     * writing, divided when reading.
     */
    private static int GAIN_DIVIDE = 2000; //除算ゲイン

    private Handler handle = null;
    private View view = null;
    private EffectorManager effect;

    public EffectorListener mEffectorListener;

    //コンストラクタ
    public EnhancerFragment(EffectorListener effectorListener){

    	mEffectorListener = effectorListener;

        //EffectorManager
		Valnovel_Test_P2 appState = Valnovel_Test_P2.getInstance();
		// The effector manager is fetched from the application singleton here, and again when the
		// first layout pass runs.
		effect = appState.getMyEffectorManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_enhancer, container, false);

        handle = new Handler();

        //設定ボタン
        Button btnProMode = (Button)view.findViewById(R.id.ModeButton);
        btnProMode.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) {

    			if (mEffectorListener != null){
    				mEffectorListener.OnSelectEffectorMode(); //エフェクター選択ボタンが押されたことを親に通知
    			}
			}
		});

        //イージーモード
        Button btnEasyMode = (Button)view.findViewById(R.id.EasyModeButton);
        btnEasyMode.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) {

    			if (mEffectorListener != null){
    				mEffectorListener.OnSelectEasyMode();
    			}
			}
		});

        //リセットボタン
        Button btnReset = (Button)view.findViewById(R.id.ResetButton);
        btnReset.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) {

    			if (mEffectorListener != null){
    				// Resets the engine, then reads the gain back so the control and label move to
    				// the reset value.
    				effect.getEnhancerEngine().resetSetting();
    				//ゲインを反映
    	  	      	EffectorVolumeUI effectorVolumeUi = (EffectorVolumeUI)view.findViewById(R.id.volume);
    	  	      	effectorVolumeUi.setmValue(effect.getEnhancerGain()/GAIN_DIVIDE);
	        		setEnhancerPersecText(effect.getEnhancerGain()/GAIN_DIVIDE);
    			}
			}
		});

        //有効ボタン
        Button btnEnable = (Button)view.findViewById(R.id.EnableButton);
        btnEnable.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) {

    			if (mEffectorListener != null){
    	      	    // isEnable is first synced from the engine in the one-time layout callback, so
    	      	    // the toggle starts from the engine's own state.
    	      	    isEnable = !isEnable; //有効無効を反転
    	      	    effect.setEnhancerActive(isEnable);
    			    v.setBackgroundResource(effect.getEnhancerEngine().isActive() ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);
    			    // After one effect changes, the overall effect switch is set from
    			    // checkAllEffectActive.
    			    effect.setAllEffectActive( effect.checkAllEffectActive() );
    			}
			}
		});

        EffectorVolumeUI volume = (EffectorVolumeUI)view.findViewById(R.id.volume);
        volume.setOnEffectoVolumeListener(new EffectorVolumeUI.OnEffectoVolumeListener()
        {
			@Override
			public void OnEffectVolumeChanged(float value) {
        		setEnhancerPersecText(value);
	      		// Example: a control value of 0.25 gives gain 500 and a label of 50%.
	      		float fVol = value * GAIN_DIVIDE;
        		effect.setEnhancerGain((int)fVol);
			}
		});

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@SuppressWarnings("deprecation")
			@Override
        	public void onGlobalLayout() {

				Valnovel_Test_P2 appState = Valnovel_Test_P2.getInstance();
				effect = appState.getMyEffectorManager();

				Button btnEnable = (Button)view.findViewById(R.id.EnableButton);
				isEnable = effect.getEnhancerEngine().isActive();
           	    btnEnable.setBackgroundResource(effect.getEnhancerEngine().isActive() ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);

        		// Removing the listener makes this sync run only on the first layout pass.
        		view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ゲインを反映
        handle.post(new Runnable() {
            public void run() {
     	      	EffectorVolumeUI effectorVolumeUi = (EffectorVolumeUI)view.findViewById(R.id.volume);
     	      	effectorVolumeUi.setmValue( effect.getEnhancerGain()/GAIN_DIVIDE );
            }
        });
        setEnhancerPersecText(effect.getEnhancerGain()/GAIN_DIVIDE);
    }

    private void setEnhancerPersecText(final float value) {
        handle.post(new Runnable() {
            public void run() {
				TextView tv = (TextView) view.findViewById(R.id.enhancerPersecText);
				// value * 200 converts the control value to percent, right-aligned to width three
				// with the space flag; for example, 0.5 shows as 100%.
				String str = String.format(Locale.JAPANESE, "% 3d%%", (int)(value * 200));
				tv.setText(str);
            }
        });
    }

    //有効無効
    boolean isEnable = false;

}
