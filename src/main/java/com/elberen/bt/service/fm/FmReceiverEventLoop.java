/*
 * Connects an FM radio event source to remote clients. Each onRadio*Event method stores the
 * reported values in the static fields of FmReceiverServiceState, settles radio_state and
 * broadcasts a callback to every IFmReceiverCallback in m_callbacks. The native loop is started by
 * the constructor and by start(), and stopped by stop() and finalize(); start() and stop() also
 * switch the radio through the FmReceiverService held in mService. Most handlers first remove
 * message 1 from operationHandler, so a pending timeout is dropped once its event arrives; if the
 * timeout is handled instead, it settles radio_state itself. All state is static, so it is shared
 * process-wide with any other code that reads FmReceiverServiceState.
 */
package com.elberen.bt.service.fm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

/**
 * FM Receiver Event Loop
 *
 */
public class FmReceiverEventLoop extends BaseService {
    private static final String TAG = "FmReceiverEventLoop";
    /**
     * RemoteCallbackList keys entries by each callback's binder, so registering the same callback
     * twice keeps one entry. Each broadcast below must pair beginBroadcast with finishBroadcast,
     * because a second beginBroadcast before finishBroadcast throws IllegalStateException.
     */
    private final RemoteCallbackList<IFmReceiverCallback> m_callbacks = new RemoteCallbackList<IFmReceiverCallback>();
    
    /**
     * Used by start() and stop() to switch the radio. setFMService can replace it. When it is
     * null, those methods skip the radio call but still report the state change.
     */
    private FmReceiverService mService = null;

    /**
     * The native loop is running as soon as the object exists. operationHandler is already set at
     * this point, because field initializers run before the constructor body.
     */
    public FmReceiverEventLoop(Context context, FmReceiverService service) {
        super(context);
        mService = service;

        startFM_Loop();
    }

    /**
     * Only onRadioOnEvent, onRadioOffEvent and initializeStateMachine change this flag in this
     * class.
     */
    public boolean getRadioIsOn() {
        return FmReceiverServiceState.mRadioIsOn;
    }
    
    /**
     * Register Fm Receiver Service Callback
     */
    public void registerCallback(IFmReceiverCallback cb) throws RemoteException {
        // A null callback is ignored rather than passed to the list.
        if (cb != null) {
            m_callbacks.register(cb);
        }
    }
    
    /**
     * Unregister Fm Receiver Service Callback
     */
    public synchronized void unregisterCallback(IFmReceiverCallback cb) throws RemoteException {
        if (cb != null) {
            m_callbacks.unregister(cb);
        }
    }

    /**
     * Stops the native loop when the object is garbage-collected, before the superclass finalizer
     * runs. Unlike stop(), it does not turn the radio off or report a state change.
     */
    @Override 
    protected void finalize() throws Throwable {
        stopFM_Loop();
        super.finalize();
    }
    
    /**
     * The loop is restarted before the service is asked to power the radio. The radio is powered
     * with the function mask kept in the shared state. Only then is onStateChangeEvent(true)
     * called.
     */
    @Override
    public synchronized void start() {
        Log.v(TAG, "start");
        // Start the event loop and turn the radio back on
        startFM_Loop();
        if (mService != null) {
            mService.turnOnRadio(FmReceiverServiceState.mFuncMask);
        }
        onStateChangeEvent(true);
    }

    /**
     * The loop is stopped before turnOffRadio is called. This method changes neither mRadioIsOn
     * nor radio_state, so those keep their last values here.
     */
    @Override
    public synchronized void stop() {
        Log.v(TAG, "stop");
        // Stop the event loop and turn the radio off
        stopFM_Loop();
        if (mService != null) {
            mService.turnOffRadio();
        }

        onStateChangeEvent(false);
    }

    public void startFM_Loop() {
        Log.d(TAG, "startFM_Loop()");
        initLoopNative();
    }

    public void stopFM_Loop() {
        Log.d(TAG, "stopFM_Loop()");
        cleanupLoopNative();
    }

    @Override
    public String getName() {
        Log.v(TAG, "getName");
        return "bluetooth_fm_receiver_service";
    }

