package com.elberen.bt.service.bpp;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Public API for controlling the Bluetooth printer service.  BluetoothPrinter is a
 * proxy object for controlling the printer service via IPC.
 */
public class BluetoothPrinter extends BaseProxy {

    private static final String TAG = "BluetoothPrinter";

    // Bluetooth connections to a print service.
    private IBluetoothPrinterService mBluetoothPrinterService;

    /**
     * Intent actions are compared by exact string, so senders and receivers must use these values
     * unchanged.
     */
    public static final String ACTION_PRINT           = "com.android.bluetooth.bpp.action.PRINT";
    public static final String ACTION_PRINT_MULTIPLE  = "com.android.bluetooth.bpp.action.PRINT_MULTIPLE";

    /**
     * Construct a proxy object to control a print service.
     * @param service - a connection the remote print service.
     * @param appServiceConnection - is bound to the service passed in.
     */
    public BluetoothPrinter(Context context,
            IBluetoothPrinterService service,
            ServiceConnection appServiceConnection) {
        super(context, appServiceConnection);
        // The service is stored as given, and every call below dereferences it, so a null here
        // only shows up on the first call.
        mBluetoothPrinterService = service;
    }

    /**
     * Construct a proxy object to control a printer services.
     * @param service - a connection the remote print service.
     */
    public BluetoothPrinter(IBluetoothPrinterService service) {
        // This form calls BaseProxy's no-argument constructor implicitly, so no Context or
        // ServiceConnection is handed to the base class, unlike the three-argument form.
        mBluetoothPrinterService = service;
    }

    /**
     * Checks whether the given class of device describes a printer offering
     * object transfer and rendering services.
     */
    public static boolean doesClassMatch(int btClass) {

        BluetoothClass bluetoothClass = new BluetoothClass(btClass);

        boolean hasObjTransfer = bluetoothClass.hasService(
                BluetoothClass.Service.OBJECT_TRANSFER);

        boolean hasRendering = bluetoothClass.hasService(
                BluetoothClass.Service.RENDER);

        boolean isPrinter = (bluetoothClass.getMajorDeviceClass()
                == BluetoothClass.Device.Major.IMAGING);

        // All three conditions are required. A device with both service bits but a major class
        // other than imaging is rejected, and so is an imaging device missing either service bit.
        return hasObjTransfer && hasRendering && isPrinter;
    }

    /**
     * Registers Bluetooth Printer Event handlers when the caller enters the front
     * ground and wants to receive these notifications. Conversely, these handlers
     * should be unregistered when an activity is no longer visible.
     * @param callback - An implementation of the IBluetoothPrinterCallback interface.
     * @return 'true' if registration was successful, 'false' otherwise.
     */
    public synchronized boolean registerPrinterEventHandler(
            IBluetoothPrinterCallback callback) {
        boolean status = false;
        try {
            // Only RemoteException is caught here. Any other runtime failure from the call,
            // including a null service, propagates to the caller instead of returning false.
            status =
                mBluetoothPrinterService.registerClientCallback(callback);
        } catch (RemoteException re) {
            Log.e(TAG,
                    "Failed to initialize/register callbacks with server.", re);
        }

        return status;
    }

    /**
     * Unregisters a Print Event Handler.
     * @param callback - An implementation of the IBluetoothPrinterCallback interface.
     * @return 'true' if unregistration was successful, 'false' otherwise.
     */
    public synchronized boolean unregisterPrinterEventHandler(
            IBluetoothPrinterCallback callback) {
        // Same handling as registration: false on RemoteException, while other exceptions
        // propagate.
        boolean status = false;
        try {
            status =
                mBluetoothPrinterService.unregisterClientCallback(callback);
        } catch (RemoteException re) {
            Log.e(TAG,
                    "Failed to initialize/register callbacks with server."
                            , re);
        }

        return status;
    }

    /**
     * Requests the capabilities of the printer.
     * @param bluetoothAddress - the field contains printer's bluetooth address.
     * @param serviceMask - the Bluetooth service to use, see SERVICE_MASK.
     */
    public synchronized void getPrinterCapabilities(String bluetoothAddress,
            int serviceMask) {
        // Unlike callback registration, every remaining call catches all exceptions. Failures,
        // including a null service, are only logged, and the caller receives no error.
        try {
            Log.d(TAG, "Call BluetoothPrinterService.getCapabilities()");
            mBluetoothPrinterService.getCapabilities(bluetoothAddress,
                    serviceMask);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.getCapabilities() failed", e);
        }
    }

