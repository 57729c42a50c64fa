/*
 * Drives one MediaPlayer through a Playlist. Start commands carry PLAY, PAUSE, STOP, PREVIOUS or
 * NEXT. prepare() releases the old player and sets the source from an asset, a downloaded cache
 * copy or the URL, and onPrepared then starts playback. Each state change is copied into the
 * playlist and broadcast locally, alongside TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED and ERROR. A PLAY for a playlist the service does not hold is parked until
 * playlistLoaded or playlistExpanded delivers a playlist with that id.
 */
package com.calvovo.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a playlist with MediaPlayer, as a bound and started service. It keeps the playlist's
 * current track and the player state, and tells the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION = "com.calvovo.mp3.audio.action.";
    static final String EXTRA = "com.calvovo.mp3.extra.";
    static final String BROADCAST = "com.calvovo.mp3.broadcast.";
    /** The cache file the screens share, where downloaded copies of remote tracks are recorded. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist manager's hooks hand loaded playlists to. */
    private static AudioService instance;

    /** Where the next PLAY starts, in milliseconds. */
    public int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next release. Duration, position and seeking depend on
     * it, since those player calls are only valid once the player is prepared.
     */
    private boolean prepared;
    /**
     * Set only when a remote URL is played directly, not for bundled or downloaded tracks.
     */
    private boolean streaming;
    private boolean autoResume;
    /** A PLAY for a playlist that is being loaded: its id and the track to play once it is here. */
    private String waitingPlaylistId;
    /**
     * -1 means no track was chosen, which play() turns into the current index or 0.
     */
    private int waitingTrack = -1;

    /** The playlist manager loaded a playlist. */
    static void playlistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** The playlist manager expanded a playlist. */
    static void playlistExpanded(Playlist playlist) {
        offer(playlist);
    }

    private static void offer(final Playlist loaded) {
        // Posted to the main looper so that the service's fields are changed on the same thread as
        // onStartCommand, whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the pending PLAY is taken. Clearing the id
                // first makes a second delivery of the same playlist do nothing.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.waitingTrack);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One instance is tracked, and onDestroy clears it only while it still points to this
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // When the current playlist is missing or has another id, playback is deferred: the id
            // and track are stored, and the PendingIntent asks for that playlist to be loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                waitingPlaylistId = playlistId;
                waitingTrack = track;
                if (load != null) {
                    try {
                        // If the send fails, the wait is cancelled. Without a load intent, the
                        // service still waits for that id to arrive.
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        waitingPlaylistId = null;
                    }
                }
            } else {
                // With the same playlist or no id, playback starts here; for example, TRACK_INDEX
                // -1 resumes or replays the current track.
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS and NEXT only move the playlist's index, and moved() decides whether
            // playback follows.
            if (playlist != null && playlist.previous()) {
                moved();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                moved();
            }
        }
        // The system does not restart the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** The screen's choice, made on binding, of whether a paused track goes on by itself; it keeps it off. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Gives -1 until the player is prepared, because MediaPlayer timing calls are only valid
        // after that.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or missing title falls back to the URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public void seekTo(int millis) {
        // A seek before preparation is kept in startPosition, and onPrepared applies it.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            send(intent);
        } else {
            startPosition = millis;
        }
    }

    /** Plays the track at index, or the current track; a paused current track resumes. */
    void play(int index) {
        // PLAY is ignored while there is no playlist or it is empty.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The player resumes only when paused on the same track with a prepared player. Otherwise
        // the track is prepared anew and starts from the beginning.
        if (state == PlayerState.Paused && prepared && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            prepare(item);
        }
    }

    /** The current track changed by a user's request: it plays unless nothing was playing. */
    private void moved() {
        // When stopped, the move is announced only by broadcasting Stopped again. Otherwise the
        // new current track is prepared and plays once ready, even if playback was paused.
        if (state == PlayerState.Stopped) {
            setState(state);
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    private void pause() {
        // Only a playing track pauses. While Preparing, PAUSE is ignored and playback still starts
        // once preparation ends.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        // prepared is cleared first so that the getters stop calling the player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void prepare(AudioItem item) {
        // The previous player is released first so that only one MediaPlayer exists at a time.
        release();
        currentItem = item;
        streaming = false;
        send(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Non-asset tracks look for a downloaded copy in the shared cache first; bundled
            // assets skip that lookup.
            String copy = item.isAsset() ? null : downloadedCopy(item);
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder; for example, folder music and
                // url a.mp3 open music/a.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource has
                // returned.
                descriptor.close();
            } else if (copy != null) {
                player.setDataSource(copy);
            } else {
                // Only a remote URL played directly counts as streaming.
                streaming = item.isRemote();
                player.setDataSource(item.url);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the source, a missing asset included, stops playback and
            // broadcasts ERROR. It carries the exception's message, or its description when there
            // is no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The path of the track's downloaded copy in the shared audio cache, or null when there is none. */
    private static String downloadedCopy(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        String path = cache != null && cache.isAvailable(item.url) ? cache.getFilePath(item.url) : null;
        // A cache record whose file is no longer on storage is ignored, so the URL is played
        // instead.
        return path != null && new File(path).exists() ? path : null;
    }

    private void fail(String message) {
        // Stopped is broadcast before ERROR.
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A pending start position is applied once and then reset, so later tracks start at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next() with COMPLETED decides whether another track follows; if none does, the player is
        // released and the state becomes Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so anything holding the playlist sees the
            // same state.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the default category, so receivers' filters must include it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        // The broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