    // static initialization
    static {
        // Runs once when the class is loaded, before any constructor, so the native class setup is
        // done before initLoopNative can run.
        classFmInitNative();
    }
    
    /**
     * Resets the shared fields to their defaults and is called only from the timeout path when
     * arg1 is 5. mFuncMask and radio_op_state are not among the fields reset here.
     */
    private void initializeStateMachine() {
    	
    	FmReceiverServiceState.radio_state = 0;
        FmReceiverServiceState.mFreq = 0;
        FmReceiverServiceState.mRssi = 127;
        FmReceiverServiceState.mRadioIsOn = false;
        FmReceiverServiceState.mRdsProgramType = 0;
        FmReceiverServiceState.mRdsProgramService = "";
        FmReceiverServiceState.mRdsRadioText = "";
        FmReceiverServiceState.mRdsProgramTypeName = "";
        FmReceiverServiceState.mIsMute = false;
        FmReceiverServiceState.mSeekSuccess = false;
        FmReceiverServiceState.mRdsOn = false;
        FmReceiverServiceState.mAfOn = false;
        FmReceiverServiceState.mRdsType = 0;
        FmReceiverServiceState.mAlternateFreqHopThreshold = 0;
        FmReceiverServiceState.mAudioMode = 0;
        FmReceiverServiceState.mAudioPath = 1;
        FmReceiverServiceState.mWorldRegion = 0;
        FmReceiverServiceState.mStepSize = 0;
        FmReceiverServiceState.mLiveAudioQuality = false;
        FmReceiverServiceState.mEstimatedNoiseFloorLevel = 1;
        FmReceiverServiceState.mSignalPollInterval = 100;
        FmReceiverServiceState.mDeemphasisTime = 64;
    }

    /**
     * Sends the full status snapshot to each client. A RemoteException from one client is printed
     * and the loop goes on to the next, so one failing client does not stop delivery to the
     * others.
     */
    private void sendStatusEventCallback(int freq, int rssi, boolean radioIsOn,  int rdsProgramType, String rdsProgramService,  String rdsRadioText,
            String rdsProgramTypeName,  boolean isMute) {
        Log.v(TAG, "sendStatusEventCallback");

        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onStatusEvent(freq, rssi, radioIsOn, rdsProgramType, rdsProgramService, rdsRadioText, rdsProgramTypeName, isMute);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();

    }
    
    /**
     * Broadcasts the stored status rather than event arguments. It is used by the on, off, mute
     * and tune handlers and by the timeout path.
     */
    public void sendStatusEventCallbackFromLocalStore () {
        Log.v(TAG, "sendStatusEventCallbackFromLocalStore");

        sendStatusEventCallback(FmReceiverServiceState.mFreq, FmReceiverServiceState.mRssi, FmReceiverServiceState.mRadioIsOn, FmReceiverServiceState.mRdsProgramType, FmReceiverServiceState.mRdsProgramService, FmReceiverServiceState.mRdsRadioText, FmReceiverServiceState.mRdsProgramTypeName, FmReceiverServiceState.mIsMute);
    }
    
    /**
     * Seek results come from the stored values, so a failed search reports the last stored
     * frequency, RSSI and success flag.
     */
    private void sendSeekCompleteEventCallbackFromLocalStore () {
        Log.v(TAG, "sendSeekCompleteEventCallbackFromLocalStore");

        sendSeekCompleteEventCallback(FmReceiverServiceState.mFreq, FmReceiverServiceState.mRssi, FmReceiverServiceState.mSeekSuccess);
    }
    
