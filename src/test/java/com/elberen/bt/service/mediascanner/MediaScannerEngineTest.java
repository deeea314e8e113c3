/*
 * Checks that MediaScannerEngine scans a batch of files through a MediaScannerConnection, calls
 * its callback once with one Uri per file, and disconnects afterwards. Files are written into
 * external storage so the installed ScanningMediaProvider can record each scanned path, and the
 * connection state is read by reflection from the engine's mScannerConnection field. The callback
 * runs off the test thread, so results are collected under a lock and awaited with latches or
 * polling.
 */
package com.elberen.bt.service.mediascanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.media.ScanningMediaProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerEngineTest {
    private Context context;
    private ScanningMediaProvider media;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(ScanningMediaProvider.class, "media");
    }

    /**
     * Uses each name's own bytes as the file content, so every file is non-empty, and returns the
     * paths in argument order.
     */
    private ArrayList<String> files(String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File f = new File(Environment.getExternalStorageDirectory(), name);
            Files.write(f.toPath(), name.getBytes());
            paths.add(f.getPath());
        }
        return paths;
    }

    private static boolean connected(MediaScannerEngine engine) {
        // Reads the private field by name, so renaming mScannerConnection breaks this helper.
        MediaScannerConnection c = ReflectionHelpers.getField(engine, "mScannerConnection");
        return c.isConnected();
    }

    @Test
    public void scansEveryFileAndReportsOnceThenDisconnects() throws Exception {
        MediaScannerEngine engine = new MediaScannerEngine(context);
        ArrayList<String> list = files("a.jpg", "b.mp3", "c.txt");
        CountDownLatch done = new CountDownLatch(1);
        ArrayList<ArrayList<Uri>> reports = new ArrayList<>();
        engine.scanFiles(list, (names, uris) -> {
            synchronized (reports) {
                reports.add(new ArrayList<>(uris));
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // After the latch, a short sleep gives any second, unwanted callback time to arrive before
        // the report count is checked.
        Thread.sleep(200);
        synchronized (reports) {
            assertEquals(1, reports.size());
            assertEquals(3, reports.get(0).size());
        }
        // The scanned paths must equal the input list, in the same order.
        assertEquals(list, media.scanned);
        assertFalse(connected(engine));

        // a second list reports only its own file
        CountDownLatch second = new CountDownLatch(1);
        ArrayList<Uri> got = new ArrayList<>();
        engine.scanFiles(files("d.png"), (names, uris) -> {
            got.addAll(uris);
            second.countDown();
        });
        assertTrue(second.await(10, TimeUnit.SECONDS));
        // The expected id 4 relies on the provider numbering this test's scans 1 to 4 in order, so
        // the second callback holds only the new file.
        assertEquals(Arrays.asList(Uri.parse("content://media/external/file/4")), got);
    }

    @Test
    public void disconnectsWithoutCallback() throws Exception {
        MediaScannerEngine engine = new MediaScannerEngine(context);
        // A null callback must still let the engine scan both files and disconnect.
        engine.scanFiles(files("e.jpg", "f.jpg"), null);
        // Nothing signals completion here, so this polls up to 100 × 50 ms for the disconnect.
        for (int i = 0; i < 100 && connected(engine); i++) {
            Thread.sleep(50);
        }
        assertEquals(2, media.scanned.size());
        assertFalse(connected(engine));
    }
}
