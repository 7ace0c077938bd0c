/*
 * A popup that shows a title, subtitle and description from string resource ids, plus two buttons.
 * Clicks on the buttons are reported as plain codes through the Messageable given at construction:
 * 1 for cancel and 2 for go. The layout is inflated and filled inside the constructor, then added
 * to this view.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;

/**
 * 点数不足弹窗
 */

public class PurchaseTipPopupView extends BasePopupView implements View.OnClickListener {
    private View view;
    private LayoutInflater mLayoutInflater = null;
    private Context context;
    private Messageable message;
    
    private int titleId;
    private int subtitleId;
    private int descriptionId;
    public PurchaseTipPopupView(Context context,  Messageable message, int titleId, int subtitleId, int descriptionId) {
        super(context);
        this.context = context;
        this.message = message;
        this.titleId = titleId;
        this.subtitleId = subtitleId;
        // Every field is assigned before initInstance runs, because init reads the context and the
        // three ids.
        this.descriptionId = descriptionId;
        mLayoutInflater = LayoutInflater.from(context);
        initInstance(context);
    }

    private void initInstance(Context context) {
        view = mLayoutInflater.inflate(R.layout.purchase_tip_popup_layout, null);
        init();
        addView(view);
    }

    /**
     * Each id must name a string resource, since getString throws for an unknown id.
     */
    private void init() {
        ((DTextView)view.findViewById(R.id.popup_title)).setText(context.getString(titleId));
        ((DTextView)view.findViewById(R.id.popup_subtitle)).setText(context.getString(subtitleId));
        ((DTextView)view.findViewById(R.id.popup_description)).setText(context.getString(descriptionId));
        
        view.findViewById(R.id.popup_button_cancel).setOnClickListener(this);
        view.findViewById(R.id.popup_button_go).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_button_cancel: {
                // Code 1 means cancel; this view does not close itself, so the receiver decides
                // what happens next.
                message.sendMessage(1);
                break;
            }
            case R.id.popup_button_go: {
                // Code 2 means go ahead.
                message.sendMessage(2);
                break;
            }
            default:
                break;
        }
    }

}
