/*
 * Builds the app's header bar: it inflates a layout holding a back or menu key, a title and a
 * now-playing button, sizes it from the layout_width and layout_height attributes given to this
 * view, and colours it for the current theme. Setting the title also refreshes the now-playing
 * button from the player's playlist, showing and enabling it only when the playlist has entries.
 * Clicks go to the hosting activity, so the context must be a MainActivity for the back keys and a
 * BaseActivity for the now-playing button.
 */
package jp.valnovel.android.hsb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

public class TitleBarView extends LinearLayout implements View.OnClickListener {

	private final String WIDTH = "layout_width";
	private final String HEIGHT = "layout_height";

	private ImageView iv_secondary_back;
	private boolean same_status;
	private DTextView tv_title;
	private int width_value;
	private int height_value;
	private ImageButton nowPlayButton;
	private Context context;
	private ImageView ib_back;

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isInEditMode();
		// Only the size attributes are picked out; they are read before init so the inflated bar
		// can be given the same width and height.
		int counts = attrs.getAttributeCount();
		for (int i = 0; i < counts; i++) {

			String name_String = attrs.getAttributeName(i);
			String value_String = attrs.getAttributeValue(i);
			if (name_String != null) {
				if (name_String.equalsIgnoreCase(WIDTH)) {
					width_value = convert(context, value_String);
				} else if (name_String.equalsIgnoreCase(HEIGHT)) {
					height_value = convert(context, value_String);
				}
			}
			MATLog.d("", "name and value : " + name_String + ","
					+ value_String);
		}

		this.context = context;
		init(context);
	}

	public void modifyBackKeyResource(boolean sameStatus) {
		// Acts only on a change; since same_status starts false, a first call with false leaves
		// the layout's own visibilities.
		if(same_status != sameStatus){
			same_status = sameStatus;
			if(sameStatus){
				iv_secondary_back.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE, so the menu key keeps its space in the layout.
				ib_back.setVisibility(View.INVISIBLE);
			}else{
				ib_back.setVisibility(View.VISIBLE);
				iv_secondary_back.setVisibility(View.GONE);
			}
		}
	}

	private int convert(Context context, String value_string) {
		int return_value = 0;
		// Values of at most two characters such as "-1" or "48" are taken as plain integers;
		// "48dip" is cut at its last 'd' to "48" and converted to pixels; anything else, e.g.
		// "48dp", yields 0.
		if (value_string.length() <= 2) {
			return_value = Integer.parseInt(value_string);
		} else if (value_string.endsWith("dip")) {
			value_string = value_string.substring(0,
					value_string.lastIndexOf("d"));
			return_value = UnitConvertUtils.dip2px(context,
					Float.parseFloat(value_string));
		}
		return return_value;
	}

	@SuppressLint("InflateParams")
	private void init(Context context) {
		LayoutInflater mFlater = LayoutInflater.from(context);
		View view = mFlater.inflate(R.layout.stair_head_bar_layout, null);
		addView(view);

		// The bar was just added to this LinearLayout, so its params are LinearLayout params;
		// overwriting them applies the size read in the constructor.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		params.width = width_value;
		params.height = height_value;

		view.findViewById(R.id.rl_backkey).setOnClickListener(this);
		view.findViewById(R.id.stair_head_bar_back_button)
				.setOnClickListener(this);
		nowPlayButton = (ImageButton) view.findViewById(R.id.stair_head_bar_playlist_button);

		tv_title = (DTextView) view.findViewById(R.id.stair_head_bar_title_text);
		tv_title.setTextSize(20);
		ib_back = (ImageView) view.findViewById(R.id.stair_head_bar_back_button);
		iv_secondary_back = (ImageView) view.findViewById(R.id.back_button);
		//change theme color
		view.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());
		// The white theme gets black icons and title text, every other theme the white ones.
		if(ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE){
			ib_back.setBackgroundResource(R.drawable.menu_black);
			nowPlayButton.setBackgroundResource(R.drawable.now_play_black);
			iv_secondary_back.setBackgroundResource(R.drawable.back_black);
			tv_title.setTextColor(Color.BLACK);
		}else{
			ib_back.setBackgroundResource(R.drawable.menu_white);
			nowPlayButton.setBackgroundResource(R.drawable.now_play_white);
			iv_secondary_back.setBackgroundResource(R.drawable.back_white);
			tv_title.setTextColor(Color.WHITE);
		}
	}

	public void setTitle(String title) {
		if (tv_title != null)
			tv_title.setText(title);
		updateNowPlaying();
	}

	public void setTitle(int title) {
		if (tv_title != null)
			tv_title.setText(title);
		updateNowPlaying();
	}

	/**
	 * The playlist is fetched anew on each title change; when it is null or empty the button is
	 * hidden and its listener removed so it cannot fire while invisible.
	 */
	private void updateNowPlaying(){
		Playlist playlist = Valnovel_Test_P2.getInstance()
				.getPlayerEngineInterface().getPlaylist();
		
		if (playlist == null || playlist.isEmpty()) {
			nowPlayButton.setVisibility(View.INVISIBLE);
			nowPlayButton.setOnClickListener(null);
		} else {
			nowPlayButton.setVisibility(View.VISIBLE);
			nowPlayButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// All back ids share one branch calling the activity's back; the casts fail if the view
		// sits in another kind of activity.
		switch (v.getId()) {
		case R.id.rl_backkey:
		case R.id.back_button:
		case R.id.stair_head_bar_back_button:
			((MainActivity) context).back();
			break;
		case R.id.stair_head_bar_playlist_button:
			((BaseActivity) context).dealRightClicked();
			break;
		default:
			break;
		}
	}

	public void setTextBold(boolean bold){
		if(bold){
			tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}else{
			tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}
}
