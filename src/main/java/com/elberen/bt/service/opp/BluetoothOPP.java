/*
 * Bridges an application to a remote Object Push service: requests such as pushObject, grantAccess
 * or setExchangeFolder are forwarded to IOppService, and the service's events come back through
 * the IOppCallback stub, which passes each one to the single IOppEventHandler set by
 * registerEventHandler. The stub is registered in both constructors and removed by
 * unregisterEventHandler or finish; events that arrive while no handler is set are dropped. Remote
 * failures are printed and swallowed, so callers never see them. Besides the remote calls, it
 * deletes and merges vCard files on local storage, merging through a shell.
 */
package com.elberen.bt.service.opp;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BluetoothOPP extends BaseProxy {
    private static final String TAG = "BluetoothOPP";

    private static final boolean DEBUG = false;
    private static final int TIMEOUT_OCCURRED = 1;

    /**
     * Remote service binder given at construction; every outgoing call and the callback
     * registration go through it, and none of the shown methods replace it.
     */
    private IOppService mOppService;

    /**
     * The one application handler the callback stub forwards to; null means events are discarded,
     * and registerEventHandler replaces it rather than adding another.
     */
    private IOppEventHandler mOppEventHandler = null;

    public BluetoothOPP (Context ctx, IOppService service,
                            ServiceConnection connection) {
        // The callback stub already exists here, because field initializers run before the
        // constructor body, so registerCallback never receives null; a RemoteException is only
        // printed, leaving the proxy without events.
        super (ctx, connection);
        mOppService = service;

        try {
           mOppService.registerCallback(mCallback);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This constructor calls BaseProxy's no-argument constructor, so no context or connection is
     * passed up; callback registration works as in the other constructor.
     */
    public BluetoothOPP (IOppService service) {
        Log.v(TAG, "OppProxy Constructor");
        mOppService = service;

        try {
           mOppService.registerCallback(mCallback);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * IOppCallback - callback handlers for OPP Client and Server events
     */
    IOppCallback mCallback = new IOppCallback.Stub() {

        // Each handler method reads mOppEventHandler at call time and forwards its arguments
        // unchanged; synchronized locks the stub object, so its events run one at a time, but it
        // is not the BluetoothOPP monitor that finish holds.
        public synchronized void onOpcEnable() {

            if (mOppEventHandler != null) {
                mOppEventHandler.onOpcEnable();
            }
        }

        public synchronized void onOpcOpen() {

            if (mOppEventHandler != null) {
                mOppEventHandler.onOpcOpen();
            }
        }
        public synchronized void onOpcProgress(int bytesTransferred, int totalBytes) {
            if (mOppEventHandler != null) {
                mOppEventHandler.onOpcProgress(bytesTransferred, totalBytes);
            }
        }
        public synchronized void onOpcObjectReceived(int status, String object_name) {
            if (mOppEventHandler != null) {
                mOppEventHandler.onOpcObjectReceived(status, object_name);
            }
        }

        public synchronized void onOpcObjectPushed(int status, String object_name) {
            Log.v(TAG, "onOpcObjectPushed()");

            if (mOppEventHandler != null) {
                Log.v(TAG, "onOpcObjectPushed ... ()");
                mOppEventHandler.onOpcObjectPushed(status, object_name);
            }
        }

        public synchronized void onOpcClose(int reason) {
            if (mOppEventHandler != null) {
                mOppEventHandler.onOpcClose(reason);
            }

        }

        public synchronized void onOpsProgress(int bytesTransferred, int totalBytes) {
            if (mOppEventHandler != null) {
                mOppEventHandler.onOpsProgress(bytesTransferred, totalBytes);
            }
        }

        public synchronized void onOpsObjectReceived(int format, String object_name) {
            if (mOppEventHandler != null) {
                mOppEventHandler.onOpsObjectReceived(format, object_name);
            }
        }

        public synchronized void onOpsOpen() {
            if (mOppEventHandler != null) {
                mOppEventHandler.onOpsOpen();
            }
        }

        public synchronized void onOpsAccessRequest(String device, String bdAddr, int upload, int type,
                                       String object_name, int object_size) {

            if (mOppEventHandler != null) {
                mOppEventHandler.onOpsAccessRequest(device, bdAddr, upload, type, object_name,
                                                    object_size);
            }

        }

        public synchronized void onOpsClose() {
            Log.v(TAG, "onOpsClose()");

            if (mOppEventHandler != null) {
                Log.v(TAG, "onOpsClose ... ()");
                mOppEventHandler.onOpsClose();
            }
        }

        public synchronized void onOpCreateVcard(int status, String gen_vcard_name) {

            if (mOppEventHandler != null) {
                Log.d(TAG, "onOpCreateVcard (" + status + ":" + gen_vcard_name + ")");
                mOppEventHandler.onOpCreateVcard(status, gen_vcard_name);
            }
        }

        public synchronized void onOpOwnerVcardNotSet(String vcard_filepath) {
            if (mOppEventHandler != null) {
                Log.d(TAG, "onOpOwnerVcardNotSet (" + vcard_filepath+ ")");
                mOppEventHandler.onOpOwnerVcardNotSet(vcard_filepath);
            }
        }

        public synchronized void onOpStoreVcard(int status, String file_path,  String contact_name, int store_id) {
            if (mOppEventHandler != null) {
                Log.d(TAG, "onOpStoreVcard (" + status + ":" + file_path + ":" + contact_name+":"+store_id+")");
                mOppEventHandler.onOpStoreVcard(status, file_path, contact_name, store_id);
            }

        }

    };

    @Override
    public boolean requiresAccessProcessing() {
        return true;
    }

    @Override
    public void setAccess(int operation, boolean access, Object objectName) {
        // Maps the boolean onto grantAccess's codes: true becomes 0 (allow), false becomes 1
        // (reject); objectName must be a String or null, otherwise the cast throws
        // ClassCastException.
        grantAccess(operation, (access) ? 0 : 1, (String) objectName);
    }

    public void registerEventHandler(IOppEventHandler eventHandler) {
        Log.v(TAG, "registerEventHandler()");
        // Replaces any earlier handler, so only the latest one receives events.
        mOppEventHandler = eventHandler;
    }

    public void unregisterEventHandler() {
        Log.v(TAG, "unregisterEventHandler()");
        // Besides clearing the handler, this removes the stub from the service, and nothing shown
        // registers it again, so a later registerEventHandler alone does not bring events back;
        // mCallback stays set, so finish will try to unregister it once more.
        mOppEventHandler = null;

        try {
            mOppService.unregisterCallback(mCallback);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableOpcSession() {
        try {
            // As in every remote call below, a RemoteException is printed and swallowed; the
            // method returns normally and the caller cannot tell that the request failed.
            mOppService.enableOpcSession();
        }catch(RemoteException e)
        {
             e.printStackTrace();
        }

    }

    public void closeOpcSession() {
        try {
            mOppService.closeOpcSession();
        }catch(RemoteException e)
        {
             e.printStackTrace();
        }
    }

    public void closeOpsSession() {
        try {
            mOppService.closeOpsSession();
        }catch(RemoteException e)
        {
             e.printStackTrace();
        }
    }

    public void pushObject(String peerBDAddress, String filePathName) {
        // The address and path are concatenated with no separator in the log text.
        Log.i(TAG, "Call pushObject(" + peerBDAddress + filePathName + ")");

            try {
                mOppService.pushObject(peerBDAddress, filePathName);
            }catch(RemoteException e)
            {
                     e.printStackTrace();
            }
    }

    public void createVcard(String vcardUri, String filePathName) {
        Log.i(TAG, "Call createVcard(" + vcardUri + "," + filePathName + ")");
        try {
                mOppService.createVcard(vcardUri, filePathName);
            }catch(RemoteException e)
            {
                     e.printStackTrace();
            }
    }
    
  //Store the vcard in filePath into the contact store
  public void storeVcard(String filePath, int duplicateAction) {
      Log.i(TAG, "Call storeVcard(" + filePath + "," + duplicateAction+ ")");
          try {
              Log.v(TAG, "storeVcard(" + filePath + "," + duplicateAction+ ")");

              // A new VCardUtil is made per call and given the context and the current handler,
              // which may be null; any Exception from storing is printed and dropped.
              VCardUtil vCardUtil = new VCardUtil();
              vCardUtil.storeVCard(mContext, mOppEventHandler, filePath, duplicateAction);
          } catch (Exception e) {
              e.printStackTrace();
          }
  } 

    /**
     *  A response to an access request.
     * @param accessType 0 to allow, 1 to reject
     */
    public void grantAccess(int operation, int accessType, String fileObject) {
        Log.i(TAG, "Call grantAccess(" + operation +  ":" + accessType + ":" + fileObject + ")");
            try {

                // accessType 0 allows and 1 rejects, the same codes setAccess produces.
                mOppService.grantAccess(operation, accessType, fileObject);

            }catch(RemoteException e)
            {
                     e.printStackTrace();
            }
    }


    public void setOwnerVcard(String ownerVcardFilepath) {
        Log.i(TAG, "Call setOwnerVcard(" + ownerVcardFilepath + ")");

        try {
            mOppService.setOwnerVcard(ownerVcardFilepath);
        }catch(RemoteException e)
        {
                 e.printStackTrace();
        }

    }

	   public void setExchangeFolder(String exchangeFolderPath ) {
	        Log.i(TAG, "Call setExchangeFolder(" + exchangeFolderPath + ")");
	      try {
	          mOppService.setExchangeFolder(exchangeFolderPath);

	      }catch(RemoteException e)
	      {
	               e.printStackTrace();
	      }

	    }
    
    public void pullVcard(String bdAddr) {
        try {
            mOppService.pullVcard(bdAddr);
        }catch(RemoteException e)
        {
                 e.printStackTrace();
        }
    }
    
    public void exchangeVcard(String bdAddr) {
        try {
            mOppService.exchangeVcard(bdAddr);
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void finalize() {

        //Allow BaseProxy to finish
        super.finalize();
    }

    /***
     *  Utility function to delete created Vcard object
     * @return true if the file was deleted
     */
    public boolean deleteVcard(String fileName) {
    	boolean rval = false;
    	// Only the ending is checked, so "card.vcf" and also "cardvcf" pass; anything else returns
    	// false without touching storage. A null name throws from endsWith, outside the try.
    	if (! fileName.endsWith("vcf")) {
    		Log.i(TAG, "No Vcard(" + fileName + ")");
    	} else {
    		Log.i(TAG, "deleteVcard(" + fileName + ")");
    		try{
    		File fVcard =new File(fileName);
    		if(!(fVcard.exists())){
    			Log.d(TAG, "Vcard not present: " + fileName);
    		}
    		
    		// Deletion is attempted even when the file is missing; File.delete then returns false,
    		// so rval reports whether something was actually removed.
    		rval = fVcard.delete();
    		if(rval == true){
    			Log.d(TAG, "Vcard Deleted :" + fileName);
    		}
    		else{
    			Log.d(TAG, "Failed to delete " + fileName);
    		}
    		}
    		catch(Exception e) {
    			Log.e(TAG, "Unable to delete Vcard :" + fileName+ "Due to" + e.getMessage());
    		}
    		
    	}
    	return rval;
    }

    @Override
    public synchronized void finish() {

        // The handler is dropped first so no event is forwarded during teardown.
        if (mOppEventHandler != null) {
            mOppEventHandler = null;
        }
        // Every Throwable from unregistering is caught so super.finish always runs; mCallback is
        // then nulled, so a second finish skips unregistering.
        if (mCallback != null && mOppService != null) {
            try {
                mOppService.unregisterCallback(mCallback);
            } catch (Throwable t) {
                Log.e(TAG, "Unable to unregister callback", t);
            }

            mCallback = null;
        }
        super.finish();
    }

    /**
     * deleteMergedVcards
     *
     * Delete vcards with file prefix specified by filePathNamePrefix
     *
     * @param filePathNamePrefix
     * @return boolean value indicating the result
     */
    public boolean deleteMergedVcards(String filePathNamePrefix) {
        boolean result = false;
        try {
            File fPrefix = new File(filePathNamePrefix);
            File parentDir = fPrefix.getParentFile();
            // The prefix is passed as $1 rather than joined into the command text. The extra "sh"
            // fills $0. $1 is unquoted, so the shell expands wildcards. For example, "/d/vc*.vcf"
            // removes every match in /d; IFS is empty, so a space in the path does not split it.
            // The working directory is the prefix's parent, or the current one if it has none.
            String rmCmd = "IFS=; rm $1"; 
            String[] rmCmdArg = {"sh", "-c", rmCmd, "sh", filePathNamePrefix};
            // A null environment array makes the child inherit this process's environment.
            Process p = Runtime.getRuntime().exec(rmCmdArg, null, parentDir);
            InputStream is=null;
            try {
                is = p.getErrorStream();
                // read blocks until the shell writes to stderr or closes it; -1 (nothing written)
                // counts as success, and a first byte above zero counts as an rm error. The exit
                // code is never consulted.
                if (is.read() > 0) {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (is != null)
                        is.close();
                }catch (Exception e) {
                }
            }
            // The process is destroyed after the stderr check; if exec itself throws, the outer
            // catch leaves result false.
            p.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;    
    }

    /**
     * mergeVcards
     *
     * Merge vcards specified by filePathNamePrefix and store the merged
     * vcard into mergedVcardFilepath
     *
     * @param filePathNamePrefix
     * @return boolean value indicating the result
     */
    public boolean mergeVcards(String filePathNamePrefix, String mergedVcardFilepath) {
        boolean result = false;
        try {
            File fPrefix = new File(filePathNamePrefix);
            File parentDir = fPrefix.getParentFile();
            // $1 is unquoted, so the wildcard expands and matching files are joined in the shell's
            // sort order; IFS is empty, so a space in the path does not split it. $2 is quoted, so
            // the output path is taken literally and overwritten by ">".
            String catCmd = "IFS=; cat $1 > \"$2\""; 
            String[] catCmdArg = {"sh", "-c", catCmd, "sh", filePathNamePrefix, mergedVcardFilepath};
            Process p = Runtime.getRuntime().exec(catCmdArg, null, parentDir);
            InputStream is=null;
            try {
                is = p.getErrorStream();
                // Same test as deleteMergedVcards: empty stderr means success. For example, a
                // pattern matching nothing is passed to cat literally, cat complains on stderr and
                // the result is false, although the redirect has already created or emptied "$2".
                if (is.read() > 0) {
                    result = false;

                } else {
                    result = true;
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (is != null)
                        is.close();
                }catch (Exception e) {
                }
            }
            p.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects the stream line by line, ending every line, the last included, with "\n"; for
     * example lines "a" and "b" yield "a\nb\n". A read error stops collection and returns what was
     * gathered; the reader is not closed here.
     */
    private String getOutputResult(InputStream is) {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder b = new StringBuilder();
        String s;
        try {
            while ((s = r.readLine()) != null) {
               b.append(s);
               b.append("\n");
            }
        } catch (Exception e) {
        }
        return b.toString();
    }
}
