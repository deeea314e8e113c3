/*
 * Runs a Binder print service that passes client requests to native Bluetooth printer functions
 * and relays native events back to clients. The service passes itself to a
 * BluetoothPrinterEventLoop, which delivers native events through the
 * IBluetoothPrinterServiceCallback methods. print builds a job through PrintManager, adds it to
 * the history and starts it at once in executePrint. executePrint makes the job current, so later
 * per-job events go to that job's task callback, tagged with its id, and update the job's fields.
 * Capability and authorization events are broadcast to every registered client callback instead.
 * PRINT_LOCK is the monitor on which the end of a job and abort wake the optional PrintWorker.
 */
package com.elberen.bt.service.bpp;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.IBtService;
import com.elberen.bt.service.framework.IServiceStateListener;

public class BluetoothPrinterService extends IBluetoothPrinterService.Stub implements IBtService, IBluetoothPrinterServiceCallback{
	
	private static final String TAG = "BluetoothPrinterService";

	/**
	 * While this is false, start and stop never create or stop the PrintWorker thread, and print
	 * runs each job immediately instead of queueing it.
	 */
	private static final boolean USE_PRINT_QUEUE = false;
	
	/**
	 * Distinct bits passed as the service argument and logged in hex, so they can be combined,
	 * e.g. 0x1000 | 0x2000 = 0x3000.
	 */
	public static final int PR_OPP_SERVICE_MASK = 0x80;	
	public static final int PR_BPP_SERVICE_MASK = 0x1000;	
	public static final int PR_BIP_SERVICE_MASK = 0x2000;	

	/**
	 * Upper bound on each PrintWorker wait, so the idle check in getCurrentJobStatus runs at least
	 * every 5 s even if nothing calls notify.
	 */
	private static final int WAIT_TIME_PENDING_MS = 5000;	
	/**
	 * A running job whose last status update is more than 30000 ms old is reported by
	 * getCurrentJobStatus as -100.
	 */
	private static final int MAX_PRINT_TIMEOUT_MS = 30000;	

	/**
	 * Task callback of the job last started by executePrint; per-job events go only to this
	 * callback, never to mPrinterCallbacks.
	 */
	IBluetoothPrinterTaskCallback mCb;

	
	/**
	 * Clients registered for events that are not tied to a task; each broadcast must pair
	 * beginBroadcast with finishBroadcast.
	 */
	final RemoteCallbackList<IBluetoothPrinterCallback> mPrinterCallbacks = new RemoteCallbackList<IBluetoothPrinterCallback>();

	
	Context mContext;
	
	
	/**
	 * Monitor shared by the event handlers, abort and PrintWorker: a handler that ends the current
	 * job calls notifyAll on it so a waiting worker re-reads the status.
	 */
	public String PRINT_LOCK = "";
	PrintWorker mPrintWorker = new PrintWorker();

	
	private native void Native_InitBluetoothPrinter();
	
	private native void Native_BluetoothPrinterEnable();
	
	private native void Native_BluetoothPrinterDisable();
	
	private native void Native_BluetoothPrinterAbort();
	
	private native void Native_BluetoothPrinterCancelBppStatus();

	
	private native void Native_BluetoothPrinterGetCapabilities(String bdBdaddr, int service);
	
	private native void Native_BluetoothPrinterPrint(String bdBdaddr, int service,
			int FileFormat, String Filename, String RefObject, int InputTemplate,
			Object BipParams, Object BppParams);

	private native void Native_BluetoothPrinterObexAuthenticationResponse(String password, String userId) ;
	private native void Native_BluetoothPrinterPartialImageResponse(String partialImageFile) ;
	private native void Native_BluetoothPrinterRefObjectResponse(String refObjectFile);

	
	BluetoothPrinterEventLoop mThread;
	
	protected boolean mIsStarted = false;
	
	protected IServiceStateListener mListener;
	
	
	/**
	 * Set together with mCb and mCurrentJobId in executePrint and replaced only when the next job
	 * starts.
	 */
	PrintJob mCurrentJob;
	
	long mCurrentJobId;
	
