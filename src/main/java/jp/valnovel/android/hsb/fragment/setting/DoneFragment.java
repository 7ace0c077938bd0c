/*
 * Shows a finishing screen whose message, button label and button action are all supplied by
 * whoever creates it. The constructor keeps the two string resource ids and the listener, and
 * onCreateView inflates the layout and lets initComponent apply them.
 */
package jp.valnovel.android.hsb.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.util.TouchDismissUtil;

/**
 * Common Done Screen.
 */
public class DoneFragment extends BaseFragment {

    private View contentView;
    private int textId;
    private int btnTextId;
    private View.OnClickListener mListener;

    /**
     * text and btnText must be string resource ids, since both are passed to setText(int).
     */
    public DoneFragment(int text, int btnText, View.OnClickListener listener){
        this.textId = text;
        this.btnTextId = btnText;
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.done_layout,
                container, false);
        initComponent(contentView);
        TouchDismissUtil.dismissTouchEvent(contentView);
        return contentView;
    }

    private void initComponent(View v) {
        TextView easyOKTv = (TextView) contentView.findViewById(R.id.done_text1);
        easyOKTv.setText(textId);
        TextView btnTv = (TextView) contentView.findViewById(R.id.done_btn_text);
        btnTv.setText(btnTextId);
        // The button does exactly what the given listener does; this class adds no navigation of
        // its own.
        contentView.findViewById(R.id.done_btn).setOnClickListener(mListener);
    }
}
