package com.calvovo.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host part that Robolectric lacks: it hands the app's started and bound service intents to
 * the real services, runs AsyncTasks on background threads and waits for them, and tells the
 * MediaPlayer shadow how long each bundled WAV track is (read from the file's own header).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * A cached pool gives each AsyncTask its own thread, so a task blocked on the test server does
     * not hold up the next.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Tasks not yet finished; run() treats any count above zero as busy.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Grows with each delivered intent, as Android's start ids do.
     */
    private int startId;

    Host() {
        // Each run is a new process on Android: the support library's broadcast manager starts empty.
        try {
            java.lang.reflect.Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            // With the static cleared, the next getInstance builds a new manager, and an earlier
            // test's receivers are gone.
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Counted before the pool takes it, so run() never sees zero between submission and
            // start.
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // A bundled track is known by what its header says it holds: "wav:<length in ms>".
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            int duration = wavDuration(fd, offset);
            String key = "wav:" + duration;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(duration, 0));
            return key;
        });
        // The device's shared storage is there, as on a phone (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, "com.calvovo.mp3.audio.action.START");
        bindable(AudioCacheService.class, "com.calvovo.mp3.AudioCache.action.START");
    }

    private static int wavDuration(java.io.FileDescriptor fd, long offset) {
        // A 44-byte header: byte rate at offset 28 and data size at 40, both little-endian. 88,200
        // data bytes at 44,100 bytes per second give 2000 ms.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try {
            FileInputStream in = new FileInputStream(fd);
            // A positional read, so the descriptor's own position is left where it was.
            in.getChannel().read(header, offset);
            // The data size is an unsigned 32-bit value, widened to long before multiplying by
            // 1000.
            long dataBytes = header.getInt(40) & 0xFFFFFFFFL;
            return (int) (dataBytes * 1000 / header.getInt(28));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // One instance per class, created on first use; every later start and bind intent reaches
        // that same object.
        return (S) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // Binding with this action hands the client the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Starts the app as Android does, through the launcher intent the manifest names. */
    ActivityController<Audio626753> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio626753> controller = Robolectric.buildActivity(Audio626753.class, intent).setup();
        run();
        return controller;
    }

    /** The list's row for a track, laid out as it shows now. */
    static View row(Audio626753 activity, int index) {
        RecyclerView list = activity.recyclerView;
        // A fixed 480 × 800 layout, so the list creates view holders for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Delivers started services and runs all queued work, until nothing is left. */
    void run() {
        // Ends only after three idle rounds in a row, since finishing work can queue more.
        for (int idleRounds = 0; idleRounds < 3; ) {
            if (deliver()) {
                idleRounds = 0;
                continue;
            }
            boolean busy = running.get() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled in deliver(); only the other loopers are idled here.
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (busy) {
                // Gives background threads 10 ms before the next check.
                pause();
                idleRounds = 0;
            } else {
                idleRounds++;
                // A service that stopped itself is destroyed once its work is done, as Android does.
                services.values().removeIf(service -> {
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        return true;
                    }
                    return false;
                });
            }
        }
    }

    /** Picks an entry of a row's context menu: its group is the action, its id the track. */
    void contextItem(Audio626753 activity, int group, int track) {
        // The menu item's id is the track's index in the list.
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Runs the main thread's work and hands the next started service intent on, if there is one. */
    boolean deliver() {
        // Idles first, so services that main-thread work starts are picked up now.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return false;
        }
        try {
            // The class comes from the intent's explicit component; each call gets the next start
            // id.
            service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(next, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Lets the clock run, as playback does, delivering what comes up. */
    void play(Duration duration) {
        // Advances in 100 ms steps, so 250 ms runs three steps (300 ms).
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            run();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