	Thread mPrintThread;
	
	
	/**
	 * Runs native initialization once per instance; native events start arriving only after start
	 * creates the event loop.
	 */
	public BluetoothPrinterService(Context context, boolean bCreate) {
		Log.d(TAG, "Initialize Bluetooth Printer Service");
		mContext = context;
		Native_InitBluetoothPrinter();
	}
	
	
	@Override
	public synchronized void start() {
		if(mIsStarted){
			Log.d(TAG, "start() called. Bpp Service already enabled. Returning...");
			return;
		}
		
		Log.d(TAG, "Enabling Bpp Service...");
		
		if(mThread == null){
			Log.d(TAG, "Starting BluetoothPrinterEventLoop...");
			mThread = new BluetoothPrinterEventLoop(mContext, this);
			mThread.start();
		}
		
		if(USE_PRINT_QUEUE){
			startPrintQueue();
		}
		mIsStarted = true;
		onStateChangeEvent(true);
	}
	
	@Override
	public synchronized void stop() {
		if(!mIsStarted){
			Log.d(TAG, "disable() called. Bpp Service already disabled. Returning...");
			return;
		}
		
		Log.d(TAG, "Disabling Bpp Service...");
		
		if(USE_PRINT_QUEUE){
			stopPrintQueue();
		}
		
		if(mThread != null){
			
			Log.d(TAG, "Stopping BluetoothPrinterEventLoop...");
			mThread.interrupt();
			mThread = null;
		}
		mIsStarted = false;
		onStateChangeEvent(true);
	}

	@Override
	public void init() {
	}

	@Override
	public void finish() {
	}

	@Override
	public String getName() {
		return "bluetooth_bpp_service";
	}
	
	@Override
	public boolean registerClientCallback(IBluetoothPrinterCallback cb)
			throws RemoteException {
		
		Log.d(TAG, "Register Printer Callbacks");
		return mPrinterCallbacks.register(cb);
	}

	@Override
	public boolean unregisterClientCallback(IBluetoothPrinterCallback cb)
			throws RemoteException {
		
		Log.d(TAG, "Unregister Printer Callbacks");
		return mPrinterCallbacks.unregister(cb);
	}
	
