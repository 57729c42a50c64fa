package com.calvovo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification sound or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    private final Audio626753 activity = host.launch().get();

    private void choose(int track, String label) {
        Host.row(activity, track).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            labels.add(entries.getAdapter().getItem(i).toString());
        }
        shadowOf(entries).performItemClick(labels.indexOf(label));
        host.run();
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private Uri soundFor(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void withBothGrantsEachEntrySetsItsDefaultSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Settings.System.canWrite(host.app));
        choose(0, "Set as ringtone");
        choose(1, "Set as notification sound");
        choose(2, "Set as alarm sound");
        assertNotNull(soundFor(RingtoneManager.TYPE_RINGTONE));
        assertNotNull(soundFor(RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(soundFor(RingtoneManager.TYPE_ALARM));
        try (InputStream alarm = host.app.getContentResolver().openInputStream(soundFor(RingtoneManager.TYPE_ALARM))) {
            assertEquals(32044, alarm.available());
        }
    }

    @Test
    public void theWriteSettingsGrantIsAskedFirstAndARefusedStoragePermissionSetsNothing() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.run();
        assertNull(soundFor(RingtoneManager.TYPE_RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as ringtone");
        assertNotNull(soundFor(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void streamsMissingStorageAndRingtonesWithoutAPhoneAreRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioItem.AudioItemBuilder stream = new AudioItem.AudioItemBuilder();
        stream.url = "http://127.0.0.1:1/stream";
        stream.type = AudioItem.AudioItemType.LIVE_STREAM;
        host.service(AudioService.class).getPlaylist().items.add(stream.build());
        host.contextItem(activity, 2, 3);
        host.run();
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.contextItem(activity, 1, 0);
        host.run();
        assertEquals("This device has no phone: a ringtone cannot be set", ShadowToast.getTextOfLatestToast());

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.contextItem(activity, 3, 0);
        host.run();
        assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(soundFor(RingtoneManager.TYPE_RINGTONE));
        assertNull(soundFor(RingtoneManager.TYPE_ALARM));
    }
}
