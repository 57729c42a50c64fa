/*
 * Runs a music-player screen that lists one playlist of tracks. It drives a bound AudioService for
 * playback and an AudioCacheService for downloads, and lets the user set a track as ringtone,
 * notification or alarm sound, or share it. The playlist is either built at once from four string
 * arrays or loaded and expanded by Audio626753_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes that and may save the playlist; audioService and audioCacheService
 * stay null until their connections report in. Player events reach AudioServiceReceiver, and
 * CacheSyncTask reconciles cache entries with storage once the cache service connects.
 */
package com.calvovo.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport button and as both listeners that the
 * PlaylistAdapter receives, so a row tap arrives at onItemSelected and a row long-press arrives at
 * onCreateItemContextMenu.
 */
public class Audio626753 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectedListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the app name used by the share fallbacks; -1 means it has not been looked up
     * yet, and onCreate fills it once through AppUtils.
     */
    int appNameResId = -1;
    /** The assets folder of the screen's tracks, where both playlist builders point. */
    private static final String PLAYLIST_FOLDER = "Audio626753/playlist_0";
    /**
     * Static, so every instance of the screen shares it; isParentReachable asks it whether the
     * current theme matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Set to true only inside onRetainCustomNonConfigurationInstance and set back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Created in onCreate before anything touches it; playTrack, updatePlayerView and the
     * receivers call getAdapter on it without a null check, so it must exist before any of them
     * run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the first row shown.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, held only while the menu has one. It is null before the menu is
     * built and when needRefreshAction is false, which is why showRefreshAction can only defer its
     * work in those cases.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before the menu existed;
     * onCreateOptionsMenu applies it, and it is saved in the bundle so the request survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager service (load, expand, save) rather than being
     * built inline in onCreate; onStop and onRestart only do their playlist work when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True from the moment the track info dialog is shown until it is dismissed or cancelled. It
     * is saved in the bundle, and onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll view's position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after recreation; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what the track info dialog shows. showTrackInfo fills them, the
     * bundle carries them across recreation, and onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The playlist shown in the list. It is replaced by the manager's result after a load or
     * expand, and by the service's own instance when both match on connect, so its current index
     * follows the player.
     */
    private Playlist playlist;
    private static boolean defaultEnabled = true;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy; onStop unbinds but
     * leaves the reference in place, which playTrack relies on to rebind.
     */
    private AudioService audioService;
    private AudioCacheApi loadingTask;
    /**
     * Each run flips the current-time view and the titleBlinkVisible flag, so repeated runs by the
     * controller make the time blink while playback is paused. The null check skips runs before
     * the view has been looked up.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio626753.this.currentTimeView != null) {
                // Toggle the current time between visible and invisible
                if (Audio626753.this.titleBlinkVisible) {
                    Audio626753.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio626753.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio626753.this.titleBlinkVisible = !Audio626753.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Looked up again on every updatePlayerView and nulled in onStop, so it is only valid while
     * the screen is started.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText and then reused; the blinker and resetTitleBlink change
     * its visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTitleText; playTrack and onStop null it so the next call looks it up
     * again.
     */
    private TextView titleView;
    /**
     * The last text given to setTitleText, kept even when the view is absent. Code elsewhere
     * compares it with the no_track string before overwriting the title, and it is saved in the
     * bundle.
     */
    private String statusText;
    /**
     * Created and registered with localBroadcastManager in onStart, unregistered and nulled in
     * onStop; a null value means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Found lazily; updatePlayPauseButtons shows one of playButton and pauseButton and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The bound cache service. When it is set, its methods are called directly; when it is null,
     * the context menu actions send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background reconciler started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from a successful bindService for the cache until onStop unbinds it or the service
     * disconnects, so a failed bind is retried on the next onStart.
     */
    private boolean cacheBound;
    /**
     * Type code of a set-as-sound request that is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, -1 when nothing is pending. The same value is used as the runtime
     * permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index that goes with permissionRequestCode; the two are always cleared together
     * when the request completes or is dropped.
     */
    private int pendingItemIndex = -1;
    /**
     * Track whose info the progress dialog is fetching. It is saved in the bundle, so a progress
     * dialog restored after recreation starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoLoader pendingTask;
    /**
     * Live stream URL whose info fetch last failed. It is volatile, so writes are visible across
     * threads; onPrepareDialog does not fetch again for this URL and shows empty info instead.
     */
    volatile String lastBadStreamUrl;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Asks for track 0 to start once the list and service are ready; consumed by refreshAdapter or
     * onServiceConnected.
     */
    private boolean autoPlayFirst;
    /**
     * Index from the starting intent's AutoPlayTrack extra, -1 for none; it takes precedence over
     * autoPlayFirst and is consumed once, just like it.
     */
    private int autoPlayTrack = -1;
    /**
     * accentColor paints play, pause, prev, next, the title and the times; tintColor is its dimmed
     * form for the inactive shuffle and repeat icons. Both keep this initial value until
     * applyThemeColor sets them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Background colour given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * These five switches gate the context menu entries and the share action; they all start true
     * here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink step applies; it alternates on every run of the blinker.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created along with the activity on the main thread, so the runnables posted to it run there,
     * which is where showTrackInfo and the dialog removals do their work.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share and listening text for one item. The title is followed by up to three
     * extras in parentheses, in the order album, artist, year, joined by commas. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". An item without a
     * title uses its URL alone.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String playing = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String text = audioItem.title;
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean album = albumText != null && albumText.length() > 0;
                boolean artist = artistText != null && artistText.length() > 0;
                boolean year = yearText != null && yearText.length() > 0;
                if (album || artist || year) {
                    text += " (";
                    if (album) {
                        text += albumText;
                        if (artist) {
                            text += ", " + artistText;
                        }
                        if (year) {
                            text += ", " + yearText;
                        }
                    } else if (artist) {
                        text += artistText;
                        if (year) {
                            text += ", " + yearText;
                        }
                    } else if (year) {
                        text += yearText;
                    }
                    text += ")";
                }
                playing = text;
                // Remote items also carry their URL after the title text, separated by one space,
                // so a shared message points to the stream.
                if (audioItem.isRemote()) {
                    if (playing.length() > 0) {
                        playing += " ";
                    }
                    playing += audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                playing = audioItem.url;
            }
        }
        // Every path, including a null item whose placeholder is "", is wrapped in the
        // listening_to format string before returning.
        playing = this.getString(R.string.listening_to, new Object[]{playing});
        return playing;
    }

    /**
     * Storage-permission step of the set-as-sound chain, run once writing system settings is
     * allowed. Type and index are stored first so the dialog handlers and
     * onRequestPermissionsResult can find them. With storage permission already granted it sets
     * the sound at once. Otherwise it asks for WRITE_EXTERNAL_STORAGE using the type as the
     * request code, and shows an explanation first when Android says one should be shown.
     */
    private void ensureStorageAndSave(int type, int itemIndex) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer except positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio626753.this.permissionRequestCode = -1;
                                Audio626753.this.pendingItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type doubles as the request code, so cases 1 to 3 of
                                // onRequestPermissionsResult pick the sound kind when the answer
                                // comes back.
                                ActivityCompat.requestPermissions(Audio626753.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626753.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio626753.this.permissionRequestCode = -1;
                                Audio626753.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio626753.this.permissionRequestCode = -1;
                        Audio626753.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, so it asks straight away; onRequestPermissionsResult
                // handles the answer and clears the pending fields.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Type codes map 1 to RINGTONE, 2 to NOTIFICATION and 3 to ALARM; any other code sets
            // nothing but still clears the pending request below.
            switch (type) {
                case 1: {
                    this.setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onRestart and the usual onCreate path
     * pass one day, 86,400,000 ms.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.calvovo.mp3.Audio626753.PlaylistManager.action.LOAD", null, this, Audio626753_PlaylistManager.class);
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", "Audio626753_playlist.json");
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Last step of the track info flow, called from the info task callbacks and the asset
     * fallback. pendingTask and pendingItem are cleared first, so cancelling the progress dialog
     * finds nothing to cancel and a later save does not restart the fetch. The dialog work itself
     * is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog; removing it instead of dismissing it makes
                    // the next showDialog(3) build a new one.
                    Audio626753.this.removeDialog(3);
                    String streamInfo = "";
                    // Stream metadata is used only when present and not the shared empty instance.
                    // With a song title, the dialog title becomes the item title, a blank line,
                    // then the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio626753.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio626753.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined by the platform line separator: online or offline from
                        // status (any non-zero value is online), current and unique listeners,
                        // peak listeners, max listeners and bitrate.
                        streamInfo = Audio626753.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio626753.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + Audio626753.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + Audio626753.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + Audio626753.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio626753.this.trackInfoTitle = audioItem.title;
                    }
                    Audio626753.this.trackInfoShoutcast = streamInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // this path fills only the title, the stream text and the description.
                    Audio626753.this.trackInfoArtist = "";
                    Audio626753.this.trackInfoAlbum = "";
                    Audio626753.this.trackInfoYear = "";
                    Audio626753.this.trackInfoDescription = audioItem.description;
                    // A newly shown track starts at the top of the dialog.
                    Audio626753.this.trackInfoScrollY = 0;
                    Audio626753.this.showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog returns
                    // early while it is false.
                    Audio626753.this.showDialog(2);
                    Audio626753.this.differsFromLastBadStream(audioItem.url);
                }
            });
        }
    }

    /**
     * With shuffle on, the drawable stays as it is and only the tint switches to accentColor;
     * sequential and any other mode reload the shuffle drawable and use the dimmer tintColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                default: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the icon, saves
     * the mode name under PLAYLIST_MODE and shows the message if one is given. Turning shuffle on
     * reshuffles the local playlist every time, so each toggle produces a new order.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        Playlist serviceCurrentPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceCurrentPlaylist = this.audioService.getPlaylist();
        }
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's playlist
                boolean orderCopied = false;
                // The local order is reused when the service playlist has no items or the sizes
                // match: a 10-entry order with 10 service items is copied, while 12 service items
                // make the service shuffle on its own. The copy is a new list, so a later shuffle
                // of one playlist does not reorder the other.
                if (this.playlist != null && this.playlist.shuffleOrder != null && (serviceCurrentPlaylist.items == null || serviceCurrentPlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == serviceCurrentPlaylist.items.size())) {
                    serviceCurrentPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    serviceCurrentPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // The mode lives in the shared app preferences; getShuffleMode reads it from there before
        // looking at any playlist, so this write is what later calls see.
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Any active repeat mode uses accentColor and OFF uses tintColor; ONE_TRACK swaps in the
     * repeat-one drawable and the other modes use the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist separately, since they can be
     * different objects, then updates the icon, stores REPEAT_MODE and shows the message if one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows an OK and Cancel dialog; a back press or a touch outside reaches dialogCancelListener
     * instead of the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
        // Uses the same listener for both buttons; the handlers tell them apart by the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
    }

    /**
     * The parameter is the playing state. The pause button shows only when it is true and this
     * screen's playlist matches the service's; in every other case the play button shows. Either
     * view is looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean alwaysUsePauseButton) {
        boolean isCurrent = alwaysUsePauseButton && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the named file exists in its cache directory;
     * a null or empty name gives false without touching storage. CacheSyncTask uses it to check
     * downloads.
     */
    private boolean cacheFileExists(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * False for a null URL and for the URL whose stream info fetch last failed; onPrepareDialog
     * uses it to decide whether to fetch stream info again.
     */
    private boolean differsFromLastBadStream(String url) {
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * Write-settings step of the set-as-sound chain, used when Settings.System.canWrite is false.
     * It stores the request, then on OK opens the system write-settings screen for this package
     * with request code 50. onActivityResult checks that code and moves on to ensureStorageAndSave
     * if access was granted.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio626753.this.permissionRequestCode = -1;
                        Audio626753.this.pendingItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.calvovo.mp3"));
                        Audio626753.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio626753.this.permissionRequestCode = -1;
                        Audio626753.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio626753.this.permissionRequestCode = -1;
                Audio626753.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service already holds this very object it only copies the player state. If the service
     * holds a playlist that does not match, the method returns without touching the service.
     * Otherwise the playing item is located in the new playlist and made its current index.
     */
    private void syncPlaylists(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is kept only when its item is the one the service
                    // reports as current; otherwise the search below runs.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Locate the service's current item in the new playlist
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        // Search order: an exact equals match first, then a case-insensitive URL
                        // match, so an item stored as "Track.MP3" still finds "track.mp3". If
                        // neither hits, the index stays -1 and isValidIndex leaves the new
                        // playlist's current index alone.
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (playlist.items != null && url != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Reached both when the service already holds this object and after a successful
                // match; the new playlist takes over the service's player state.
                playlist.playerState = this.audioService.getPlayerState();
            }
            // Reached only when the service holds no playlist, holds this one, or holds a matching
            // one; startPosition is reset to 0 as in every other hand-over in this class.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Always false; passed to setAutoResume whenever onServiceConnected hands a playlist to the
     * service or adopts its playlist.
     */
    private static boolean getAutoResumeFlag() {
        return false;
    }

    /**
     * Final step of the set-as-sound chain. It refuses with a toast naming the sound kind when
     * external storage is not mounted or the item is a live stream, and refuses a ringtone on a
     * device without telephony. Otherwise the item, the playlist folder and the RingtoneManager
     * type go to SetRingtoneService. An invalid index gives the could-not-get-item toast.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (!Audio626753.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calvovo.mp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calvovo.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.calvovo.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The view is looked up on first use and reused; with no view the text is dropped.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Derives the two colours and paints the controls. A value of -1 means derive: the accent
     * becomes the toolbar theme's control colour, and the old accent stays when that theme
     * attribute resolves to 0. tintColor is the accent dimmed against the toolbar theme, or the
     * accent itself without one. onCreate passes -1 and onToolbarSwatchReady passes the swatch
     * colour.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        ImageButton play = (ImageButton) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageButton pause = (ImageButton) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the dimmer tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when their mode is active.
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Starts the given track. The index is set on the local playlist, then the whole playlist goes
     * to the service with auto-resume off, and a play intent carries the index. Nothing happens
     * when the adapter has no item at that index or the service has not connected yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calvovo.mp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling titleView makes the next setTitleText look the view up again.
            this.titleView = null;
            // onStop unbinds but keeps audioService, so a known service may have no binding;
            // binding again with the play intent brings onServiceConnected, which redraws. When
            // the binding is live, the view is redrawn now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerView();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string for the refusal toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeLabel(int soundType) {
        int soundTypeLabel = R.string.ringtone;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = R.string.alarm_sound;
        }
        return this.getString(soundTypeLabel);
    }

    /**
     * statusText is recorded even when the view cannot be found, since the receivers compare it
     * with no_track and onSaveInstanceState saves it.
     */
    private void setTitleText(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist through the manager service. A playlist built from the folder, the
     * current modes and this class's name as id is set as the manager's current playlist before
     * the intent goes out. The intent names the four track arrays and the JSON file, and
     * SAVE_AFTER_EXPANDING asks for the result to be saved. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status later hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvovo.mp3.Audio626753.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio626753_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.path = PLAYLIST_FOLDER;
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = this.getShuffleMode();
        plb.repeatMode = this.getRepeatMode();
        plb.id = this.getClass().getName();
        Audio626753_PlaylistManager.setCurrentPlaylist(plb.build());
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626753_track_files);
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626753_track_titles);
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626753_track_descriptions);
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626753_track_types);
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", "Audio626753_playlist.json");
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds this.playlist to the list, creating the adapter on first use with this activity as its
     * selection and context-menu listener, then restores the scroll position. With the service
     * connected it also carries out a pending auto-play once.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // The requested track, or track 0 when only autoPlayFirst is set, plays when the
            // service is stopped or paused on another playlist; playing, or paused on this
            // playlist, is left alone. The flags are cleared either way, so auto-play is tried
            // once.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(this.autoPlayTrack);
                } else if (this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
            } else if (this.autoPlayFirst) {
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                } else if (this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * One named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * per-activity file getPreferences uses for the scroll and track position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.calvovo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadRepeatMode falls back to OFF whenever the preferences object
     * exists, so the playlist, service and OFF fallbacks here apply only when that object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored mode first, then the playlist, the service and
     * SEQUENTIAL only when the preferences object is null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not one of the
     * RepeatMode constants.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * As with the repeat mode, a stored name that is not a PlaylistMode constant makes valueOf
     * throw.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. When a
     * playlist exists its player state name and current index are stored alongside.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Here "playing" means the service's playlist matches this screen's; the transport buttons,
     * the seek bar and AudioServiceReceiver switch between driving the service and acting locally
     * on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no user grant, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager is treated as having telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the blinker only when it is not already running, so repeated Paused broadcasts do not
     * stack posts; the first blink comes one interval later.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            BlinkController blinker = this.titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Read-only media counts as not mounted here, unlike in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the progress view. Without the item yet, the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred spinner request, so a menu built later will not show one.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and buttons. When this screen's playlist is the service's,
     * the bar spans 0 to the duration and shows the position, and the title is set only when none
     * or no_track is shown. Otherwise everything resets: 0:00 times, the no_track title, the play
     * button and no blinking.
     */
    private void updatePlayerView() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    // A position of -1 from the service means unknown and shows as 0:00; the
                    // duration below is treated the same way.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // The first tick comes one second later, and progressUpdater keeps the
                        // cycle going itself while playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // A prepared player is needed for a duration; until then the bar stays at 0
                    // but remains enabled.
                    this.seekBar.setProgress(0);
                }
                // Each call installs a new listener. User drags seek the service only while it
                // plays this playlist, and the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio626753.this.audioService != null) {
                            if (Audio626753.this.isCurrentPlaylistPlaying()) {
                                Audio626753.this.audioService.seekTo(progress);
                            }
                            Audio626753.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button shows only while the service is actually playing.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.resetTitleBlink();
                // The service no longer plays this playlist, so every row is redrawn.
                RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager statically, then asks its service to write it to
     * the JSON file; called after each load and from onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvovo.mp3.Audio626753.PlaylistManager.action.SAVE", null, this, Audio626753_PlaylistManager.class);
        intent.putExtra("com.calvovo.mp3.PlaylistManager.extra.FILENAME", "Audio626753_playlist.json");
        Audio626753_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and leaves the current time visible, so blinking never ends on its hidden
     * phase.
     */
    private void resetTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio626753_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only when themeChecker matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio626753.themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
 
    /**
     * Updates the seek bar and current time from the service and reposts itself one second later
     * only while the service reports playing, so the chain ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio626753.this.audioService != null && Audio626753.this.seekBar != null) {
                int currentPosition = Audio626753.this.audioService.getCurrentPosition();
                // An unknown position of -1 is shown as 0:00.
                if (currentPosition != -1) {
                    Audio626753.this.seekBar.setProgress(currentPosition);
                    Audio626753.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    Audio626753.this.seekBar.setProgress(currentPosition);
                    Audio626753.this.setCurrentTimeText("0:00");
                }
                if (Audio626753.this.audioService.isPlaying()) {
                    Audio626753.this.seekBar.postDelayed(Audio626753.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings; the
     * result code is not used, only canWriteSettings. If access is now granted and a request is
     * still pending, the chain continues at the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.ensureStorageAndSave(this.permissionRequestCode, this.pendingItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons set up in onCreate; clicks from other views do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play always hands this screen's playlist to the service and starts at
                        // its current index, or 0 without a playlist, with player type 0.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        startServiceIntent.putExtra("com.calvovo.mp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        startServiceIntent.putExtra("com.calvovo.mp3.extra.PLAYER_TYPE", 0);
                        this.startService(startServiceIntent);
                        Audio626753.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null)
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null)
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, prev and next go to the service;
                    // otherwise only the local index moves and the list redraws, and no playback
                    // starts.
                    if (this.isCurrentPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.next: {
                    if (this.isCurrentPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between the two modes, based on the stored mode, with a
                    // confirming toast.
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches context menu picks. The item id carries the playlist index and the group id picks
     * the action. Every group handled here returns true even when its feature is switched off, so
     * the pick is consumed; other groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Groups 1 to 3 start the set-as-sound chain with their own type code, through the
                // write-settings screen first when the app may not write system settings.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSave(1, itemIndex);
                        } else {
                            this.requestWriteSettings(1, itemIndex);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSave(2, itemIndex);
                        } else {
                            this.requestWriteSettings(2, itemIndex);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageAndSave(3, itemIndex);
                        } else {
                            this.requestWriteSettings(3, itemIndex);
                        }
                    }
                    return true;
                }
                // Shares the item's listening text as plain text, using the app name when that
                // text is empty. A missing playlist or item shows a toast and no activity starts.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = this.getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppUtils.getName(this, this.appNameResId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                // Group 11 downloads a non-live, downloadable track and plays it afterwards. The
                // play intent carries the index, player type 0, the playlist id, the manager's
                // action prefix, the title, and a PendingIntent that reloads the saved playlist;
                // it is wrapped in a PendingIntent handed to the cache service for use after the
                // download.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two calls to RequestCodes.next give the two PendingIntents different
                            // request codes, so the system keeps them as separate entries instead
                            // of treating one as the other.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String name = track.title;
                            Intent audioPlayIntent = new Intent("com.calvovo.mp3.audio.action.PLAY", null, this, AudioService.class);
                            audioPlayIntent.putExtra("com.calvovo.mp3.extra.TRACK_INDEX", itemIndex);
                            audioPlayIntent.putExtra("com.calvovo.mp3.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioPlayIntent.putExtra("com.calvovo.mp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioPlayIntent.putExtra("com.calvovo.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio626753_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty()) {
                                audioPlayIntent.putExtra("com.calvovo.mp3.extra.TITLE", name);
                            }
                            Intent loadIntent = Audio626753_PlaylistManager.createLoadIntent(this, "Audio626753_playlist.json");
                            audioPlayIntent.putExtra("com.calvovo.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, audioPlayIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.calvovo.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvovo.mp3.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.calvovo.mp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.calvovo.mp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Audio626753.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Group 12 queues a download without playing it: directly when the cache service
                // is bound, otherwise by a DOWNLOAD intent with AUTOPLAY false; live and
                // non-downloadable items are skipped.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item.url);
                            } else {
                                Intent downloadIntent = new Intent("com.calvovo.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvovo.mp3.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.calvovo.mp3.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                // Group 13 needs the bound cache service because it reads the cache map; entries
                // in any state other than queued or downloading are left alone.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            // Cancel a download that is queued or running
                            AudioCacheService cacheService = this.audioCacheService;
                            String url = item.url;
                            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheState cacheState = cacheService.cacheMap.getState(url);
                                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.calvovo.mp3.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.calvovo.mp3.extra.FROM_URI", url);
                                    // The timestamp and the service's current cache file name go
                                    // to FileDownloader along with the URL.
                                    cancelIntent.putExtra("com.calvovo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.calvovo.mp3.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    this.playTrack(itemIndex);
                    Audio626753.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Groups 16 and 17 pause or stop, but only when the chosen row is the current item
                // of the playlist the service is playing; other rows do nothing.
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        boolean itemIsCurrent = isCurrentPlaylist && this.playlist.isCurrentIndex(itemIndex);
                        if (itemIsCurrent) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        boolean itemIsCurrent = isCurrentPlaylist && this.playlist.isCurrentIndex(itemIndex);
                        if (itemIsCurrent) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    return true;
                }
                // Group 18 rewinds. For the playing row it seeks to 0 and resets the cached
                // progress; for any other row it resets the cached progress only when the cache
                // service is bound. itemIsCurrent is reused as "something changed", so the list
                // redraws in both cases.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        boolean itemIsCurrent = isCurrentPlaylist && this.playlist.isCurrentIndex(itemIndex);
                        if (itemIsCurrent) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUrl(itemIndex), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUrl(itemIndex), 0);
                            itemIsCurrent = true;
                        }
                        if (itemIsCurrent) {
                            RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3
                // reads pendingItem and starts the info fetch.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Group 19 deletes the item's cached copy, directly or by a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemIndex);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.calvovo.mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calvovo.mp3.extra.FROM_URI", item.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up views, restores saved state and obtains a playlist. Order matters: the controls stub
     * is inflated before its buttons are looked up, and recyclerView exists before refreshAdapter
     * can run in the inline-build branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering the receivers in onStart and removing them in onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio626753_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its layout, which applyThemeColor and
            // onToolbarSwatchReady look up.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Every transport button sends its clicks to onClick; buttons missing from the layout are
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getNameResId(this);
        }
        // Also set when a track info fetch was pending, which below forces an immediate reload
        // instead of the one-day limit.
        boolean playlistExists = false;
        if (savedInstanceState != null) {
            // Restore or reset showingTrackInfo (whether the dialog is to be shown when dialogs are prepared)
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the last stream URL whose info could not be read
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            // Restore pendingItem
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null) {
                playlistExists = true;
            }

            // Restore track info values
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // Each value is null when the key was never saved, which onPrepareDialog treats as an
            // empty section.
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Absent keys default to 0, the top of the description.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore title status text
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            // The refresh flags come back from the bundle; the not-loading branch below may
            // overwrite needRefreshAction and playlistExpandable.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = this.getIntent();
        if (startingIntent != null) {
            // A track index to start once the playlist and service are ready; -1 means none.
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is idle this screen starts its own load; when it is busy, its broadcast
        // will deliver the playlist.
        if (!Audio626753_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The one-day limit is forced to 0 when a track info dialog is showing
                // or pending, so the playlist reloads at once.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !playlistExists ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Inline build: track i is formed from entry i of the files, titles, descriptions
                // and types arrays. Each type string must name an AudioItemType constant or
                // valueOf throws.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_FOLDER;
                builder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
                Resources resources = this.getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio626753_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio626753_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio626753_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio626753_track_types);
                // All four arrays must have the same length: five files and four titles, for
                // example, leave builder.items null, and the playlist is built without an item
                // list.
                boolean arraysMatch = trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length;
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuilderState.STARTED;
                // If the builder's state reads CANCELLED, the labelled break leaves the block
                // before the timestamp and the FINISHED state are set.
                build: {
                    if (arraysMatch) {
                        builder.items = new ArrayList<>(trackFiles.length);
                        int length = trackFiles.length;
                        for (int i = 0; i < length; ++i) {
                            if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break build;
                            }
                            String filename = trackFiles[i];
                            AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                            AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
                            ib.url = filename;
                            ib.title = trackTitles[i];
                            ib.description = trackDescriptions[i];
                            ib.type = trackType;
                            AudioItem item = ib.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuilderState.FINISHED;
                }
                // The id is the class name, the same one expandPlaylist uses, and the modes come
                // from the stored preferences.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // refreshAdapter binds the list and may auto-play if the service has already
                // connected.
                this.refreshAdapter();
            }
        } else {
            // Manager busy: only a fresh start recomputes expandability, while after recreation
            // the bundle values stand; an expansion in progress gets its spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio626753_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take its colours from the toolbar theme; onToolbarSwatchReady
        // may repaint later.
        this.applyThemeColor(-1);
    }

    /**
     * Two dialogs are built here: id 2 shows track info and id 3 is the progress dialog shown
     * while info loads; both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown; nothing is filled here.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not filled again or
                // restored after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio626753.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio626753.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the info task, forgets the item and removes
                // the dialog; with no task running, nothing is cleared.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio626753.this.pendingTask != null) {
                            Audio626753.this.pendingTask.cancel(true);
                            Audio626753.this.pendingTask = null;
                            Audio626753.this.pendingItem = null;
                            Audio626753.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    /**
     * Share becomes an always-visible action with its icon when enabled and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a deferred spinner request
     * is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true; cases that do not handle the item set it false, and those items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Share text comes from the service when it is prepared: its now-playing text unless
            // empty or no_track, wrapped in listening_to, plus the URL for remote items. Otherwise
            // it comes from the playlist's current item, and the app name is the last fallback.
            case R.id.share: {
                String shareMessage = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.url;
                    }
                } else if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        shareMessage = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, new Object[]{AppUtils.getName(this, this.appNameResId)});
                }
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(sharingIntent);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat choices apply only with a playlist; without one the item goes to the
                // superclass.
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            // The scroll position is saved first so refreshAdapter can restore it after the
            // expansion.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Audio626753.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // The shuffle choices apply the mode silently and still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // This choice only shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if (index >= 0) {
            this.playTrack(index);
            Audio626753.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row index as its item id and its
     * action as the group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, and an invalid
     * index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves the scroll and player position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For id 2, each of artist, album, year, stream info and
     * description shows its heading, divider and text only when the text is non-empty. For id 3,
     * it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View trackInfoView;
            // Nothing is filled unless showingTrackInfo is set and the dialog's view was created.
            if (!this.showingTrackInfo || (trackInfoView = this.trackInfoView) == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                // An empty or missing title shows the track_has_no_title string instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description's height
                    // and scroll range are known.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio626753.this.trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            // With no item, the progress dialog is removed on a later pass of the handler, after
            // this prepare call has returned.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio626753.this.removeDialog(3);
                        }
                    });
                }
            } else if (item.type.isLiveStream()) {
                // Live streams fetch stream info unless this URL failed last time; a failure
                // records the URL and still shows the dialog with whatever info came back.
                if (differsFromLastBadStream(item.url)) {
                    this.pendingItem = item;
                    StreamInfoTask.StreamInfoCallback callback = new StreamInfoTask.StreamInfoCallback() {
                        @Override
                        public final void streamInfoObtained(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                        @Override
                        public final void streamInfoFailed(ShoutcastInfo info) {
                            lastBadStreamUrl = item.url;
                            showTrackInfo(item, info);
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    this.pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.url});
                } else {
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // Other items read their own metadata: assets through an AssetFileDescriptor,
                // anything else from its URL; both end in showTrackInfo.
                this.pendingItem = item;
                TrackInfoLoader.TrackInfoCallback callback = new TrackInfoLoader.TrackInfoCallback() {
                    @Override
                    public final void onTrackInfoRead(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String filename = item.url;
                        // Asset paths are relative to the playlist folder when it is set. A dialog
                        // restored before the playlist is loaded again uses the builders' folder.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                        // With the builders' folder and a url of "a.mp3", the opened asset is
                        // "Audio626753/playlist_0/a.mp3"; an empty folder leaves the url
                        // unchanged.
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        return;
                    } catch (IOException ioe) {
                        // An asset that cannot be opened still shows the dialog, with empty info,
                        // and the return keeps the file task from starting.
                        ioe.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio626753.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(callback);
                this.pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.url});
            }
        }
    }

    /**
     * Ticks the radio items to match the stored modes: shuffle on for any mode except SEQUENTIAL,
     * and repeat off unless the mode is ALL_TRACKS or ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
                int menuItemToCheck = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.PlaylistMode.SEQUENTIAL)
                    menuItemToCheck = R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = shuffleSubMenu.findItem(menuItemToCheck);
                if (checkedMenuItem != null)
                    checkedMenuItem.setChecked(true);
            }
        }
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenuItem != null) {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemToCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemToCheck = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedMenuItem = repeatSubMenu.findItem(menuItemToCheck);
                if (checkedMenuItem != null)
                    checkedMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer asked for in ensureStorageAndSave. The pending index
     * is used only when the first result is granted, and the pending fields are cleared for every
     * request code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // Request codes 1 to 3 are the type codes, and 3 maps to the alarm type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return from a stop, expandable playlists refresh ads and act on the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads if the saved copy is older than a
     * day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio626753_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only when set, so a restore reads null otherwise. The scroll offset is
     * read from the live view only while the info dialog shows; otherwise the key is absent and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless it is bound or a bind is already in flight; serviceBinding
     * then stays true until onStop. The cache bind result goes to cacheBound, so a failed bind is
     * tried again on the next start.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.calvovo.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvovo.mp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            Intent intent = new Intent("com.calvovo.mp3.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheBound = this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, so a second onStart without an
        // onStop does not register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvovo.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvovo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvovo.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvovo.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvovo.mp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvovo.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvovo.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the player state at once; onServiceConnected redraws when the binding completes.
        this.updatePlayerView();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio626753_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled so its loop stops early and onPostExecute skips the redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags, so onStart will bind again; a bind still pending is let go too.
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding is done while binding is still pending as well, since bindService was
            // called either way.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped; the next updatePlayerView and setters look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * serviceBound means the connection is established; serviceBinding means a bind was requested
     * and not yet undone. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection for AudioService; its connect callback reconciles playlists and runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the result is cast to
            // AudioService.
            Audio626753.this.audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            Audio626753.this.serviceBound = true;
            Audio626753.this.updatePlayerView();
            // Paused on this screen's playlist: the current time starts blinking straight away.
            if (Audio626753.this.audioService != null && Audio626753.this.isCurrentPlaylistPlaying() && Audio626753.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio626753.this.startTitleBlink();
            }
            if (Audio626753.this.playlist != null && Audio626753.this.audioService != null) {
                Playlist playlist = Audio626753.this.audioService.getPlaylist();
                // Reconciles playlists: an empty service receives this screen's playlist, and a
                // matching one is adopted here, so the list shows the service's object and its
                // current index. A different non-empty playlist is left alone.
                if (playlist == null || playlist.size() == 0) {
                    Audio626753.this.audioService.setPlaylist(Audio626753.this.playlist);
                    Audio626753.this.audioService.startPosition = 0;
                    Audio626753.this.audioService.setAutoResume(Audio626753.getAutoResumeFlag());
                } else if (Audio626753.this.playlist.matches(playlist)) {
                    Audio626753.this.playlist = playlist;
                    Audio626753.this.audioService.startPosition = 0;
                    Audio626753.this.audioService.setAutoResume(Audio626753.getAutoResumeFlag());
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio626753.this.recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(playlist);
                }
                // Unlike refreshAdapter, a pending auto-play here plays regardless of whether the
                // service is stopped, paused or playing.
                if (Audio626753.this.autoPlayTrack >= 0) {
                    Audio626753.this.playTrack(Audio626753.this.autoPlayTrack);
                    Audio626753.this.autoPlayTrack = -1;
                    Audio626753.this.autoPlayFirst = false;
                } else if (Audio626753.this.autoPlayFirst) {
                    Audio626753.this.playTrack(0);
                    Audio626753.this.autoPlayFirst = false;
                }
            }
            // The icons are refreshed from the stored modes now that the service exists.
            Audio626753.this.updateShuffleIcon(Audio626753.this.getShuffleMode());
            Audio626753.this.updateRepeatIcon(Audio626753.this.getRepeatMode());
        }
        @Override
		public final void onServiceDisconnected(ComponentName className) {
            Audio626753.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; its connect callback moves the service to the shared cache
     * file, merges this screen's own file and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio626753.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            Audio626753.this.cacheBound = true;
            // Switch the cache service over to the shared cache file
            AudioCacheService cacheService = Audio626753.this.audioCacheService;
            // Moves the service to the shared file "audio_cache.dat". With no map loaded it
            // switches directly; with a map but no file name it switches passing true; with a map
            // under another name it saves that name first.
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!sharedCacheFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCurrent(sharedCacheFile, true);
                        } else {
                            // The old map stays registered under its name, where the saver reads it.
                            cacheService.startSave(cacheService.currentFile);
                            cacheService.switchCurrent(sharedCacheFile, false);
                        }
                    }
                } else {
                    cacheService.switchCurrent(sharedCacheFile, false);
                }
            }
            // Merge this activity's own cache file into the shared one and delete it
            AudioCacheService mergeService = Audio626753.this.audioCacheService;
            String activityCacheFile = "Audio626753_cache.dat";
            // Merged at most once; wasNotFound and the file-name check stop a repeat or a
            // self-merge.
            if (activityCacheFile.length() > 0 && !AudioCacheService.wasNotFound(mergeService, activityCacheFile)
                    && !activityCacheFile.equals(mergeService.currentFile)) {
                // The merge itself is delegated to AudioCacheLoader through an intent asking it to
                // merge the file and delete it.
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.calvovo.mp3.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.calvovo.mp3.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // A new sync runs on every cache connection; it reads this activity's fields from its
            // background thread.
            Audio626753.this.cacheSyncTask = new CacheSyncTask();
            Audio626753.this.cacheSyncTask.activity = Audio626753.this;
            Audio626753.this.cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio626753.this.cacheBound = false;
            // loadingTask is dropped along with the binding.
            Audio626753.this.loadingTask = null;
        }
    };

    @Override
	protected void onUserLeaveHint() {
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone; actionColor goes to
     * applyThemeColor, where -1 again means derive from the toolbar theme.
     */
    @Override
	protected void onToolbarSwatchReady(int titleBackgroundColor, int actionColor) {
        if (titleBackgroundColor != -1) {
            this.toolbarColor = titleBackgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(actionColor);
    }

    @Override
    protected void setContentView() {
        // Loads the audio_main layout, which holds the controls stub, the list and the ad area
        // that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts onto the controls; registered in onStart for five service actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored entirely.
            if (!Audio626753.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.calvovo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.calvovo.mp3.extra.STATE");
                intent.getIntExtra("com.calvovo.mp3.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlayerState constant; a missing or
                // unknown name makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    // Preparing: shows the now-playing text and the pause button, stops blinking
                    // and resets the position to 0:00.
                    case Preparing: {
                        if (Audio626753.this.audioService != null) {
                            Audio626753.this.setTitleText(Audio626753.this.audioService.getNowPlayingText());
                        }
                        Audio626753.this.updatePlayPauseButtons(true);
                        Audio626753.this.resetTitleBlink();
                        if (Audio626753.this.seekBar != null) {
                            Audio626753.this.seekBar.setProgress(0);
                        }
                        Audio626753.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio626753.this.updatePlayerView();
                        Audio626753.this.updatePlayPauseButtons(true);
                        Audio626753.this.resetTitleBlink();
                        break;
                    }
                    // Paused: the play button returns and the current time starts blinking.
                    case Paused: {
                        Audio626753.this.updatePlayPauseButtons(false);
                        Audio626753.this.startTitleBlink();
                        break;
                    }
                    case Stopped: {
                        // Stopped: the seek bar is looked up again if onStop dropped it, the
                        // position resets, and the title is blanked unless it already shows
                        // no_track.
                        if (Audio626753.this.seekBar == null) {
                            Audio626753.this.seekBar = (SeekBar)Audio626753.this.findViewById(R.id.seekbar);
                        }
                        if (Audio626753.this.seekBar != null) {
                            Audio626753.this.seekBar.setProgress(0);
                        }
                        Audio626753.this.setCurrentTimeText("0:00");
                        Audio626753.this.updatePlayPauseButtons(false);
                        Audio626753.this.resetTitleBlink();
                        if (Audio626753.this.statusText != null && !Audio626753.this.statusText.equals(Audio626753.this.getString(R.string.no_track))) {
                            Audio626753.this.setTitleText("");
                        }
                        break;
                    }
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = Audio626753.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvovo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio626753.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.calvovo.mp3.extra.SEEK_POSITION", 0);
                    Audio626753.this.seekBar.setProgress(seekPosition);
                    Audio626753.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.calvovo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.calvovo.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped with any other title showing, the
                // title is blanked instead, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio626753.this.getString(R.string.no_track);
                } else if (Audio626753.this.audioService != null && Audio626753.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio626753.this.statusText != null && !Audio626753.this.statusText.equals(Audio626753.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio626753.this.setTitleText(nowPlayingText);
            } else if (!"com.calvovo.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calvovo.mp3.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, and TRACK_CHANGED gets no update; a missing message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.calvovo.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio626753.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results: load, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            boolean restartPlayback = false;
            String action = intent.getAction();
            if ("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is handed the new playlist
                // only if it has none or its playlist matches the old one.
                if (Audio626753.this.audioService != null && (Audio626753.this.audioService.getPlaylist() == null || Audio626753.this.audioService.getPlaylist().matches(Audio626753.this.playlist))) {
                    restartPlayback = true;
                }
                // The modes are read first, then written over the loaded playlist's own, so the
                // stored modes win.
                Playlist.RepeatMode repeatMode = Audio626753.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio626753.this.getShuffleMode();
                Playlist loadedPlaylist = Audio626753_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio626753.this.playlist = loadedPlaylist;
                    Audio626753.this.playlist.repeatMode = repeatMode;
                    Audio626753.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylists runs before the list is redrawn, so the current index already
                    // follows the player.
                    Audio626753.this.syncPlaylists(Audio626753.this.playlist);
                    Audio626753.this.refreshAdapter();
                    Audio626753.this.updateShuffleIcon(Audio626753.this.getShuffleMode());
                    Audio626753.this.updateRepeatIcon(Audio626753.this.getRepeatMode());
                    // The loaded playlist is written back to the JSON file at once.
                    Audio626753.this.savePlaylist();
                    if (restartPlayback) {
                        Audio626753.this.audioService.setPlaylist(Audio626753.this.playlist);
                        Audio626753.this.audioService.startPosition = 0;
                    }
                    Audio626753.this.updatePlayerView();
                    if (Audio626753.this.audioService != null && Audio626753.this.isCurrentPlaylistPlaying() && Audio626753.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio626753.this.startTitleBlink();
                    }
                }
            } else if ("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built by expansion.
                Audio626753.this.expandPlaylist();
            } else if ("com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without the save or the blink check; the spinner is
                // hidden even when no playlist came back.
                if (Audio626753.this.audioService != null && (Audio626753.this.audioService.getPlaylist() == null || Audio626753.this.audioService.getPlaylist().matches(Audio626753.this.playlist))) {
                    restartPlayback = true;
                }
                Playlist.RepeatMode repeatMode = Audio626753.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio626753.this.getShuffleMode();
                Playlist loadedPlaylist = Audio626753_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio626753.this.playlist = loadedPlaylist;
                    Audio626753.this.playlist.repeatMode = repeatMode;
                    Audio626753.this.playlist.shuffleMode = shuffleMode;
                    Audio626753.this.syncPlaylists(Audio626753.this.playlist);
                    Audio626753.this.refreshAdapter();
                    Audio626753.this.updateShuffleIcon(Audio626753.this.getShuffleMode());
                    Audio626753.this.updateRepeatIcon(Audio626753.this.getRepeatMode());
                    if (restartPlayback) {
                        Audio626753.this.audioService.setPlaylist(Audio626753.this.playlist);
                        Audio626753.this.audioService.startPosition = 0;
                    }
                }
                Audio626753.this.hideRefreshAction();
            } else if (!"com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvovo.mp3.Audio626753.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs nothing here. For ERROR only the ERROR_EXPANDING status hides the
                // spinner, and an unknown status string makes valueOf throw.
                String playlistStatusValue = intent.getStringExtra("com.calvovo.mp3.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusValue)) {
                        case ERROR_EXPANDING: {
                            Audio626753.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvovo.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvovo.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings this playlist's cache entries in line with storage and the player, off the main
     * thread. The Boolean result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626753 activity;
        @Override
		protected final Object doInBackground(Object[] params) {
            // changed becomes true whenever an entry's flag or state is written.
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only media counts as mounted here, so files that are still present keep
                // their downloaded flag.
                boolean storageMounted = (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                // Queued downloads start only on Wi-Fi.
                boolean onWiFi = DownloadPolicy.isOnWifi();

                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist plays, AudioItem.empty() is compared instead; the
                        // isCurrentPlaylist checks below keep it from marking any row.
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    // Cancellation is checked before each item, so onStop ends the loop early.
                    for (int i = 0; (i < count) && !this.isCancelled(); i += 1) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.url;

                        // See if item is identical to the currently-playing item
                        boolean isCurrentItem = false;
                        if ((currentItem != null) && (item.url != null) && (currentItem.url != null)) {
                            // Rows match the playing item by normalised URL, ignoring case.
                            isCurrentItem = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                        }

                        if (this.activity.audioCacheService.isCached(itemId)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(itemId);

                            // Check whether cached files still exist
                            if (cacheItem.downloaded) {
                                // Two repairs: a downloaded flag whose file is gone, or whose
                                // storage is not mounted, is cleared; a DOWNLOADED state without
                                // the flag gets the flag if the file is there and is reset to NONE
                                // otherwise.
                                if (!(storageMounted && this.activity.cacheFileExists(cacheItem.filename))) {
                                    this.activity.audioCacheService.setItemFlag(itemId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && this.activity.cacheFileExists(cacheItem.filename)) {
                                    this.activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    this.activity.audioCacheService.setState(itemId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Now check for additional downloads to be started
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when downloadable and not a live
                            // stream.
                            if ((onWiFi) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // OK to start download
                                    this.activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // If this item is no longer the selected item, stop it if it is playing
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    this.activity.audioCacheService.setState(itemId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mirror the player's state onto the current item
                        if (isCurrentPlaylist && isCurrentItem) {
                            // Playing sets STREAMING or PLAYING depending on isStreaming, paused
                            // sets PAUSED, and any other player state leaves the entry unchanged.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setState(itemId, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setState(itemId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setState(itemId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; no downloads start and
                    // no play states change.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i += 1) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.url;
                        if (this.activity.audioCacheService.isCached(itemId)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(itemId);
                            if (cacheItem.downloaded) {
                                if (!(storageMounted && this.activity.cacheFileExists(cacheItem.filename))) {
                                    this.activity.audioCacheService.setItemFlag(itemId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && this.activity.cacheFileExists(cacheItem.filename)) {
                                    this.activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    this.activity.audioCacheService.setState(itemId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
		protected final void onCancelled() {
        }
        @Override
		protected final void onPostExecute(Object obj) {
            // Runs on the main thread and redraws the list once, only if the task was not
            // cancelled and some entry changed.
            Boolean changed = (Boolean)obj;
            if (!this.isCancelled() && (changed != null) && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