	/**
	 * Native errors are caught and printed, so getCapabilities and executePrint go on to their
	 * native request even if enabling fails.
	 */
	public synchronized void enable() throws RemoteException {
		try{
			Native_BluetoothPrinterEnable();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void disable() throws RemoteException {
		try{
			Native_BluetoothPrinterDisable();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void getCapabilities(String bluetoothAddress, int printerServiceMask) throws RemoteException {
		
		try {
			Log.d(TAG, "GetCapabilities(" + bluetoothAddress + ", 0x"
					+ Integer.toHexString(printerServiceMask) + ")");
			enable();
			Native_BluetoothPrinterGetCapabilities(bluetoothAddress,
					printerServiceMask);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public long print(String bluetoothAddress, int printerServiceMask, int fileFormat,
			String header, String refObject, int template, BipParameters bipParams,
			BppParameters bppParams, BppObjectResolver objectResolver, IBluetoothPrinterTaskCallback cb) throws RemoteException {
		
		Log.d(TAG, "print");
		
		PrintJob job = PrintManager.createJob(bluetoothAddress, printerServiceMask, fileFormat,
				header, refObject, template, bipParams, bppParams, objectResolver, cb);

		Log.d(TAG,
				"Printing Immediately (" + job.mJobId + ","
						+ job.mBluetoothAddress + ", 0x"
						+ Integer.toHexString(job.mServiceMask) + ","
						+ job.mFileFormat + "," + job.mHeader
						 + "," + job.mName + "," + job.mHandle 
						 + "," + job.mBipParams + "," + job.mBppParams
						+ ")");
		PrintManager.addJobHistory(job);
		return executePrint(job);
		
	}
	
	/**
	 * The current job fields are set before the native call, so events raised during or after it
	 * are tagged with this job. The id is returned even when the native call throws.
	 */
	private long executePrint(PrintJob job) {
		try{
			job.setStartState();
			mCurrentJob = job;
			mCb = job.mCb;
			mCurrentJobId = job.mJobId;
			
			Log.d(TAG,
					"executePrint(" + job.mJobId + ","
							+ job.mBluetoothAddress + ", 0x"
							+ Integer.toHexString(job.mServiceMask) + ","
							+ job.mFileFormat + "," + job.mHeader
							+ "," + job.mName + "," + job.mHandle
							+ "," + job.mBipParams 
							 + "," + job.mBppParams 
							+ ")");
			enable();
			Native_BluetoothPrinterPrint(job.mBluetoothAddress,
					job.mServiceMask, job.mFileFormat, job.mHeader, job.mName,
					job.mHandle, job.mBipParams, job.mBppParams);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return job.mJobId;
	}
	
	
	@Override
	public void abort() throws RemoteException {
		
		Log.d(TAG, "abort");
		
		try{
			Native_BluetoothPrinterAbort();
			// 4: aborted
			mCurrentJob.mPrintState = 4;
			synchronized (PRINT_LOCK) {
				PRINT_LOCK.notifyAll();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	@Override
	public void obexAuthenticationResponse(String password, String userId)
			throws RemoteException {
		
		Log.d(TAG, "obexAuthenticationResponse(" + userId + ")");
		
		try{
			Native_BluetoothPrinterObexAuthenticationResponse(password, userId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void cancelAll() throws RemoteException {
		
		Log.d(TAG, "cancelAll");
		
	}
	@Override
	public void cancelBppStatus() throws RemoteException {
		Log.d(TAG, "cancelBppStatus");
		try{
			Native_BluetoothPrinterCancelBppStatus();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void cancelTask(int handle) throws RemoteException {
		
		Log.d(TAG, "cancelTask");
		
	}
	@Override
	public void partialImageResponse(String imagePath) throws RemoteException {
		
		Log.d(TAG, "partialImageResponse(" + imagePath + ")");
		
		try{
			Native_BluetoothPrinterPartialImageResponse(imagePath);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void refObjectResponse(String refObjectPath) throws RemoteException {
		
		Log.d(TAG, "refObjectResponse(" + refObjectPath + ")");
		
		try{
			Native_BluetoothPrinterRefObjectResponse(refObjectPath);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAuthorizeEvent(int realmIndex, int realmLength,
			int realmCharSet, boolean required) {
		
		Log.d(TAG, "onAuthorizeEvent(" + realmIndex + ", " + realmLength + ", "
				+ realmCharSet + ", " + (required?"TRUE":"FALSE") + ")");
		
		int N = mPrinterCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mPrinterCallbacks.getBroadcastItem(i).onAuthorizePrinter(
						realmIndex, realmLength, realmCharSet, required);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mPrinterCallbacks.finishBroadcast();

		if(mCurrentJob!=null)
			mCurrentJob.refreshLastUpdateTime();
	}
	@Override
	public void onBppDocCompleteEvent(int status) {
		
		Log.d(TAG, "onBppDocCompleteEvent(" + status + ")");
		
		if(mCb!=null){
			try {
				mCb.onPrinterBppDocComplete(mCurrentJobId, status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		try {
			Native_BluetoothPrinterCancelBppStatus(); 
		} catch (Throwable t) {
			Log.e(TAG,
					"Unable to cancel job status reporting", t);
		}
		
		synchronized (PRINT_LOCK) {
			if (mCurrentJob != null) {
				mCurrentJob.mPrinterStatus = status;
				if (mCurrentJob.mPrintState == 3) {
					mCurrentJob.refreshLastUpdateTime();
				} else {
					mCurrentJob.setEndState(); 
					PRINT_LOCK.notifyAll();
				}
			}
		}
	}
	@Override
	public void onCloseEvent(int status) {
		
		Log.d(TAG, "onCloseEvent(" + status + ").");
		
		if(mCb!=null){
			try {
				mCb.onPrinterTaskClosed(mCurrentJobId, status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		synchronized (PRINT_LOCK) {
			if (mCurrentJob != null) {
				mCurrentJob.mPrinterStatus = status;
				if (mCurrentJob.mPrintState != 3) {
					mCurrentJob.setEndState();
					
					PRINT_LOCK.notifyAll();
				} else {
					mCurrentJob.refreshLastUpdateTime();
				}
			}
		}
	}
	@Override
	public void onEnableEvent() {
		
		Log.d(TAG, "onEnableEvent");
		
	}
	@Override
	public void onGetCapabilitiesEvent(int services, int bppFeatures,
			int oppFeatures, int bipFeatures, BipCapabilities bipCapabilities,
			BppAttributes bppAttributes) {
		Log.d(TAG, "*** Printer Capabilities ***");
		Log.d(TAG, "Printer Services: 0x" + Integer.toHexString(services));
		Log.d(TAG, "OPP Features: 0x" + Integer.toHexString(oppFeatures));
		Log.d(TAG, "BIP Features: 0x" + Integer.toHexString(bipFeatures));
		Log.d(TAG, "BPP Features: 0x" + Integer.toHexString(bppFeatures));
		
		int N = mPrinterCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mPrinterCallbacks.getBroadcastItem(i).onGetPrinterCapabilities(
						services, bppFeatures, oppFeatures, bipFeatures,
						bipCapabilities, bppAttributes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mPrinterCallbacks.finishBroadcast();
	}
	@Override
	public void onGetObjectEvent(String refObjectFile) {
		Log.d(TAG, "onGetObjectEvent(" + refObjectFile + ")");
		
		String mappedPath = null;
		if (mCurrentJob == null) {
			Log.e(TAG, "onGetObjectEvent: mCurrentJob is NULL");
		} else {
			BppObjectResolver bppobjectResolver = mCurrentJob.mObjectResolver;
			if (bppobjectResolver != null) {
				mappedPath = bppobjectResolver.getMappedPath(refObjectFile);
			}

			if (mappedPath != null) {
				Log.v(TAG, "onGetObjectEvent: BppObjectResolver provided file path "
						+ mappedPath + ". Calling Native_BluetoothPrinterRefObjectResponse");
				Native_BluetoothPrinterRefObjectResponse(mappedPath);
			}

			if (mCb != null) {
				try {
					mCb.onPrinterGetObject(mCurrentJobId, refObjectFile);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			if (mCurrentJob != null) {
				mCurrentJob.refreshLastUpdateTime();
			}
		}
		
		
	}
	@Override
	public void onJobStatusEvent(JobStatus jobStatus) {
		
		Log.d(TAG, "onJobStatusEvent");
		
		if(mCb!=null){
			try {
				mCb.onPrinterJobStatus(mCurrentJobId, jobStatus);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		if (mCurrentJob != null) {
			mCurrentJob.mJobStatus = jobStatus;
			mCurrentJob.refreshLastUpdateTime();
		}
	}
	@Override
	public void onOpenEvent(int status) {
		
		Log.d(TAG, "onOpenEvent(" + status + ").");
		
		if(mCb!=null){
			try {
				mCb.onPrinterTaskOpen(mCurrentJobId, status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onPartialImageEvent(String imagePath) {
		
		Log.d(TAG, "onPartialImageEvent(" + imagePath + ")");
		
		if(mCb!=null){
			try {
				mCb.onPrinterPartialImage(mCurrentJobId, imagePath);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onProgressEvent(int totalSize, int done) {
		
		Log.d(TAG, "onProgressEvent(" + done + " of " + totalSize );
		
		if(mCb!=null){
			try {
				mCb.onPrinterProgress(mCurrentJobId, totalSize, done);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mCurrentJob != null) {
			mCurrentJob.mTotalBytes = totalSize;
			mCurrentJob.mProcessedBytes = done;
			mCurrentJob.refreshLastUpdateTime();
		}
	}
	@Override
	public void onThumbnailEvent() {
		
		Log.d(TAG, "onThumbnailEvent");
		
		if(mCb!=null){
			try {
				mCb.onPrinterThumbnail(mCurrentJobId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Queue consumer used only when USE_PRINT_QUEUE is true. Each pass first waits on
	 * PrintManager.class for a queued job, then waits on PRINT_LOCK until the current job
	 * finishes, aborts or stalls, and then starts the new job.
	 */
	class PrintWorker implements Runnable{
		boolean mInterrupt;
		
		public PrintWorker() {
		}
		
		public void reset() {
			mInterrupt = false;
		}
		
		/**
		 * Notifies both monitors because the worker may be waiting on either one; setting the flag
		 * first makes the woken loop exit.
		 */
		public void interrupt() {
			mInterrupt = true;
			synchronized (PrintManager.class) {
				PrintManager.class.notifyAll();
			}
			synchronized (PRINT_LOCK) {
				PRINT_LOCK.notifyAll();
			}
		}

		
		@Override
		public void run() {
			PrintJob job = null;
			while(!mInterrupt){
				
				Log.v(TAG, "PrintWorker thread...Checking for print jobs in queue");
				synchronized (PrintManager.class) {
					while( !mInterrupt ){
						
						job = PrintManager.dequeueJob();
						if(job==null){
							
							Log.v(TAG, "PrintWorker: No print jobs queued. Waiting...");
							try{
								PrintManager.class.wait();	
							}catch(Exception e){
								
							}
						}else{
							
							break;
						}
					}
				}
				
				
				if(mInterrupt){
					Log.v(TAG, "PrintWorker: Leaving thread loop!!!");
					break;
				}

				Log.v(TAG, "PrintWorker:Job found. Checking for running print job");
				
				int status;
				synchronized (PRINT_LOCK) {
					// Loops until the status is 3, 4 or -100 or the worker is interrupted; each
					// wake re-reads the status, and the timed wait lets a stalled job reach -100
					// without any notify.
					status = getCurrentJobStatus();
					// -100: current job stopped responding
					while( !mInterrupt && status != 3
							&& status != 4
							&& status != -100 ){
						
						try{
							// Elapsed time is only computed when INFO logging is enabled for this
							// tag.
							if (Log.isLoggable("BluetoothPrinterService", Log.INFO)) {
								PrintJob currentJob = BluetoothPrinterService.this.mCurrentJob;
								if(currentJob!=null) {
									long currentJobId = currentJob.mJobId;
									long startTime = currentJob.mStartTime;
									long timeRunning = (System.currentTimeMillis() - startTime)/1000;
									Log.v(TAG, "PrintWorker:Current job  '" +currentJobId+"' running for " + timeRunning + " secs. Waiting for finish...");
								}
								else {
									Log.v(TAG, "PrintWorker:Current job running. Waiting for finish...");
								}
									
							}
							BluetoothPrinterService.this.PRINT_LOCK.wait(WAIT_TIME_PENDING_MS);
							
							status = getCurrentJobStatus();
						}catch(Exception e){
							
						}
					}
				}
				
				
				if(mInterrupt){
					Log.v(TAG, "PrintWorker:INTERRUPTED. EXITTING!!!");
					break;
				}

				
				// A stalled job is aborted before the new job replaces it as current.
				if(status == -100){

					Log.v(TAG, "PrintWorker: current job not responding...Cancelling request...");
					try {
						abort();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				Log.v(TAG, "PrintWorker: Executing print job " + job.mJobId);
				executePrint(job);
			}
		}
		
	}
	
	/**
	 * Returns 3 when no job is current. For a job in state 3 or 4 it returns the job's printer
	 * status. Otherwise it compares the idle time with the limit: 31000 ms idle gives -100, while
	 * exactly 30000 ms returns the printer status.
	 */
	private int getCurrentJobStatus() {
		int status = 3;
		if(mCurrentJob!=null){
			if (mCurrentJob.mPrintState != 4
					&& mCurrentJob.mPrintState != 3){
				
				long currentTime = System.currentTimeMillis();
				long idle = currentTime - mCurrentJob.mLastStatusUpdateTime;
				if(idle > MAX_PRINT_TIMEOUT_MS){
					Log.d(TAG,"Print Job not responding for " + idle + "msecs!!!");
					status = -100; 
				}
				else status = mCurrentJob.mPrinterStatus;
			}else status = mCurrentJob.mPrinterStatus;
		}
		return status;
	}
	
	/**
	 * The interrupt flag is cleared before the thread starts; otherwise an earlier stopPrintQueue
	 * would end the new loop at once.
	 */
	private void startPrintQueue() {
		if(mPrintThread==null){
			mPrintWorker.reset();
			mPrintThread = new Thread(mPrintWorker, "BppPrintThread");
			mPrintThread.start();
		}
	}
	
	private void stopPrintQueue() {
		if(mPrintThread!=null){
			mPrintWorker.interrupt();
			mPrintThread = null;
		}
	}
	
	@Override
	public PrintJob getPrintJobHistory(long jobId) {
		return PrintManager.getJobHistory(jobId);
	}

	@Override
	public PrintJob[] getAllPrintJobHistory() {
		int size = PrintManager.mJobHistory.size();
		PrintJob[] jobsArray = new PrintJob[size];
		PrintManager.mJobHistory.toArray(jobsArray);
		return jobsArray;
	}
	
	@Override
	public void removePrintJobHistory(long jobId) {
		PrintManager.removeJobHistory(jobId);
	}
	
	@Override
	public void removeAllPrintJobHistory() {
		PrintManager.removeAllJobHistory();
	}
	

	@Override
	public synchronized void setStateListener(IServiceStateListener listener) {
		this.mListener = listener;
	}

	@Override
	public synchronized void removeStateListener(IServiceStateListener listener) {
		this.mListener = null;

	}

	@Override
	public synchronized void onStateChangeEvent(boolean isDone) {
		if(this.mIsStarted)
			this.mListener.onStart();
		else
			this.mListener.onStop();
		
	}

}
