/*
 * Runs the easy-mode effect screen: player controls, a cheer volume slider, an easy-mode on/off
 * toggle and four venue-mode buttons, all of which read and write the application's shared
 * EffectorManager. The constructor builds the seek listeners and a PlayerEngineListener.
 * onCreateView inflates the layout, wires the controls and puts off restoring saved effect state
 * until the first global layout. onResume registers the player listener with the application and
 * onPause clears it, so player callbacks reach these views only while the fragment is resumed.
 * Each prepared track has its duration stored and a play-history request posted, and running out
 * of tracks leads back to the screen the playlist came from.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.media.effect.EasyModeEffectSetting;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.OnSeekToListenerImp;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.SeekToMode;
import jp.valnovel.android.hsb.view.MarqueeTextView;
import jp.valnovel.android.hsb.view.VerticalSeekBar;

public class EasymodeFragment extends Fragment {
    /**
     * Maps each selectable venue mode to its button. onCreateView fills it, and every mode click
     * and the first-layout restore iterate it to redraw the selected and unselected backgrounds.
     * HashMap iteration order is unspecified, which does not matter because each button is redrawn
     * on its own.
     */
    private Map<EasyModeEffectSetting.EFFECT_MODE, Button> easymodeSelectButtons = new HashMap<EasyModeEffectSetting.EFFECT_MODE, Button>();
    private Button playIv;
    private Button nextIv;
    private Button prevIv;
    private MarqueeTextView trackName;
    /**
     * Both seek listeners are built from the activity's player engine at construction time, so
     * that engine must already exist when this fragment is created. They are attached as touch
     * listeners to the next and previous buttons.
     */
    private OnSeekToListenerImp mOnForwardTouchListener;
    private OnSeekToListenerImp mOnRewindTouchListener;
    private View view;

    public EffectorListener mEffectorListener;
    public EffectorActivity mEffectorActivity;
    private PlayerEngineListener mPlayerEngineListener;
    private ImageView effectImageView;
    /**
     * Local copy of the easy-mode active flag. The enable button flips it, the first-layout
     * restore resyncs it from EffectorManager, and setBackgroundEffect reads it to choose the
     * toggle image and whether the effect image is shown.
     */
    private boolean isEnabled;
    /**
     * Bitmaps decoded by this fragment. Each one is recycled before it is replaced, so at most one
     * cheer icon and one background bitmap are held at a time.
     */
    Bitmap cheerImage = null;
    Bitmap backImage = null;

    /**
     * The player listener built here only updates views, so it must not fire before onCreateView
     * has run. Registering it in onResume, which the fragment lifecycle places after view
     * creation, keeps that order.
     */
    public EasymodeFragment(EffectorActivity activity, EffectorListener listener) {
        mEffectorListener = listener;
        mEffectorActivity = activity;
        mOnForwardTouchListener = new OnSeekToListenerImp(null, mEffectorActivity._getPlayerEngine(), SeekToMode.EForward);
        mOnRewindTouchListener = new OnSeekToListenerImp(null, mEffectorActivity._getPlayerEngine(), SeekToMode.ERewind);

        mPlayerEngineListener = new PlayerEngineListener() {
            @Override
            public void onTrackChanged(PlaylistEntry playlistEntry) {
                // The title is reset for each new track, and the marquee scrolls only when the
                // text overflows the view; otherwise it is cleared.
                PlayTrack current_track = playlistEntry.getTrack();
                trackName.setText(current_track.getName());
                if (trackName.isOverText()) {
                    trackName.startMarquee();
                } else {
                    trackName.clearMarquee();
                }

                if (mEffectorActivity._getPlayerEngine() != null) {
                    if (mEffectorActivity._getPlayerEngine().isPlaying()) {
                        playIv.setBackgroundResource(R.drawable.effect_play_button);
                    } else {
                        playIv.setBackgroundResource(R.drawable.effect_pause_button);
                    }
                }
            }

            @Override
            public void onTrackProgress(int seconds) {
            }

            @Override
            public void onTrackBuffering(int percentage) {
            }

            @Override
            public void onTrackStop() {
                playIv.setBackgroundResource(R.drawable.effect_pause_button);
            }

            @Override
            public boolean onTrackStart() {
                playIv.setBackgroundResource(R.drawable.effect_pause_button);
                return true;
            }

            @Override
            public void onTrackPause() {
                playIv.setBackgroundResource(R.drawable.effect_play_button);
            }

            @Override
            public void onTrackStreamError() {
                playIv.setBackgroundResource(R.drawable.effect_pause_button);
                Toast.makeText(mEffectorActivity, "onTrackStreamError", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPlayOutOfBounds() {
                // Running past the end of the playlist hands off to playOutOfBounds, which closes
                // this screen and navigates away.
                playOutOfBounds();
            }

            /**
             * @param duration ミリ秒単位
             */
            @Override
            public void onPrepared(int duration) {
                // Integer division truncates milliseconds to whole seconds. For example, 215400 ms
                // gives 215 s, and anything under 1000 ms gives 0.
                int seconds = duration / 1000;
                saveMusicDuration(seconds);
                // currentModel MUSIC_MODEL posts normal play history; any other value posts radio history.
                if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
                    normPlayHistory();
                } else {
                    radioPlayHistory();
                }

            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_easymode, container, false);

        //PROモードに変更
        Button proButton = (Button) view.findViewById(R.id.ProModeButton);
        proButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEffectorListener != null) {
                    mEffectorListener.OnSelectProMode();
                }
            }
        });

        //EASYモード有効化ボタン
        Button enableButton = (Button) view.findViewById(R.id.EnableButton);
        enableButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the local flag and pushes it to EffectorManager. It then recomputes the
                // all-effects-active flag from the manager's current state, so that flag always
                // follows this toggle.
                isEnabled = !isEnabled;
                Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
                EffectorManager effect = app.getMyEffectorManager();
                effect.setEasymodeActive(isEnabled);
                v.setBackgroundResource(isEnabled ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);
                if (!isEnabled) {
                    effectImageView.setVisibility(View.GONE);
                } else {
                    effectImageView.setVisibility(View.VISIBLE);
                }
                effect.setAllEffectActive(effect.checkAllEffectActive());
            }
        });

        //再生/一時停止ボタン
        playIv = (Button) view.findViewById(R.id.EffectPlayerPlay);
        if (playIv != null) {
            playIv.setOnClickListener(mPlayOnClickListener);
            // Shows the play image when the player is stopped and the pause image while it plays.
            // onResume applies the same rule.
            playIv.setBackgroundResource(!(mEffectorActivity._getPlayerEngine().isPlaying()) ? R.drawable.effect_play_button : R.drawable.effect_pause_button);
        }

        //次の曲へボタン
        nextIv = (Button) view.findViewById(R.id.EffectPlayerNext);
        if (nextIv != null) {
            // Next and previous use touch listeners rather than click listeners, so
            // OnSeekToListenerImp receives the raw touch events.
            nextIv.setOnTouchListener(mOnForwardTouchListener);
        }

        //前の曲へボタン
        prevIv = (Button) view.findViewById(R.id.EffectPlayerPrev);
        if (prevIv != null) {
            prevIv.setOnTouchListener(mOnRewindTouchListener);
        }

        //背景画像
        effectImageView = (ImageView) view.findViewById(R.id.EasyModeEffectImage);

        //再生中の曲名
        trackName = (MarqueeTextView) view.findViewById(R.id.EffectMusicTitle);
        if (trackName != null) {
            // The title is filled in on a layout pass so the overflow check sees the laid-out
            // view. The listener removes itself only once a playlist is present, so it keeps
            // retrying on later layouts until one is loaded.
            trackName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mEffectorActivity._getPlayerEngine() != null && mEffectorActivity._getPlayerEngine().getPlaylist() != null) {
                        trackName.setText(mEffectorActivity._getPlayerEngine().getPlaylist().getSelectedTrack().getTrack().getName());
                        if (trackName.isOverText()) {
                            trackName.startMarquee();
                        } else {
                            trackName.clearMarquee();
                        }
                        trackName.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        //掛声ボリュームシークバーの初期化
        VerticalSeekBar cheerVolume = (VerticalSeekBar) view.findViewById(R.id.CheerVolumeSeek);
        cheerVolume.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar v, int progress, boolean change) {
                Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
                EffectorManager effect = app.getMyEffectorManager();
                // Progress is divided by 100 to give the manager's volume. For example, progress
                // 65 gives 0.65, and through changeCheerImng it also selects the level-2 icon.
                effect.setCheerVolume(progress / 100.0f);
                changeCheerImng(progress);

            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar v) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar v) {
            }

            @Override
            public void onDoubleTapTrackingTouch(VerticalSeekBar v) {
            }

        });

        //モードごとボタンステータスなどの初期化
        easymodeSelectButtons.put(EasyModeEffectSetting.EFFECT_MODE.ARENA, (Button) view.findViewById(R.id.EasyModeArenaButton));
        easymodeSelectButtons.put(EasyModeEffectSetting.EFFECT_MODE.SMALL_HALL, (Button) view.findViewById(R.id.EasyModeSmallHallButton));
        easymodeSelectButtons.put(EasyModeEffectSetting.EFFECT_MODE.STUDIUM, (Button) view.findViewById(R.id.EasyModeStudiumButton));
        easymodeSelectButtons.put(EasyModeEffectSetting.EFFECT_MODE.OUTDOOR, (Button) view.findViewById(R.id.EasyModeOutdoorButton));
        for (Map.Entry<EasyModeEffectSetting.EFFECT_MODE, Button> e : easymodeSelectButtons.entrySet()) {
            e.getValue().setOnClickListener(new onEffectClickListener(e.getKey()));
        }

        //表示後に掛け声レベルを再設定
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
                EffectorManager effect = app.getMyEffectorManager();

                isEnabled = effect.getEasymodeActive();
                VerticalSeekBar cheerVolume = (VerticalSeekBar) view.findViewById(R.id.CheerVolumeSeek);
                // The cast truncates the stored volume. For example, 0.657 becomes 65 on the
                // slider.
                int vol = (int) (effect.getCheerVolume() * 100);
                cheerVolume.setProgress(vol);

                for (Map.Entry<EasyModeEffectSetting.EFFECT_MODE, Button> e : easymodeSelectButtons.entrySet()) {
                    e.getValue().setBackgroundResource(effect.getmEasymodeSetting().getEasymodeCheerButtonImage(e.getKey(), (e.getKey() == effect.getmEasymodeSetting().getCurrentMode())));
                }

                setBackgroundEffect(effect.getmEasymodeSetting().getEasymodeCheerImage(effect.getmEasymodeSetting().getCurrentMode()));
                changeCheerImng(vol);
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return view;
    } //onCreateView

    /**
     * Redraws the enable toggle from isEnabled, swaps in a freshly decoded background bitmap for
     * resID, and hides that image while easy mode is off. Both the mode click handler and the
     * first-layout restore call it.
     */
    private void setBackgroundEffect(int resID) {
        Button enableButton = (Button) view.findViewById(R.id.EnableButton);
        enableButton.setBackgroundResource(isEnabled ? R.drawable.effect_enable_button_on : R.drawable.effect_enable_button);

        Resources resM = getResources();
        if (backImage != null) {
            // The previous bitmap is recycled before decoding the new one. The image view is then
            // emptied and given the new bitmap.
            backImage.recycle();
        }
        backImage = BitmapFactory.decodeResource(resM, resID);
        effectImageView.setImageDrawable(null);
        effectImageView.setImageBitmap(null);
        effectImageView.setImageBitmap(backImage);
        if (!isEnabled) {
            effectImageView.setVisibility(View.GONE);
        } else {
            effectImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the cheer icon level from volume 0 to 100: 0 gives lv0, 1 to 40 gives lv1, 41 to 80
     * gives lv2, and 81 or more gives lv3. For example, 40 gives lv1 and 41 gives lv2. Both the
     * slider and the first-layout restore call it.
     */
    public void changeCheerImng(int vol) {
        ImageView cheerImg = (ImageView) view.findViewById(R.id.CheerVolumeImage);
        int resID = R.drawable.cheericon_lv0;
        if (vol > 80) {
            resID = R.drawable.cheericon_lv3;
        } else if (vol > 40) {
            resID = R.drawable.cheericon_lv2;
        } else if (vol > 0) {
            resID = R.drawable.cheericon_lv1;
        }

        Resources resM = getResources();
        if (cheerImage != null) {
            cheerImage.recycle();
        }
        cheerImage = BitmapFactory.decodeResource(resM, resID);
        cheerImg.setImageDrawable(null);
        cheerImg.setImageBitmap(null);
        cheerImg.setImageBitmap(cheerImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        MATLog.i("Valnovel_easymode", "PlayerEQActivity.onResume");
        // Registering here means player callbacks arrive only while this screen is resumed. The
        // play button is refreshed because playback may have changed while the fragment was
        // paused.
        Valnovel_Test_P2.getInstance().setPlayerEngineListener(mPlayerEngineListener);
        playIv.setBackgroundResource(!(mEffectorActivity._getPlayerEngine().isPlaying()) ? R.drawable.effect_play_button : R.drawable.effect_pause_button);
    }

    /**
     * The listener goes as the equalizer's does, so a pro screen shown in place of this fragment
     * gets no callbacks meant for its views.
     */
    @Override
    public void onPause() {
        super.onPause();
        Valnovel_Test_P2.getInstance().setPlayerEngineListener(null);
    }

    /**
     * Toggles the player and the cheer track together, so the cheer pauses and resumes along with
     * the music.
     */
    private View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mEffectorActivity._getPlayerEngine().isPlaying()) {
                mEffectorActivity._getPlayerEngine().pause();
                Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
                EffectorManager effect = app.getMyEffectorManager();
                effect.pauseCheer();
            } else {
                mEffectorActivity._getPlayerEngine().play(false);
                Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
                EffectorManager effect = app.getMyEffectorManager();
                effect.playCheer();
            }

        }
    };

    /**
     * Each venue button gets its own instance. The NONE default is always replaced by the mode
     * passed to the constructor.
     */
    private class onEffectClickListener implements View.OnClickListener {
        EasyModeEffectSetting.EFFECT_MODE effectMode = EasyModeEffectSetting.EFFECT_MODE.NONE;

        public onEffectClickListener(EasyModeEffectSetting.EFFECT_MODE mode) {
            effectMode = mode;
        }

        @Override
        public void onClick(View view) {
            Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
            EffectorManager effect = app.getMyEffectorManager();

            // Redraws every mode button so only the clicked one shows its selected image. It then
            // swaps the background, records the mode in the manager and loads that mode's cheer
            // data.
            for (Map.Entry<EasyModeEffectSetting.EFFECT_MODE, Button> e : easymodeSelectButtons.entrySet()) {
                e.getValue().setBackgroundResource(effect.getmEasymodeSetting().getEasymodeCheerButtonImage(e.getKey(), (e.getKey() == effectMode)));
            }
            setBackgroundEffect(effect.getmEasymodeSetting().getEasymodeCheerImage(effectMode));
            effect.setCurrentEasyMode(effectMode);
            effect.setCheerData(effect.getmEasymodeSetting().getEasymodeCheer(effectMode));

        }
    }

    /**
     * Sends the music and album ids to the music/play_music endpoint through the activity's
     * getData. The response goes to a ResponseHandler that keeps the music id.
     */
    private void getPlayingMusic(int musicId, int albumId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("music_id", String.valueOf(musicId));
        map.put("album_id", String.valueOf(albumId));

        mEffectorActivity.getData(new ResponseHandler(musicId), "music/play_music", map, false);
    }

    /**
     * 通常转送历史
     */
    private void normPlayHistory() {
        // Reads the selected track's id from the application's player engine interface and posts
        // it as music_id. Any missing playlist or selection fails with an exception here.
        int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack().getTrack().getId();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("music_id", String.valueOf(musicId));
        mEffectorActivity.getData(new HistoryResponseHandler(), "music/add_music_play_history", map, false);
    }

    private void radioPlayHistory() {
        // Same lookup as normPlayHistory, but the track's id is sent under the radio_id key to the
        // radio history endpoint.
        int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack().getTrack().getId();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("radio_id", String.valueOf(musicId));
        mEffectorActivity.getData(new HistoryResponseHandler(), "radio/add_radio_play_history", map, false);
    }

    /**
     * 再生可能曲がない時の処理、或いは再生を止める。
     */
    private void playOutOfBounds() {
        // Closes the player screen, then chooses where to go from stored values, where -1 means
        // unset. A stored album id wins; otherwise a mylist type of 0 opens my playlist and any
        // other type opens artist recommendations; otherwise the radio screen opens. Each branch
        // asks ScreenManager to close that screen type before starting it.
        ScreenManager.getScreenManager().closePlayerActivity();

        DataStoreUtil ds = DataStoreUtil.getInstance(mEffectorActivity.getApplicationContext());
        int albumId = ds.getIntFromDb("album_id", -1);
        int type = ds.getIntFromDb("mylist_type", -1);
        if (albumId != -1) {
            ScreenManager.getScreenManager().closeAblumDetailsActivity();
            Intent intent = new Intent(mEffectorActivity, AblumDetailsActivity.class);
            intent.putExtra("albumId", albumId);
            startActivity(intent);
        } else if (type != -1) {
            Intent intent;

            if (type == 0) {
                ScreenManager.getScreenManager().closeMyPlayListActivity();
                intent = new Intent(mEffectorActivity, MyPlayListActivity.class);
            } else {
                ScreenManager.getScreenManager().closeArtistRecommendActivity();
                intent = new Intent(mEffectorActivity, ArtistRecommendActivity.class);
            }

            intent.putExtra("type", type);
            startActivity(intent);
        } else {
            ScreenManager.getScreenManager().closeMRadioActivity();
            Intent intent = new Intent(mEffectorActivity, MRadioActivity.class);
            startActivity(intent);
        }
        // After the destination starts, this activity slides out with the given transition and
        // finishes. The playlist is then cleared by opening null.
        mEffectorActivity.overridePendingTransition(R.anim.right_in, R.anim.keep);
        mEffectorActivity.finish();
        Valnovel_Test_P2.getInstance().getPlayerEngineInterface().openPlaylist(null);
    }


    /**
     * 曲の再生時間を保存する
     *
     * @param sec
     */
    private void saveMusicDuration(int sec) {
        // Acts only when the selected track's duration is still 0. It searches the album of the
        // playlist's first entry for a track with the same stream URL, writes the seconds into the
        // first match and returns. If nothing matches, nothing is saved.
        Playlist playList = mEffectorActivity._getPlayerEngine().getPlaylist();
        PlayTrack currentTrack = playList.getSelectedTrack().getTrack();
        if (0 == currentTrack.getDuration()) {
            String url = currentTrack.getStream();
            PlayAlbum album = playList.getAllTracks()[0].getAlbum();
            if (null != album && album.getTracks().length > 0) {
                PlayTrack[] tracks = album.getTracks();
                if (null != tracks && tracks.length > 0) {
                    int size = tracks.length;
                    for (int i = 0; i < size; i++) {
                        if (null != tracks[i].getStream() && url.equals(tracks[i].getStream())) {
                            MATLog.e(Valnovel_Test_P2.TAG, "+++save duration success!");
                            tracks[i].setDuration(sec);
                            return;
                        }
                    }
                }
            }
        }
    }

    class HistoryResponseHandler implements ResponseListener {

        @Override
        public void onResponse(String result) {
            // The reply is parsed into a Response, and only an OK status is logged. A parse
            // failure or any other status is ignored without notice.
            Response musicClipRes = GsonUtils.string2Obj(result, Response.class);
            if (musicClipRes != null && musicClipRes.getStatus().equals(Response.STATUS_OK)) {
                MATLog.d(Valnovel_Test_P2.TAG, "Add history successful!!");

            }
        }

    }

    /**
     * Keeps the music id of its request. onResponse takes no action on the result.
     */
    class ResponseHandler implements ResponseListener {
        int musicId;

        public ResponseHandler(int musicId) {
            this.musicId = musicId;
        }

        @Override
        public void onResponse(String result) {
        }
    }

}
