package com.calvovo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing the playlist through AudioService, from the screen the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Host host = new Host();
    private final Audio626753 activity = host.launch().get();
    private final AudioService service = host.service(AudioService.class);

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int trackIndex) {
        Host.row(activity, trackIndex).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tappingARowPlaysItAndTheTimesCountUp() {
        tap(2);
        assertTrue(service.isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:04", text(R.id.time_total));
        host.play(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        host.play(Duration.ofMillis(1000));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(Host.row(activity, 2).isActivated());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItStopped() {
        tap(2);
        host.play(Duration.ofMillis(1500));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int position = service.getCurrentPosition();
        boolean blinked = false;
        for (int i = 0; i < 6; i++) {
            host.play(Duration.ofMillis(200));
            blinked |= activity.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);
        assertEquals(position, service.getCurrentPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= position);
        assertTrue(service.getCurrentPosition() < position + 200);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheTimes() {
        tap(1);
        host.play(Duration.ofMillis(1200));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousWhilePlayingChangeTheTrack() {
        tap(0);
        click(R.id.next);
        assertEquals("Middle Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(Host.row(activity, 1).isActivated());
        click(R.id.prev);
        assertEquals("Low Tone", service.getCurrentItem().title);
        assertTrue(Host.row(activity, 0).isActivated());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        tap(2);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes() {
        tap(1);
        host.play(Duration.ofMillis(3300));
        assertEquals("High Tone", service.getCurrentItem().title);
        host.play(Duration.ofMillis(4300));
        assertTrue(service.isStopped());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(0);
        host.play(Duration.ofMillis(2300));
        assertEquals("Low Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(2);
        host.play(Duration.ofMillis(4300));
        assertEquals("Low Tone", service.getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Playlist playlist = service.getPlaylist();
        int first = playlist.shuffleOrder.get(0);
        tap(first);
        host.play(Duration.ofMillis(first * 1000 + 2300));
        assertEquals(playlist.getItem(playlist.shuffleOrder.get(1)), service.getCurrentItem());
    }

    @Test
    public void playWithNothingPlayingPlaysTheCurrentTrack() {
        click(R.id.next);
        click(R.id.next);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", service.getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        AudioItem.AudioItemBuilder missing = new AudioItem.AudioItemBuilder();
        missing.url = "missing.wav";
        missing.title = "Missing";
        service.getPlaylist().items.add(missing.build());
        activity.recyclerView.getAdapter().notifyDataSetChanged();
        tap(3);
        assertTrue(service.isStopped());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("missing.wav"));
    }

    @Test
    public void shareWhilePlayingUsesTheNowPlayingText() {
        tap(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Middle Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuHandlersActOnThePlayingRow() {
        host.contextItem(activity, 14, 1);
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", service.getCurrentItem().title);
        host.play(Duration.ofMillis(1500));
        host.contextItem(activity, 18, 1);
        host.run();
        assertTrue(service.getCurrentPosition() < 100);
        host.contextItem(activity, 16, 0);
        host.run();
        assertTrue(service.isPlaying());
        host.contextItem(activity, 16, 1);
        host.run();
        assertTrue(service.isPaused());
        host.contextItem(activity, 15, 1);
        host.run();
        assertTrue(service.isPlaying());
        host.contextItem(activity, 17, 1);
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItThenPlays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "saved";
        builder.path = "Audio626753/playlist_0";
        builder.items = new java.util.ArrayList<>(service.getPlaylist().items.subList(1, 3));
        Audio626753_PlaylistManager.setCurrentPlaylist(builder.build());
        host.app.startService(new Intent("com.calvovo.mp3.Audio626753.PlaylistManager.action.SAVE", null, host.app, Audio626753_PlaylistManager.class)
                .putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", "saved.json"));
        host.run();
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.calvovo.mp3.extra.TRACK_INDEX", 1);
        play.putExtra("com.calvovo.mp3.extra.PLAYLIST_ID", "saved");
        play.putExtra("com.calvovo.mp3.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1,
                Audio626753_PlaylistManager.createLoadIntent(host.app, "saved.json"), 0));
        host.app.startService(play);
        host.run();
        assertEquals("saved", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("High Tone", service.getCurrentItem().title);
    }
}
