/*
 * Runs an Android service that holds the audio cache map for the current cache file and drives
 * four helper services. It starts loads, saves, downloads and updates by intent, then reacts to
 * their local broadcasts by changing item states and sending AudioCache broadcasts of its own.
 * Requests arrive through onStartCommand or the AudioCacheApi methods. The map's status listener
 * stamps changedAt on each reported change, so a save can be compared against savedAt. loadingFile
 * and savingFile track the load and save in flight, and each download that starts holds the
 * service in foreground mode until finishDownload releases it. onCreate must run before anything
 * else, because it sets the broadcast manager that every broadcast method uses.
 */
package com.calvovo.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.calvovo.mp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps per-instance state in fields declared further down, but shares loaded maps across
 * instances through the static cacheMaps registry, which outlives onDestroy for as long as the
 * process lives.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind call gets a new binder wrapping this service instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // after all of them have unbound.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O on; the id "audio_cache" must match the one
    // used by getNotificationBuilder, or download notifications would have no channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, importance);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // The field initializer already builds a map, so a new one is made here only when it was
    // cleared or set to the shared EMPTY instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    // Attaching the listener here, not in the field initializer, is what makes state changes stamp
    // changedAt and send STATUS_CHANGE broadcasts.
    cacheMap.statusListener = statusChangeListener;

    // Each receiver is created and registered once; onDestroy unregisters it and nulls the field,
    // so a later onCreate registers it again.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calvovo.mp3.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.calvovo.mp3.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.calvovo.mp3.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.calvovo.mp3.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calvovo.mp3.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calvovo.mp3.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.calvovo.mp3.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.calvovo.mp3.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Clearing savingFile lets the first startSaver call pass its duplicate-save check.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calvovo.mp3.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.calvovo.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.calvovo.mp3.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.calvovo.mp3.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Clearing loadingFile lets the first startLoad call pass its duplicate-load check.
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calvovo.mp3.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.calvovo.mp3.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.calvovo.mp3.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Actions are matched by exact string, and an unrecognized action does nothing but return.
    String action = intent.getAction();
    if (action.equals("com.calvovo.mp3.AudioCache.action.START")) {
      // Nothing to do
    } else
    if (action.equals("com.calvovo.mp3.AudioCache.action.SAVE_CACHE")) {
      String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
      // An empty or missing FILENAME falls back to currentFile; if both are empty, the save
      // request is dropped inside startSaver.
      if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) file = currentFile;
      boolean oic = intent.getBooleanExtra("com.calvovo.mp3.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only when changedAt is later than savedAt.
      if (!oic || hasChanged()) startSave(file);
    } else
    if (action.equals("com.calvovo.mp3.AudioCache.action.LOAD_CACHE")) {
      String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
      if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) file = currentFile;
      startLoad(file);
    } else
    if (action.equals("com.calvovo.mp3.AudioCache.action.SET_ITEM")) {
      // Nothing to do
    } else
    if (action.equals("com.calvovo.mp3.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.calvovo.mp3.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.calvovo.mp3.extra.AUTOPLAY", false);
      // The autoplay PendingIntent is passed through download to the FileDownloader intent and
      // comes back in its DOWNLOADED broadcast.
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvovo.mp3.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else
    if (action.equals("com.calvovo.mp3.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
      deleteItem(fromUri);
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless a
    // new start command arrives.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so no late helper broadcast can reach this
    // instance while it shuts down.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Resetting savingFile to "" before saveIfChanged means the final save is started even if
      // another save was marked as running.
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The saver is started with the current map, which startSaver also registers in the static
    // registry, so the map stays reachable after this instance is gone.
    saveIfChanged();
    if (cacheMap != null) {
      // The map can outlive the service in cacheMaps, so its listeners are detached to keep it
      // from calling back into a destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * Counts foreground downloads started by download(); finishDownload decrements it and clamps it
   * at zero.
   */
  private int activeDownloads;
  /**
   * These are wall-clock millis; the cache counts as unsaved while changedAt is later than
   * savedAt. A finished save counts from the moment it was started.
   */
  private long changedAt, savedAt, saveStartedAt;
  /**
   * URIs whose downloads this service is waiting on; the set is null whenever it is empty.
   */
  private Set<String> pendingDownloads;

  /**
   * Makes file the current cache. A map already registered for it is adopted (with the outgoing
   * map merged into it when merge is true). Otherwise a fresh map is registered and a load is
   * started for it.
   */
  final void switchCurrent(String file, boolean merge) {
    AudioCacheMap newMap = getCache(file);
    // No map is registered yet, so an empty one is registered first, keeping later lookups by file
    // name working while the loader reads the file.
    if (newMap == null) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cacheMap.statusListener = statusChangeListener;
      registerCache(file, cacheMap);
      startLoad(file);
    } else {
      newMap.deleteListener = deleteListener;
      newMap.statusListener = statusChangeListener;
      // The outgoing map is passed to mergeFrom on the incoming one, and only when they are
      // different objects, so merging a map into itself cannot happen.
      if (merge && cacheMap != null && newMap != cacheMap) {
        newMap.mergeFrom(cacheMap);
      }
      cacheMap = newMap;
    }
    // currentFile is set after the swap, so FileDownloaderReceiver compares against the new file
    // from this point on.
    currentFile = file;
  }

  final void startLoad(String filename) {
    // Null or empty names are ignored, and a second request for the file already loading is
    // dropped until loadingFile is cleared by a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      loadingFile = filename;
      intent.putExtra("com.calvovo.mp3.extra.FILENAME", filename);
      startService(intent);
      // A queued load for the same file is now satisfied, so it is cleared so that it is not
      // started again after a save.
      if (filename.equals(pendingLoad)) pendingLoad = "";
    }
  }

  // Hands a finished download of another cache file over to the updater service
  private void startUpdater(String file, String fromUri, String toPath, Intent autoplay) {
    // All three strings must be non-empty, or nothing is sent.
    if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
      Intent intent = new Intent("com.calvovo.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      // The extras of the downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT, are copied
      // first; the three puts below then overwrite the keys the updater needs.
      if (autoplay != null) intent.putExtras(autoplay.getExtras());
      intent.putExtra("com.calvovo.mp3.extra.AUDIO_CACHE_FILENAME", file);
      intent.putExtra("com.calvovo.mp3.extra.KEY", fromUri);
      intent.putExtra("com.calvovo.mp3.extra.PATH", toPath);
      // The updater is started as a foreground service, so it can run while the app is in the
      // background.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  final void startSave(String file) {
    startSaver(file, cacheMap);
  }

  private void startSaver(String file, AudioCacheMap cache) {
    // Only one save per file name runs at a time. A request for the file named in savingFile is
    // dropped until the saver reports SAVED, CANCELLED or ERROR.
    if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The map is registered under the file name before the saver starts, so getCache can find it
      // by that name.
      registerCache(file, cache);
      savingFile = file;
      // savedAt is later set to this start time, not the finish time. Example: a change at 100, a
      // save started at 200 and another change at 250 leave savedAt 200 after SAVED, so hasChanged
      // still reports the change made at 250.
      saveStartedAt = System.currentTimeMillis();
      intent.putExtra("com.calvovo.mp3.extra.FILENAME", file);
      ContextCompat.startForegroundService(this, intent);
    }
  }

  public static void registerCache(String file, AudioCacheMap cache) {
    // ConcurrentHashMap rejects null keys and values, so a null file is turned away here, and a
    // null cache becomes a removal.
    if (file == null || file.length() <= 0) return;
    // The registry is created lazily on first registration and shared by every instance through
    // the static field.
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps != null) {
      if (cache != null) {
        cacheMaps.put(file, cache);
      } else {
        cacheMaps.remove(file);
      }
    }
  }

  /**
   * Returns null for a null or empty name, or for a name with no registered map.
   */
  public static AudioCacheMap getCache(String file) {
    return (file != null && file.length() > 0 && cacheMaps != null) ? cacheMaps.get(file) :
           null;
  }

  /**
   * Reads the flag written by markNotFound from the "AudioCacheService" preferences under
   * "notfound_" plus the file name. The name must be non-null, because its length is read before
   * any check, and an empty name yields false.
   */
  static boolean wasNotFound(Context context, String file) {
    boolean result = false;
    if (file.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        result = sp.getBoolean("notfound_" + file, false);
      }
    }
    return result;
  }

  /**
   * Records in preferences that a merge-and-delete load found no such file. apply() writes
   * asynchronously, so the call returns before the flag is on disk.
   */
  private static void markNotFound(Context context, String file) {
    if (file == null || file.length() <= 0) return;
    SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putBoolean("notfound_" + file, true);
        ed.apply();
      }
    }
  }

  // Merges a loaded cache file into the current cache, then deletes that file
  private boolean mergeCache(String file) {
    boolean ok = false;
    // The current file is never merged into itself, and the merge needs a map already registered
    // for the loaded file.
    if (file != null && file.length() > 0 && !file.equals(currentFile)) {
      AudioCacheMap cache = getCache(file);
      if (cache != null) {
        cache.deleteListener = deleteListener;
        cache.statusListener = statusChangeListener;
        if (cache != cacheMap && cacheMap != null) {
          // The current entries are merged into the loaded map, which then replaces cacheMap and
          // is registered under currentFile, not under its own name.
          cache.mergeFrom(cacheMap);
        }
        cacheMap = cache;
        registerCache(currentFile, cacheMap);
        File cacheFile = getFileStreamPath(file);
        String path = cacheFile.getAbsolutePath();
        // The file is deleted on a background task; the outcome is not checked, so a failed delete
        // still counts as a merge.
        if (cacheFile.exists()) {
          new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean deleted) {
              // The result is ignored
            }
          }).execute(path);
        }
        // The merged file is flagged as not found and dropped from the registry, so the map stays
        // registered only under currentFile.
        markNotFound(this, file);
        if (file != null && file.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(file);
        }
        ok = true;
      }
    }
    return ok;
  }

  /**
   * Used by onDestroy and by finishDownload when the last download ends, so pending changes are
   * written at those two points.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSaver(currentFile, cacheMap);
    }
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.calvovo.mp3.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private boolean hasChanged() {
    // True only when a change was stamped after the start time of the last successful save; both
    // start at 0, so a fresh service reports no change.
    return changedAt > savedAt;
  }

  static int defaultCacheSize() {
    // The capacity given to every AudioCacheMap that this service creates.
    return  1024;
  }

  /**
   * Handles the results of updates handed over by startUpdater. Downloads are matched by their KEY
   * extra.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calvovo.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        String destination = intent.getStringExtra("com.calvovo.mp3.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.calvovo.mp3.extra.AUTOPLAY", false);
        // The autoplay intent is fired before the pending bookkeeping; if it has been cancelled,
        // the exception is swallowed and the rest still runs.
        if (autoplay) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvovo.mp3.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        // Only a URI that is still pending releases a foreground slot. A download already released
        // by FileDownloaderReceiver has left the set, so the updater's SAVED does not decrement
        // activeDownloads a second time.
        if (isPending(fromUri)) {
          removePending(fromUri);
          broadcastDownloaded(fromUri, destination);
          finishDownload();
        } else {
          broadcastDownloaded(fromUri, destination);
        }
      } else
      if ("com.calvovo.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.KEY");
        // Cancelled or failed updates release a slot only for a URI that is still pending, and
        // they send no broadcast.
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          removePending(fromUri);
          finishDownload();
        }
      } else
      if ("com.calvovo.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          removePending(fromUri);
          finishDownload();
        }
      }
    }
  }

  /**
   * Handles FileDownloader progress and results. An item is acted on when the download was started
   * under the current cache file, or when the current map holds its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.calvovo.mp3.extra.AUDIO_CACHE_FILENAME");
      // download() stamps AUDIO_CACHE_FILENAME with currentFile at start time, so isCurrent turns
      // false if the current file has changed since then.
      boolean isCurrent = file != null && file.equals(currentFile);
      if ("com.calvovo.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
          String destination = intent.getStringExtra("com.calvovo.mp3.extra.TO_PATH");
          cacheMap.setState(fromUri, CacheState.DOWNLOADING);
          // Adding to a set makes repeated DOWNLOADING broadcasts for one URI harmless.
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, destination);
        }
      }
      if ("com.calvovo.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isCurrent || cacheMap.contains(fromUri)) {
          String destination = intent.getStringExtra("com.calvovo.mp3.extra.TO_PATH");
          // The flag is set before the state change, so listeners told of DOWNLOADED already see
          // the flag set.
          cacheMap.setFlag(fromUri, true);
          cacheMap.setState(fromUri, CacheState.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.calvovo.mp3.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvovo.mp3.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // released must be read before removePending clears the entry. A download for the
          // current file releases its slot even when it is not in the pending set.
          boolean released = isCurrent || isPending(fromUri);
          removePending(fromUri);
          broadcastDownloaded(fromUri, destination);
          if (released) finishDownload();
        }
        // A download made under another cache file is passed to the updater. If the current map
        // does not hold the URI, its pending entry is kept, and the updater's SAVED releases it
        // later.
        if (!isCurrent) {
          String destination = intent.getStringExtra("com.calvovo.mp3.extra.TO_PATH");
          startUpdater(file, fromUri, destination, intent);
        }
      } else
      if ("com.calvovo.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isCurrent || cacheMap.contains(fromUri)) {
          long progressBytes = intent.getLongExtra("com.calvovo.mp3.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.calvovo.mp3.extra.TOTAL_BYTES", 0);
          String destination = intent.getStringExtra("com.calvovo.mp3.extra.TO_PATH");
          // The notification shows only the last path segment of the destination, or nothing when
          // no destination was sent.
          String filename = destination != null ? fileNameOf(destination) : "";
          // The builder is shared and reused, so the text set here stays until download() resets
          // it to "".
          Notification n = getNotificationBuilder()
                           .setContentText(filename)
                           .setProgress((int) totalBytes, (int) progressBytes, false)
                           .build();
          // Posting under the foreground notification's id updates that notification in place
          // rather than adding a second one.
          notificationManager.notify(R.id.audio_download_notification, n);
        }
      } else
      if ("com.calvovo.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isCurrent || cacheMap.contains(fromUri)) {
          cacheMap.setState(fromUri, CacheState.CANCELLED);
          // A cancel releases a slot on the same terms as a finished download: the download is for
          // the current file, or its URI is still pending.
          if (isCurrent || isPending(fromUri)) {
            removePending(fromUri);
            finishDownload();
          }
        }
      } else
      if ("com.calvovo.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvovo.mp3.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (isCurrent || cacheMap.contains(fromUri)) {
          cacheMap.setState(fromUri, CacheState.ERROR);
          String error = intent.getStringExtra("com.calvovo.mp3.extra.ERROR_MESSAGE");
          // With a message, the error broadcast carries ERROR_MESSAGE; without one, it carries an
          // empty FILE extra instead.
          if (error != null && error.length() > 0) {
            broadcastError(error);
          } else {
            broadcastError();
          }
          if (isCurrent || isPending(fromUri)) {
            removePending(fromUri);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Handles saver results. Only the file named in savingFile is accepted, so results of older
   * saves for other files are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calvovo.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        if (file == null || !file.equals(savingFile)) return;
        // Only a successful save advances savedAt, so after CANCELLED or ERROR the cache still
        // counts as unsaved.
        savedAt = saveStartedAt;
        broadcastSaved(file);
        // Every outcome clears savingFile, so the next save for this file can start, and then
        // starts any queued load.
        savingFile = "";
        if (pendingLoad != null && pendingLoad.length() > 0) {
          startLoad(pendingLoad);
          pendingLoad = "";
        }
      } else
      if ("com.calvovo.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        if (file == null || !file.equals(savingFile)) return;
        broadcastCancelled(file);
        savingFile = "";
        if (pendingLoad != null && pendingLoad.length() > 0) {
          startLoad(pendingLoad);
          pendingLoad = "";
        }
      } else
      if ("com.calvovo.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        if (file == null || !file.equals(savingFile)) return;
        broadcastError();
        savingFile = "";
        if (pendingLoad != null && pendingLoad.length() > 0) {
          startLoad(pendingLoad);
          pendingLoad = "";
        }
      }
    }
  }

  /**
   * Handles loader results. MERGE_AND_DELETE marks a load whose file is merged into the current
   * cache, not one that becomes the current cache.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calvovo.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        if (file == null || file.length() <= 0) return;
        boolean merge = intent.getBooleanExtra("com.calvovo.mp3.extra.MERGE_AND_DELETE", false);
        if (merge) {
          // changedAt is stamped and LOADED is sent only when mergeCache succeeds, so the merged
          // entries are saved later.
          if (mergeCache(file)) {
            changedAt = System.currentTimeMillis();
            broadcastLoaded(file);
          }
        } else {
          // If the current file changed while loading, the result is dropped and the load is over.
          if (!file.equals(currentFile)) {
            if (file.equals(loadingFile)) loadingFile = "";
            return;
          }
          // loadingFile still equals file at this point, so if switchCurrent finds no registered
          // map, its own startLoad call is dropped rather than starting the same load again.
          switchCurrent(file, true);
          if (file.equals(pendingLoad)) pendingLoad = "";
          // Stamping changedAt marks the merged result as unsaved, so the next saveIfChanged
          // writes it.
          changedAt = System.currentTimeMillis();
          broadcastLoaded(file);
          loadingFile = "";
        }
      } else
      if ("com.calvovo.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        // A cancel is reported only for the file currently loading; stale cancels are dropped
        // without clearing loadingFile.
        if (file == null || !file.equals(loadingFile)) return;
        broadcastCancelled(file);
        loadingFile = "";
      } else
      if ("com.calvovo.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.calvovo.mp3.extra.MERGE_AND_DELETE", false);
        if (merge) {
          // A missing merge source is only recorded through markNotFound; no error is broadcast.
          markNotFound(AudioCacheService.this, file);
        } else {
          if (file == null) return;
          // A missing current file is reported as a general error and frees the loading slot.
          if (file.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else
      if ("com.calvovo.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.calvovo.mp3.extra.MERGE_AND_DELETE", false);
        // Errors during a merge load are ignored, and loadingFile is left as it is.
        if (merge) return;
        if (file == null) return;
        if (file.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  private void startForegroundNotification(Notification notification) {
    // Every call counts as one download and reuses one notification id, so repeated calls update
    // the same foreground notification.
    activeDownloads += 1;
    startForeground(
        R.id.audio_download_notification,
        notification
    );
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused for the service's lifetime, so callers change its text by calling
    // setters on the shared instance.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void finishDownload() {
    // The clamp to zero keeps an extra release from leaving the count negative. At zero, pending
    // changes are saved, and stopForeground(true) also removes the notification.
    activeDownloads -= 1;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Returns the text after the last '/', or after the last '\' when there is no '/'. Example:
   * "a/b/c.mp3" gives "c.mp3", and "c.mp3" is returned unchanged.
   */
  private static String fileNameOf(String path) {
    if (path == null) return "";
    int separator = path.lastIndexOf('/');
    if (separator < 0) separator = path.lastIndexOf('\\');
    if (separator >= 0) path = path.substring(separator + 1);
    return path;
  }

  /**
   * All broadcasts here go through LocalBroadcastManager, so only receivers in this process get
   * them.
   */
  final void broadcastLoaded(String file) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FILENAME", file);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String file) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FILENAME", file);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FILENAME", file);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.calvovo.mp3.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries both the URI, in the FILE extra, and a message; used when a cache file could not be
   * deleted.
   */
  final void broadcastErrorMessage(String fromUri, String error) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.calvovo.mp3.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an empty FILE and no ERROR_MESSAGE, for failures with no message to show.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends a message but no FILE extra.
   */
  private void broadcastError(String error) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.ERROR_MESSAGE", error);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.calvovo.mp3.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvovo.mp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.calvovo.mp3.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final boolean isPending(String fromUri) {
    // False for a null URI or an empty set, since the set is nulled when it empties.
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  private void removePending(String fromUri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(fromUri);
      // Nulling the emptied set lets isPending short-circuit, and the next addPendingDownload
      // creates a new one.
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  public final boolean queueDownload(String fromUri) {
    // Queues a download with no overwrite and no autoplay, under the same rules as download().
    return download(fromUri, false, false, null);
  }

  /**
   * Returns true when the download is started, already pending or already on disk. Returns false
   * for a null or empty URI, a null map, or storage that is not available.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
    // A URI that is already pending is not started twice.
    if (isPending(fromUri)) {
      return true;
    }
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // An item that is available and whose file exists is reported as ALREADY_IN_CACHE with state
      // READY; no download or foreground mode is started for it.
      if (!overwrite && cacheMap.isAvailable(fromUri)) {
        String path = cacheMap.getFilePath(fromUri);
        if ((new File(path)).exists()) {
          cacheMap.setState(fromUri, CacheState.READY);
          broadcastAlreadyInCache(fromUri, path);
          return true;
        }
      }
      if (!StorageChecker.isStorageAvailable())
        return false;
      // Foreground mode starts after the checks above, so only a download that starts raises the
      // count that its end releases.
      notificationBuilder = getNotificationBuilder().setContentText("");
      startForegroundNotification(notificationBuilder.build());

      // QUEUED is set only after foreground mode starts, so each queued item has a slot for
      // finishDownload to release.
      cacheMap.setState(fromUri, CacheState.QUEUED);

      File cacheFile = new File(cacheMap.getDirectory());
      // The cache directory is created if missing before the temp name is assigned and the
      // destination path is read.
      if (!cacheFile.exists()) {
        cacheFile.mkdirs();
      }
      String cacheName = cacheMap.createTempName(fromUri);
      cacheMap.setTempName(fromUri, cacheName);

      Intent service = new Intent(this, FileDownloader.class);
      service.putExtra("com.calvovo.mp3.extra.FROM_URI", fromUri);
      service.putExtra("com.calvovo.mp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
      service.putExtra("com.calvovo.mp3.extra.ACCEPT_HEADER", "audio/*");
      service.putExtra("com.calvovo.mp3.extra.AUTOPLAY", autoplay);
      // This tag lets FileDownloaderReceiver tell later whether the download still belongs to the
      // current cache file.
      service.putExtra("com.calvovo.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
      service.putExtra("com.calvovo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        service.putExtra("com.calvovo.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      service.putExtra("com.calvovo.mp3.extra.OVERWRITE", false);

      ArrayList<String> mimeTypes = new ArrayList<>();
      mimeTypes.add("text/html");
      service.putStringArrayListExtra("com.calvovo.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

      startService(service);
      // The URI is marked pending right after the downloader starts, so a repeat call returns true
      // without starting another download.
      addPendingDownload(fromUri);
      return true;
    }
    return false;
  }

  public final String getCacheDirectory() {
    // Returns "" when there is no map; the other accessors below also return empty defaults
    // without a map.
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }

  public final void setProgressAndState(String fromUri, int progress, CacheState newState) {
    if (cacheMap != null) cacheMap.setProgressAndState(fromUri, progress, newState);
  }

  public final void setState(String fromUri, CacheState newState) {
    if (cacheMap != null) cacheMap.setState(fromUri, newState);
  }

  public final void setProgress(String fromUri, int progress) {
    if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
  }

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Sent for deletions that the map reports: DELETED on success, otherwise an error whose message
   * includes the cache file path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDelete(String fromUri, String cacheFile, boolean deleted) {
      if (deleted) {
        broadcastDeleted(fromUri, cacheFile);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cacheFile));
      }
    }
  };

  /**
   * Built at construction time without a status listener; onCreate attaches it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
  /**
   * Both start as null and are set to "" in onCreate; "" means no load or save is in flight.
   */
  private String savingFile, loadingFile;
  private NotificationCompat.Builder notificationBuilder;
  private StatusListener statusListener;

  /**
   * Every reported state change stamps changedAt, which is what makes hasChanged true, and is then
   * broadcast and passed to statusListener when one is set.
   */
  private StatusListener statusChangeListener = new StatusListener() {
    @Override
    public void onStatusChange(String fromUri, CacheState newState) {
      changedAt = System.currentTimeMillis();
      broadcastStatusChange(fromUri, newState);
      if (statusListener != null) statusListener.onStatusChange(fromUri, newState);
    }
  };

  private void broadcastStatusChange(String fromUri, CacheState state) {
    Intent intent = new Intent();
    intent.setAction("com.calvovo.mp3.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent by enum name, so receivers compare it with CacheState names.
    intent.putExtra("com.calvovo.mp3.extra.STATUS", state.name());
    intent.putExtra("com.calvovo.mp3.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private NotificationManager notificationManager;
  LocalBroadcastManager broadcastManager;
  /**
   * Starts empty; startSave and startLoad ignore an empty name, so nothing is saved or loaded
   * until a file is chosen.
   */
  String currentFile = "";
  private String pendingLoad = "";

  /**
   * Maps by cache file name, shared by all instances of the service.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  public final CacheItem getItem(String fromUri) {
    // Returns CacheItem.empty() when there is no map, so callers need no null check.
    return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
  }

  public final boolean isCached(String fromUri) {
    return cacheMap != null ? cacheMap.contains(fromUri) : false;
  }

  public final boolean isAvailable(String fromUri) {
    return cacheMap != null ? cacheMap.isAvailable(fromUri) : false;
  }

  public final String getItemFile(String fromUri) {
    return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
  }

  public final String getItemFileName(String fromUri) {
    return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
  }

  public final boolean deleteItem(final String fromUri) {
    // Deletion needs storage to be available and the item to be available in the map; otherwise
    // false is returned and nothing changes.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0
        && StorageChecker.isStorageAvailable() && cacheMap.isAvailable(fromUri)) {
      final String path = cacheMap.getFilePath(fromUri);
      if (path != null && path.length() > 0) {
        File cacheFile = new File(path);
        if (cacheFile.exists()) {
          // The file is deleted on a background task. The method returns before it ends, so
          // success or failure arrives only as a DELETED or ERROR broadcast.
          new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean deleted) {
              if (deleted) {
                // On success the flag is cleared and the state goes back to READY; the status
                // listener then stamps changedAt, so the change is saved later.
                cacheMap.setFlag(fromUri, false);
                cacheMap.setState(fromUri, CacheState.READY);
                broadcastDeleted(fromUri, path);
              } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        } else {
          // A file that is already gone gets the same flag and state update, without a DELETED
          // broadcast.
          cacheMap.setFlag(fromUri, false);
          cacheMap.setState(fromUri, CacheState.READY);
        }
      }
      // True once the checks pass, including when the path is empty and nothing is deleted.
      return true;
    }

    return false;
  }

  public final void setItemFlag(String fromUri, boolean flag) {
    // Does nothing when there is no map.
    if (cacheMap != null) cacheMap.setFlag(fromUri, flag);
  }
}
