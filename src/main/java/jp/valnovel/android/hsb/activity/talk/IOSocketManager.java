/*
 * Keeps one shared socket.io connection to the talk server and logs the user in over it.
 * getInstance builds the manager on first use, and its constructor creates the socket from a
 * configured address. connectServer attaches the connect, disconnect and reconnect handlers and
 * then starts connecting. Each connect emits a login built by getBaseAuth, and the reconnect and
 * hasConnected flags decide whether the caller's listener gets the login reply. reInit replaces
 * the socket, close shuts it, and destory also drops the shared instance so the next getInstance
 * starts over.
 */
package jp.valnovel.android.hsb.activity.talk;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.PropertiesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IOSocketManager
{
    static final String TAG = "IOSocketManager";

    /**
     * Null until the first getInstance call and again after destory.
     */
    private static IOSocketManager ioManager = null;
    /**
     * Stays null when the configured address cannot be parsed, so connectServer then does nothing
     * and isConnected returns false.
     */
    private Socket socket = null;

    public Socket getSocket()
    {
        return socket;
    }

    public static IOSocketManager getInstance()
    {
        if(ioManager == null)
        {
            ioManager = new IOSocketManager();
        }
        return ioManager;
    }

    /**
     * Builds a socket only when none exists, so a repeated call keeps the current one; reInit
     * clears the field first to force a new socket.
     */
    private void init()
    {
        if(socket == null)
        {
            try
            {
                IO.Options option = new IO.Options();
                option.forceNew = true;
                option.reconnection = true;
                // Connection timeout in milliseconds, so 10 seconds.
                option.timeout = 10000;
                socket = IO.socket(PropertiesUtil.getValue("valnovel.base.talkserver"), option);
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private IOSocketManager()
    {
        init();
    }

    /**
     * The old socket is not disconnected, and its handlers are not carried over, so connectServer
     * must be called again on the new socket.
     */
    public void reInit()
    {
        socket = null;
        init();
    }

    /**
     * The caller's listener is used for one login reply at most; logins after a real reconnect go
     * out without it.
     */
    public void connectServer(final Emitter.Listener listener)
    {
        if(socket != null)
        {
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener()
            {
                @Override
                public void call(final Object... args)
                {
                    MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>EVENT_CONNECT");
                    
                    for(Object str : args)
                    {
                        MATLog.d("", str.toString());
                    }
                    
                    // reconnect is true only when a reconnect event came after an earlier
                    // successful connect, so the caller's listener is attached to the first
                    // successful login only.
                    if(reconnect)
                    {
                        loginChat(null);
                    }
                    else
                    {
                        loginChat(listener);
                    }
                    // Cleared after each login so one reconnect event affects only one login.
                    reconnect = false;
                    hasConnected = true;
                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener()
            {
                @Override
                public void call(final Object... args)
                {
                    MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>EVENT_DISCONNECT");
                    for(Object str : args)
                    {
                        MATLog.d("", str.toString());
                    }
                }
            }).on(Socket.EVENT_RECONNECT, new Emitter.Listener()
            {
                @Override
                public void call(final Object... args)
                {
                    MATLog.d(Valnovel_Test_P2.TAG, ">>>>>>>>>EVENT_RECONNECT");
                    
                    for(Object str : args)
                    {
                        MATLog.d("", str.toString());
                    }
                    // A first connect that timed out or failed also ends in a reconnect; the
                    // caller's listener still waits for its login then.
                    reconnect = hasConnected;
                }
            });
            
            // 开始连接
            socket.connect();
        }
    }

    /**
     * For a user id of 42 this gives id "user_42", client_id 42 unchanged, client_type "user" and
     * the stored token. It returns null if a put throws, and loginChat then sends no login at all.
     */
    public JSONObject getBaseAuth()
    {
        JSONObject auth = null;
        try
        {
            auth = new JSONObject();
            auth.put("id", "user_" + MATConfig.USER_ID);
            auth.put("client_id", MATConfig.USER_ID);
            auth.put("client_type", "user");
            auth.put("token", MATConfig.USER_TOKEN);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            auth = null;
        }

        return auth;
    }

    private void loginChat(final Emitter.Listener listener)
    {
        JSONObject auth = getBaseAuth();
        if(auth != null)
        {
            if(listener != null)
            {
                // Registered with once, before the emit, so the listener is already in place when
                // the reply arrives and fires for only one login_resp.
                socket.once("login_resp", listener);
            }
            socket.emit("login", auth);
        }
    }
    
    private boolean reconnect = false;
    private boolean hasConnected = false;

    public boolean isConnected()
    {
        return (socket != null && socket.connected());
    }

    /**
     * Unlike destory, this keeps both the socket field and the shared instance.
     */
    public void close()
    {
        if(socket != null)
        {
            socket.disconnect();
            socket.close();
        }
    }

    /**
     * Clearing ioManager makes the next getInstance build a new manager with a new socket.
     */
    public void destory()
    {
        if(socket != null)
        {
            socket.disconnect();
            socket.close();
            socket = null;
        }
        ioManager = null;
    }

}
