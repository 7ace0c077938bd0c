/*
 * Shows a list of paid alarm sounds or sleep-timer sounds fetched from the server, and lets the
 * user preview, buy and download them. onCreateView starts a DataLoader whose result reaches the
 * handler, and parseResult then fills the shared sounds list, marks which entries already have a
 * local file in the SQLite table t_resource, and stores the coin balance. SoundAdapter shows pay,
 * download, paid or membership controls per row from those fields. A pay or download tap goes
 * through buySound, then downloadSound and DownloadHelper, then writes a t_resource row and
 * reloads the list. Day/night theming follows broadcasts that are registered in onCreateView and
 * unregistered in onDestroyView, and onDestroyView runs the caller's Runnable only if a purchase
 * succeeded while the view was alive.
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
import android.text.TextUtils;
import android.util.Log;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.dto.AlarmSound;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.account.AccountPurchaseFragment;
import jp.valnovel.android.hsb.fragment.videoplayer.VideoPlayerPopupWin;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.AlarmPaySoundResponse;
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
 * Also acts as the click listener for the title bar; onClick handles only the back button.
 */
public class AlarmPaySoundFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout backgroundView;
    ImageView backBtn;
    ImageView rightBtn;
    TextView titleText;
    ListView soundListView;
    private View mView;
    private SoundAdapter soundAdapter;
    MATLoading loading;
    private BaseActivity mActivity;
    /**
     * Backing list of SoundAdapter; parseResult clears and refills it in place, so the adapter
     * always reads the same list object.
     */
    private List<AlarmSound> sounds = new ArrayList<AlarmSound>();
    /**
     * True selects sleep-timer mode everywhere: resource type 3, purchase type "2", the
     * "sleeptimer" folder and the sleep-timer endpoint. False selects type 2, purchase type "1",
     * the "sound" folder and the alarm endpoint.
     */
    private boolean isFormSleepTimer;
    /**
     * At most one preview player exists; it is stopped and released before a new one is created
     * and again in onDestroyView.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Coin balance taken from the last list response or purchase response; it stays 0 until the
     * first list load, so every pay tap before then takes the not-enough-coins path unless the
     * price is 0.
     */
    private int userCoinNumber;
    /**
     * Set only by a successful purchase, so onDestroyView can tell the caller that something was
     * bought.
     */
    private boolean isBuyed = false;
    /**
     * Sound whose preview is active. onItemClick compares it by reference, while getView matches
     * it by sound id to show the playing flag.
     */
    private AlarmSound playingSound = null;
    /**
     * Caller's callback, run from onDestroyView after a purchase; may be null.
     */
    private Runnable mRunnable;

    public AlarmPaySoundFragment(boolean formSleepTimer, Runnable runable) {
        isFormSleepTimer = formSleepTimer;
        mRunnable = runable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity, or this cast throws; mActivity is used for
        // inflating layouts and opening the database in parseResult.
        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cancel is disabled so the overlay stays until onPrepared or onError dismisses it.
        loading = new MATLoading(activity);
        loading.setEnableCancel(false);
        mView = LayoutInflater.from(mActivity).inflate(
                R.layout.alarm_list_layout, container, false);

        backgroundView = (RelativeLayout) mView
                .findViewById(R.id.alarm_background);
        backBtn = (ImageView) mView.findViewById(R.id.alarm_back);
        rightBtn = (ImageView) mView.findViewById(R.id.alarm_right_btn);
        titleText = (TextView) mView.findViewById(R.id.alarm_title);
        titleText.setText(isFormSleepTimer ? R.string.alarm_buy_sleep_sound
                : R.string.alarm_buy_sound);
        // Hidden but still tinted by toNight and toDayLight, so it keeps the theme if made
        // visible.
        rightBtn.setVisibility(View.INVISIBLE);

        soundListView = (ListView) mView.findViewById(R.id.alarm_list);
        soundAdapter = new SoundAdapter();
        soundListView.setAdapter(soundAdapter);
        soundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Any running preview is released first. A tap on the row being played therefore
                // stops it, and the else branch below only clears the mark. Example: tap row 3 and
                // it plays; tap row 3 again and it stops; tap row 5 while row 3 plays and row 3
                // stops while row 5 starts.
                final AlarmSound sound = soundAdapter.getItem(position);
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    } else {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                }
                if (sound != playingSound) {
                    // Google Analytics
                    MATConfig.TRACKER.send(new HitBuilders.EventBuilder()
                            .setCategory(isFormSleepTimer ? "trySleepSound" : "tryAlarmSound")
                            .setAction(isFormSleepTimer ? "try_sleep_sound" : "try_alarm_sound")
                            .setLabel(isFormSleepTimer
                                    ? "\u30b9\u30ea\u30fc\u30d7\u30b5\u30a6\u30f3\u30c9\u8a66\u8074"
                                    : "\u30a2\u30e9\u30fc\u30e0\u8a66\u8074").setValue(1L)
                            .build());
                    // The mark is set before preparation, so the row shows the playing flag while
                    // the loading overlay is up.
                    playingSound = sound;
                    soundAdapter.notifyDataSetChanged();
                    mediaPlayer = new MediaPlayer();
                    SQLiteHelper helper = new SQLiteHelper(activity);
                    SQLiteDatabase rDatabase = helper.getReadableDatabase();
                    // Prefer the downloaded local file, otherwise stream from the server
                    Cursor cursor = rDatabase.query("t_resource",
                            null,
                            "type="
                                    + (isFormSleepTimer ? 3 : 2) + " and "
                                    + "server_id=?",
                            new String[]{String.valueOf(sound.getSound_id())}, null, null,
                            null);
                    String playStr;
                    if (cursor.moveToFirst()) {
                        playStr = cursor.getString(cursor
                                .getColumnIndex("path"));
                    } else {
                        playStr = playingSound.getFile();
                    }
                    // The database is only needed for this lookup, so it is closed before playback
                    // begins.
                    cursor.close();
                    rDatabase.close();
                    helper.close();
                    try {
                        mediaPlayer.setDataSource(playStr);
                        mediaPlayer
                                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        // The loading overlay shown after prepareAsync is
                                        // dismissed here or on error. If setDataSource throws, the
                                        // overlay is never shown, but playingSound stays set, so
                                        // the row stays marked.
                                        mediaPlayer.start();
                                        loading.dismiss();
                                    }
                                });
                        mediaPlayer
                                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // Clearing the mark after natural completion brings back
                                        // the index number in the row.
                                        playingSound = null;
                                        soundAdapter.notifyDataSetChanged();
                                    }
                                });
                        mediaPlayer
                                .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        // Returning true marks the error as handled, so
                                        // MediaPlayer does not also call the completion listener
                                        // for this failure.
                                        loading.dismiss();
                                        playingSound = null;
                                        soundAdapter.notifyDataSetChanged();
                                        return true;
                                    }
                                });
                        // prepareAsync returns at once; playback begins in onPrepared, and the
                        // overlay shown next covers the wait.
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

                } else {
                    playingSound = null;
                    soundAdapter.notifyDataSetChanged();
                }
            }
        });
        backBtn.setOnClickListener(this);
        // First list load for the current mode; the response arrives through handler and
        // parseResult.
        DataLoader dataLoader = new DataLoader(activity,
                isFormSleepTimer ? MATConfig.ALARM_GET_SLEEPTIMER_SOUND_FOR_PAY
                        : MATConfig.ALARM_GET_ALARM_SOUND_FOR_PAY, handler);
        dataLoader.execute(getUserTokenInfo());
        if (isFormSleepTimer) {
            // Google Analytics
            MATConfig.TRACKER.setScreenName("sleeptimer sound\u8cfc\u5165\u753b\u9762");
        } else {
            // Google Analytics
            MATConfig.TRACKER.setScreenName("alarm sound\u8cfc\u5165\u753b\u9762");
        }
        // isDayLight is a nullable Boolean; only an explicit false switches to night here, so null
        // keeps the daylight layout.
        if (AlarmFragment.isDayLight != null && !AlarmFragment.isDayLight) {
            toNight();
        }
        // Registered per view and removed in onDestroyView, so theme broadcasts only reach a live
        // view.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver, AlarmFragment.intentFilter);

        return mView;
    }

    /**
     * Night theme: dark background image, white icons and text, and a title bar of white at alpha
     * 0x19, about 10% opacity.
     */
    private void toNight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_top_bg_night);
        backBtn.setColorFilter(Color.WHITE);
        rightBtn.setColorFilter(Color.WHITE);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#19FFFFFF"));
        ((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(Color.WHITE);
    }

    /**
     * Daylight theme: blurred background, dark grey icons and text, and a title bar of white at
     * alpha 0xA5, about 65% opacity.
     */
    private void toDayLight() {
        backgroundView.setBackgroundResource(R.drawable.alarm_blurry_background);
        backBtn.setColorFilter(0xFF202020);
        rightBtn.setColorFilter(0xFF202020);
        mView.findViewById(R.id.alarm_title_bar_bg).setBackgroundColor(Color.parseColor("#A5FFFFFF"));
        ((TextView) mView.findViewById(R.id.alarm_title)).setTextColor(0xFF202020);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops a late theme broadcast from touching views that are being torn
        // down.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
        // Lets the caller refresh its own list only when a sound was actually bought on this
        // screen.
        if (isBuyed) {
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
        // Releasing here stops a preview that would otherwise keep playing after the screen
        // closes.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            } else {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
        super.onDestroyView();
    }

    /**
     * Only a message with what == 2000 and non-empty text is parsed; any other message is ignored.
     * All three list loads in this class post their results here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 2000 && msg.obj != null
                    && !MATHelper.isEmpty(msg.obj.toString())) {
                parseResult(msg.obj.toString());
            }
        }
    };

    /**
     * Switches the fixed header views, then rebinds the rows, because getView reads
     * AlarmFragment.isDayLight on each bind.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AlarmFragment.ACTION_NIGHT)) {
                toNight();
            } else if (action.equals(AlarmFragment.ACTION_DAYLIGHT)) {
                toDayLight();
            }
            soundAdapter.notifyDataSetChanged();
        }
    };

    private class SoundAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sounds.size();
        }

        @Override
        public AlarmSound getItem(int position) {
            return sounds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable id, so the row position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder kept in the tag, so every branch below must set
            // each view's visibility and colour explicitly.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.alarm_sound_pay_list_item, null);
                holder = new ViewHolder();

                holder.flag = (ImageView) convertView.findViewById(R.id.alarm_sound_buy_item_flag);
                holder.newFlag = (ImageView) convertView.findViewById(R.id.alarm_sound_buy_item_new_flag);
                holder.index = (TextView) convertView.findViewById(R.id.alarm_sound_buy_item_index);
                holder.titleView = (TextView) convertView.findViewById(R.id.alarm_sound_buy_item_title);
                holder.textView = (TextView) convertView.findViewById(R.id.alarm_sound_buy_item_text);
                holder.priceView = (TextView) convertView.findViewById(R.id.alarm_sound_price);
                holder.mmenberView = (TextView) convertView.findViewById(R.id.must_be_m_menber);
                holder.paidView = (TextView) convertView.findViewById(R.id.alarm_sound_paid);
                holder.downloadBtn = (LinearLayout) convertView.findViewById(R.id.alarm_sound_download);
                //付费
                holder.payBtn = (LinearLayout) convertView.findViewById(R.id.pay_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AlarmSound itemData = getItem(position);
            // TextUtils.equals tolerates null ids, and matching by id keeps the flag on the right
            // row after the list objects are replaced.
            if (playingSound != null
                    && TextUtils.equals(playingSound.getSound_id(), itemData.getSound_id())) {
                holder.flag.setVisibility(View.VISIBLE);
                holder.index.setVisibility(View.INVISIBLE);
            } else {
                holder.flag.setVisibility(View.INVISIBLE);
                holder.index.setVisibility(View.VISIBLE);
            }

            // A status of "1" means bought. A bought row shows the paid label once downloaded and
            // the download button before that. Otherwise, price "0" and the membership flag
            // together with MATConfig.payUser choose among pay, download and membership label.
            // Example: price "0", is_need_mmenber 1 and payUser false shows only the membership
            // label.
            if (itemData.getPurchase_status().equals("1")) {
                if (itemData.getDownloadStatus()) {
                    holder.paidView.setVisibility(View.VISIBLE);
                    holder.downloadBtn.setVisibility(View.INVISIBLE);
                } else {
                    holder.paidView.setVisibility(View.INVISIBLE);
                    holder.downloadBtn.setVisibility(View.VISIBLE);
                }
                holder.payBtn.setVisibility(View.INVISIBLE);
                holder.mmenberView.setVisibility(View.INVISIBLE);

            } else {
                holder.paidView.setVisibility(View.INVISIBLE);
                if ("0".equals(itemData.getPrice()) && itemData.getIs_need_mmenber() == 1) {//10 免费加M会员
                    if (MATConfig.payUser) {
                        holder.downloadBtn.setVisibility(View.VISIBLE);
                        holder.mmenberView.setVisibility(View.INVISIBLE);
                        holder.payBtn.setVisibility(View.INVISIBLE);
                    } else {
                        holder.payBtn.setVisibility(View.INVISIBLE);
                        holder.downloadBtn.setVisibility(View.INVISIBLE);
                        holder.mmenberView.setVisibility(View.VISIBLE);
                    }
                } else if (!"0".equals(itemData.getPrice()) && itemData.getIs_need_mmenber() == 1) {//11 付费加M会员
                    holder.downloadBtn.setVisibility(View.INVISIBLE);
                    if (MATConfig.payUser) {
                        holder.payBtn.setVisibility(View.VISIBLE);
                        holder.mmenberView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.payBtn.setVisibility(View.INVISIBLE);
                        holder.mmenberView.setVisibility(View.VISIBLE);
                    }
                } else if ("0".equals(itemData.getPrice())) {//01 免费不加M会员
                    holder.payBtn.setVisibility(View.INVISIBLE);
                    holder.downloadBtn.setVisibility(View.VISIBLE);
                    holder.mmenberView.setVisibility(View.INVISIBLE);
                } else {                                     //00 付费不加M会员
                    holder.payBtn.setVisibility(View.VISIBLE);
                    holder.downloadBtn.setVisibility(View.INVISIBLE);
                    holder.mmenberView.setVisibility(View.INVISIBLE);
                }
            }

            // Listeners are set on every bind so a recycled row acts on its current itemData, not
            // on the item it showed before.
            holder.payBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // The price string is parsed as a whole number and compared with the balance.
                    // Example: balance 120 and price "100" buys; balance 80 opens the
                    // not-enough-coins popup.
                    if (userCoinNumber >= Integer.parseInt(itemData.getPrice())) {
                        buySound(itemData);
                    } else {
                        VideoPlayerPopupWin popupWin = new VideoPlayerPopupWin(mActivity, new VideoPlayerPopupWin.PopupClickListener() {
                            @Override
                            public void leftBtnClick() {
                            }

                            @Override
                            public void rightBtnClick() {
                                // When the purchase screen runs this Runnable, the list is
                                // reloaded, which also refreshes userCoinNumber from the response.
                                BaseFragment accountPurchaseFragment = new AccountPurchaseFragment(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataLoader dataLoader = new DataLoader(activity,
                                                isFormSleepTimer ? MATConfig.ALARM_GET_SLEEPTIMER_SOUND_FOR_PAY
                                                        : MATConfig.ALARM_GET_ALARM_SOUND_FOR_PAY, handler);
                                        dataLoader.execute(getUserTokenInfo());
                                    }
                                });
                                AlarmPaySoundFragment.this.addWithTag(accountPurchaseFragment, "AccountPurchaseFragment");
                            }
                        }, R.string.purchase_not_enough_title, mActivity.getString(R.string.purchase_not_enough_subtitle), 0, R.string.cancel, R.string.go);
                        popupWin.show();
                    }

                }
            });

            holder.downloadBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
                    // The price on the shared object is forced to "0" before buySound, so a rebind
                    // shows 0. An already bought item goes straight to downloadSound; an unbought
                    // free item still sends a purchase request.
                    itemData.setPrice("0");
                    buySound(itemData);
                }
            });
            holder.titleView.setText(itemData.getTitle());
            holder.index.setText("" + (position + 1));
            holder.textView.setText(itemData.getText());
            holder.priceView.setText(itemData.getPrice());
            // An is_read value of 0 shows the new badge, with the icon matched to the theme.
            if (itemData.getIs_read() == 0) {
                holder.newFlag.setVisibility(View.VISIBLE);
                holder.newFlag.setImageResource(
                        !Boolean.FALSE.equals(AlarmFragment.isDayLight) ? R.drawable.alarm_new_icon_daylight
                                : R.drawable.alarm_new_icon_night);
            } else {
                holder.newFlag.setVisibility(View.GONE);
            }
            // Same null-as-daylight rule as in onCreateView, applied per row.
            if (!Boolean.FALSE.equals(AlarmFragment.isDayLight)) {
                convertView.findViewById(R.id.buy_sound_item_bg).setBackgroundColor( 0xA5FFFFFF);
                holder.titleView.setTextColor(0xFF202020);
                holder.mmenberView.setTextColor(0xFF202020);
                holder.paidView.setTextColor(0xFF202020);
                holder.index.setTextColor(0xFF202020);
                holder.textView.setTextColor(0xFF202020);
            } else {
                convertView.findViewById(R.id.buy_sound_item_bg).setBackgroundColor( 0x19FFFFFF);
                holder.titleView.setTextColor(Color.WHITE);
                holder.mmenberView.setTextColor(Color.WHITE);
                holder.paidView.setTextColor(Color.WHITE);
                holder.index.setTextColor(Color.WHITE);
                holder.textView.setTextColor(Color.WHITE);
            }
            return convertView;
        }
    }

    /**
     * Sounds already bought skip the server and download at once; the rest are bought first and
     * downloaded only after the server confirms.
     */
    private void buySound(final AlarmSound sound) {
        if (sound.getPurchase_status().equals("1")) { // 已购买，直接下载
            downloadSound(sound);
        } else {
            // Google Analytics
            MATConfig.TRACKER.send(new HitBuilders.EventBuilder()
                    .setCategory(isFormSleepTimer ? "buySleepSound" : "buyAlarmSound")
                    .setAction(isFormSleepTimer ? "buy_sleep_sound" : "buy_alarm_sound")
                    .setLabel(isFormSleepTimer ? "\u30b9\u30ea\u30fc\u30d7\u30b5\u30a6\u30f3\u30c9\u8cfc\u5165"
                            : "\u30a2\u30e9\u30fc\u30e0\u8cfc\u5165").setValue(1L).build());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("target_id", sound.getSound_id());
            // Purchase type codes are "2" for sleep timer and "1" for alarm, unlike the 3 and 2
            // used for t_resource rows.
            map.put("type", isFormSleepTimer ? "2" : "1");
            activity.getData(new ResponseListener() {
                @Override
                public void onResponse(String basic_response) {
                    Response res = GsonUtils.string2Obj(basic_response,
                            Response.class);
                    // Only status "0200" counts as success; an unparsable body or any other status
                    // leaves the list, the balance and isBuyed unchanged.
                    if (res!=null && "0200".equals(res.getStatus())) {
                        isBuyed = true;
                        sound.setPurchase_status("1");
                        // The balance after the purchase comes from the response rather than being
                        // computed by subtracting the price here.
                        userCoinNumber = res.getUser_coin_num();
                        soundAdapter.notifyDataSetChanged();
                        downloadSound(sound);
                    }
                }
            }, "alarm/purchase", map, true);
        }
    }

    /**
     * Files go to a mode-specific folder under the app's internal files directory. If the folder
     * is missing and cannot be created, the failure is only logged and nothing is downloaded.
     */
    private void downloadSound(final AlarmSound sound) {
        File soundDir = new File(activity.getFilesDir(), isFormSleepTimer ? "sleeptimer" : "sound");
        if (!(soundDir.exists()) && !(soundDir.mkdirs())) {
            MATLog.e("FileDownload", "创建文件夹失败");
        } else {
            DownloadHelper.FileDownload(activity, new DownloadHelper.DownloadListener() {

                @Override
                public boolean onFailure(Exception e, DownloadHelper.DownloadPakge pakge) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MATAlertDialog.showAlertDialog(activity, null, R.string.alarm_download_failure_msg,
                                    R.string.alarm_download_failure_title, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadSound(sound);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, "Retry", "Cancel");
                        }
                    });
                    return false;
                }

                @Override
                public void onSuccess(String filename, String filepath, DownloadHelper.DownloadPakge pakge) {
                    // These type codes match the ones used in the preview lookup and in
                    // parseResult, so rows saved here are found there.
                    int soundType = 2;
                    if (isFormSleepTimer) {
                        soundType = 3;
                    }
                    SQLiteHelper helper = new SQLiteHelper(activity);
                    SQLiteDatabase wdb = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("type", soundType);
                    values.put("server_id",
                            sound.getSound_id());
                    values.put("display_name",
                            sound.getTitle());
                    values.put("text", sound.getText());
                    values.put("updated_at",
                            sound.getUpdated_at());
                    values.put("version",
                            sound.getVersion());
                    values.put("path", filepath
                            + "/" + filename);
                    // The where clause is built by string concatenation, so the server id is
                    // quoted with sqlEscapeString; the row stores the full path as folder plus "/"
                    // plus file name.
                    SQLiteHelper.save(wdb, "t_resource", values,
                            "type=" + soundType + " and "
                                    + "server_id="
                                    + DatabaseUtils.sqlEscapeString(String.valueOf(sound.getSound_id())));
                    // Besides marking the object, a fresh list load is posted; that rebuilds the
                    // list and recomputes download status from the row just saved.
                    sound.setDownloadStatus(true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DataLoader dataLoader = new DataLoader(activity, isFormSleepTimer ? MATConfig.ALARM_GET_SLEEPTIMER_SOUND_FOR_PAY : MATConfig.ALARM_GET_ALARM_SOUND_FOR_PAY, handler);
                            dataLoader.execute(getUserTokenInfo());
                        }
                    });

                }

                @Override
                public void onExisted(String filename, String filepath, DownloadHelper.DownloadPakge pakge) {
                    // A file that already exists is handled like a fresh download, so its
                    // t_resource row is written again.
                    onSuccess(filename, filepath, pakge);
                }
            }, new DownloadHelper.DownloadPakge(sound.getFile(), sound, soundDir
                    .getPath()));
        }
    }

    /**
     * Caches the row's child views so getView looks them up only once per inflated row.
     */
    private class ViewHolder {
        ImageView flag;
        ImageView newFlag;
        TextView index;
        TextView titleView;
        TextView textView;
        TextView priceView;
        TextView mmenberView;
        TextView paidView;
        LinearLayout downloadBtn;
        //购买
        LinearLayout payBtn;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener; other ids fall through.
        switch (v.getId()) {
            case R.id.alarm_back:
                HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SETTING);
                activity.onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Replaces the whole list with the server's list, then marks each sound as downloaded when
     * t_resource has a row of the mode's type with its id; one readable database serves the whole
     * loop. playingSound still points at the old object after this.
     */
    private void parseResult(String result) {
        Log.i("qzj", "" + result);
        AlarmPaySoundResponse res = GsonUtils.string2Obj(result,
                AlarmPaySoundResponse.class);
        if (res!=null) {
            sounds.clear();
            sounds.addAll(res.getSound_list());
            SQLiteHelper helper = new SQLiteHelper(mActivity);
            SQLiteDatabase rdb = helper.getReadableDatabase();
            for (AlarmSound sound : sounds) {
                Cursor cursor = rdb.query(
                        "t_resource",
                        null,
                        "server_id=? AND "
                                + "type="
                                + (isFormSleepTimer ? 3 : 2),
                        new String[]{String.valueOf(sound.getSound_id())}, null, null,
                        null);
                if (cursor.moveToFirst()) {
                    sound.setDownloadStatus(true);
                } else {
                    sound.setDownloadStatus(false);
                }
                cursor.close();
            }
            rdb.close();
            helper.close();
            soundAdapter.notifyDataSetChanged();
            // The balance is updated last, after the list is redrawn; an unparsable response
            // leaves both the list and the balance as they were.
            userCoinNumber = res.getUser_coin_num();
        }
    }
}