    /**
     * The client calls this method in response to a onObexAuthenticationRequest callback.
     * @param password - a password used in OBEX Authentication.
     * @param userId - the user name
     */
    public synchronized void obexAuthenticationResponse(String password, String userId) {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.obexAuthenticationResponse()");
            mBluetoothPrinterService.obexAuthenticationResponse(password, userId);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.obexAuthenticationResponse() failed", e);
        }
    }

    /**
     * The method submits a new print job.
     * @param bluetoothAddress - the contains printer's bluetooth address.
     * @param serviceMask - the Bluetooth service to use, see SERVICE_MASK.
     * @param fileFormat - the format of the object, see PRINT_FORMAT.
     * @param jobName - the field contains the user friendly string that is used to
     * identify the print job.
     * @param copies - number of copies to print.
     * @return the job id, or -1 if the request failed.
     */
    public synchronized long printObject(String bluetoothAddress,
                                         int serviceMask,
                                         int fileFormat,
                                         String jobName,
                                         String objectName,
                                         int copies,
                                         BipParameters bipParameters,
                                         BppParameters bppParameters,
                                         BppObjectResolver objectResolver,
                                         IBluetoothPrinterTaskCallback callback) {
        // -1 is the failure result and is kept if the call throws; otherwise the service's value
        // is returned as is.
        long jobId = -1;
        try {
            Log.d(TAG, "Call BluetoothPrinterService.print()");
            jobId = mBluetoothPrinterService.print(bluetoothAddress,
                                            serviceMask,
                                            fileFormat,
                                            jobName,
                                            objectName,
                                            copies,
                                            bipParameters,
                                            bppParameters,
                                            objectResolver,
                                            callback);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.print() failed", e);
        }
        return jobId;
    }

    /**
     * Typically called from the IBluetoothPrinterCallback in response to a request for the
     * partial image.
     * @param localURI - Should point to a local file on the sending device's
     * file system.
     */
    public synchronized void sendPartialImageResponse(String localURI) {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.partialImageResponse()");
            mBluetoothPrinterService.partialImageResponse(localURI);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.partialImageResponse() failed", e);
        }
    }

    /**
     * Typically called from the IBluetoothPrinterCallback in response to a request for the
     * reference object. Sets the path of the referenced object.
     * @param localURI - Should point to a local file on the sending device's
     * file system.
     */
    public synchronized void sendReferenceObjectResponse(String localURI) {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.refObjectResponse()");
            mBluetoothPrinterService.refObjectResponse(localURI);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.refObjectResponse() failed", e);
        }
    }

    /**
     * Aborts the current transaction with the printer.
     */
    public synchronized void abortPrinting() {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.abort()");
            mBluetoothPrinterService.abort();
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.abort() failed", e);
        }
    }

    /**
     * Cancels the BPP status reporting of the printer.
     */
    public synchronized void cancelBppStatusReporting() {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.cancelBppStatus()");
            mBluetoothPrinterService.cancelBppStatus();
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.cancelBppStatus() failed", e);
        }
    }

    /**
     * Cancels all print tasks.
     */
    public synchronized void cancelAllPrintTasks() {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.cancelAll()");
            mBluetoothPrinterService.cancelAll();
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.cancelAll() failed", e);
        }
    }

    /**
     * Cancels the given print task.
     * @param task_id - The task id.
     */
    public synchronized void cancelPrintTask(int task_id) {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.cancelTask()");
            mBluetoothPrinterService.cancelTask(task_id);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.cancelTask() failed", e);
        }
    }

    /**
     * The client can use this method to get the
     * previous job result for a certain job ID.
     *
     * @return PrintJob, or null if the request failed
     */
    PrintJob getPrintJobHistory(long taskId) {
        // Package-private and not synchronized, so these history calls are not serialized with the
        // public methods. If the service itself returns null, that cannot be told apart from a
        // failed call.
        PrintJob res = null;

        try {
            Log.d(TAG, "Call BluetoothPrinterService.getPrintJobHistory()");
            res = mBluetoothPrinterService.getPrintJobHistory(taskId);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.getPrintJobHistory() failed", e);
        }

        return res;
    }

    /**
     * The client can use this method to get the
     * results of all previous jobs.
     *
     * @return PrintJob[], or null if the request failed
     */
    PrintJob[] getAllPrintJobHistory() {
        // null is returned on any failure, the same as for a single record.
        PrintJob[] res = null;

        try {
            Log.d(TAG, "Call BluetoothPrinterService.getAllPrintJobHistory()");
            res = mBluetoothPrinterService.getAllPrintJobHistory();
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.getPrintJobHistory() failed", e);
        }

        return res;
    }

    /**
     * Removes given history
     * @param taskId
     */
    void removePrintJobHistory(long taskId) {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.removeJobHistory()");
            mBluetoothPrinterService.removePrintJobHistory(taskId);
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.getPrintJobHistory() failed", e);
        }
    }

    /**
     * Removes all print history
     */
    void removeAllPrintJobHistory() {
        try {
            Log.d(TAG, "Call BluetoothPrinterService.removeAllPrintJobHistory()");
            mBluetoothPrinterService.removeAllPrintJobHistory();
        } catch (Exception e) {
            Log.e(TAG, "BluetoothPrinterService.removeAllPrintJobHistory() failed", e);
        }
    }

    @Override
    protected void finalize() {
        // This adds nothing beyond BaseProxy's finalizer.
        super.finalize();
    }


    public static class PRINT_FORMAT {
        public static final int XHTML_PRINT  = 0x00;
        public static final int VCARD        = 0x01;
        public static final int VCAL         = 0x02;
        public static final int ICAL         = 0x03;
        public static final int VNOTE        = 0x04;
        public static final int VMSG         = 0x05;
        public static final int PLAIN_TEXT   = 0x06;
        public static final int PDF          = 0x07;
        public static final int PCL          = 0x08;
        public static final int XHTML_MULTIPLEXED = 0x09;

        public static final int POSTSCRIPT   = 0x0A;
        public static final int OTHER        = 0x0B;
        // 0x0C - 0x16 unused
        public static final int DPOF         = 0x17;
        public static final int IMAGE        = 0x18;

        public static String getText(int value){
            // prettyText is indexed by the format value itself, and its last entry is the
            // fallback, so valid values run from 0 to length - 2. With 26 entries, IMAGE (0x18 =
            // 24) is the highest value with its own text. 25 or more, or any negative value,
            // returns the trailing "N/A".
            return (value < 0 || value >= prettyText.length - 1)
            ? prettyText[prettyText.length - 1]
            : prettyText[value];
        }

        /**
         * Entry i must describe format value i. The eleven "N/A" rows fill 0x0C through 0x16 so
         * that DPOF lands at index 23 (0x17). A new format goes just before the final "N/A", which
         * must stay last as the out-of-range fallback.
         */
        private static final String prettyText[] = {
            "XHTML Print",      //"XHTML_PRINT"
            "vCard 2.1",        //"VCARD"
            "vCalendar 1.0",    //"VCAL"
            "iCalendar 2.0",    //"ICAL"
            "vNote",            //"VNOTE"
            "vMessage",         //"VMSG"
            "Plain Text",       //"PLAIN_TEXT"
            "Adobe PDF",        //"PDF"
            "HP PCL",           //"PCL"
            "XHTML Multiplexed", //"XHTML_MULTIPLEXED"
            "PostScript",       //"POSTSCRIPT"
            "Other Format",     //"OTHER"
            "N/A",              // 0x0C - 0x16 unused
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "N/A",
            "DPOF printing",    // "DPOF"
            "Image",            // "IMAGE"
            "N/A"
        };
     }

    /**
     *  Enumerates all Bluetooth service that can be used for sending print job.
     */
    public static class SERVICE_MASK {
        /**
         * Each service is a distinct bit and NONE is 0, so a mask can be tested with bitwise AND,
         * although getText only names single values.
         */
        public static final int NONE                     = 0x0000;
        public static final int OPP                      = 0x0080;
        public static final int BPP                      = 0x1000;
        public static final int BIP                      = 0x2000;

        public static String getText(int value) {
            // The masks are single bits and the switch matches exact values only. A combined mask
            // such as OPP | BPP (0x1080) therefore returns "N/A" rather than both names.
            switch (value) {
            case NONE: return prettyText[0];
            case OPP: return prettyText[1];
            case BPP: return prettyText[2];
            case BIP: return prettyText[3];
            default: return prettyText[prettyText.length - 1];
            }
        }

        private static final String prettyText[] = {
            "NONE",
            "OPP",
            "BPP",
            "BIP",
            "N/A"
        };
     }


    public static class STATUS {
        public static final int OK                          = 0;
        public static final int ERROR                       = 1;
        public static final int ERROR_FILE                  = 2;
        public static final int ERROR_PERMISSION            = 3;
        public static final int ERROR_MEMORY                = 4;
        public static final int ERROR_SDP                   = 5;
        public static final int ERROR_FORBIDDEN             = 6;
        public static final int ERROR_OBJECT                = 7;
        public static final int ERROR_JOB_FAILED            = 8;
        public static final int ERROR_DOCUMENT_FORMAT       = 9;
        public static final int ERROR_UNAUTHORIZED          = 10;

        public static String getText(int value){
            // This uses the same scheme as PRINT_FORMAT. Codes 0 to 10 index their own text, and
            // 11 or more, or a negative value, falls through to the trailing "N/A". A new code
            // must be added just before that entry.
            return (value < 0 || value >= prettyText.length - 1)
            ? prettyText[prettyText.length - 1]
            : prettyText[value];
        }

        private static final String prettyText[] = {
            "OK",                       //0
            "ERROR",                    //1
            "FILE ERROR",               //2
            "PERMISSION ERROR",         //3
            "MEMORY ERROR",             //4
            "SDP ERROR",                //5
            "FORBIDDEN ERROR",          //6
            "OBJECT ERROR",             //7
            "JOB FAILED ERROR",         //8
            "DOCUMENT FORMAT ERROR",    //9
            "UNAUTHORIZED ERROR",       //10
            "N/A"
        };
     }

    public static class JOB_STATE {
        public static final int UNDEFINED                 = 0;
        public static final int PRINTING                  = 1;
        public static final int WAITING                   = 2;
        public static final int STOPPED                   = 3;
        public static final int COMPLETED                 = 4;
        public static final int ABORTED                   = 5;
        public static final int CANCELLED                 = 6;
        public static final int UNKNOWN                   = 7;

        public static String getText(int value){
            // With 9 entries, UNKNOWN (7) is the highest state with its own text; 8 and above
            // return the trailing "N/A".
            return (value < 0 || value >= prettyText.length - 1)
            ? prettyText[prettyText.length - 1]
            : prettyText[value];
        }

        private static final String prettyText[] = {
            "UNDEFINED",    //PRINT_JOB_STATE_UNDEFINED
            "PRINTING",     //PRINT_JOB_STATE_PRINTING
            "WAITING",      //PRINT_JOB_STATE_WAITING
            "STOPPED",      //PRINT_JOB_STATE_STOPPED
            "COMPLETED",    //PRINT_JOB_STATE_COMPLETED
            "ABORTED",      //PRINT_JOB_STATE_ABORTED
            "CANCELLED",    //PRINT_JOB_STATE_CANCELLED
            "UNKNOWN",      //PRINT_JOB_STATE_UNKNOWN
            "N/A"
        };
     }

    public static class STATE_REASON {
        public static final int UNDEFINED                   = 0x00;
        public static final int NONE                        = 0x01;
        public static final int ATTENTION_REQUIRED          = 0x02;
        public static final int MEDIA_JAM                   = 0x03;
        public static final int PAUSED                      = 0x04;
        public static final int DOOR_OPEN                   = 0x05;
        public static final int MEDIA_LOW                   = 0x06;
        public static final int MEDIA_EMPTY                 = 0x07;
        public static final int OUTPUT_ALMOST_FULL          = 0x08;
        public static final int OUTPUT_FULL                 = 0x09;
        public static final int MARKER_L                    = 0x0A;
        public static final int MARKER_E                    = 0x0B;
        public static final int MARKER_F                    = 0x0C;

        public static String getText(int value){
            // With 14 entries, MARKER_F (0x0C = 12) is the highest reason with its own text; 13
            // and above return "N/A".
            return (value < 0 || value >= prettyText.length - 1)
            ? prettyText[prettyText.length - 1]
            : prettyText[value];
        }

        private static final String prettyText[] = {
            "UNDEFINED",                //0x00
            "NONE",                     //0x01
            "ATTENTION REQUIRED",       //0x02
            "MEDIA JAM",                //0x03
            "PAUSED",                   //0x04
            "DOOR OPEN",                //0x05
            "MEDIA LOW",                //0x06
            "MEDIA EMPTY",              //0x07
            "OUTPUT ALMOST FULL",       //0x08
            "OUTPUT FULL",              //0x09
            "MARKER L",                 //0x0A
            "MARKER E",                 //0x0B
            "MARKER F",                 //0x0C
            "N/A"
        };
     }

    public static class STATE {
        public static final int UNDEFINED           = 0x00;
        public static final int IDLE                = 0x01;
        public static final int PROCESSING          = 0x02;
        public static final int STOPPED             = 0x03;

        public static String getText(int value){
            // Values 0 to 3 have their own text; 4 and above, or negative, return "N/A".
            return (value < 0 || value >= prettyText.length - 1)
            ? prettyText[prettyText.length - 1]
            : prettyText[value];
        }

        private static final String prettyText[] = {
            "UNDEFINED",
            "IDLE",
            "PROCESSING",
            "STOPPED",
            "N/A"
        };
     }


}
