/*
 * Creates, edits or deletes a chat room over a shared socket.io connection. The "chat_room_id"
 * extra sets the mode: with an id the screen edits that room and also takes the name and image
 * extras, without one it creates a room. The nested fragment builds the form. For each server
 * operation it registers a one-shot listener for the matching "_resp" event and then emits the
 * request. Each reply carries an error in its first argument and the payload in its second.
 * Success updates the static room fields in MATConfig and then opens RoomChatActivity after a
 * create, or closes this screen.
 */
package jp.valnovel.android.hsb.activity.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonSyntaxException;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.response.FetchAddRoomResponse;
import jp.valnovel.android.hsb.response.RoomDetailResponse;
import jp.valnovel.android.hsb.response.UpdateRoomResponse;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATBitmapFactory;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.SelectPictureTool;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.MyRemoteImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建聊天
 */
public class CreateRoomActivity extends BackBaseActivity {

    private Fragment mFragment;
    private String chatRoomId;
    private String chatRoomName;
    private String chatRoomImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null id is the only switch between edit mode and create mode; the fragment reads
        // these activity fields directly.
        chatRoomId = getIntent().getStringExtra("chat_room_id");
        backButton.setVisibility(View.VISIBLE);
        if (chatRoomId != null) {
            title.setText("Edit Room");
            chatRoomName = getIntent().getStringExtra("chat_room_name");
            chatRoomImage = getIntent().getStringExtra("chat_room_image");
        } else {
            title.setText("Chat Room Create");
        }
        replaceContent(R.id.back_container, new CreateRoomFragment());
    }

    /**
     * Set by the fragment when the icon is tapped. It is kept on the activity because picker
     * results arrive in the activity's onActivityResult.
     */
    private SelectPictureTool uploadImagesTool = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null until the icon has been tapped once; before that, results go only to super.
        if (uploadImagesTool != null) {
            uploadImagesTool.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class CreateRoomFragment extends Fragment {

        /**
         * Both fields hold the same activity. mOwner has the concrete type, so the nested class
         * can reach the activity's private room fields.
         */
        BaseActivity mActivity;
        CreateRoomActivity mOwner;
        View mContextView;
        LayoutInflater mLayoutInflater;
        MyRemoteImageView roomIcon;
        EditText roomNameEt;
        Button createRoomButton;
        Button deleteRoomButton;
        MATLoading dialog = null;
        /**
         * The socket is taken from the shared manager once in onCreate, so every listener and emit
         * in this fragment uses the same connection.
         */
        private IOSocketManager manager;
        private Socket socket;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mActivity = (BaseActivity) getActivity();
            mOwner = (CreateRoomActivity) getActivity();
            mLayoutInflater = LayoutInflater.from(mActivity);
            manager = IOSocketManager.getInstance();
            socket = manager.getSocket();
        }

        /**
         * Fills in the room name and icon from the server when the launching Intent lacked them.
         * It does nothing while the socket is disconnected. The reply's fields are copied onto the
         * activity, and the views are updated through runOnUiThread because the callback arrives
         * from the socket.
         */
        private void getRoomDetails() {
            if (manager.isConnected()) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("room_id", mOwner.chatRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
                // once removes the listener after the first matching event, so repeated fetches do
                // not pile up listeners. It is registered before the emit so the reply cannot
                // arrive first.
                socket.once("fetch_room_detail_resp", new Emitter.Listener() {

                    @Override
                    public void call(Object... arg0) {
                        MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_room_resp");
                        handler.sendEmptyMessage(0);
                        // Each non-null argument is parsed as a RoomDetailResponse; a parse error
                        // returns and leaves the form as it was.
                        for (Object arg : arg0) {
                            if (arg != null) {
                                MATLog.d(Valnovel_Test_P2.TAG, arg.toString());
                                RoomDetailResponse res = null;
                                try {
                                    res = GsonUtils.string2Obj(arg.toString(),
                                            RoomDetailResponse.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                if (res != null) {
                                    // Both values are copied even when null; the UI block below
                                    // applies only the non-null ones.
                                    mOwner.chatRoomImage = res.getIcon();
                                    mOwner.chatRoomName = res.getName();
                                    mOwner.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (mOwner.chatRoomImage != null) {
                                                // Padding 0 replaces the padding of 20 used around
                                                // the placeholder drawable.
                                                roomIcon.setPadding(0, 0, 0, 0);
                                                roomIcon.setImageUrl(mOwner.chatRoomImage);
                                                roomIcon.start();
                                            }
                                            if (mOwner.chatRoomName != null) {
                                                roomNameEt.setText(mOwner.chatRoomName);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                socket.emit("fetch_room_detail", obj);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uses the inflater captured in onCreate; attachToRoot is false because the fragment
            // manager attaches the view.
            mContextView = mLayoutInflater.inflate(R.layout.activity_create_room, container, false);
            roomNameEt = (EditText) mContextView.findViewById(R.id.room_name_et);
            roomNameEt.requestFocus();
            if (mOwner.chatRoomName != null) {
                roomNameEt.setText(mOwner.chatRoomName);
            }
            roomNameEt.addTextChangedListener(textWatcher);
            createRoomButton = (Button) mContextView.findViewById(R.id.create_room_button);
            if (mOwner.chatRoomId != null) {
                createRoomButton.setText("Save Room");
            }

            createRoomButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    String roomName = roomNameEt.getText().toString().trim();
                    // The name is trimmed first, so "  Room  " is sent as "Room" and a name of
                    // only spaces is ignored. Nothing happens while disconnected.
                    if (roomName != null && !roomName.isEmpty() && manager.isConnected()) {
                        if (mOwner.chatRoomId != null) {
                            updateRoom(roomName);
                        } else {
                            createRoom(roomName);
                        }
                    }
                }
            });

            // The starting state needs both a name and an image from the launch extras, which only
            // edit mode can supply. In create mode both are null, so the button starts disabled
            // until a name is typed and a picture is picked.
            if (TextUtils.isEmpty(mOwner.chatRoomName) || TextUtils.isEmpty(mOwner.chatRoomImage)) {
                createRoomButton.setEnabled(false);
                createRoomButton.setBackgroundResource(R.drawable.round_shape_disable_bg);
            } else {
                createRoomButton.setEnabled(true);
                createRoomButton.setBackgroundResource(R.drawable.round_shape_dark_bg);
            }

            // The delete button is wired only in edit mode; the confirmation dialog's positive
            // button calls deleteRoom and the negative one just dismisses it.
            if (mOwner.chatRoomId != null) {
                deleteRoomButton = (Button) mContextView.findViewById(R.id.delete_room_button);
                deleteRoomButton.setVisibility(View.VISIBLE);
                deleteRoomButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        MATAlertDialog.showAlertDialog(mOwner, null,
                                R.string.delete_room_description, R.string.delete_room_title,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        deleteRoom();

                                    }
                                }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, mOwner.getString(R.string.delete_room_ok),
                                mOwner.getString(R.string.delete_room_cancel));
                    }
                });
            }

            roomIcon = (MyRemoteImageView) mContextView.findViewById(R.id.upload_image_icon);
            // An existing room icon is loaded from its URL; otherwise the upload placeholder is
            // shown centred with padding of 20.
            if (mOwner.chatRoomImage != null)

            {
                roomIcon.setPadding(0, 0, 0, 0);
                roomIcon.setImageUrl(mOwner.chatRoomImage);
                roomIcon.start();
            } else {
                roomIcon.setPadding(20, 20, 20, 20);
                roomIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                roomIcon.setImageResource(R.drawable.upload_image);
            }
            roomIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A new picker is made on every tap and stored on the activity so that
                    // onActivityResult can reach it.
                    mOwner.uploadImagesTool = new SelectPictureTool(mActivity, null);
                    mOwner.uploadImagesTool.setUploadListen(new SelectPictureTool.UploadListener() {
                        @Override
                        public void onUploadSuccess(String imgUrl, String localPath) {
                            // Only the local path is forwarded, as a message to uploadHandler,
                            // which applies the preview and the button state.
                            Message msg = Message.obtain();
                            Bundle b = new Bundle();
                            b.putString("localPath", localPath);
                            msg.setData(b);
                            uploadHandler.sendMessage(msg);
                        }
                    });
                    mOwner.uploadImagesTool.setParam(null);

                    mOwner.uploadImagesTool.createDialog(null);
                }
            });
            // This also runs in create mode, because both fields start null there.
            if (mOwner.chatRoomName == null || mOwner.chatRoomImage == null) {
                getRoomDetails();
            }
            return mContextView;
        }

        /**
         * Set when a picture is picked. createRoom needs it, updateRoom sends an icon only when it
         * is set, and the button rules read it.
         */
        private String localImagePath;
        /**
         * A Handler built with no arguments is bound to the looper of the thread that creates the
         * fragment, so handleMessage runs there.
         */
        private Handler uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                localImagePath = msg.getData().getString("localPath");
                // The picked file is decoded into a local preview and stretched with FIT_XY;
                // padding 1 replaces the placeholder's padding of 20.
                Bitmap bmp = MATBitmapFactory.getLoacalBitmap(localImagePath);
                roomIcon.setPadding(1, 1, 1, 1);
                roomIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                roomIcon.setImageBitmap(bmp);
                // An empty trimmed name disables the button. A non-empty name enables it only when
                // a path is set; otherwise the state is left unchanged.
                if (TextUtils.isEmpty(roomNameEt.getText().toString().trim())) {
                    createRoomButton.setEnabled(false);
                    createRoomButton.setBackgroundResource(R.drawable.round_shape_disable_bg);
                } else if (!TextUtils.isEmpty(localImagePath)) {
                    createRoomButton.setEnabled(true);
                    createRoomButton.setBackgroundResource(R.drawable.round_shape_dark_bg);
                }
            }
        };

        /**
         * Sends the name and the picked image. It does nothing when disconnected or when no image
         * was picked. The loading dialog is shown first and dismissed when the reply arrives or
         * when building the JSON fails.
         */
        private void createRoom(final String name) {
            if (manager.isConnected() && !TextUtils.isEmpty(localImagePath)) {
                showDialog();
                JSONObject params = new JSONObject();
                try {
                    params.put("name", name);
                    // The file is decoded as RGB_565 and encoded to Base64, and the bitmap is
                    // recycled right away because only the string is needed.
                    Bitmap createRoom = MATBitmapFactory.getBitmapFromFile(localImagePath, Bitmap.Config.RGB_565);
                    String baseData = SelectPictureTool.Bitmap2Base64(createRoom, 20);
                    createRoom.recycle();
                    // The prefix turns the Base64 text into a data URI, which is sent as the icon
                    // field.
                    params.put("icon", "data:image/png;base64," + baseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissDialog();
                    return;
                }
                socket.once("add_room_resp", new Emitter.Listener() {

                    @Override
                    public void call(Object... arg0) {
                        MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>add_room_resp");
                        dismissDialog();
                        for (Object arg : arg0) {
                            if (arg != null) {
                                MATLog.d(Valnovel_Test_P2.TAG, arg.toString());
                            }
                        }
                        // A non-null first argument is the error text, shown as a long toast while
                        // the form stays open. Otherwise the second argument is parsed as the new
                        // room.
                        if (arg0[0] != null) {
                            final String err = arg0[0].toString();
                            mOwner.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(mOwner, err,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (arg0[1] != null) {
                            FetchAddRoomResponse res = GsonUtils.string2Obj(arg0[1].toString(),
                                    FetchAddRoomResponse.class);
                            if (res != null) {
                                // The new room becomes the user's room in MATConfig. The chat
                                // screen opens with the server's id, icon and owner id and the
                                // typed name, and this form finishes so Back does not return to
                                // it.
                                MATConfig.myRoomId = res.getId();
                                MATConfig.myRoomIcon = res.getIcon();
                                MATConfig.myRoomName = res.getName();
                                Intent i = new Intent();
                                i.setClass(mActivity, RoomChatActivity.class);
                                i.putExtra("chat_room_name", name);
                                i.putExtra("chat_room_id", res.getId());
                                i.putExtra("chat_room_image", res.getIcon());
                                i.putExtra("chat_room_owner_id", res.getOwner_id());
                                mActivity.startActivity(i);
                                mOwner.finish();
                            }
                        }

                    }
                });
                socket.emit("add_room", params);
            }
        }

        /**
         * Edits the room over the socket and does nothing while disconnected.
         */
        private void updateRoom(final String newName) {
            if (manager.isConnected()) {
                // Nothing to send: for example, if "Room A" is unchanged and no new picture was
                // picked, the screen just closes without contacting the server.
                if (mOwner.chatRoomName.equals(newName) && TextUtils.isEmpty(localImagePath)) {
                    mOwner.finish();
                } else {
                    showDialog();
                    JSONObject params = new JSONObject();
                    try {
                        params.put("name", newName);
                        // The id and name are always sent; the icon is added only when a new
                        // picture was picked.
                        params.put("id", mOwner.chatRoomId);
                        if (!TextUtils.isEmpty(localImagePath)) {
                            Bitmap updateRoom = MATBitmapFactory.getBitmapFromFile(localImagePath,
                                    Bitmap.Config.RGB_565);
                            String baseData = SelectPictureTool.Bitmap2Base64(updateRoom, 50);
                            updateRoom.recycle();
                            params.put("icon", "data:image/png;base64," + baseData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissDialog();
                        return;
                    }

                    socket.once("update_room_resp", new Emitter.Listener() {

                        @Override
                        public void call(Object... arg0) {
                            MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>update_room_resp");
                            dismissDialog();
                            for (Object arg : arg0) {
                                if (arg != null) {
                                    MATLog.d(Valnovel_Test_P2.TAG, arg.toString());
                                }
                            }
                            if (arg0[0] != null) {
                                final String err = arg0[0].toString();
                                mOwner.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(mOwner, err,
                                                Toast.LENGTH_LONG).show();
                                    }

                                });
                            } else if (arg0[1] != null) {
                                UpdateRoomResponse res = null;
                                try {
                                    res = GsonUtils.string2Obj(arg0[1].toString(),
                                            UpdateRoomResponse.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // A reply is applied only when its id matches the room being
                                // edited. The icon keeps its old value if the reply has none, and
                                // the name falls back to the name that was sent.
                                if (res != null && res.getId().equals(mOwner.chatRoomId)) {
                                    if (res.getIcon() != null) {
                                        MATConfig.myRoomIcon = res.getIcon();
                                    }
                                    if (res.getName() != null) {
                                        MATConfig.myRoomName = res.getName();
                                    } else {
                                        MATConfig.myRoomName = newName;
                                    }
                                    mOwner.finish();
                                }
                            }
                        }
                    });
                    socket.emit("update_room", params);
                }
            }
        }

        /**
         * Deletes the room with the given id. On success it clears all three MATConfig room
         * fields, so the user no longer has a room, and closes the screen. An error is shown as a
         * toast and the screen stays open.
         */
        private void deleteRoom() {
            showDialog();
            JSONObject params = new JSONObject();
            try {
                params.put("room_id", mOwner.chatRoomId);
            } catch (JSONException e) {
                e.printStackTrace();
                dismissDialog();
                return;
            }
            socket.once("del_room_resp", new Emitter.Listener() {

                @Override
                public void call(Object... arg0) {
                    MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>del_room_resp");
                    dismissDialog();
                    for (Object arg : arg0) {
                        if (arg != null) {
                            MATLog.d(Valnovel_Test_P2.TAG, arg.toString());
                        }
                    }
                    if (arg0[0] != null) {
                        final String err = arg0[0].toString();
                        mOwner.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(mOwner, err, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    } else if (arg0[1] != null) {
                        MATConfig.myRoomId = null;
                        MATConfig.myRoomIcon = null;
                        MATConfig.myRoomName = null;
                        mOwner.finish();
                    }
                }
            });
            socket.emit("del_room", params);

        }

        /**
         * getRoomDetails sends what 0 here when its reply arrives or its JSON build fails; the
         * switch has no case for it.
         */
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                }
            }

        };

        /**
         * Only afterTextChanged acts. It applies the same enable rule as uploadHandler, so the
         * button changes as the user types.
         */
        private TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (TextUtils.isEmpty(roomNameEt.getText().toString().trim())) {
                    createRoomButton.setEnabled(false);
                    createRoomButton.setBackgroundResource(R.drawable.round_shape_disable_bg);
                } else if (!TextUtils.isEmpty(localImagePath)) {
                    createRoomButton.setEnabled(true);
                    createRoomButton.setBackgroundResource(R.drawable.round_shape_dark_bg);
                }
            }
        };

        /**
         * The field is cleared so that the next showDialog builds a new loading dialog; when no
         * dialog exists the call does nothing.
         */
        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * Reuses the current dialog and shows it only if it is not already showing, so nested or
         * repeated calls do not stack dialogs.
         */
        private void showDialog() {
            if (dialog == null) {
                dialog = new MATLoading((BaseActivity) mActivity);
            }
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }
}
