package com.calvovo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen as the launcher starts it, with nothing playing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Host host = new Host();
    private ActivityController<Audio626753> controller = host.launch();
    private Audio626753 activity = controller.get();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Audio626753 restart() {
        controller.pause().stop().destroy();
        controller = host.launch();
        activity = controller.get();
        return activity;
    }

    private Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        host.run();
        Menu menu = activity.toolbar.getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startsWithTitleTracksAndNoTrack() {
        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Middle Tone", ((TextView) Host.row(activity, 1).findViewById(R.id.title)).getText().toString());
        assertEquals("Three seconds at 600 Hz", ((TextView) Host.row(activity, 1).findViewById(R.id.description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void shuffleButtonAndMenuTurnShuffleOnAndOffAndItSurvivesARestart() {
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(on, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        restart();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(on, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    private Playlist playlist() {
        return host.service(AudioService.class).getPlaylist();
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsEachModeAndItSurvivesARestart() {
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void previousAndNextMoveTheMarkedRowInPlayOrder() {
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertTrue(Host.row(activity, 0).isActivated());
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertTrue(Host.row(activity, 1).isActivated());
        assertFalse(Host.row(activity, 0).isActivated());
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertTrue(Host.row(activity, 0).isActivated());
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertTrue(Host.row(activity, 2).isActivated());
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesTheCurrentTrackOrTheApp() {
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to MP3 Player", sharedText());
        activity.findViewById(R.id.next).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Tone", sharedText());
    }

    @Test
    public void longPressOpensTheTrackMenuWhoseShareSendsThatTrack() {
        Host.row(activity, 2).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = (ListView) ((android.app.AlertDialog) menu).getListView();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            labels.add(entries.getAdapter().getItem(i).toString());
        }
        assertEquals(java.util.Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), labels);
        shadowOf(entries).performItemClick(4);
        assertEquals("Listening to High Tone", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
