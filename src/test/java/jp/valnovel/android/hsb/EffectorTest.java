/*
 * Drives the effects screen the way a user would. `turnPlayerSideways` plays a track from an
 * album, then applies a landscape configuration change so the player hands over to
 * `EffectorActivity`. The tests then tap buttons and drag equalizer bars, and check the result on
 * the `EffectorManager` that `effect()` reads from the app object. `showMode` cycles the mode
 * buttons to reach the equalizer, reverb or preset screen. `saveOverFirstPreset` writes the
 * current effects into the first preset. A track change replaces the manager, so loading that
 * preset on the next track shows whether the setting was stored rather than kept in memory.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static jp.valnovel.android.hsb.MediaTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.EffectorActivity;
import jp.valnovel.android.hsb.activity.mediaplay.EqualizerFragment;
import jp.valnovel.android.hsb.activity.mediaplay.PlayerActivity;
import jp.valnovel.android.hsb.activity.mediaplay.ReverbFragment;
import jp.valnovel.android.hsb.activity.mediaplay.SystemsetFragment;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.view.VerticalSeekBar;

/** Effects: the player turned sideways, an equalizer band changed, the setting saved and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioShadows.Capture.class, DeviceAudioShadows.Reverb.class, DeviceAudioShadows.Eq.class})
public class EffectorTest {

    @Test
    public void aBandSavedInAPresetIsReadBackOnTheNextTrack() {
        AblumDetailsActivity album = openFirstAlbum(paid("Mixer"));
        EffectorActivity effects = turnPlayerSideways(album, 1);
        assertEquals("Opening", text(effects, R.id.EffectMusicTitle));

        // Pro mode shows the band bars, and the all-bands switch turns them on, so a drag on a bar
        // changes a level that the test can read.
        effects.findViewById(R.id.ProModeButton).performClick();
        idle();
        effects.findViewById(R.id.AllEffectActiveButton).performClick();
        assertTrue(effect().isAllBandActive());
        // A tap at the top end of the first bar sets its highest level; on the manager that band
        // is index 0.
        drag(effects.findViewById(R.id.EqualizerBand1), true);
        short saved = effect().getEqualizerBandLevel((short) 0);
        assertTrue(saved > 0);

        saveOverFirstPreset(effects);

        showMode(effects, EqualizerFragment.class);
        // Lowering the band below zero makes sure the later equal reading comes from the preset,
        // not from the level left behind.
        drag(effects.findViewById(R.id.EqualizerBand1), false);
        assertTrue(effect().getEqualizerBandLevel((short) 0) < 0);
        EffectorManager before = effect();
        // A tap on the next button moves playback on; pass(3) gives it time, and the new track
        // comes with a new manager.
        drag(effects.findViewById(R.id.EffectPlayerNext), true);
        pass(3);
        assertEquals("Second Song", engine().getPlaylist().getSelectedTrack().getTrack().getName());
        assertNotSame(before, effect());

        // The next track's effects read the preset back from the store.
        showMode(effects, SystemsetFragment.class);
        // Tapping the first preset row loads it into the new manager.
        click((ListView) effects.findViewById(R.id.effectlist_listview), 0);
        assertEquals(saved, effect().getEqualizerBandLevel((short) 0));
        confirmDialog("Preset No. 1"); // "Did load preset", and its name
        showMode(effects, EqualizerFragment.class);
        VerticalSeekBar bar = (VerticalSeekBar) effects.findViewById(R.id.EqualizerBand1);
        // A loaded top level also puts the bar's progress at its maximum, so the screen matches
        // the manager.
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void aBandMutedWhenThePresetIsSavedKeepsItsRaisedLevelOnTheNextTrack() {
        AblumDetailsActivity album = openFirstAlbum(paid("Muted"));
        EffectorActivity effects = turnPlayerSideways(album, 1);

        effects.findViewById(R.id.ProModeButton).performClick();
        idle();
        effects.findViewById(R.id.AllEffectActiveButton).performClick();
        drag(effects.findViewById(R.id.EqualizerBand1), true);
        short raised = effect().getEqualizerBandLevel((short) 0);
        assertTrue(raised > 0);
        // The dragged band keeps the focus, so its own ON/OFF button mutes it.
        effects.findViewById(R.id.EachEffectActiveButton).performClick();
        idle();
        assertFalse(effect().isBandActive(0));

        // The preset is saved while band 0 is muted but still holds its raised level.
        saveOverFirstPreset(effects);

        showMode(effects, EqualizerFragment.class);
        drag(effects.findViewById(R.id.EffectPlayerNext), true);
        pass(3);
        assertEquals("Second Song", engine().getPlaylist().getSelectedTrack().getTrack().getName());

        showMode(effects, SystemsetFragment.class);
        click((ListView) effects.findViewById(R.id.effectlist_listview), 0);
        confirmDialog("Preset No. 1");
        // The loaded preset keeps the band muted.
        assertFalse(effect().isBandActive(0));

        showMode(effects, EqualizerFragment.class);
        // The bar is focused by hand here because no drag gives it the focus after the load.
        effects.findViewById(R.id.EqualizerBand1).requestFocus();
        effects.findViewById(R.id.EachEffectActiveButton).performClick();
        idle();
        assertTrue(effect().isBandActive(0));
        // Unmuting brings back the level saved under the mute, so muting does not clear the level.
        assertEquals(raised, effect().getEqualizerBandLevel((short) 0));
    }

    @Test
    public void theEasySwitchTurnsEveryEffectOnAndAVenueSetsItsReverbOverFlatBands() {
        EffectorActivity effects = turnPlayerSideways(openFirstAlbum(paid("Venue")), 1);
        // In easy mode, one tap on this switch turns on all bands and the reverb together.
        effects.findViewById(R.id.EnableButton).performClick();
        assertTrue(effect().getEasymodeActive());
        assertTrue(effect().isAllBandActive());
        assertTrue(effect().getReverbEngine().getReverbActive());

        effects.findViewById(R.id.ProModeButton).performClick();
        idle();
        // A raised third band, read as index 2, shows whether a venue resets the bands.
        drag(effects.findViewById(R.id.EqualizerBand3), true);
        assertTrue(effect().getEqualizerBandLevel((short) 2) > 0);
        effects.findViewById(R.id.EasyModeButton).performClick();
        idle();
        // The venue sets every band back to 0 and gives the reverb its own size scale, compared
        // exactly with a delta of 0.
        effects.findViewById(R.id.EasyModeStudiumButton).performClick();
        assertEquals(0, effect().getEqualizerBandLevel((short) 2));
        assertEquals(0.797f, effect().getReverbEngine().getmSizeScale(), 0f);
        assertTrue(effect().getReverbEngine().getReverbActive());

        // A second tap turns all of it off again.
        effects.findViewById(R.id.EnableButton).performClick();
        assertFalse(effect().isAllBandActive());
        assertFalse(effect().getReverbEngine().getReverbActive());
    }

    @Test
    public void theListEndingOnReverbAfterAVisitToEasyModeLeavesTheEffectsOpen() {
        // Row 2 is the album's last track, so the playlist ends while the effects are showing.
        EffectorActivity effects = turnPlayerSideways(openFirstAlbum(paid("Ender")), 2); // the album's last track
        effects.findViewById(R.id.ProModeButton).performClick();
        idle();
        showMode(effects, ReverbFragment.class);
        effects.findViewById(R.id.EasyModeButton).performClick();
        idle();
        // Leaving easy mode and coming back to pro mode must return to the reverb screen shown
        // before.
        effects.findViewById(R.id.ProModeButton).performClick();
        idle();
        assertTrue(shown(effects) instanceof ReverbFragment);

        // pass(183) runs past the end of the last track: playback stops, but the effects activity
        // must not finish.
        pass(183);
        assertFalse(engine().isPlaying());
        assertFalse(effects.isFinishing());
    }

    /** Plays the track at the row, then turns the phone: the player hands over to the effects. */
    private static EffectorActivity turnPlayerSideways(AblumDetailsActivity album, int row) {
        // The tap plays the track and starts the player, which is built from that started intent.
        click(list(album), row);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(album).getNextStartedActivity()).setup();
        runService();
        // The `+land` qualifier and a configuration change rotate the player, and the player then
        // starts the effects activity that `next` returns.
        RuntimeEnvironment.setQualifiers("+land");
        player.configurationChange();
        return next(player.get(), EffectorActivity.class);
    }

    private static Fragment shown(EffectorActivity effects) {
        // The effect screens are framework fragments placed in the content view, one at a time.
        return effects.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the mode button of each effect screen until the given one shows. */
    private static void showMode(EffectorActivity effects, Class<?> screen) {
        // Each screen has one mode button: the reverb screen calls it `reverbModeButton` and the
        // others `ModeButton`. Four taps are enough to pass through every screen, and the
        // assertion after the loop fails if the wanted screen never came up.
        for (int i = 0; i < 4 && !screen.isInstance(shown(effects)); i++) {
            View view = shown(effects).getView();
            View mode = view.findViewById(R.id.reverbModeButton);
            (mode != null ? mode : view.findViewById(R.id.ModeButton)).performClick();
            idle();
        }
        assertTrue(screen.isInstance(shown(effects)));
    }

    /** Saves the current effects over the first preset of the list, "Preset No. 1". */
    private static void saveOverFirstPreset(EffectorActivity effects) {
        showMode(effects, SystemsetFragment.class);
        ListView presets = (ListView) effects.findViewById(R.id.effectlist_listview);
        // The row is built from the adapter, not from the list's laid-out children, so it exists
        // even before layout.
        View first = presets.getAdapter().getView(0, null, presets);
        assertEquals("Preset No. 1", text(first, R.id.effect_list_item_title));
        first.findViewById(R.id.SaveButton).performClick();
        idle();
        // Saving asks first, naming the preset, and then reports success; both dialogs are
        // confirmed in that order.
        confirmDialog("Preset No. 1");
        confirmDialog("Saved successfully.");
    }

    /** A finger down on a view (a band's bar: at its top or bottom end), and up. */
    private static void drag(View bar, boolean top) {
        long now = SystemClock.uptimeMillis();
        // The touch lands on the inner edge of the bar, inside its padding, so the top gives the
        // highest level and the bottom the lowest.
        float y = top ? bar.getPaddingTop() : bar.getHeight() - bar.getPaddingBottom();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        // The up event comes 50 ms later at the same point, so the gesture is a tap at that end
        // with no movement.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        idle();
    }

    private static EffectorManager effect() {
        return Valnovel_Test_P2.getInstance().getMyEffectorManager();
    }
}
