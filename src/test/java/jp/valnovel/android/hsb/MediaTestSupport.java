/*
 * Shared steps for media tests: creating a paid user, opening albums and the player, reading list
 * rows and texts, and running PlayerService by hand. The app's startService calls are only
 * recorded, so runService drains them and delivers each one through a static ServiceController.
 * Player actions therefore take effect only after play or pass has called it. The controller is
 * built from the first intent and reused, and it is dropped when its service belongs to an earlier
 * test's application.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.media.PlayerEngine;
import jp.valnovel.android.hsb.service.PlayerService;

/** What the music, playlist, radio and effect tests share: the paid user, the player and its service. */
final class MediaTestSupport {
    /**
     * Shared across calls and tests, and tied to the application it was built in; runService
     * checks that tie.
     */
    private static ServiceController<PlayerService> service;

    /**
     * Static helpers only; no instances.
     */
    private MediaTestSupport() {
    }

    /** The user of this run, paid, at the main menu once the app has heard of the payment. */
    static MainActivity paid(String name) {
        // The first sign-up creates the account so lastUserId names it. The backend then flags
        // that user as paid, and the second signUp runs the app's start again after the flag is
        // set.
        signUp(name);
        backend().markPaid(backend().lastUserId());
        MainActivity main = signUp(name);
        // MATConfig.payUser turns true once the app has read the payment.
        waitUntil(() -> MATConfig.payUser);
        return main;
    }

    /** From the main menu: Music, then the first album of the list. */
    static AblumDetailsActivity openFirstAlbum(MainActivity main) {
        // Opening the album list through the "music" tag; its first-open tutorial is dropped
        // before the list is used.
        tagged(main.getWindow().getDecorView(), "music").performClick();
        idle();
        AblumListActivity albums = next(main, AblumListActivity.class);
        skipTutorial(albums);
        ListView list = list(albums);
        waitUntil(() -> rows(list) > 0);
        // Position 1 is the first album, because position 0 is the list's pull-to-refresh header.
        click(list, 1);
        AblumDetailsActivity details = next(albums, AblumDetailsActivity.class);
        // The details screen's own list must have rows before it is returned.
        waitUntil(() -> rows(list(details)) > 0);
        return details;
    }

    /** A tap on a track row (1 is the first) of a list screen; the player starts it. */
    static PlayerActivity play(Activity from, int row) {
        // The click starts the player, and runService then delivers the playback intents it sent.
        click(list(from), row);
        PlayerActivity player = next(from, PlayerActivity.class);
        runService();
        return player;
    }

    /** The tutorial a screen shows on its first opening, closed. */
    static void skipTutorial(Activity activity) {
        // peek leaves a non-tutorial start queued for the caller; only a TutorialActivity intent
        // is consumed. It is null when nothing was started.
        Intent tutorial = shadowOf(activity).peekNextStartedActivity();
        if (tutorial != null && tutorial.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Delivers the intents the app sent to its player service, as the system would. Every file
     * the player opens lasts three minutes and is ready at once.
     */
    static void runService() {
        // MediaInfo(180000, 0) gives a 180000 ms duration, which is three minutes, and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // A controller from an earlier test's application would deliver intents to a stale
        // service, so it is discarded.
        if (service != null && service.get().getApplication() != RuntimeEnvironment.getApplication()) {
            service = null;
        }
        Intent intent;
        // Drains every queued service start. create() runs once, on the first intent; each intent
        // then goes through startCommand with flags 0 and startId 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs the work the service posted to the main looper.
        idle();
    }

    /** Time passes on the main looper (playback, the engine's pauses), then the service gets its intents. */
    static void pass(int seconds) {
        // Advancing the clock fires timed callbacks such as a track's completion; runService
        // follows because those can queue new intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        runService();
    }

    static PlayerEngine engine() {
        // The engine comes from the application singleton, so it reflects whatever the service
        // last did.
        return Valnovel_Test_P2.getInstance().getPlayerEngineInterface();
    }

    /** The list of a pull-to-refresh list screen. */
    static ListView list(Activity activity) {
        // The inner list of the pull-to-refresh view carries the framework id android.R.id.list.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Rows of a pull-to-refresh list, without its header and footer. */
    static int rows(ListView list) {
        // The cast holds because the pull header and footer wrap the adapter. The wrapped count
        // therefore excludes them.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static void click(ListView list, int position) {
        // Positions count the header. getView builds a row view only to pass as the clicked view,
        // and the row id is set equal to the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        // The view with this id is read as a TextView and its text returned as a String.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
