/*
 * Drives Talk as a paying member through making a room: a name, a picture picked through the album
 * and crop results, a rejected save and then an accepted one, and then checks where the new room
 * shows up, including from the Account page after signing up again. The second test opens another
 * room's chat and renames the user's room from a separate socket.io connection that logs in with
 * the app's own credentials. Both tests sign up the same name and run in name order, so the rename
 * reads the room the first test created.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.IntStream;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.talk.CreateRoomActivity;
import jp.valnovel.android.hsb.activity.talk.IOSocketManager;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;
import jp.valnovel.android.hsb.util.PropertiesUtil;

/** A paying member creates their own room: a name and a picture, then the new room opens and is listed. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one user for the class: a makes the room that t renames
public class TalkCreateRoomTest {

    /**
     * Writes an 80 by 80 blank PNG at full quality into the external storage directory under the
     * given name, replacing any file already there, and returns the file.
     */
    private static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks a picture from the album, the gallery and crop apps answering as they would. */
    private static void pickPicture(CreateRoomActivity create) throws Exception {
        // Marks external storage as mounted before the tap, so the album and crop steps below have
        // a storage directory to write into.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        create.findViewById(R.id.upload_image_icon).performClick();
        // Item 0 of the chooser is the album entry, as the ACTION_PICK check on the next started
        // activity confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album answers with a file URI of a freshly written picture.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("album.png"))));
        Intent crop = shadowOf(create).getNextStartedActivity();
        // The crop intent names where its result should go in EXTRA_OUTPUT; a picture is then
        // written under that file name in the storage directory, so the file the activity reads
        // after the crop exists.
        Uri output = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()).getName());
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Lets the activity finish handling the crop result before the caller checks the save
        // button.
        AppTestSupport.idle();
    }

    @Test
    public void aPayingMemberCreatesARoomThatOpensAndIsListed() throws Exception {
        // Passing true marks the new user as paid on the backend, and the create entry in the top
        // menu is then shown.
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        top.findViewById(R.id.right_iv).performClick();
        View createButton = top.findViewById(R.id.talk_topmenu_create);
        AppTestSupport.waitUntil(createButton::isShown);
        createButton.performClick();
        CreateRoomActivity create = TalkTestSupport.next(top, CreateRoomActivity.class);

        View save = create.findViewById(R.id.create_room_button);
        ((EditText) create.findViewById(R.id.room_name_et)).setText("Taro's ngword room");
        // With a name but no picture the save button stays disabled, and it is enabled only once
        // the picture is in; both are needed.
        assertFalse(save.isEnabled());
        pickPicture(create);
        assertTrue(save.isEnabled());

        // A banned word in the name: the server's message shows and the screen stays.
        save.performClick();
        // Waits for any toast to appear and then requires its exact text; the screen not finishing
        // shows that the failed save kept the form open.
        AppTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The room name contains a word that can't be used.", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.room_name_et)).setText("Taro's room");
        save.performClick();
        // A successful save finishes the create screen, and the chat it started is found from that
        // screen.
        AppTestSupport.waitUntil(create::isFinishing);
        RoomChatActivity chat = TalkTestSupport.next(create, RoomChatActivity.class);
        assertEquals("Taro's room", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        chat.finish();

        // Back on Talk, the user's own room replaces the create button, and "My Room" lists it.
        top.findViewById(R.id.right_iv).performClick();
        top.findViewById(R.id.right_iv).performClick();
        // createButton is the view found at the start, so this checks that the same menu entry is
        // now hidden and the own-room entry is shown instead.
        assertFalse(createButton.isShown());
        assertTrue(top.findViewById(R.id.talk_topmenu_myroom).isShown());
        top.findViewById(R.id.right_iv).performClick();
        top.findViewById(R.id.talk_topmenu).performClick();
        AppTestSupport.idle();
        // The top menu opens a popup whose list offers the "My Room" filter.
        TalkTestSupport.clickPopupRow(R.id.musictop_lsitview, "My Room");
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        // The filter is checked both ways: the user's own room is present and the artist room is
        // gone.
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(rooms).contains("Taro's room")
                && !AppTestSupport.visibleTexts(rooms).contains("Artist room"));
        // The row of the new room also shows its owner's name.
        assertTrue(AppTestSupport.visibleTexts(ScreenSupport.row(rooms, "Taro's room")).contains("Taro"));

        // After the app starts again, the Account page's room button opens the room, before Talk is opened.
        top.finish();
        // Clearing the held room id means the Account page's button cannot use the value left over
        // from earlier in this run.
        MATConfig.myRoomId = null;
        MainActivity main = AppTestSupport.signUp("Taro");
        View account = AccountSupport.openAccount(main);
        AppTestSupport.waitUntil(() -> account.findViewById(R.id.account_top_room_btn).isShown());
        account.findViewById(R.id.account_top_room_btn).performClick();
        AppTestSupport.idle();
        // The button must open a chat that stays open, and its title arrives later, so the test
        // waits for it.
        RoomChatActivity own = TalkTestSupport.next(main, RoomChatActivity.class);
        assertFalse(own.isFinishing());
        AppTestSupport.waitUntil(() -> "Taro's room".equals(((TextView) own.findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void theOpenChatKeepsItsTitleWhenAnotherRoomIsRenamed() throws Exception {
        TalkTopActivity top = TalkTestSupport.openTalk("Taro", true);
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        ScreenSupport.tapRow(rooms, "Artist room");
        RoomChatActivity chat = TalkTestSupport.next(top, RoomChatActivity.class);
        TextView title = (TextView) chat.findViewById(R.id.title);
        AppTestSupport.waitUntil(() -> "Artist room".equals(title.getText().toString()));

        // The user renames their own room on another device.
        Socket other = IO.socket(PropertiesUtil.getValue("valnovel.base.talkserver"));
        // The handler is registered before connect(), so the reply cannot be missed. reply[1]
        // carries my_valid_room_ids, whose first entry is the room made by the first test. The
        // JSONException is wrapped because the listener cannot throw checked exceptions.
        other.once("login_resp", reply -> {
            try {
                String id = ((JSONObject) reply[1]).getJSONArray("my_valid_room_ids").getString(0);
                other.emit("update_room", new JSONObject().put("id", id).put("name", "Taro's den"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        // Logging in with the app's own auth makes the server treat this connection as the same
        // user.
        other.on(Socket.EVENT_CONNECT, connected -> other.emit("login", IOSocketManager.getInstance().getBaseAuth()));
        other.connect();
        // The talk list under the chat takes the new name into its rows.
        AppTestSupport.waitUntil(() -> IntStream.range(0, rooms.getAdapter().getCount()).anyMatch(
                i -> AppTestSupport.visibleTexts(rooms.getAdapter().getView(i, null, rooms)).contains("Taro's den")));
        other.close();
        // The title is checked after the list has taken the new name, so a rename that also
        // reached the chat would have shown by now.
        assertEquals("Artist room", title.getText().toString());
    }
}
