/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with string-array resources, and saves a playlist. Each step
 * records its progress through setStatus, which keeps the status field and the "STATUS" entry in
 * private shared preferences in step, so static helpers such as isLoading can read it from any
 * context. Results leave as local broadcasts whose actions start with getActionPrefix(). A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later SAVE and EXPAND intents
 * read. CANCEL is caught in onStartCommand, so it can flag the running loader and expander while
 * onHandleIntent is still busy.
 */
package com.calvovo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.calvovo.mp3.Playlist.PlaylistExpander;
import com.calvovo.mp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626753_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so once CANCEL arrives every later LOAD and EXPAND
     * handled by this service instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance between intents; the broadcast methods
     * and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    public Audio626753_PlaylistManager() {
        super("Audio626753_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.calvovo.mp3.Audio626753.PlaylistManager.";
    }

    /**
     * The intent is meant for startService, which queues it for onHandleIntent with the LOAD
     * action built from the same prefix.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent msg = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio626753_PlaylistManager.class);
        msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME",
                filename);
        msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return msg;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String STATUS = "STATUS";
        SharedPreferences prefs = context.getSharedPreferences(
                "com.calvovo.mp3.Audio626753.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * commit writes synchronously, so the stored status is up to date before the worker moves to
     * its next step.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.calvovo.mp3.Audio626753.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader wraps the playlist being written, so it is only marked cancelled
        // in other states.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.state == PlaylistLoader.LoaderState.PENDING)
                    || (loader.state == PlaylistLoader.LoaderState.RUNNING)) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.state == PlaylistExpander.ExpanderState.PENDING) || (expander.state == PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which is what lets
        // CANCEL reach a loader or expander that onHandleIntent is still using; the intent is then
        // passed to super and queued, where onHandleIntent does nothing with it.
        if ((intent != null) && ("com.calvovo.mp3.Audio626753.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME");
                // The one-day default applies only to intents that lack the extra. createLoadIntent
                // always puts 0, and 0 turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.calvovo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename never reaches loadPlaylist and ends as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any one of these ends the load as CANCELLED_LOADING: the cancel flag, a
                    // loader reporting complete, or an expander reporting finished; the error
                    // broadcast carries the filename.
                    if (cancelled || ((loader != null) && loader.isComplete())
                            || ((expander != null) && expander.isFinished())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist without cancellation leaves status as STALE, NOT_FOUND,
                // ERROR_LOADING or still LOADING, and that name goes in the broadcast so receivers
                // can tell which.
                if (playlist == null) {
                    final Intent msg = new Intent();
                    msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(msg);
                } else {
                    broadcastPlaylistLoaded(filename, playlist);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                expandPlaylist(intent);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME");
                // Saves whatever is current at the time this intent is handled, which may be null,
                // so savePlaylist reports ERROR_SAVING in that case.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Expands currentPlaylist with four string arrays whose resource ids come from intent extras,
     * then publishes the result and can save it when asked.
     */
    private void expandPlaylist(Intent intent) {
        final String playlistId;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        boolean save;
        Playlist loaded;
        Playlist expanded = null;

        loaded = currentPlaylist;
        if (loaded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else {
            playlistId = loaded.id;
        }
        filesResId = intent.getIntExtra("com.calvovo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
        titlesResId = intent.getIntExtra("com.calvovo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        descriptionsResId = intent.getIntExtra("com.calvovo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        trackTypesResId = intent.getIntExtra("com.calvovo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        filename = intent.getStringExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME");
        // Saving needs both a filename other than "" and the SAVE_AFTER_EXPANDING extra; a null
        // filename passes this check, but savePlaylist then reports ERROR_SAVING.
        save = ("".equals(filename) ? false : intent.getBooleanExtra("com.calvovo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
        } else if (loaded != null) {
            final Resources res = getResources();
            if (res != null) {
                // Assigned to the field before expansion starts, so CANCEL or onDestroy can call
                // cancel on it from the main thread.
                expander = new PlaylistExpander(loaded.id, loaded.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // The expander starts from the loaded playlist's lists, and expand then
                    // receives the resource arrays.
                    expander.files = loaded.files;
                    expander.descriptions = loaded.descriptions;
                    expander.titles = loaded.titles;
                    expander.trackTypes = loaded.trackTypes;
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    if (expanded != null) {
                        // The expanded playlist takes the loaded playlist's folder.
                        expanded.folder = loaded.folder;
                    }
                }
            }
        }

        // An expander that reports finished makes the result count as cancelled, even when
        // expanded was built.
        if ((expander != null) && expander.isFinished()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast goes out, and broadcastPlaylistExpanded
            // then makes the expanded playlist current.
            AudioService.playlistExpanded(expanded);
            broadcastPlaylistExpanded(expanded);

            // Runs on the same worker thread, so status moves from EXPANDED through SAVING to
            // SAVED or ERROR_SAVING before the next queued intent.
            if (save) {
                savePlaylist(expanded, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable; in each
     * case status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onDestroy and CANCEL can mark this loader cancelled.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if ((!loader.isComplete()) && (loader.state != PlaylistLoader.LoaderState.DONE)) {
                    final long age = now - loader.lastModified;

                    // With maxAgeMillis one day (86,400,000) and a file modified two days ago, age
                    // is 172,800,000, so the result is STALE; a lastModified in the future gives a
                    // negative age, which is also stale; maxAgeMillis 0 skips the check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * broadcastError reads the field, so the status must be set before an error is broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent msg = new Intent();
            msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes current only here, just before its broadcast is sent.
            currentPlaylist = playlist;
            msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", filename);
            msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(msg);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent msg = new Intent();
            msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(msg);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent msg = new Intent();
        msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * STATUS is always included; the filename and playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(getActionPrefix() + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            msg.putExtra("com.calvovo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(msg);
    }

    /**
     * On success status becomes SAVED and a saved broadcast follows; an IOException, a null
     * playlist, or a null or empty filename all end as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader wrapping the playlist; onDestroy leaves it alone
            // while status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
