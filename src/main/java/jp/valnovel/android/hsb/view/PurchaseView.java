/*
 * A popup for entering a count to buy, priced at ten coins each, against the user's coin balance
 * and a cap of 50 in total. The entered count is checked, then the result is sent through the
 * Messageable: either the count itself or one of the negative codes -2147483646, -2147483647 or
 * Integer.MIN_VALUE. A global layout listener measures the soft keyboard and resizes and lifts the
 * popup so it stays above the keyboard. The constructor inflates the layout, opens the keyboard on
 * the text field and shows the remaining count in the title.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

public class PurchaseView extends BasePopupView implements View.OnClickListener {
	
	/**
	 * Upper limit for mylikeNumber plus the entered count; the title shows what is left, 50 -
	 * mylikeNumber.
	 */
	private static final int MAX_PRAISE_NUMBER = 50;

	private LayoutInflater mLayoutInflater = null;

	private View view;
	private Context context;
	private EditText tipsEt;
	private DTextView betTv;
	private DTextView tipsTv;
	private DTextView titleTv;
	private ImageView closeIv;
	private int currentCoins;
	private int mylikeNumber;
	private Messageable message;
	/**
	 * Smallest keyboard height the layout listener reacts to; it is also subtracted from the
	 * keyboard height to get the bottom margin.
	 */
	private int defaultHeight;
	/**
	 * Last keyboard height handled. It starts at defaultHeight, so the first layout at exactly
	 * that height does nothing.
	 */
	private int prevHeight;
	/**
	 * Last keyboard height that was above defaultHeight. The equal-height branch of the listener
	 * reuses it.
	 */
	private int keyboardDefaultHeight;

	public PurchaseView(Context context, int currentTips, int mylikeNumber, Messageable message, int defaultHeight) {
		super(context);
		this.context = context;
		this.defaultHeight = defaultHeight;
		// currentTips is the coin balance that getInput compares the cost against.
		currentCoins = currentTips;
		this.mylikeNumber = mylikeNumber;
		this.message = message;
		mLayoutInflater = LayoutInflater.from(context);
		prevHeight = defaultHeight;
		initInstance(context);
	}

	private void initInstance(Context context) {
		view = mLayoutInflater.inflate(R.layout.purchase_popup_layout, null);
		init();
		addView(view);
	}

	private void init() {
		final RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.purchase_main);
		mainLayout.setOnClickListener(this);
		// The panel is 300dp wide and centered: leftMargin = (SCREEN_WIDTH - width) / 2. For
		// example, at density 3 on a 1080px screen, 900px leaves a 90px margin on each side.
		int viewWidth = UnitConvertUtils.dip2px(context, 300);
		// -2 is WRAP_CONTENT, so the height follows the content until the listener sets it.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.leftMargin = (MATConfig.SCREEN_WIDTH - viewWidth) / 2;
		mainLayout.setLayoutParams(params);
		mainLayout.invalidate();
		final RelativeLayout myLayout = (RelativeLayout) view.findViewById(R.id.rootview);
		ViewTreeObserver vto = myLayout.getViewTreeObserver();
		// Move the popup above the soft keyboard when it appears
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				myLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = myLayout.getRootView().getHeight();
				// Root view height minus the visible frame height. For example, with a root of
				// 1920, visible top 72 and visible bottom 1100, the result is 1920 - 1028 = 892.
				int keyboardHeight = screenHeight - (r.bottom - r.top);
				// The layout params are only set again when the height changes. Setting them
				// causes another layout pass, so without the prevHeight check the listener would
				// keep reapplying them.
				if (keyboardHeight >= defaultHeight && keyboardHeight != prevHeight) {
					prevHeight = keyboardHeight;
					Rect frame = new Rect();
					((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					int statusBarHeight = frame.top;
					// For a taller keyboard the panel sits above it. For example, with keyboard
					// 892 and default 100, bottomMargin is 792 and height is SCREEN_HEIGHT - 792 -
					// statusBarHeight.
					if (keyboardHeight > defaultHeight) {
						keyboardDefaultHeight = keyboardHeight;
						params.bottomMargin = keyboardHeight - defaultHeight;
						params.height = MATConfig.SCREEN_HEIGHT - params.bottomMargin - statusBarHeight;
					} else {
						// When the height equals defaultHeight, half of the last overlap is used
						// as the bottom margin, and the height is reduced by the same amount again
						// at the top. For example, (892 - 100) / 2 = 396.
						params.bottomMargin = (keyboardDefaultHeight - defaultHeight) / 2;
						params.height = MATConfig.SCREEN_HEIGHT - params.bottomMargin * 2 - statusBarHeight;
					}
					mainLayout.setLayoutParams(params);
					mainLayout.invalidate();
				}
			}
		});

		tipsEt = (EditText) view.findViewById(R.id.purchase_popup_edittext);
		tipsEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing any text that starts with "0" keeps leading zeros out; getInput also
				// rejects them.
				if (s.toString().startsWith("0")) {
					tipsEt.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tipsTv = (DTextView) view.findViewById(R.id.purchase_popup_bottom_left_tips);
		tipsTv.setText(String.valueOf(currentCoins));
		betTv = (DTextView) view.findViewById(R.id.purchase_popup_bet);
		betTv.setOnClickListener(this);
		titleTv = (DTextView) view.findViewById(R.id.purchase_popup_title);
		// The "**" placeholder in the title string is replaced by the remaining count. For
		// example, with mylikeNumber 20 the title shows 30.
		titleTv.setText(context.getString(R.string.purchase_title).replace("**", (MAX_PRAISE_NUMBER-mylikeNumber)+""));
		closeIv = (ImageView)view.findViewById(R.id.purchase_popup_close);
		closeIv.setOnClickListener(this);
		// The field has to be focusable and focused before showSoftInput can attach the keyboard
		// to it.
		tipsEt.setFocusable(true);
		tipsEt.setFocusableInTouchMode(true);
		tipsEt.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(tipsEt, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideSoftInput(View view) {
		if (view != null) {
			InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the panel background only hides the keyboard.
		case R.id.purchase_main:
			hideSoftInput(tipsEt);
			break;
		case R.id.purchase_popup_close:
			hideSoftInput(tipsEt);
			// The close button reports the fixed code -2147483646 instead of a count.
			message.sendMessage(-2147483646);
			break;
		case R.id.purchase_popup_bet:
			// -1 means nothing is sent from here. getInput may already have sent an error code
			// itself.
			int input = getInput();
			if (input != -1) {
				hideSoftInput(tipsEt);
				message.sendMessage(input);
			}
			break;
		}
	}

	/**
	 * @return num | -1
	 */
	private int getInput() {
		// Empty text, or text starting with "0", gives -1 without sending any message.
		String input = tipsEt.getText().toString();
		if (!input.isEmpty() && !input.startsWith("0")) {
			int likeCount = Integer.parseInt(input);
			// Each unit costs 10 coins. For example, 5 with 60 coins and mylikeNumber 40 passes,
			// because 50 <= 60 and 45 <= 50. When both limits are exceeded, the coin check comes
			// first, so only Integer.MIN_VALUE is sent.
			if ((likeCount * 10 <= currentCoins) && ((mylikeNumber + likeCount) <= MAX_PRAISE_NUMBER)) {
				return likeCount;
			} else if (likeCount * 10 > currentCoins) {
				hideSoftInput(tipsEt);
				message.sendMessage(Integer.MIN_VALUE);
			} else if ((mylikeNumber + likeCount) > MAX_PRAISE_NUMBER) {
				hideSoftInput(tipsEt);
				// Sent when the coins suffice but the total would go past MAX_PRAISE_NUMBER.
				message.sendMessage(-2147483647);
			}
		}
		return -1;
	}
}
