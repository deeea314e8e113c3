/*
 * Exercises the BluetoothPrinter proxy against the BluetoothPrinterService behind it, after
 * SystemProcess.startBluetooth and a main-looper idle have delivered the proxy. Each print job
 * reports to a Task recorder. The recorder keeps events as "jobId event args", counts down when
 * the printer asks for an image or a reference object and when the job closes, and lets a test
 * answer the ask through onAsk. Test files are zero-filled files in a temporary folder, and that
 * folder is the root the reference objects are resolved against. The tests cover capabilities,
 * progress, object and partial-image asks, OBEX authentication, cancelled status reporting,
 * aborts, job history and device-class matching.
 */
package com.elberen.bt.service.bpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elberen.bt.service.bpp.BluetoothPrinter.JOB_STATE;
import com.elberen.bt.service.bpp.BluetoothPrinter.PRINT_FORMAT;
import com.elberen.bt.service.bpp.BluetoothPrinter.SERVICE_MASK;
import com.elberen.bt.service.framework.BluetoothProxyManager;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import host.SystemProcess;
import host.bluetooth.ShadowBluetoothPrinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String PRINTER = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BluetoothPrinterService service;
    private BluetoothPrinter printer;

    /** The app's proxy after the start, and the printer service behind it. */
    @Before
    public void startService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SystemProcess.startBluetooth(context);
        // The proxy arrives through the callback, and printer is read only after the main looper
        // has been idled.
        assertTrue(BluetoothProxyManager.getProxy("bluetooth_bpp_service", context, p -> printer = (BluetoothPrinter) p));
        shadowOf(Looper.getMainLooper()).idle();
        // The service behind the proxy is reached by reflection so that it can be stopped after
        // each test and given a password through ShadowBluetoothPrinterService.
        service = ReflectionHelpers.getField(printer, "mBluetoothPrinterService");
    }

    @After
    public void stopService() {
        // After each test the service is stopped and Bluetooth reported disabled, so the next
        // setUp starts again from startBluetooth.
        service.stop();
        BluetoothServiceManager.onBluetoothDisabled();
    }

    /** Records a job's course as "jobId event args"; a request hook answers the printer's asks. */
    static class Task extends IBluetoothPrinterTaskCallback.Stub {
        final List<String> events = new ArrayList<String>();
        /**
         * closed releases await once onPrinterTaskClosed has run; asked opens on the first image
         * or object request, so a test can act while the job waits for its answer.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        final CountDownLatch asked = new CountDownLatch(1);
        /**
         * The default hook answers nothing, so a job that asks must then be answered by the test
         * itself, as statusReportingAndJobsCanBeStopped does.
         */
        Consumer<String> onAsk = path -> { };

        /**
         * add is synchronized, and await compares the list under the same lock, so the callbacks
         * and that comparison do not interleave.
         */
        private synchronized void add(long jobId, String event) {
            events.add(jobId + " " + event);
        }

        public void onPrinterTaskOpen(long jobId, int status) {
            add(jobId, "open " + status);
        }

        public void onPrinterProgress(long jobId, int totalSize, int done) {
            add(jobId, "progress " + done + "/" + totalSize);
        }

        public void onPrinterThumbnail(long jobId) {
            add(jobId, "thumbnail");
        }

        public void onPrinterPartialImage(long jobId, String imagePath) {
            add(jobId, "image " + imagePath);
            // onAsk runs before asked is counted down, so a hook's response is already sent when a
            // waiting test thread wakes.
            onAsk.accept(imagePath);
            asked.countDown();
        }

        public void onPrinterGetObject(long jobId, String refObjectFile) {
            add(jobId, "object " + refObjectFile);
            onAsk.accept(refObjectFile);
            asked.countDown();
        }

        public void onPrinterJobStatus(long jobId, JobStatus jobStatus) {
            add(jobId, "status " + JOB_STATE.getText(jobStatus.mJobState));
        }

        public void onPrinterBppDocComplete(long jobId, int status) {
            add(jobId, "doc " + status);
        }

        public void onPrinterTaskClosed(long jobId, int status) {
            add(jobId, "close " + status);
            closed.countDown();
        }

        /**
         * Waits up to 5 s for the close. It then requires the whole event list, in order, to equal
         * the expected events each prefixed with jobId, so a missing, extra or reordered event
         * fails.
         */
        List<String> await(long jobId, String... expected) throws InterruptedException {
            assertTrue("job closed", closed.await(5, TimeUnit.SECONDS));
            List<String> want = new ArrayList<String>();
            for (String event : expected) {
                want.add(jobId + " " + event);
            }
            synchronized (this) {
                assertEquals(want, events);
            }
            return events;
        }
    }

    /**
     * Writes size zero bytes under name in the temporary folder and returns the path; only the
     * length matters, since progress counts bytes.
     */
    private String file(String name, int size) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file.getPath();
    }

    /**
     * Every job goes to the same printer address with default BppParameters and a resolver rooted
     * at the temporary folder, so a bare refObject such as "logo.jpg" is looked up there.
     */
    private long print(int service, int format, String path, String refObject, Task task) {
        return printer.printObject(PRINTER, service, format, path, refObject, 1, null,
                new BppParameters(), new BppObjectResolver(folder.getRoot().getPath()), task);
    }

    @Test
    public void capabilitiesOfThePrinterReachTheRegisteredHandler() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        final Object[] answer = new Object[4];
        assertTrue(printer.registerPrinterEventHandler(new IBluetoothPrinterCallback.Stub() {
            public void onGetPrinterCapabilities(int services, int bppFeatures, int oppFeatures,
                    int bipFeatures, BipCapabilities bipCapabilities, BppAttributes bppAttributes) {
                answer[0] = services;
                answer[1] = oppFeatures;
                answer[2] = bipCapabilities;
                answer[3] = bppAttributes;
                answered.countDown();
            }

            public void onAuthorizePrinter(int realmIndex, int realmLength, int realmCharSet, boolean required) {
            }
        }));

        printer.getPrinterCapabilities(PRINTER, SERVICE_MASK.BPP | SERVICE_MASK.BIP);

        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertEquals(SERVICE_MASK.BPP | SERVICE_MASK.BIP, answer[0]);
        assertEquals(0, answer[1]);
        assertArrayEquals(new String[] {"JPEG"}, ((BipCapabilities) answer[2]).mImageEncodings);
        assertTrue(Arrays.asList(((BppAttributes) answer[3]).mDocumentFormatsSupported).contains("text/plain"));
    }

    @Test
    public void printingAFileReportsItsCourseUnderItsJobId() throws Exception {
        String page = file("page.xhtml", 10000);
        file("logo.jpg", 100);
        Task task = new Task();

        long jobId = print(SERVICE_MASK.BPP, PRINT_FORMAT.XHTML_PRINT, page, "logo.jpg", task);

        // Progress comes in 4096-byte steps: 10000 bytes report 4096, 8192 and then 10000, and the
        // 100-byte logo fits in a single step. The history afterwards keeps the page path as
        // header, and mProcessedBytes is 100, the logo's size, not the 10100 bytes sent in all.
        task.await(jobId, "open 0", "progress 4096/10000", "progress 8192/10000", "progress 10000/10000",
                "object logo.jpg", "progress 100/100", "status COMPLETED", "doc 0", "close 0");
        PrintJob job = printer.getPrintJobHistory(jobId);
        assertEquals(page, job.mHeader);
        assertEquals(3, job.mPrintState);
        assertEquals(100, job.mProcessedBytes);
    }

    @Test
    public void printerAsksAreAnsweredThroughTheProxy() throws Exception {
        String text = file("note.txt", 10);
        String photo = file("photo.jpg", 5000);
        // The service wants 1234. The handler answers each authorization request with whatever
        // password[0] holds at that moment, so the same handler fails the first job and passes the
        // later ones.
        Shadow.<ShadowBluetoothPrinterService>extract(service).setPassword("1234");
        final String[] password = {"4321"};
        printer.registerPrinterEventHandler(new IBluetoothPrinterCallback.Stub() {
            public void onGetPrinterCapabilities(int services, int bppFeatures, int oppFeatures,
                    int bipFeatures, BipCapabilities bipCapabilities, BppAttributes bppAttributes) {
            }

            public void onAuthorizePrinter(int realmIndex, int realmLength, int realmCharSet, boolean required) {
                printer.obexAuthenticationResponse(password[0], "me");
            }
        });
        Task refused = new Task();
        long jobId = print(SERVICE_MASK.BPP, PRINT_FORMAT.PLAIN_TEXT, text, null, refused);
        // With the wrong password the job opens with status 10 and closes at once, with no
        // progress.
        refused.await(jobId, "open 10", "close 10");

        password[0] = "1234";
        Task object = new Task();
        object.onAsk = ref -> printer.sendReferenceObjectResponse(photo);
        // The hook answers the object request with photo's path, so progress then counts photo's
        // 5000 bytes for the object named elsewhere.jpg.
        jobId = print(SERVICE_MASK.BPP, PRINT_FORMAT.PLAIN_TEXT, text, "elsewhere.jpg", object);
        object.await(jobId, "open 0", "progress 10/10", "object elsewhere.jpg", "progress 4096/5000",
                "progress 5000/5000", "status COMPLETED", "doc 0", "close 0");

        Task image = new Task();
        image.onAsk = ref -> printer.sendPartialImageResponse(photo);
        // A BIP job asks for a partial image instead of an object, and its course ends without the
        // status and doc events that the BPP jobs report.
        jobId = print(SERVICE_MASK.BIP, PRINT_FORMAT.DPOF, text, "photo.jpg", image);
        image.await(jobId, "open 0", "progress 10/10", "image photo.jpg", "progress 4096/5000",
                "progress 5000/5000", "close 0");
    }

    @Test
    public void statusReportingAndJobsCanBeStopped() throws Exception {
        String text = file("note.txt", 10);
        String photo = file("photo.jpg", 10);
        Task quiet = new Task();
        long jobId = print(SERVICE_MASK.BPP, PRINT_FORMAT.PLAIN_TEXT, text, "missing.jpg", quiet);
        // Waits until the job asks and cancels status reporting before answering it; the job then
        // completes with no status event.
        assertTrue(quiet.asked.await(5, TimeUnit.SECONDS));
        printer.cancelBppStatusReporting();
        printer.sendReferenceObjectResponse(photo);
        quiet.await(jobId, "open 0", "progress 10/10", "object missing.jpg", "progress 10/10", "doc 0", "close 0");

        Task aborted = new Task();
        jobId = print(SERVICE_MASK.BPP, PRINT_FORMAT.PLAIN_TEXT, text, "missing.jpg", aborted);
        assertTrue(aborted.asked.await(5, TimeUnit.SECONDS));
        // Aborting while the job waits for its object gives the status ABORTED and close status 1,
        // and no doc event.
        printer.abortPrinting();
        aborted.await(jobId, "open 0", "progress 10/10", "object missing.jpg", "status ABORTED", "close 1");
    }

    @Test
    public void jobHistoryIsKeptAndClearedByTheService() throws Exception {
        String text = file("note.txt", 10);
        Task first = new Task();
        long firstId = print(SERVICE_MASK.BPP, PRINT_FORMAT.PLAIN_TEXT, text, null, first);
        assertTrue(first.closed.await(5, TimeUnit.SECONDS));
        Task second = new Task();
        long secondId = print(SERVICE_MASK.OPP, PRINT_FORMAT.PDF, text, null, second);
        // OPP with PDF opens with status 9 and closes at once, yet the job still appears in the
        // history with its OPP mask.
        second.await(secondId, "open 9", "close 9");

        assertEquals(firstId, printer.getPrintJobHistory(firstId).mJobId);
        assertEquals(SERVICE_MASK.OPP, printer.getPrintJobHistory(secondId).mServiceMask);
        List<Long> ids = new ArrayList<Long>();
        for (PrintJob job : printer.getAllPrintJobHistory()) {
            ids.add(job.mJobId);
        }
        assertTrue(ids.containsAll(Arrays.asList(firstId, secondId)));

        printer.removePrintJobHistory(firstId);
        assertNull(printer.getPrintJobHistory(firstId));
        assertEquals(secondId, printer.getPrintJobHistory(secondId).mJobId);

        // the history lives in the service's process: clearing it is the service's to do
        final boolean[] cleared = {false};
        // The second proxy wraps a fresh service whose override records the call. The flag shows
        // that the proxy passes removeAllPrintJobHistory to its service, and the empty history
        // read through printer shows the history is not held per service object.
        BluetoothPrinter remote = new BluetoothPrinter(new BluetoothPrinterService(RuntimeEnvironment.getApplication(), true) {
            @Override
            public void removeAllPrintJobHistory() {
                cleared[0] = true;
                super.removeAllPrintJobHistory();
            }
        });
        remote.removeAllPrintJobHistory();
        assertTrue(cleared[0]);
        assertEquals(0, printer.getAllPrintJobHistory().length);
    }

    @Test
    public void onlyImagingDevicesThatTransferAndRenderArePrinters() {
        assertTrue(BluetoothPrinter.doesClassMatch(0x140680));  // object transfer, rendering, imaging/printer
        assertFalse(BluetoothPrinter.doesClassMatch(0x100680)); // no rendering
        assertFalse(BluetoothPrinter.doesClassMatch(0x14020c)); // a phone
    }

    @Test
    public void everyJobStateHasItsName() {
        assertEquals("UNDEFINED", JOB_STATE.getText(JOB_STATE.UNDEFINED));
        assertEquals("UNKNOWN", JOB_STATE.getText(JOB_STATE.UNKNOWN));
    }
}