    private void sendSeekCompleteEventCallback(int freq, int rssi,  boolean seekSuccess) {
        Log.v(TAG, "sendSeekCompleteEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onSeekCompleteEvent(freq, rssi, seekSuccess);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();

    }
    
    private void sendRdsModeEventCallbackFromLocalStore () {
        Log.v(TAG, "sendRdsModeEventCallbackFromLocalStore");
        // Derives the two codes from the stored flags. AF gives 1 or 0. RDS gives 0 when off, 1
        // when on with mRdsType 0, and 2 for any other type. For example, mRdsOn true, mRdsType 1
        // and mAfOn false send (2, 0).
        int af_status = FmReceiverServiceState.mAfOn ? 1 : 0;
        int rds_status = 0;
        if (FmReceiverServiceState.mRdsOn) {
        	rds_status = (FmReceiverServiceState.mRdsType == 0) ? 1 : 2;
        	
        }
        sendRdsModeEventCallback(rds_status, af_status);

    }
    
    private void sendRdsModeEventCallback(int rdsMode,  int alternateFreqMode) {
    	Log.v(TAG, "sendRdsModeEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onRdsModeEvent(rdsMode, alternateFreqMode);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    private void sendRdsDataEventCallbackFromLocalStore() {
    	sendRdsDataEventCallback(1, 2, "TEST RDS MESSAGE");
    }
    
    private void sendRdsDataEventCallback(int rdsDataType,  int rdsDataIndex,  String rdsDataString) {
    	Log.v(TAG, "sendRdsDataEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onRdsDataEvent(rdsDataType, rdsDataIndex, rdsDataString);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    private void sendAudioModeEventCallbackFromLocalStore() {
    	Log.v(TAG, "sendAudioModeEventCallbackFromLocalStore");
    	sendAudioModeEventCallback(FmReceiverServiceState.mAudioMode);
    }
    
    private void sendAudioModeEventCallback(int audioMode) {
    	Log.v(TAG, "sendAudioModeEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onAudioModeEvent(audioMode);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    private void sendAudioPathEventCallbackFromLocalStore() {
    	Log.v(TAG, "sendAudioPathEventCallbackFromLocalStore");
    	sendAudioPathEventCallback(FmReceiverServiceState.mAudioPath);
    }
    
    private void sendAudioPathEventCallback(int audioPath) {
    	Log.v(TAG, "sendAudioPathEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onAudioPathEvent(audioPath);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    private void sendWorldRegionEventCallbackFromLocalStore() {
    	Log.v(TAG, "sendWorldRegionEventCallbackFromLocalStore");
    	sendWorldRegionEventCallback(FmReceiverServiceState.mWorldRegion);
    }
    
    private void sendWorldRegionEventCallback(int regionId) {
    	Log.v(TAG, "sendWorldRegionEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onWorldRegionEvent(regionId);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    private void sendEstimateNflEventCallbackFromLocalStore() {
    	Log.v(TAG, "sendEstimateNflEventCallbackFromLocalStore");
    	sendEstimateNflEventCallback(FmReceiverServiceState.mEstimatedNoiseFloorLevel);
    }
    
    private void sendEstimateNflEventCallback(int nfl) {
    	Log.v(TAG, "sendEstimateNflEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onEstimateNflEvent(nfl);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    private void sendLiveAudioQualityEventCallbackFromLocalStore() {
    	Log.v(TAG, "sendLiveAudioQualityEventCallbackFromLocalStore");
    	// The stored RSSI is sent as the quality value; mLiveAudioQuality itself is not sent.
    	sendLiveAudioQualityEventCallback(FmReceiverServiceState.mRssi);
    }
    
    private void sendLiveAudioQualityEventCallback(int rssi) {
    	Log.v(TAG, "sendLiveAudioQualityEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onLiveAudioQualityEvent(rssi);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
        Log.v(TAG, "radio_state = " + Integer.toString(FmReceiverServiceState.radio_state));
    }
    
    /**
     * Status and volume are passed through unchanged, since no volume is kept in the shared state.
     */
    private void sendVolumeEventCallback(int status,  int volume) {
    	Log.v(TAG, "sendVolumeEventCallback");
        // Broadcast to all clients the new value.
        final int N = m_callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                m_callbacks.getBroadcastItem(i).onVolumeEvent(status, volume);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the
                // dead object for us.
            	e.printStackTrace();
            }
        }
        m_callbacks.finishBroadcast();
    }
    
    /**
     * Rebroadcasts the stored RSSI as a live audio quality event and changes no state.
     */
    public void checkForPendingResponses() {
    	Log.v(TAG, "checkForPendingResponses");
    	sendLiveAudioQualityEventCallback(FmReceiverServiceState.mRssi);
    }

    /**
     * Status 0 marks the radio on. Any other status leaves mRadioIsOn as it was, so a failed
     * turn-on keeps the previous flag.
     */
    public void onRadioOnEvent(int status) {
        //send radio status event
    	Log.v(TAG, "onRadioOnEvent()");
    	if (status == 0) {
    		FmReceiverServiceState.mRadioIsOn = true;
    	}
        // Drops any pending timeout message, so the handler's timeout branch cannot later override
        // the state set below.
        operationHandler.removeMessages(1);
        // Only state 1 is resolved here: it becomes 2 when the flag is true and 0 otherwise. Other
        // states are left unchanged. For example, state 1 with status 5 and the flag false ends at
        // state 0.
        if (1 == FmReceiverServiceState.radio_state) {
            if (FmReceiverServiceState.mRadioIsOn) {
                /* Some one might have turned off it while radio is turning on.
                    So lets check status and then set it. */
                FmReceiverServiceState.radio_state = 2;
            }
            else {
                FmReceiverServiceState.radio_state = 0;
            }
        }
    
        sendStatusEventCallbackFromLocalStore();
    }

    /**
     * Status 0 clears the radio-on flag; other statuses keep it.
     */
    public void onRadioOffEvent(int status) {
    	 //send radio status event callback.
    	Log.v(TAG, "onRadioOffEvent()");
    	if (status == 0) {
    		FmReceiverServiceState.mRadioIsOn = false;
    	}
        operationHandler.removeMessages(1);
        // Only state 3 is resolved: it becomes 0 when the radio is off and 2 when it is still on.
        // Other states stay as they are.
        if (3 == FmReceiverServiceState.radio_state) {
            if (!FmReceiverServiceState.mRadioIsOn) {
                /* Some one might have turned on it while radio is turning off.
                    So lets check status and then set it. */
                FmReceiverServiceState.radio_state = 0;
            }
            else {
                FmReceiverServiceState.radio_state = 2;
            }
        }

        sendStatusEventCallbackFromLocalStore();
    }

    /**
     * Mute is stored only on success, but radio_state becomes 2 and the status broadcast goes out
     * either way.
     */
    public void onRadioMuteEvent(int status, boolean isMute) {
    	Log.v(TAG, "onRadioMuteEvent()");
    	if (status == 0) {
    		FmReceiverServiceState.mIsMute = isMute;
    	}
        operationHandler.removeMessages(1);
        FmReceiverServiceState.radio_state = 2;
        
        sendStatusEventCallbackFromLocalStore();
    
    }

    public void onRadioTuneEvent(int status, int rssi, int frequency) {
    	Log.v(TAG, "onRadioTuneEvent()");
        operationHandler.removeMessages(1);
        FmReceiverServiceState.radio_state = 2;
        // A failed tune keeps the old frequency and RSSI, so the broadcast repeats them.
        if (status == 0) {
            FmReceiverServiceState.mRssi = rssi;
            FmReceiverServiceState.mFreq = frequency;
        }
        
        sendStatusEventCallbackFromLocalStore();
    }

    /**
     * Stores rssi and frequency with no status check and always marks the seek successful before
     * reporting it.
     */
    public void onRadioSearchEvent(int rssi, int frequency) {
    	Log.v(TAG, "onRadioSearchEvent()");
        operationHandler.removeMessages(1);

        FmReceiverServiceState.radio_state = 2;

        FmReceiverServiceState.mRssi = rssi;
        FmReceiverServiceState.mFreq = frequency;
        FmReceiverServiceState.mSeekSuccess = true;
        
        sendSeekCompleteEventCallbackFromLocalStore();        
    }

    public void onRadioSearchCompleteEvent(int status, int rssi, int frequency) {
    	Log.v(TAG, "onRadioSearchCompleteEvent()");
        operationHandler.removeMessages(1);

        FmReceiverServiceState.radio_state = 2;

        // On failure the broadcast repeats the previously stored values.
        if (status == 0) {
            FmReceiverServiceState.mRssi = rssi;
            FmReceiverServiceState.mFreq = frequency;
            FmReceiverServiceState.mSeekSuccess = true;
            
        }
        
        sendSeekCompleteEventCallbackFromLocalStore();  
    }
    
    /**
     * Unlike the other tuning handlers, this one leaves radio_state unchanged. On success it
     * stores the new frequency and RSSI, and clients get a seek-complete event either way.
     */
    public void onRadioAfJumpEvent(int status, int rssi, int frequency) {
    	Log.v(TAG, "onRadioAfJumpEvent(status = " + Integer.toString(status) + ", rssi = " + Integer.toString(rssi) + ", freq = " + Integer.toString(frequency) + ")");
    	operationHandler.removeMessages(1);

        if (status == 0) {
            FmReceiverServiceState.mRssi = rssi;
            FmReceiverServiceState.mFreq = frequency;
            FmReceiverServiceState.mSeekSuccess = true;
            
        }

        sendSeekCompleteEventCallbackFromLocalStore();  
    }

    /**
     * The mode is stored only on success; the broadcast always carries the stored mode.
     */
    public void onRadioAudioModeEvent(int status, int mode) {
    	Log.v(TAG, "onRadioAudioModeEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
        
        if (status == 0) {
            FmReceiverServiceState.mAudioMode = mode;
        }

        sendAudioModeEventCallbackFromLocalStore();
    }

    /**
     * The path is stored only on success; clients always receive the stored path.
     */
    public void onRadioAudioPathEvent(int status, int path) {
    	Log.v(TAG, "onRadioAudioPathEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
        
        if (status == 0) {
            FmReceiverServiceState.mAudioPath = path;
            
        }
        
        sendAudioPathEventCallbackFromLocalStore();
    }

    /**
     * Stores both rssi and mode on success, but the broadcast carries only the stored RSSI; the
     * mode is not sent here.
     */
    public void onRadioAudioDataEvent(int status, int rssi, int mode) {
    	Log.v(TAG, "onRadioAudioDataEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
        
        if (status == 0) {
            FmReceiverServiceState.mRssi = rssi;
            FmReceiverServiceState.mAudioMode = mode;
            
        }
        
        sendLiveAudioQualityEventCallbackFromLocalStore();
    }

    /**
     * All three RDS settings are stored only on success. The mode broadcast is then derived from
     * them, and radio_op_state is reset to 0 after that broadcast.
     */
    public void onRadioRdsModeEvent(int status, boolean rdsOn, boolean afOn, int reportType) {
    	Log.v(TAG, "onRadioRdsModeEvent()");
    	if (status == 0) {
    		FmReceiverServiceState.mRdsOn = rdsOn;
    		FmReceiverServiceState.mAfOn = afOn;
    		FmReceiverServiceState.mRdsType = reportType;
    		Log.v(TAG, "onRadioRdsModeEvent( rdsOn " + Boolean.toString(rdsOn) + ", afOn" + Boolean.toString(afOn) + "," + Integer.toString(FmReceiverServiceState.mRdsType) + ")");
        }
    	
        FmReceiverServiceState.radio_state = 2;
        operationHandler.removeMessages(1);
        
        sendRdsModeEventCallbackFromLocalStore();

        FmReceiverServiceState.radio_op_state = 0;
    }

    /**
     * The type is stored only on success, whichever branch follows.
     */
    public void onRadioRdsTypeEvent(int status, int type) {
    	Log.v(TAG, "onRadioRdsTypeEvent()");
    	if (status == 0) {
    		FmReceiverServiceState.mRdsType = type;
    	}
        // With radio_op_state 1, this event finishes the operation. The state settles at 2, the
        // timeout is dropped, the derived RDS mode is broadcast, and radio_op_state returns to 0.
        // In any other state it only records 2, with no broadcast and no timeout change.
        if (1 == FmReceiverServiceState.radio_op_state) {
            FmReceiverServiceState.radio_state = 2;
            operationHandler.removeMessages(1);

            sendRdsModeEventCallbackFromLocalStore();

            FmReceiverServiceState.radio_op_state = 0;
        }
        else {
            FmReceiverServiceState.radio_op_state = 2;
        }
    }

    public void onRadioRdsUpdateEvent(int status, int type, int data, String message) {
    	Log.v(TAG, "onRadioRdsUpdateEvent(" 
    		+ Integer.toString(status) + "," 
    		+ Integer.toString(type) + ","
    		+ Integer.toString(data) + ","
    		+ message + ")");
    	// Nothing is stored or sent for a failed update. This handler touches neither
    	// operationHandler nor radio_state.
    	if (status == 0) {
	            // Types 2, 7, 8 and 9 update the stored program type, program service, type name
	            // and radio text. Other types are only forwarded. No status event is sent here, so
	            // the stored text reaches clients with the next status broadcast.
	            switch (type) {
		            case 2:
		                FmReceiverServiceState.mRdsProgramType = data;
		                break;
		            case 7:
		                FmReceiverServiceState.mRdsProgramService = message;
		                break;
		            case 8:
		                FmReceiverServiceState.mRdsProgramTypeName = message;
		                break;
		            case 9:
		                FmReceiverServiceState.mRdsRadioText = message;
		                break;
		            default:
		                break;
	            }
	            // Forwards the raw arguments. For type 2 the number is in data, and message is
	            // passed through as given.
	            sendRdsDataEventCallback(type, data, message);
    	}
    }
  
    /**
     * Neither status nor deemph is stored, mDeemphasisTime keeps its value, and no client is told.
     */
    public void onRadioDeemphEvent(int status, int deemph) {
    	Log.v(TAG, "onRadioDeemphEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
    }

    /**
     * Only clears the timeout and settles the state; no value is stored and nothing is broadcast.
     */
    public void onRadioScanStepEvent(int status) {
    	Log.v(TAG, "onRadioScanStepEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
    }

    public void onRadioRegionEvent(int status, int region) {
    	Log.v(TAG, "onRadioRegionEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
        // On failure the state still settles at 2, but no region is stored or broadcast.
        if (status == 0) {
    		FmReceiverServiceState.mWorldRegion = region;
            sendWorldRegionEventCallbackFromLocalStore();
        }
    }

    /**
     * There is no status to check, so every estimate is stored and broadcast.
     */
    public void onRadioNflEstimationEvent(int nfl) {
    	Log.v(TAG, "onRadioNflEstimationEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
        
        FmReceiverServiceState.mEstimatedNoiseFloorLevel = nfl;
        sendEstimateNflEventCallbackFromLocalStore();
    }

    /**
     * The volume is not stored. Status and volume go straight to clients, so they see failures
     * too.
     */
    public void onRadioVolumeEvent(int status, int volume) {	 
    	Log.v(TAG, "onRadioVolumeEvent()");
    	operationHandler.removeMessages(1); 
        FmReceiverServiceState.radio_state = 2;
        
        sendVolumeEventCallback(status, volume);
    }
    
    /**
     * Later start() and stop() calls use the new service; passing null makes them skip the radio
     * call.
     */
    public synchronized void setFMService(FmReceiverService fmService) {
        Log.v(TAG, "setFMService");
        mService = fmService;
    }

    /*
     * Called when a turn-off operation times out
     */
    private native boolean disableNative(boolean allowDisable);

    /*
     * Called from the static initializer
     */
    private static native void classFmInitNative();

    /*
     * Called when the event loop starts
     */
    private native void initLoopNative();

    /*
     * Called when the event loop stops
     */
    private native void cleanupLoopNative();
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object and
     * throws if that thread has none, so timeout messages run on that thread.
     */
    public Handler operationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only what 1 is handled; any other message is ignored.
            switch (msg.what) {
                case 1:
                    Log.w(TAG, "BTAPP TIMEOUT ("+msg.what+","+msg.arg1+")");
                    // arg1 5 is the one case that resets everything: shared state goes back to
                    // defaults, the native side is disabled, and radio_state ends at 0. Any other
                    // arg1 only settles radio_state at 2.
                    if (msg.arg1 == 5) {
                    	initializeStateMachine();                        
                        //Close the client now.
                        try {
                        	// Any exception from the native disable is swallowed, so radio_state
                        	// is still set and the status broadcast still goes out.
                        	disableNative(true);
                        }
                        catch (Exception ex) {
                            //do nothing.
                        }
                        FmReceiverServiceState.radio_state = 0;
                    }
                    else {
                        FmReceiverServiceState.radio_state = 2;
                    }
                    // Clients get the status after either branch. After a reset they see the
                    // defaults, for example frequency 0, RSSI 127 and the radio off.
                    sendStatusEventCallbackFromLocalStore();
                    break;
            }
        }
    };
}
