/*
 * Stand-in for the Bluetooth stack's printer client and the printer it talks to: answers the
 * Native_* calls of com.elberen.bt.service.bpp.BluetoothPrinterService with the events a stack
 * and a printer give, posted to the service's BluetoothPrinterEventLoop. The printer offers OPP,
 * BPP and BIP, renders the formats listed below, and asks for OBEX authentication when a
 * password is set on it (setPassword).
 */
package host.bluetooth;

import android.util.Log;

import com.elberen.bt.service.bpp.BipCapabilities;
import com.elberen.bt.service.bpp.BluetoothPrinter.JOB_STATE;
import com.elberen.bt.service.bpp.BluetoothPrinter.PRINT_FORMAT;
import com.elberen.bt.service.bpp.BluetoothPrinter.SERVICE_MASK;
import com.elberen.bt.service.bpp.BluetoothPrinter.STATE;
import com.elberen.bt.service.bpp.BluetoothPrinter.STATE_REASON;
import com.elberen.bt.service.bpp.BluetoothPrinter.STATUS;
import com.elberen.bt.service.bpp.BluetoothPrinterEventLoop;
import com.elberen.bt.service.bpp.BppAttributes;
import com.elberen.bt.service.bpp.JobStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Plays one print job per Native_BluetoothPrinterPrint call, which records the job and either
 * waits for the authentication response or opens the job at once. Opening reports ERROR_FILE when
 * the file is not a regular file, and ERROR_DOCUMENT_FORMAT when the chosen service does not
 * render the format. Otherwise it reports progress in 4096-byte packets, then asks for the
 * referenced object (BPP) or partial image (BIP), or finishes. Responses count only while the
 * printer is waiting for that kind; any other is logged and ignored. Events go to the service's
 * mThread loop, and a missing loop throws.
 */
@Implements(className = "com.elberen.bt.service.bpp.BluetoothPrinterService", isInAndroidSdk = false)
public class ShadowBluetoothPrinterService {
    private static final String TAG = "PrinterStandIn";
    /** Size of the OBEX packets a file goes out in (one progress event each). */
    private static final int PACKET_SIZE = 4096;
    private static final String NAME = "Stand-in printer";

    /** What the printer waits for before it goes on with the job. */
    private static final int WAIT_NONE = 0, WAIT_AUTH = 1, WAIT_OBJECT = 2, WAIT_IMAGE = 3;

    @RealObject
    private Object service;

    private String password;
    private boolean enabled;

    // the job in progress, if any
    private boolean printing;
    private int jobService;
    private int jobFormat;
    private String jobFile;
    private String jobRefObject;
    private int waitingFor;
    private boolean statusReporting;

    /** Sets the password the printer asks OBEX authentication for (null: none). */
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /** Formats (bits 1 << PRINT_FORMAT value) the printer renders through the given service. */
    private static int formats(int service) {
        switch (service) {
            case SERVICE_MASK.OPP:
                return 1 << PRINT_FORMAT.VCARD | 1 << PRINT_FORMAT.VCAL | 1 << PRINT_FORMAT.VNOTE
                        | 1 << PRINT_FORMAT.VMSG | 1 << PRINT_FORMAT.IMAGE;
            case SERVICE_MASK.BPP:
                return 1 << PRINT_FORMAT.XHTML_PRINT | 1 << PRINT_FORMAT.PLAIN_TEXT
                        | 1 << PRINT_FORMAT.VCARD | 1 << PRINT_FORMAT.PDF;
            case SERVICE_MASK.BIP:
                return 1 << PRINT_FORMAT.IMAGE | 1 << PRINT_FORMAT.DPOF;
            default:
                return 0;
        }
    }

