package com.elberen.bt.service.mediascanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * MediaScannerEngine
 *
 * Scans received files with the media scanner and reports the resulting URIs.
 */
public class MediaScannerEngine {
    /**
     * Log tag for every message from this engine.
     */
    static final String TAG = "MediaScannerEngine";

    //Connection to MediaScanner process
    private MediaScannerConnection mScannerConnection;
    //Payloads received from OPC
    private ArrayList<String> mFilesToScan;
    //IMediaScanner callbackobject
    private IMediaScannerCallback mCallback = null;
    //List of URIs scanned by Mediascanner
    private ArrayList<Uri> mNewuris = new ArrayList<Uri>();

    //Context
    private Context mContext;
    private MediaScannerConnection.MediaScannerConnectionClient medClient;

    /**
     *
     * Constructor.
     *
     * @param context
     */
 	public MediaScannerEngine(Context context) {
 		this.mContext = context;
 		medClient = new MediaScannerConnection.MediaScannerConnectionClient(){

 	       public void onMediaScannerConnected() {
 	           //Connected to mediascanner
 	           // scan files with mediascanner.
 	           Log.v(TAG, "Connected to media scanner");
			   // mFilesToScan is non-null here, because scanFiles only connects after checking it.
			   // Each path gets its own scan, and each scan reports back through onScanCompleted.
			   for (String fileName:mFilesToScan) {
		  	        mScannerConnection.scanFile(fileName, null);
			   }
 	       }

 	       // This runs once per scanned file. mNewuris holds the URIs of the current scanFiles call.
 	       public void onScanCompleted(String path, Uri uri) {
 	           //Scan complete. Provide URI of scanned file path
 	           mNewuris.add(uri);
 	           if (mNewuris.size() < mFilesToScan.size()) {
 	               return;
 	           }
 	           //If the caller is interested in the result.
 	           //Return the URIs list of the scanned files.
 	           if(mCallback != null){
 	               mCallback.onResultsAvailable(mFilesToScan, mNewuris);
 	           }
 	           mScannerConnection.disconnect();
 	           Log.v(TAG, "Disconnected from media scanner");
 	       }
 	   };
 	}

	/**
	 *
 	 * API to scan files.
	 *
	 * @param fileNames
	 * @param callbackObj
	 */
	public void scanFiles(ArrayList<String> fileNames,
								IMediaScannerCallback callbackObj) {
		this.mFilesToScan = fileNames;
		this.mCallback = callbackObj;
		this.mNewuris = new ArrayList<Uri>();

		// A null file list or null context does nothing, and the callback is never called.
		if (mFilesToScan != null) {
			if (mContext != null) {
				// A new connection is made on each call, but every connection shares medClient and
				// the fields set above.
				mScannerConnection = new MediaScannerConnection(mContext,medClient);
				mScannerConnection.connect();
			}
		}
	}
}
