package jp.valnovel.android.hsb;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;
import stubs.server.BackendServer;

/** Talk's first connection to the talk server: the chat's socket is made once per run, so this class has its own JVM. */
@RunWith(RobolectricTestRunner.class)
public class TalkConnectTest {

    @Test
    public void talkOpenedWhileTheTalkServerIsUnreachableListsTheRoomsOnceItAnswers() throws Exception {
        AppTestSupport.backend().talkReachable(false);
        TalkTopActivity top;
        try (ServerSocket port = new ServerSocket()) {
            port.setReuseAddress(true);
            port.bind(new InetSocketAddress("127.0.0.1", BackendServer.TALK_PORT));
            port.setSoTimeout(60000);
            top = TalkTestSupport.startTalk("Taro", false);
            // The first attempt reaches the port and is dropped; the socket tries again later.
            port.accept().close();
        }
        AppTestSupport.backend().talkReachable(true);
        ListView rooms = TalkTestSupport.list(top, R.id.talk_room_lsitview);
        AppTestSupport.waitUntil(() -> AppTestSupport.visibleTexts(rooms).contains("Artist room"));
    }
}
