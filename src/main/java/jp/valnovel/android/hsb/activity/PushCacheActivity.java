/*
 * Handles an opened push notification by reading the message type, push id, room id and message id
 * from its intent extras, then closes itself. A missing or non-numeric type ends it early. If
 * MainActivity is in front, the push goes straight to PushJump. Otherwise the values are written
 * to DataStoreUtil under the same keys MainActivity.checkPushJump reads on its next resume, after
 * the other screens have been popped, after a start screen has been found, or after StartActivity
 * has been launched.
 */
package jp.valnovel.android.hsb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ScreenManager;

public class PushCacheActivity extends FragmentActivity {

    /**
     * アプリが既に複数Activityの状態であって、現在のActivityではないMainActivityに戻る時
     * --> このExtral情報をMainActivityに送って、MainActivity表示後で処理
     */
    public final static String MESSAGE_TYPE = "type";
    /**
     * These keys are used both to read the notification's extras and to store the pending push for
     * MainActivity.
     */
    public final static String ROOM_ID = "room_id";
    public final static String MSG_ID = "message_id";
    public static final String PUSH_ID = "push_id";
    /**
     * When this stored flag is true, every tracked activity is popped before the push is handled.
     */
    public static final String HOME_CLICK = "home_click";

    /**
     * A push that carried a room id clears the new-talk flag. Any exception here, such as an
     * intent with no extras, is ignored so the destroy still completes.
     */
    protected void onDestroy() {
        try {
            if (getIntent().getExtras().getString(PushCacheActivity.ROOM_ID) != null) {
                DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).setDataBooleanDb(
                        "is_talk_have_new", false);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Bundle b = intent.getExtras();
        int message_type = -1;
        int push_id = -1;
        String room_id = b.getString(ROOM_ID);
        String msg_id = b.getString(MSG_ID);
        // Type and push id arrive as strings. For example, "3" becomes 3, while "abc" ends the
        // activity without handling the push.
        try {
            if (b.getString(MESSAGE_TYPE) != null)
                message_type = Integer.parseInt(b.getString(MESSAGE_TYPE));
            if (b.getString(PUSH_ID) != null)
                push_id = Integer.parseInt(b.getString(PUSH_ID));
        } catch (NumberFormatException e) {
            finish();
            return;
        }

        // Without a message type there is nothing to route.
        if (message_type == -1) {
            finish();
            return;
        }

        if (DataStoreUtil.getInstance(this).getBooleanFromDb(HOME_CLICK, false)) {
            ScreenManager.getScreenManager().popAllActivity();
            MATLog.d(Valnovel_Test_P2.TAG, "home_click popAllActivity restart!");
        }

        if (room_id != null) {
            try {
                DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).setDataBooleanDb(
                        "is_talk_have_new", false);
            } catch (Exception e) {
            }
        }

        // Jumps immediately only when MainActivity is the current screen. If MainActivity is only
        // further down, the push is stored and the screens above it are popped, so its resume
        // picks the push up.
        if (ScreenManager.getScreenManager().containsMainActivity()) {
            if (ScreenManager.getScreenManager().currentActivity() instanceof MainActivity) {
                new PushJump(this, message_type, push_id, room_id, msg_id);
            } else {
                storePushInfo(this, message_type, push_id, room_id, msg_id);
                ScreenManager.getScreenManager().popAllActivityWithOutMain();
            }
        } else if (ScreenManager.getScreenManager().containsStartActivity()) {
            // A start screen is already running, so the push is only stored for MainActivity to
            // read once it opens.
            storePushInfo(this, message_type, push_id, room_id, msg_id);
        } else {
            startApp();
            storePushInfo(this, message_type, push_id, room_id, msg_id);
        }

        finish();
    }

    /**
     * Overwrites any push stored earlier, so only the latest notification is acted on.
     */
    private void storePushInfo(Context context, int type, int push_id, String room_id, String msg_id) {
        // save message type, push id, room id and message id.
        DataStoreUtil storeDb = DataStoreUtil.getInstance(context);
        storeDb.writeIntToDb(MESSAGE_TYPE, type);
        storeDb.writeIntToDb(PUSH_ID, push_id);
        storeDb.writeDataToDb(ROOM_ID, room_id);
        storeDb.writeDataToDb(MSG_ID, msg_id);
    }

    private void startApp() {
        Intent intent = new Intent(this, StartActivity.class);
        this.startActivity(intent);
    }

}
