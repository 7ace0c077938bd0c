/*
 * Shows the alarm voices that can be bought for one feature, and lets the user preview, buy and
 * download each one. onCreateView builds a header from the feature image and name, then starts a
 * DataLoader request; replies that reach handler as message 2000 go to parseResult, which fills
 * voices and marks each voice already recorded in the t_resource table. VoiceAdapter draws each
 * row from purchase status, price, member flag and download status, and its buttons lead to
 * buySound, which buys the voice if needed and then calls downloadVoice to fetch the file and
 * record its path. Tapping a row starts or stops a preview through the one shared mediaPlayer,
 * while playingSound marks the row that shows the playing flag. A local broadcast switches night
 * and daylight colours until onDestroyView unregisters it, runs the constructor's Runnable and
 * releases the player.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.dto.AlarmVoice;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.fragment.videoplayer.VideoPlayerPopupWin;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.AlarmPayVoiceResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SQLiteHelper;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;

/**
 * Fragment built with the feature id, the image address and display name for the header, and a
 * Runnable that onDestroyView runs when the view is torn down.
 */
public class AlarmPayVoiceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreate; used to inflate layouts, to open SQLiteHelper in parseResult and to build
     * the coin-shortage popup.
     */
    private BaseActivity mActivity;
    private View mView;
    private View backgroundView;

    ImageView backBtn;
    ImageView rightBtn;
    TextView titleText;
    ListView soundListView;

    /**
     * Backing list for VoiceAdapter; parseResult clears and refills it on every list response, so
     * rows always match the latest server reply.
     */
    private List<AlarmVoice> voices = new ArrayList<AlarmVoice>();
    private VoiceAdapter voiceAdapter;
    /**
     * Holds at most one preview player; any existing player is released before a new one is made,
     * after a successful purchase and in onDestroyView, and the field is null when nothing is
     * loaded.
     */
    private MediaPlayer mediaPlayer = null;
    private boolean isBuyed = false;
    /**
     * Voice whose preview was last started; the row click compares it by reference, while the
     * adapter compares by voice id to place the playing flag.
     */
    private AlarmVoice playingSound = null;

    MATLoading loading;

    /**
     * Parses only messages with what 2000 and a non-empty payload, and ignores all others;
     * downloadVoice also posts its adapter refreshes and its dialog through this handler, so they
     * run on the thread that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==2000){
                if(msg.obj!=null && !MATHelper.isEmpty(msg.obj.toString())){
                    parseResult(msg.obj.toString());

                }
            }
        }
    };
    private String mFeatureId;
    private String mFeatureImg;
    private String mFeatureName;
    /**
     * Coin balance taken from the last list response or purchase response; it stays 0 until the
     * first reply arrives, so any paid voice opens the shortage popup before that.
     */
    private int userCoinNumber;
    private Runnable mRunnable;

    /**
     * Only stores the arguments; nothing is loaded until onCreateView runs.
     */
    public AlarmPayVoiceFragment(String featureId, String featureImg, String featureName, Runnable runable) {
        super();
        mFeatureId = featureId;
        mFeatureImg = featureImg;
        mFeatureName = featureName;
        mRunnable = runable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to BaseActivity, so the host activity must extend it or this line throws
        // ClassCastException.
        mActivity = (BaseActivity) getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Made non-cancelable so the spinner stays up until onPrepared dismisses it once a preview
        // is ready.
        loading = new MATLoading(activity);
        loading.setEnableCancel(false);

        mView= LayoutInflater.from(mActivity).inflate(R.layout.alarm_list_layout,container,false);

        backgroundView = (RelativeLayout) mView.findViewById(R.id.alarm_background);
        backBtn = (ImageView)mView.findViewById(R.id.alarm_back);
        rightBtn = (ImageView)mView.findViewById(R.id.alarm_right_btn);
        titleText = (TextView)mView.findViewById(R.id.alarm_title);
        titleText.setText(R.string.alarm_sound_buy);
        rightBtn.setVisibility(View.INVISIBLE);

        soundListView = (ListView)mView.findViewById(R.id.alarm_list);

        // Header image height scales with screen width: for example a proportion of 0.5 on a
        // 1080-pixel-wide screen gives 540 pixels.
        View headView = inflater.inflate(R.layout.alarm_list_feature_headview,null);
        ImageView imageView = (ImageView)headView.findViewById(R.id.feature_img);
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageParams.height = (int) (AlarmFeatureListFragment.imageHeightProportion*dm.widthPixels);
        imageView.setLayoutParams(imageParams);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(false)
                .build();
        imageLoader.displayImage(mFeatureImg, imageView, options);
        TextView featureName = (TextView)headView.findViewById(R.id.feature_name);
        featureName.setText(mFeatureName);
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView once an adapter is set; with a header, the list wraps the adapter, so
        // click positions count the header row.
        soundListView.addHeaderView(headView);

        backBtn.setOnClickListener(this);

        voiceAdapter = new VoiceAdapter();
        soundListView.setAdapter(voiceAdapter);
        soundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken from the list's own adapter rather than voiceAdapter, so the header offset
                // in position is already handled.
                final AlarmVoice sound = ((AlarmVoice) parent.getAdapter().getItem(position));
                // Any running or prepared preview is released first, so tapping a row always stops
                // the current sound before deciding what to play next.
                if (mediaPlayer!=null) {
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }else{
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                }
                // A different row starts its preview; tapping the playing row again falls to the
                // else branch and only stops it.
                if(sound != playingSound){
                    MATConfig.TRACKER.send(new HitBuilders.EventBuilder()
                        .setCategory("tryAlarmVoice")
                        .setAction("try_alarm_voice")
                        .setLabel("ボイス試聴")
                        .setValue(1)
                        .build());
                    playingSound = sound;
                    voiceAdapter.notifyDataSetChanged();
                    mediaPlayer = new MediaPlayer();
                    // Prefers the local file path saved by downloadVoice; with no type=1 row for
                    // this server_id, the voice's remote file address is played instead.
                    SQLiteHelper helper = new SQLiteHelper(activity);
                    SQLiteDatabase rDatabase = helper.getReadableDatabase();
                    Cursor cursor = rDatabase.query("t_resource",null,"type=1 and server_id=?",new String[]{String.valueOf(sound.getVoice_id())},null,null,null);
                    String playStr;
                    if(cursor.moveToFirst()){
                        playStr = cursor.getString(cursor.getColumnIndex("path"));
                    }else{
                        playStr = playingSound.getFile();
                    }
                    cursor.close();
                    rDatabase.close();
                    helper.close();
                    try {
                        // setDataSource takes either the local path or the remote address, so the
                        // same code plays downloaded and streamed previews.
                        mediaPlayer.setDataSource(playStr);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mediaPlayer.start();
                                loading.dismiss();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                playingSound = null;
                                voiceAdapter.notifyDataSetChanged();
                            }
                        });
                        // Prepared asynchronously so the UI thread is not blocked; loading is
                        // shown only after this call succeeds, so any exception above leaves the
                        // spinner hidden and only prints the stack trace.
                        mediaPlayer.prepareAsync();

                        loading.show();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                else {
                    // The player was already released above, so clearing playingSound and
                    // refreshing just hides the playing flag.
                    playingSound = null;
                    voiceAdapter.notifyDataSetChanged();
                }

            }
        });

        // Requests the voice list with the user token parameters plus this feature id; the reply
        // comes back through handler as message 2000.
        DataLoader dataLoader = new DataLoader(activity, MATConfig.ALARM_GET_VOICE_FOR_PAY, handler);
        dataLoader.execute(getUserTokenInfo() + "&feature_id=" + mFeatureId);

        // The root view must take focus to receive key events; the back key is consumed on both
        // down and up, but only the up event plays the sound and navigates back, so one press acts
        // once.
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
                        activity.onBackPressed();
                    }
                    return true;
                }
                return false;
            }
        });

        MATConfig.TRACKER.setScreenName("ボイス購入画面");

        // isDayLight is a Boolean that may be null; only an explicit false switches to night
        // colours, and null keeps the layout's default look.
        if(AlarmFragment.isDayLight != null && !AlarmFragment.isDayLight){
            toNight();
        }

        // Registered here and unregistered in onDestroyView, so theme broadcasts are received only
        // while the view exists.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);

        return mView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        if(mRunnable != null){
            // The callback runs on each view teardown, including when another fragment replaces
            // this one.
            mRunnable.run();
        }
        if (mediaPlayer!=null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.release();
            }else{
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
        super.onDestroyView();
    }

    /**
     * Switches the header theme to match the broadcast action, then refreshes the list so getView
     * re-reads AlarmFragment.isDayLight for row colours; other actions only trigger the refresh.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(AlarmFragment.ACTION_NIGHT)){
                toNight();
            }else if(action.equals(AlarmFragment.ACTION_DAYLIGHT)){
                toDayLight();
            }
            voiceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Night look: night background, white back icon and title, and a mostly transparent white
     * title bar.
     */
    private void toNight(){
        backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
        backBtn.setColorFilter(Color.WHITE);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
        TextView titleName= (TextView) mView.findViewById(R.id.alarm_title);
        titleName.setTextColor(Color.WHITE);
    }

    /**
     * Daylight look: blurred background, dark grey icon and title, and a more opaque white title
     * bar.
     */
    private void toDayLight(){
        backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
        backBtn.setColorFilter(0xff202020);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
        TextView titleName= (TextView) mView.findViewById(R.id.alarm_title);
        titleName.setTextColor(0xff202020);
    }


    /**
     * A voice with purchase_status "1" is downloaded straight away; otherwise an alarm/purchase
     * request is sent with the voice id as target_id and type "3", and the download starts only
     * after a "0200" reply.
     */
    private void buySound(final AlarmVoice sound) {
        if (sound.getPurchase_status().equals("1")) {
            downloadVoice(sound);
        } else {
            MATConfig.TRACKER.send(new HitBuilders.EventBuilder()
                .setCategory("buyAlarmVoice")
                .setAction("buy_alarm_voice")
                .setLabel("ボイス購入")
                .setValue(1)
                .build());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("target_id", sound.getVoice_id());
            map.put("type", "3");
            activity.getData(new ResponseListener() {
                @Override
                public void onResponse(String result) {
                    // A reply that fails to parse or has any other status is ignored, leaving the
                    // row, the coin count and the player unchanged.
                    Response res = GsonUtils.string2Obj(result,Response.class);
                    if(res!=null && "0200".equals(res.getStatus())){
                        isBuyed = true;
                        // The voice object is marked bought in place, so the refreshed row shows
                        // the paid state and a later retry skips the purchase request.
                        sound.setPurchase_status("1");
                        userCoinNumber = res.getUser_coin_num();
                        voiceAdapter.notifyDataSetChanged();
                        //停止播放
                        if (mediaPlayer!=null) {
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.stop();
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        downloadVoice(sound);
                    }
                }
            }, "alarm/purchase", map, true);
        }
    }


    /**
     * Files go to a voice folder under the app's files directory; if the folder cannot be created,
     * it logs and returns without downloading or showing any message.
     */
    private void downloadVoice(final AlarmVoice sound){
        File path = new File(activity.getFilesDir(),"voice");
        if(!path.exists()){
            if(!path.mkdirs()){
                MATLog.e("FileDownload", "创建文件夹失败");
                return;
            }
        }
        DownloadHelper.FileDownload(activity, new DownloadHelper.DownloadListener() {
            @Override
            public void onSuccess(String filename, String url, DownloadHelper.DownloadPakge pakge) {
                // Records the voice as a type 1 resource; the stored path joins the url and
                // filename arguments with a slash, and it is what the row click and parseResult
                // later find by server_id.
                SQLiteHelper helper = new SQLiteHelper(activity);
                SQLiteDatabase wdb = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("type", 1);
                values.put("server_id",sound.getVoice_id());
                values.put("display_name",sound.getTitle());
                values.put("text",mFeatureName);
                values.put("updated_at",sound.getUpdated_at());
                values.put("version",sound.getVersion());
                values.put("path",url+"/"+filename);
                // The where clause picks the same type and server_id that the lookups use, with
                // the id quoted by sqlEscapeString.
                SQLiteHelper.save(wdb,"t_resource",values,"type=1 and server_id="+DatabaseUtils.sqlEscapeString(String.valueOf(sound.getVoice_id())));
                // The flag is set on the shared AlarmVoice object, and the refresh is posted
                // through handler so the adapter is touched on the handler's thread.
                sound.setDownloadStatus(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        voiceAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public boolean onFailure(Exception e, DownloadHelper.DownloadPakge pakge) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MATAlertDialog.showAlertDialog(activity, null, R.string.alarm_download_failure_msg,
                                R.string.alarm_download_failure_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadVoice(sound);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                },
                                "Retry",
                                "Cancel");
                    }
                });
                return false;
            }

            @Override
            public void onExisted(String filename, String url, DownloadHelper.DownloadPakge pakge) {
                onSuccess(filename,url,pakge);
            }
        },new DownloadHelper.DownloadPakge(sound.getFile(),sound,path.getPath()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.alarm_back:
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
                activity.onBackPressed();
                break;
        }
    }

    /**
     * Replaces the list with the response's voices and sets each voice's download status from
     * whether t_resource has a type 1 row for its voice id; a response that fails to parse leaves
     * the list and the coin count unchanged.
     */
    private void parseResult(String result) {
        AlarmPayVoiceResponse res = GsonUtils.string2Obj(result,AlarmPayVoiceResponse.class);
        if(res!=null){
            voices.clear();
            voices.addAll(res.getVoice_list());

            SQLiteHelper helper = new SQLiteHelper(mActivity);
            SQLiteDatabase rdb = helper.getReadableDatabase();
            for(AlarmVoice voice:voices){
                // One query per voice on a single readable database, closed after the loop.
                Cursor cursor = rdb.query("t_resource",null,"server_id=? AND type=1",new String[]{String.valueOf(voice.getVoice_id())},null,null,null);
                if(cursor.moveToFirst()){
                    voice.setDownloadStatus(true);
                }else{
                    voice.setDownloadStatus(false);
                }
                cursor.close();
            }
            rdb.close();
            helper.close();

            voiceAdapter.notifyDataSetChanged();
            // Coin count is refreshed each time the list reloads, including the reload requested
            // after the purchase screen.
            userCoinNumber = res.getUser_coin_num();
        }
    }

    /**
     * Renders each voice row; state comes from the fields of the shared AlarmVoice objects, so
     * buySound and downloadVoice only need to change those and call notifyDataSetChanged.
     */
    private class VoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return voices.size();
        }

        @Override
        public AlarmVoice getItem(int position) {
            return voices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder kept in the view tag, so every visibility set below
            // must cover each case, or a row keeps a previous row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.alarm_voice_pay_list_item, null);
                holder = new ViewHolder();
                holder.flag = (ImageView) convertView.findViewById(R.id.alarm_sound_buy_item_flag);
                holder.newFlag=(ImageView) convertView.findViewById(R.id.alarm_sound_buy_item_new_flag);
                holder.index = (TextView) convertView.findViewById(R.id.alarm_sound_buy_item_index);
                holder.titleView = (TextView) convertView.findViewById(R.id.alarm_sound_buy_item_title);
                holder.priceView = (TextView) convertView.findViewById(R.id.alarm_sound_price);
                holder.mmenberView = (TextView) convertView.findViewById(R.id.must_be_m_menber);
                holder.paidView = (TextView) convertView.findViewById(R.id.alarm_sound_paid);
                holder.downloadBtn = (LinearLayout) convertView.findViewById(R.id.alarm_sound_download);
                holder.payBtn = (LinearLayout) convertView.findViewById(R.id.pay_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AlarmVoice itemData = getItem(position);
            // Matched by voice id rather than object reference, so the flag still finds its row
            // after parseResult replaces the voice objects.
            if(playingSound != null && playingSound.getVoice_id() != null
                    && playingSound.getVoice_id().equals(itemData.getVoice_id())){
                holder.flag.setVisibility(View.VISIBLE);
                holder.index.setVisibility(View.INVISIBLE);
            }else {
                holder.flag.setVisibility(View.INVISIBLE);
                holder.index.setVisibility(View.VISIBLE);
            }
            // Whatever the inner branch sets, the four lines after it leave a purchased row
            // showing only paidView, with no pay, download or member view.
            if(itemData.getPurchase_status().equals("1")){
                if(itemData.getDownloadStatus()){
                    holder.paidView.setVisibility(View.VISIBLE);
                    holder.downloadBtn.setVisibility(View.INVISIBLE);
                }else {
                    holder.paidView.setVisibility(View.INVISIBLE);
                    holder.downloadBtn.setVisibility(View.VISIBLE);
                }
                holder.paidView.setVisibility(View.VISIBLE);
                holder.payBtn.setVisibility(View.INVISIBLE);
                holder.downloadBtn.setVisibility(View.INVISIBLE);
                holder.mmenberView.setVisibility(View.INVISIBLE);
            } else {
                // Unpurchased cases: price "0" with membership needed shows download for a paying
                // user and the member notice otherwise; a non-zero price with membership needed
                // shows pay for a paying user; price "0" alone shows download; any other price
                // shows pay.
                holder.paidView.setVisibility(View.INVISIBLE);
                if("0".equals(itemData.getPrice()) && itemData.getIs_need_mmember() == 1){
                    if(MATConfig.payUser){
                        holder.downloadBtn.setVisibility(View.VISIBLE);
                        holder.mmenberView.setVisibility(View.INVISIBLE);
                        holder.payBtn.setVisibility(View.INVISIBLE);
                    }else {
                        holder.payBtn.setVisibility(View.INVISIBLE);
                        holder.downloadBtn.setVisibility(View.INVISIBLE);
                        holder.mmenberView.setVisibility(View.VISIBLE);
                    }
                }else if(!"0".equals(itemData.getPrice()) && itemData.getIs_need_mmember() == 1){
                    holder.downloadBtn.setVisibility(View.INVISIBLE);
                    if(MATConfig.payUser){
                        holder.payBtn.setVisibility(View.VISIBLE);
                        holder.mmenberView.setVisibility(View.INVISIBLE);
                    }else {
                        holder.downloadBtn.setVisibility(View.INVISIBLE);
                        holder.mmenberView.setVisibility(View.VISIBLE);
                    }
                }else if("0".equals(itemData.getPrice())){
                    holder.payBtn.setVisibility(View.INVISIBLE);
                    holder.downloadBtn.setVisibility(View.VISIBLE);
                    holder.mmenberView.setVisibility(View.INVISIBLE);
                }else {
                    holder.payBtn.setVisibility(View.VISIBLE);
                    holder.downloadBtn.setVisibility(View.INVISIBLE);
                    holder.mmenberView.setVisibility(View.INVISIBLE);
                }
            }
            holder.payBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // Price is parsed as an int, so it must be numeric text: with 100 coins and
                    // price "120" the shortage popup opens, and with price "80" the purchase goes
                    // ahead.
                    if (userCoinNumber >= Integer.parseInt(itemData.getPrice())) {
                        buySound(itemData);
                    } else {
                        VideoPlayerPopupWin window = new VideoPlayerPopupWin(mActivity, new VideoPlayerPopupWin.PopupClickListener() {
                            @Override
                            public void leftBtnClick() {

                            }

                            @Override
                            public void rightBtnClick() {
                                // Opens the purchase screen with a callback that repeats the list
                                // request, so the coin count and row states reload afterwards.
                                BaseFragment accountPurchaseFragment = new AccountPurchaseFragment(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataLoader dataLoader = new DataLoader(activity, MATConfig.ALARM_GET_VOICE_FOR_PAY, handler);
                                        dataLoader.execute(getUserTokenInfo() + "&feature_id=" + mFeatureId);
                                    }
                                });
                                addWithTag(accountPurchaseFragment,"AccountPurchaseFragment");
                            }
                        }, R.string.purchase_not_enough_title,
                                mActivity.getString(R.string.purchase_not_enough_subtitle),
                                0, R.string.cancel, R.string.go);
                        window.show();
                    }
                }
            });

            holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // Sets the price to "0" before buying; buySound still sends a purchase request
                    // unless purchase_status is already "1".
                    itemData.setPrice("0");
                    buySound(itemData);
                }
            });

            holder.titleView.setText(itemData.getTitle());
            // Row numbers are shown starting at 1, so the first voice shows "1".
            holder.index.setText(""+(position+1));
            holder.priceView.setText(itemData.getPrice());
            if(itemData.getIs_read() == 0){//更新标识  0:未读    1:已读
                holder.newFlag.setVisibility(View.VISIBLE);
                // A null isDayLight counts as daylight here, matching the row colours below.
                holder.newFlag.setImageResource(!Boolean.FALSE.equals(AlarmFragment.isDayLight)?R.drawable.alarm_new_icon_daylight:R.drawable.alarm_new_icon_night);
            }else {
                holder.newFlag.setVisibility(View.GONE);
            }
            // Row colours follow the same rule: daylight uses dark grey text on a more opaque
            // white background, and night uses white text on a faint one.
            if(!Boolean.FALSE.equals(AlarmFragment.isDayLight)){
                holder.titleView.setTextColor(0xff202020);
                holder.mmenberView.setTextColor(0xff202020);
                holder.paidView.setTextColor(0xff202020);
                holder.index.setTextColor(0xff202020);
                convertView.findViewById(R.id.alarm_item_bg).setBackgroundColor(0xa5ffffff);
            }else {
                holder.titleView.setTextColor(Color.WHITE);
                holder.mmenberView.setTextColor(Color.WHITE);
                holder.paidView.setTextColor(Color.WHITE);
                holder.index.setTextColor(Color.WHITE);
                convertView.findViewById(R.id.alarm_item_bg).setBackgroundColor(0x19ffffff);
            }
            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView does not search the layout again for recycled rows.
     */
    private class ViewHolder {
        ImageView flag;
        ImageView newFlag;
        TextView index;
        TextView titleView;
        TextView priceView;
        TextView mmenberView;
        TextView paidView;
        LinearLayout downloadBtn;
        LinearLayout payBtn;
    }
}
