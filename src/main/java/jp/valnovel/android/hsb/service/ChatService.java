/*
 * Runs as a started Android service that holds the chat socket.io connection and turns its events
 * into in-process broadcasts. onCreate asks IOSocketManager to connect. The connect callback
 * either shows an error toast, or parses the login reply, sets the remaining time and room id,
 * broadcasts TYPE_LOGIN and then attaches the event listeners. Every event goes through
 * sendMyBroadcast, which reuses one shared Intent. ACTION_RESET repeats connect and login on a
 * re-read socket, while ACTION_STOP and onDestroy end the connection.
 */
package jp.valnovel.android.hsb.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonSyntaxException;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.activity.talk.IOSocketManager;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.response.TalkLoginResponse;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ScreenManager;

public class ChatService extends Service {

    //サービス用各アクションを定義
    //停止
    public static final String ACTION_STOP = "STOP";
    //再設定
    public static final String ACTION_RESET = "RESET";
    
    // BROADCAST
    public static final String MSG = "jp.valnovel.android.hsb.activity.talk.msg";
    /**
     * Bundle keys: MSG_TYPE holds one of the TYPE_ values, and MSG_VALUE holds the payload's
     * toString, left out when the payload is null.
     */
    public static final String MSG_TYPE = "TYPE";
    public static final String MSG_VALUE = "VALUE";
    
    /**
     * 指定Activityからサービスを起動する
     * 
     * @param activity
     * @param action
     */
    public static void startAction(Activity activity, String action)
    {
    	//Service用のIntentを生成
    	Intent intent = new Intent(activity, ChatService.class);
        //アクションがある場合に設定
        if(action != null){
        
        	// Without an action, onStartCommand does nothing further, so the call only creates the
        	// service and connects if it is not already running.
        	intent.setAction(action);
        
        }
        //サービスを起動
        activity.startService(intent);
    }

    /**
     * Event codes placed under MSG_TYPE; the login step and each socket event in registerMsgEvent
     * map to one of them.
     */
    public static final int TYPE_FETCH_DEL_MSG_EVENT = 1;
    public static final int TYPE_FETCH_DEL_ROOM_EVENT = 2;
    public static final int TYPE_FETCH_SEND_MSG_EVENT = 3;
    public static final int TYPE_FETCH_UPDATE_ROOM_EVENT = 4;
    public static final int TYPE_FETCH_ADD_ROOM_EVENT = 5;
    public static final int TYPE_LOGIN = 6;
    public static final int TYPE_DISCONNECT = 7;
    public static final int TYPE_RECONNECT = 8;

    /**
     * The manager owns the connection; socket is the Socket taken from it, replaced in
     * reSetSocket, and every event listener is attached to it.
     */
    private IOSocketManager manager = null;
    private Socket socket = null;

    /**
     * 共有のブロードキャスト用Intent
     */
    private static final Intent mMsgBroadcast = new Intent(MSG);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered: clients start the service through startAction and hear back only
        // through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MATLog.i(Valnovel_Test_P2.TAG, "Chat Service onCreate()");

