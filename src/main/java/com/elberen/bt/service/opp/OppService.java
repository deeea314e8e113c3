package com.elberen.bt.service.opp;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;

/**
 * The implementation of the IOppService interface for the application layer.
 */
public class OppService extends IOppService.Stub {
    private static final String TAG="OppService";

    static {
        classInitNative();
    }

    // Used by the native layer
    private int mObexServiceNativeData;

    private Context mContext;

    private boolean isFinished = false;

    private native void initializeDataNative();

    private native void cleanupDataNative();
 
    private native void enableOpcSessionNative();

    private native void closeOpcSessionNative();

    private native void closeOpsSessionNative();

    private native void pushObjectNative(String destAddr, String fileName);

    private native void pullVcardNative(String destAddr);

    private native void exchangeVcardNative(String destAddr);

    private native void grantAccessNative(int operation, int access, String destPath);

    private native void setOwnerVcardNative(String vCardFile);

    private native void setExchangeFolderNative(String exhangeFolder);

    private native void createVcardNative(String vCardUri, String filePathName);

    private native void storeVcardNative(String filePathName, int duplicateAction);

    private static native void classInitNative();

    public OppService(Context context, boolean isService) {
        mContext = context;
    }

    public void init() {
        initializeDataNative();
        isFinished = false;
    }

    public synchronized void finish(){
        if(!isFinished){
            try{
                cleanupDataNative();
            }catch(Throwable t){
                // Ignore all errors
            }
            isFinished = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        finish();
        super.finalize();
    }

    /**
     * Registers an OPP event callback with this service
     */
    public void registerCallback(IOppCallback cb) throws RemoteException {
        OppEventLoop eventLoop = BluetoothServiceManager.getOppEventLoop();
        if (eventLoop != null)
            eventLoop.registerCallback(cb);
    }

    /**
     * Unregisters an OPP event callback with this service
     */
    public void unregisterCallback(IOppCallback cb) throws RemoteException {
        OppEventLoop eventLoop = BluetoothServiceManager.getOppEventLoop();
        if (eventLoop != null)
            eventLoop.unregisterCallback(cb);
    }

    /**
     * Enables the OPP client session
     */
    public void enableOpcSession() throws RemoteException {
        try {
            Log.v(TAG, "enableOpcSession");
            enableOpcSessionNative();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the OPP service client session with the remote OPS device
     */
    public void closeOpcSession() throws RemoteException {
        try {
            Log.v(TAG, "closeOpcSession");
            closeOpcSessionNative();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the OPP service server session with the remote OPC device
     */
    public void closeOpsSession() throws RemoteException {
        try {
            Log.v(TAG,"closeOpsSession");
            closeOpsSessionNative();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the specified object to the remote OPS device.
     * @see IOppCallback#onOpcObjectPushed
     */
    public void pushObject(String peerBDAddress, String filePathName) throws RemoteException {
        try {
            Log.v(TAG,"pushObject(" + peerBDAddress + ", " + filePathName +")");

            pushObjectNative(peerBDAddress, filePathName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls the vCard from the remote OPS device.
     */
    public void pullVcard(String peerBDAddress) throws RemoteException {
        try {
            Log.v(TAG,"pullVcard(" + peerBDAddress + ")");

            pullVcardNative(peerBDAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exchanges vCards with the remote OPP server device.
     */
    public void exchangeVcard(String peerBDAddress) throws RemoteException {
        try {
            Log.v(TAG,"exchangeVcard("+ peerBDAddress + ")");

            exchangeVcardNative(peerBDAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grants OPC access to the specified object. This API is called to
     * authorize the operation requested by the remote OPC device.
     */
    public void grantAccess(int operation, int status, String filePathName)
            throws RemoteException {
        try {
            Log.v(TAG,"grantAccess("+ operation + ", " + status + ", " + filePathName + ")");

            grantAccessNative(operation, status, filePathName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the owner vCard file
     */
    public void setOwnerVcard(String fileName) throws RemoteException {
        try{
            Log.v(TAG,"setOwnerVcard("+ fileName + ")");

            setOwnerVcardNative(fileName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
     * Set consolidate folder for received folder
     */
    public void setExchangeFolder(String exhangeFolder) throws RemoteException {
        try{
            Log.v(TAG,"setExchangeFolder("+ exhangeFolder + ")");

            setExchangeFolderNative(exhangeFolder);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a vCard from the contact info record at the specified Uri.
     * @see IOppCallback#onOpCreateVcard
     */
    public void createVcard(String vCardUri, String filePathName) throws RemoteException {
        try{
            Log.v(TAG,"createVcard("+ vCardUri + "," + filePathName + ")");

            createVcardNative(vCardUri, filePathName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the vCard in the specified file into the system
     * contact info database
     * @param filePathName Path name of the vCard file
     * @param duplicateAction Action to take if the vCard exists
     * @see IOppCallback#onOpStoreVcard
     */
   public void storeVcard(String filePathName, int duplicateAction)
            throws RemoteException {
        OppEventLoop eventLoop = BluetoothServiceManager.getOppEventLoop();
        if(eventLoop == null){
            Log.e(TAG, "storeVcard: eventLoop is NULL");
            return;
        }
        Context ctx = eventLoop.getContext();
        try {
            Log.v(TAG,"storeVcard("+ filePathName + "," + duplicateAction + ")");

            VCardUtil vcard = new VCardUtil();
            vcard.storeVCard(ctx, eventLoop, filePathName, duplicateAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
