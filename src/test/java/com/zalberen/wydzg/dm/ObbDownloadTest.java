/*
 * Robolectric tests of the expansion file step. PlatformMgr.Init gets the game activity, a
 * persistent folder and a callback, and starts HXDownloaderActivity, which each test builds from
 * that intent. If AssetBundles/IWSMJZ already exists under the folder, the activity reports
 * success. Otherwise it checks the main expansion file on external storage and unzips it into the
 * folder, or starts HXDownloaderService when the file is missing. Results arrive as "ok" or
 * "fail"; failures first show an AlertDialog whose button must be clicked before the callback
 * fires.
 */
package com.zalberen.wydzg.dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.zalberen.wydzg.dm.obb.DownloadObbCallback;
import com.zalberen.wydzg.dm.obb.HXAlarmReceiver;
import com.zalberen.wydzg.dm.obb.HXDownloaderActivity;
import com.zalberen.wydzg.dm.obb.HXDownloaderService;
import com.zalberen.wydzg.dm.obb.PlatformMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path handed to Init as the persistent folder; the unzip writes here.
     */
    private final File base = new File(app.getFilesDir(), "persistent");
    private final List<String> results = new ArrayList<>();

    /** Starts the download the way the game does; the started activity is handed back unstarted. */
    private ActivityController<HXDownloaderActivity> init() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformMgr.getInstance().Init(game, base.getPath(), new DownloadObbCallback() {
            public void onDownloadSuccess() { results.add("ok"); }
            public void onDownloadfailed() { results.add("fail"); }
        });
        // Built but not created, so each test picks how far the lifecycle goes.
        return Robolectric.buildActivity(HXDownloaderActivity.class, shadowOf(game).getNextStartedActivity());
    }

    /** Runs the main looper until the callback has been called (the tasks work on other threads). */
    private void awaitResult() throws InterruptedException {
        // Up to 200 rounds of 50 ms; it stops early on a dialog, because a failure waits for a
        // click before calling back.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) return;
            Thread.sleep(50);
        }
    }

    private static void click(int button) {
        // Needs a dialog to be showing; otherwise it fails with NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main expansion file (version 7, 676116413 bytes): a sparse run of zeros, then the zip. */
    private void writeExpansionFile(boolean badCrc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The marker, a name whose '*' the unzip turns into a folder separator, and a "../"
            // name that must not leave base.
            String[][] entries = {{"AssetBundles/IWSMJZ", "bundle"}, {"data*a.txt", "a"}, {"../evil.txt", "x"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes());
            }
        }
        byte[] zip = bytes.toByteArray();
        if (badCrc) {
            // Loops without a bound; it relies on ZipOutputStream always writing a central
            // directory header.
            for (int i = 0; ; i++) {
                if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2) { // central directory
                    // In a central directory header, offset 16 holds the entry's CRC-32, so
                    // flipping one bit makes the recorded CRC disagree with the data.
                    zip[i + 16] ^= 1;
                    break;
                }
            }
        }
        String pkg = app.getPackageName();
        // Expansion files are named main.<version>.<package>.obb under Android/obb/<package>.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.7." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(obb, "rw")) {
            // setLength extends the file without writing the bytes, so the total is exactly
            // 676116413 once the zip is appended at the end.
            f.setLength(676116413L - zip.length);
            f.seek(f.length());
            f.write(zip);
        }
    }

    @Test
    public void markerPresent_successAndClosed() throws Exception {
        new File(base, "AssetBundles").mkdirs();
        new File(base, "AssetBundles/IWSMJZ").createNewFile();
        HXDownloaderActivity activity = init().setup().get();
        assertEquals("[ok]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filePresent_checkedAndUnzippedInsidePersistentPath() throws Exception {
        writeExpansionFile(false);
        init().setup();
        awaitResult();
        assertEquals("[ok]", results.toString());
        assertEquals("bundle", new String(Files.readAllBytes(new File(base, "AssetBundles/IWSMJZ").toPath())));
        assertTrue(new File(base, "data/a.txt").exists()); // '*' separates folders
        assertFalse(new File(base.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void crcMismatch_failDialogThenFailure() throws Exception {
        writeExpansionFile(true);
        init().setup();
        awaitResult();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[fail]", results.toString());
        assertFalse(new File(base, "data/a.txt").exists());
    }

    @Test
    public void unzipFails_failDialogThenFailureAndNoMarker() throws Exception {
        writeExpansionFile(false);
        base.mkdirs();
        // A plain file named data blocks creating the folder, so the unzip fails.
        new File(base, "data").createNewFile(); // a file where the folder "data" must go
        init().setup();
        awaitResult();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[fail]", results.toString());
        assertFalse(new File(base, "AssetBundles/IWSMJZ").exists()); // the next start unpacks again
    }

    @Test
    public void fileMissing_unlicensedFailureAndPauseDialogAndAlarm() throws Exception {
        ActivityController<HXDownloaderActivity> controller = init().create();
        Intent start = shadowOf(app).getNextStartedService();
        HXDownloaderService service = Robolectric.buildService(HXDownloaderService.class, start).create().startCommand(0, 1).get();
        // bindService gets no binder under Robolectric unless one is registered for the component
        // first.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HXDownloaderService.class), service.onBind(start));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                shadowOf(failed).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[fail]", results.toString());

        controller.get().onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        assertNotSame(failed, ShadowAlertDialog.getLatestAlertDialog());
        click(DialogInterface.BUTTON_NEGATIVE); // quit
        assertEquals("[fail, fail]", results.toString());

        new HXAlarmReceiver().onReceive(app, new Intent());
        assertEquals(HXDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