    private BluetoothPrinterEventLoop loop() {
        BluetoothPrinterEventLoop loop = ReflectionHelpers.getField(service, "mThread");
        if (loop == null) {
            throw new IllegalStateException("printer service not started: no event loop");
        }
        return loop;
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterEnable() {
        if (!enabled) {
            enabled = true;
            loop().onEnableEvent();
        }
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterDisable() {
        enabled = false;
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterGetCapabilities(String bdBdaddr, int service) {
        int services = service & (SERVICE_MASK.OPP | SERVICE_MASK.BPP | SERVICE_MASK.BIP);
        BppAttributes bpp = null;
        if ((services & SERVICE_MASK.BPP) != 0) {
            bpp = new BppAttributes();
            bpp.mPrinterName = NAME;
            bpp.mPrinterState = printing ? STATE.PROCESSING : STATE.IDLE;
            bpp.mPrinterStateReason = STATE_REASON.NONE;
            bpp.mDocumentFormatsSupported = new String[] {"application/vnd.pwg-xhtml-print+xml:1.0",
                    "text/plain", "text/x-vcard:2.1", "application/pdf"};
            bpp.mColorSupported = true;
            bpp.mMaxCopiesSupported = 99;
            bpp.mQueuedJobCount = printing ? 1 : 0;
        }
        BipCapabilities bip = null;
        if ((services & SERVICE_MASK.BIP) != 0) {
            bip = new BipCapabilities();
            bip.mImageEncodings = new String[] {"JPEG"};
            bip.mMaxWidth = 1600;
            bip.mMaxHeight = 1200;
        }
        // each service's features: the formats the printer renders through it
        loop().onGetCapabilitiesEvent(services, formats(services & SERVICE_MASK.BPP),
                formats(services & SERVICE_MASK.OPP), formats(services & SERVICE_MASK.BIP), bip, bpp);
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterPrint(String bdBdaddr, int service,
            int FileFormat, String Filename, String RefObject, int InputTemplate,
            Object BipParams, Object BppParams) {
        printing = true;
        jobService = service;
        jobFormat = FileFormat;
        jobFile = Filename;
        jobRefObject = RefObject;
        statusReporting = true;
        if (password != null) {
            waitingFor = WAIT_AUTH;
            loop().onAuthorizeEvent(0, NAME.length(), 0, true);
        } else {
            open();
        }
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterObexAuthenticationResponse(String password, String userId) {
        if (!awaiting(WAIT_AUTH)) {
            return;
        }
        if (this.password.equals(password)) {
            open();
        } else {
            loop().onOpenEvent(STATUS.ERROR_UNAUTHORIZED);
            close(STATUS.ERROR_UNAUTHORIZED);
        }
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterRefObjectResponse(String refObjectFile) {
        if (awaiting(WAIT_OBJECT)) {
            sendReferenced(refObjectFile);
        }
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterPartialImageResponse(String partialImageFile) {
        if (awaiting(WAIT_IMAGE)) {
            sendReferenced(partialImageFile);
        }
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterCancelBppStatus() {
        statusReporting = false;
    }

    @Implementation
    protected synchronized void Native_BluetoothPrinterAbort() {
        if (printing) {
            reportJobStatus(JOB_STATE.ABORTED);
            close(STATUS.ERROR);
        }
    }

    private boolean awaiting(int what) {
        if (!printing || waitingFor != what) {
            Log.w(TAG, "response to nothing the printer asked for: ignored");
            return false;
        }
        waitingFor = WAIT_NONE;
        return true;
    }

    /** Connects, sends the document and, where it references an object, asks for it. */
    private void open() {
        File file = new File(jobFile);
        int status = !file.isFile() ? STATUS.ERROR_FILE
                : (formats(jobService) & 1 << jobFormat) == 0 ? STATUS.ERROR_DOCUMENT_FORMAT : STATUS.OK;
        loop().onOpenEvent(status);
        if (status != STATUS.OK) {
            close(status);
            return;
        }
        send(file);
        if (jobRefObject != null && jobService == SERVICE_MASK.BPP) {
            waitingFor = WAIT_OBJECT;
            loop().onGetObjectEvent(jobRefObject);
        } else if (jobRefObject != null && jobService == SERVICE_MASK.BIP) {
            waitingFor = WAIT_IMAGE;
            loop().onPartialImageEvent(jobRefObject);
        } else {
            finish(STATUS.OK);
        }
    }

    private void sendReferenced(String path) {
        File file = path == null ? null : new File(path);
        if (file != null && file.isFile()) {
            send(file);
            finish(STATUS.OK);
        } else {
            finish(STATUS.ERROR_OBJECT);
        }
    }

    private void send(File file) {
        int total = (int) file.length();
        int done = 0;
        do {
            done = Math.min(total, done + PACKET_SIZE);
            loop().onProgressEvent(total, done);
        } while (done < total);
    }

    private void reportJobStatus(int jobState) {
        if (jobService == SERVICE_MASK.BPP && statusReporting) {
            loop().onJobStatusEvent(new JobStatus(jobState, STATE.IDLE, STATE_REASON.NONE));
        }
    }

    private void finish(int status) {
        reportJobStatus(status == STATUS.OK ? JOB_STATE.COMPLETED : JOB_STATE.ABORTED);
        if (jobService == SERVICE_MASK.BPP) {
            loop().onBppDocCompleteEvent(status);
        }
        close(status);
    }

    private void close(int status) {
        printing = false;
        waitingFor = WAIT_NONE;
        loop().onCloseEvent(status);
    }
}