        manager = IOSocketManager.getInstance();
        socket = manager.getSocket();
        // The callback receives an error as args[0] or login JSON as args[1]; reSetSocket repeats
        // the same steps, so any change must be made in both places.
        manager.connectServer(new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				for (Object object : args) {
					if(null != object) {
						MATLog.d(Valnovel_Test_P2.TAG, object.toString());
					}
				}
				if(args[0] != null){
					final String err = args[0].toString();
					// The toast is posted to a main-looper Handler so it is shown on the UI
					// thread, whichever thread runs the callback.
					Handler mainThread = new Handler(Looper.getMainLooper());
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatService.this, err, Toast.LENGTH_LONG).show();
						}
					});
				}else if(args[1] != null) {
					TalkLoginResponse loginRes = null;
					try {
						// Malformed JSON is logged and the callback returns, so neither the login
						// broadcast nor the event listeners are set up.
						loginRes = GsonUtils.string2Obj(args[1].toString(), TalkLoginResponse.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						return;
					}
					// The remaining time is 900 minus the server time. A time of 300 gives reTime
					// 600 and starts the timer; a time of 900 or more gives 0 or less and is
					// clamped to 0; a negative time also gives 0.
					if(loginRes.getTime() >= 0) {
						RoomChatActivity.reTime = 900 - loginRes.getTime();
					} else {
						RoomChatActivity.reTime = 0;
					}
					if (RoomChatActivity.reTime > 0) {
						startTimer();
					}else {
						RoomChatActivity.reTime = 0;
					}
		            // Only the first valid room id is kept; a missing or empty list leaves
		            // MATConfig.myRoomId unchanged.
		            if(loginRes != null && loginRes.getMy_valid_room_ids() != null 
		    		    	&& !loginRes.getMy_valid_room_ids().isEmpty()) {
		    		    	MATConfig.myRoomId = (String) loginRes.getMy_valid_room_ids().get(0);
		            }
				    // TYPE_LOGIN is sent before the listeners are attached, and registerMsgEvent
				    // must run after socket is assigned because it adds its listeners to that
				    // field.
				    sendMyBroadcast(TYPE_LOGIN,args[1]);
					registerMsgEvent();
				}
			}
        });
    }

    private void startTimer() {
		Valnovel_Test_P2.getInstance().startTimer(5);
	}

	/**
     * OnStartのcallback処理.
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service after its process was
        // killed; no action is taken then.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        //アクションの取得
        String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        MATLog.i(Valnovel_Test_P2.TAG, "Chat Service onStart - " + action);
        
        if (action.equals(ACTION_STOP)) {
            // stopSelfResult stops the service only if startId is its most recent start request,
            // so a newer start keeps it running.
            stopSelfResult(startId);
        } else if (action.equals(ACTION_RESET)) {
            reSetSocket();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Destroyのcallback.
     */
    @Override
    public void onDestroy() {
        // The service's socket is closed first; then the manager is closed and released, and the
        // field is cleared.
        socket.close();
        manager.close();
        manager.destory();
        manager = null;
        super.onDestroy();
    }
    
    private void sendMyBroadcast(int type, Object obj) {
        // Events are dropped, not queued, when ScreenManager is null or reports neither a room
        // chat activity nor a talk top activity.
        ScreenManager m = ScreenManager.getScreenManager();
    	if (m != null) {
        	if (m.containsRoomChatActivity() || m.containsTalkTopActivity()) {
                Bundle bundle = new Bundle();
                bundle.putInt(MSG_TYPE, type);
                if (obj != null) {
                    bundle.putString(MSG_VALUE, obj.toString());
                }
                // replaceExtras wipes the previous event's extras on the shared Intent, so a null
                // value leaves no stale MSG_VALUE behind.
                mMsgBroadcast.replaceExtras(bundle);
        		LocalBroadcastManager.getInstance(ChatService.this).sendBroadcast(mMsgBroadcast);
        	}
        }
    }

	/**
	 * Disconnects and closes the current socket, re-reads socket from the manager and logs in
	 * again with the same handling as onCreate, so listeners are attached to the new socket only
	 * after a successful login.
	 */
	public void reSetSocket() {
        socket.disconnect();
        socket.close();
        socket = manager.getSocket();
        manager.connectServer(new Emitter.Listener() {

			@Override
			public void call(Object... args) {
				for (Object object : args) {
					if(null != object) {
						MATLog.d(Valnovel_Test_P2.TAG, object.toString());
					}
				}
				if(args[0] != null){
					final String err = args[0].toString();
					Handler mainThread = new Handler(Looper.getMainLooper());
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatService.this, err, Toast.LENGTH_LONG).show();
						}
					});
				}else if(args[1] != null) {
					TalkLoginResponse loginRes = null;
					try {
						loginRes = GsonUtils.string2Obj(args[1].toString(), TalkLoginResponse.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						return;
					}
					if(loginRes.getTime() >= 0) {
						RoomChatActivity.reTime = 900 - loginRes.getTime();
					} else {
						RoomChatActivity.reTime = 0;
					}
					if (RoomChatActivity.reTime > 0) {
						startTimer();
					}else {
						RoomChatActivity.reTime = 0;
					}
		            if(loginRes != null && loginRes.getMy_valid_room_ids() != null 
		    		    	&& !loginRes.getMy_valid_room_ids().isEmpty()) {
		    		    	MATConfig.myRoomId = (String) loginRes.getMy_valid_room_ids().get(0);
		            }
					sendMyBroadcast(TYPE_LOGIN,args[1]);
					registerMsgEvent();
				}
			}
        });
	}
    /**
     * Socket.on returns the socket, so the registrations chain. The room and send-message handlers
     * forward only the first non-null argument and then stop; the delete-message handler has no
     * break and broadcasts once for each non-null argument.
     */
    private void registerMsgEvent() {
        // roomlist
        socket.on("fetch_del_room_event", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_del_room_event");

                for (Object object : args) {
                    if(object != null) {
                        MATLog.d("", object.toString());
                        sendMyBroadcast(TYPE_FETCH_DEL_ROOM_EVENT, object);
                        break;
                    }
                }
            }
        }).on("fetch_update_room_event", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_update_room_event");

                for (Object object : args) {
                    if(object != null) {
                        MATLog.d("", object.toString());
                        sendMyBroadcast(TYPE_FETCH_UPDATE_ROOM_EVENT, object);
                        break;
                    }
                }
            }
        }).on("fetch_add_room_event", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>fetch_add_room_event");

                for (Object object : args) {
                    if(object != null) {
                        sendMyBroadcast(TYPE_FETCH_ADD_ROOM_EVENT, object);
                        break;
                    }
                }
            }
        }).on("fetch_send_msg_event", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d("", ">>>>>>>>receive a message");

                for (Object object : args) {
                    if(object != null) {
                        MATLog.d("", object.toString());
                        sendMyBroadcast(TYPE_FETCH_SEND_MSG_EVENT, object);
                        break;
                    }
                }
            }
        }).on("fetch_del_msg_event", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d("", ">>>>>>>>fetch_del_msg_event roomlist");

                for (Object object : args) {
                    if(object != null) {
                        MATLog.d("", object.toString());
                        sendMyBroadcast(TYPE_FETCH_DEL_MSG_EVENT, object);
                    }
                }
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>EVENT_DISCONNECT");

                for (Object object : args) {
                	MATLog.d("", object.toString());
                }
                // Disconnect and reconnect are forwarded with no value, so receivers get only the
                // MSG_TYPE code.
                sendMyBroadcast(TYPE_DISCONNECT, null);
            }
        }).on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>EVENT_RECONNECT");

                for (Object object : args) {
                	MATLog.d("", object.toString());
                }
                sendMyBroadcast(TYPE_RECONNECT, null);
            }
        });
    }
}
