/*
 * Helpers for the account and data-moving tests, in two groups. One group posts forms straight to
 * BackendServer over HTTP, which creates accounts the app under test knows nothing about. The
 * other drives StartActivity and MainActivity by clicking views and idling the main looper. Every
 * entry point reaches AppTestSupport.backend() first, so the server is running before any request
 * or activity. The screen helpers must follow the order a user sees: moveDataChoice before
 * moveWith, and openAccount only on a main menu that shows its account icon.
 */
package jp.valnovel.android.hsb;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import stubs.server.BackendServer;

/** What the account and data-moving tests share: a user of another device, the screens they start from. */
final class AccountSupport {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private AccountSupport() {
    }

    /** Registers a user with the backend stand-in as the user's other device did; answers the reply (user_id, transfer_id). */
    static JsonObject registerElsewhere(String name, String email) throws Exception {
        // A null email sends the name alone; otherwise the email and a fixed password are
        // appended. Each value is URL-encoded so characters such as "@" or spaces survive the form
        // body; for example, a name "A B" is sent as "user_name=A+B".
        return call("user/regist", "user_name=" + URLEncoder.encode(name, "UTF-8")
                + (email == null ? "" : "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1"));
    }

    /** Posts a form straight to the backend stand-in, as the user's other device would; answers its JSON reply. */
    static JsonObject call(String path, String body) throws Exception {
        // Makes sure the server is listening before the connection below is opened.
        AppTestSupport.backend();
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.BASE + path).openConnection();
        // With doOutput set, HttpURLConnection sends the request as a POST carrying the body;
        // without it, getOutputStream throws ProtocolException.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getInputStream sends the request and throws IOException on an error status, which fails
        // the test. The reply must be a JSON object, or getAsJsonObject throws.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A first run on a fresh device: the welcome screen, then "move data" on the login choice. */
    static StartActivity moveDataChoice() {
        AppTestSupport.backend();
        // setup() runs create, start and resume, so the welcome screen's views exist before the
        // clicks.
        return moveDataChoice(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    /** From the welcome screen that a start screen shows: "move data" on the login choice. */
    static StartActivity moveDataChoice(StartActivity start) {
        // Idles first so work the activity posted has run before the icon is looked up; the click
        // goes to the icon's parent view.
        AppTestSupport.idle();
        ((View) start.findViewById(R.id.welcome_center_icon).getParent()).performClick();
        // Lets the login choice appear before its transfer option is looked up.
        AppTestSupport.idle();
        start.findViewById(R.id.select_login_transfer).performClick();
        AppTestSupport.idle();
        // Returns the same activity, because the screens change views inside it.
        return start;
    }

    /** Types a transfer ID on the start's move-data screen and sends it. */
    static void moveWith(StartActivity start, String transferId) {
        ((android.widget.EditText) start.findViewById(R.id.movedata_transfer_id)).setText(transferId);
        start.findViewById(R.id.movedata_btn).performClick();
        // Idling only runs work already posted, so the server's reply to the transfer usually
        // comes later; callers wait for its effect themselves.
        AppTestSupport.idle();
    }

    /** Taps the main menu's account icon; answers the account top once the server's data shows. */
    static View openAccount(MainActivity main) {
        // Uses the decor view so the lookup covers the whole window, fragments included.
        View decor = main.getWindow().getDecorView();
        AppTestSupport.tagged(decor, "account").performClick();
        // Waits until the coin count view exists and is non-empty, which only happens once the
        // server's account data has been bound; an empty count means the data is still loading.
        AppTestSupport.waitUntil(() -> decor.findViewById(R.id.account_top_coins_count_text_view) != null
                && text(decor, R.id.account_top_coins_count_text_view).length() > 0);
        return decor;
    }

    /**
     * Throws NullPointerException when no view has the id, and ClassCastException when the view is
     * not a TextView.
     */
    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
