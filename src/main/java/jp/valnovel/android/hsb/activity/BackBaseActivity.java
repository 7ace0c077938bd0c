/*
 * Hosts screens under a shared top bar. onCreate inflates the back_main layout, colors the header
 * and its buttons by the current theme, and wires clicks to the overridable dealBackClicked and
 * dealRightClicked hooks. onResume shows the now-playing button only when the player engine holds
 * a non-empty playlist and the screen is not the map. Subclasses place fragments in back_container
 * through replaceContent. They start playback of a track list through playMusic, which builds a
 * one-album playlist and hands it to PlayerActivity.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.map.MMapActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.dto.Track;
import jp.valnovel.android.hsb.media.PlayerEngine;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.util.ThemeHelper.ThemeColor;
import jp.valnovel.android.hsb.view.EllipsizingTextView;

/**
 * 此activity是作为fragment的容器，
 * backAcitvity的实现类可以重写dealxxxxClicked的各种方法
 */
public class BackBaseActivity extends BaseActivity {
	protected FrameLayout flayout;
	protected Button rightButton;
	protected Button backButton;
	protected Button menuButton;
	protected EllipsizingTextView title;
	protected TextView tvStar;
	protected ImageView topImage;

	// 此处的titel设置对于部分页面有所取舍，所以在这个位置设置一个开关
	protected View backHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan rather than resize when the keyboard opens, and keep the keyboard hidden when the
		// screen first appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.back_main);
		backHeader = findViewById(R.id.back_top);
		backHeader.setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());
		rightButton = (Button) findViewById(R.id.right_button);
		backButton = (Button) findViewById(R.id.back_button);
		menuButton = (Button) findViewById(R.id.menu_button);
		title =  (EllipsizingTextView) findViewById(R.id.title);
		title.setMaxLines(1);
		title.setTextBold(true);
		topImage = (ImageView) findViewById(R.id.top_image);
		// The top image is loaded only when the layout contains that view; otherwise topImage
		// stays null.
		if(topImage != null){
			ImageLoader.getInstance().displayImage(MATConfig.TOP_IMAGE_URL, topImage, ImageLoadUtil.mDisplayOptions);
		}
		
		flayout = (FrameLayout) findViewById(R.id.left_buttons);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dealRightClicked();
			}
		});
		// The left button area, the back button and the menu button share one listener, so a click
		// on any of them goes back through dealBackClicked.
		flayout.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		menuButton.setOnClickListener(listener);
		tvStar = (TextView) findViewById(R.id.tv_star);

		// The white theme gets the black icon set and a black title; every other theme gets the
		// white icon set and a white title.
		if (ThemeHelper.getInstance().getCurThemeId() == ThemeColor.WHITE) {
			backButton.setBackgroundResource(R.drawable.back_black);
			rightButton.setBackgroundResource(R.drawable.now_play_black);
			menuButton.setBackgroundResource(R.drawable.menu_black);
			title.setTextColor(Color.BLACK);
		} else {
			backButton.setBackgroundResource(R.drawable.back_white);
			rightButton.setBackgroundResource(R.drawable.now_play_white);
			menuButton.setBackgroundResource(R.drawable.menu_white);
			title.setTextColor(Color.WHITE);
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		//判断是否有歌曲且是否运行Map界面
		Playlist mPlaylist = Valnovel_Test_P2.getInstance()
				.getPlayerEngineInterface().getPlaylist();
		// This check runs on every resume, so the button appears once a playlist exists after
		// returning from another screen; the map screen never shows it.
		if (mPlaylist == null || mPlaylist.isEmpty() || this instanceof MMapActivity) {
			rightButton.setVisibility(View.INVISIBLE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}
	}

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dealBackClicked();
		}
	};

	protected void dealBackClicked() {
		// Overriding this in a subclass changes both the back key and the header buttons, since
		// both routes end here.
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
		super.onBackPressed();
	}

	protected void startActivityAnim(Intent intent) {
		this.startActivity(intent);
		// right_in is applied to the incoming screen and keep to this one; the call must directly
		// follow startActivity to take effect.
		this.overridePendingTransition(R.anim.right_in, R.anim.keep);
	}

	/**
	 * Scans from the end and returns the last non-null fragment, so [A, null] gives A. A null,
	 * empty or all-null list gives null.
	 */
	private Fragment getLastFragment(List<Fragment> fragments) {
		Fragment last = null;
		if (fragments == null || fragments.isEmpty()) {
			return last;
		}
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) != null) {
				last = fragments.get(i);
				break;
			}
		}
		return last;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		// The back key is consumed and routed through dealBackClicked; every other key, volume
		// keys included, goes to BaseActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dealBackClicked();
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	/**
	 * Takes a View visibility constant such as View.GONE, for pages that don't use the header.
	 */
	public void setTitleVisibility(int visible) {
		backHeader.setVisibility(visible);
	}

	/**
	 * resId is not read. The fragment always replaces whatever is in back_container, and the
	 * transaction is committed without being added to the back stack.
	 */
	protected void replaceContent(int resId, Fragment fragment) {
		FragmentManager frgMgr = getSupportFragmentManager();
		FragmentTransaction frgTran = frgMgr.beginTransaction();

		frgTran.replace(R.id.back_container, fragment);
		frgTran.commit();

	}
	protected PlayerEngine getPlayerEngine(){
		return Valnovel_Test_P2.getInstance().getPlayerEngineInterface();
	}
	/**
	 * An empty list does nothing. Each Track is copied field by field into a PlayTrack, and all
	 * tracks go into a single PlayAlbum. position is passed to select on the new playlist before
	 * PlayerActivity is launched, and currentModel then switches to MUSIC_MODEL.
	 */
	protected void playMusic(int position, ArrayList<Track> dataList){
		int len = dataList.size();
		if(len > 0){
			Playlist mPlaylist = new Playlist();
			PlayAlbum[] tData = new PlayAlbum[1];
			PlayTrack[] tDatUnit = new PlayTrack[len];
			for(int i=0; i<len; i++){
				tDatUnit[i] = new PlayTrack();
				Track track = dataList.get(i);
				tDatUnit[i].setStream(track.getMusic_file());
				tDatUnit[i].setName(track.getMusic_title());
				tDatUnit[i].setMusic_image(track.getMusic_image());
				tDatUnit[i].setId(track.getMusic_id());
				tDatUnit[i].setAlbum_id(track.getAlbum_id());
			}
			tData[0] = new PlayAlbum();
			tData[0].setTracks(tDatUnit);
			mPlaylist.addTracks(tData[0]);
			mPlaylist.select(position);
			//播放列表全部播放组合播放start
			PlayerActivity.launch(this, mPlaylist);
			MATConfig.currentModel = MATConfig.MUSIC_MODEL;
		}
	}
}
