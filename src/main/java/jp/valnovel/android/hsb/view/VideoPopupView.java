/*
 * Shows a popup with title, subtitle, description and up to two buttons, and reports which button
 * was pressed. The constructor resolves string resource ids, mapping 0 to an empty string, before
 * inflating the layout, so init can hide any button left without a title. The pressed button
 * arrives as 1 or 2 through the Messageable callback.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;

public class VideoPopupView extends BasePopupView implements View.OnClickListener {
	private View view;
	private LayoutInflater mLayoutInflater = null;
	private Button leftBtn;
	private Button rightBtn;
	private Context context;
	private Messageable message;
	private String title;
	private String subtitle;
	private String description;
	private String leftBtnTitle;
	private String rightBtnTitle;

	/**
	 * Only the subtitle is passed as text; every other label is a resource id where 0 means none.
	 */
	public VideoPopupView(Context context, Messageable message, int title,
			String subtitle, int description, int leftBtnTitle,
			int rightBtnTitle) {
		super(context);
		this.context = context;
		this.message = message;
		this.title = title != 0 ? context.getString(title) : "";
		this.subtitle = subtitle;
		this.description = description != 0 ? context.getString(description)
				: "";
		this.leftBtnTitle = leftBtnTitle != 0 ? context.getString(leftBtnTitle)
				: "";
		this.rightBtnTitle = rightBtnTitle != 0 ? context
				.getString(rightBtnTitle) : "";
		mLayoutInflater = LayoutInflater.from(context);
		initInstance(context);
	}

	private void initInstance(Context context) {
		view = mLayoutInflater.inflate(R.layout.purchase_tip_popup_layout,
				null);
		init();
		this.addView(view);
	}

	private void init() {
		((DTextView) view.findViewById(R.id.popup_title)).setText(title);
		((DTextView) view.findViewById(R.id.popup_subtitle)).setText(subtitle);
		((DTextView) view.findViewById(R.id.popup_description)).setText(description);
		leftBtn = (Button) view.findViewById(R.id.popup_button_cancel);
		rightBtn = (Button) view.findViewById(R.id.popup_button_go);
		// A button with an empty title is removed with GONE and gets no listener, e.g. passing 0
		// for leftBtnTitle leaves only the go button.
		if (TextUtils.isEmpty(leftBtnTitle)) {
			leftBtn.setVisibility(View.GONE);
		} else {
			leftBtn.setText(leftBtnTitle);
			leftBtn.setOnClickListener(this);
		}

		if (TextUtils.isEmpty(rightBtnTitle)) {
			rightBtn.setVisibility(View.GONE);
		} else {
			rightBtn.setText(rightBtnTitle);
			rightBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popup_button_cancel:
			// 1 means the cancel button and 2 the go button; nothing here dismisses the popup.
			message.sendMessage(1);
			
			break;
		case R.id.popup_button_go:
			message.sendMessage(2);
			break;
		default:
			break;
		}

	}
}
