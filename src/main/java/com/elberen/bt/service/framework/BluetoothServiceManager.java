/*
 * Keeps a registry of Bluetooth profile service objects keyed by name and drives their lifecycle.
 * init seeds the configuration, builds and registers each supported service, and listens for
 * state-change broadcasts. After that, the Bluetooth on and off callbacks start or stop every
 * registered service, and enableService or disableService persist a per-service setting and then
 * start or stop that one service. Starting only calls the service's init and start; the started
 * flag changes only when a state report comes back through onBluetoothServiceStateChanged. init
 * must run before any other method, because the others use the context it stores.
 */
package com.elberen.bt.service.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import com.elberen.bt.service.dun.BluetoothDUNService;
import com.elberen.bt.service.fm.FmReceiverEventLoop;
import com.elberen.bt.service.ftp.BluetoothFTPService;
import com.elberen.bt.service.opp.OppEventLoop;
import com.elberen.bt.service.pbap.BluetoothPBAPService;
import com.elberen.bt.service.sap.BluetoothSAPEventLoop;
import com.elberen.bt.service.test.BluetoothTestModeEventLoop;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class BluetoothServiceManager {

  private static boolean mIsFactoryTest;

  public static final String TAG = "BluetoothServiceManager";
  
  /**
   * Evaluated once at class load, so changing the log level later has no effect on these debug
   * messages.
   */
  private static boolean _DBG = Log.isLoggable(TAG, Log.INFO);
  
  private static Context mSystemContext;
  
  /**
   * Insertion order is kept, so the Bluetooth on and off callbacks walk services in registration
   * order: OPP, FTP, PBAP, DUN, SAP, FM, test. The map is the lock for lookups and iteration, and
   * each wrapper is a separate lock for calls into its own service and for its flag.
   */
  private static LinkedHashMap<String, BtServiceWrapper> mBtServiceMap =
      new LinkedHashMap<String, BtServiceWrapper>();
  
  private static void registerServices() {
      // Each service object is built only when its name is supported. BPP and the data gateway are
      // not registered here, so they never appear in the map.
      _registerService("bluetooth_opp_service", BluetoothServiceConfig.isServiceSupported("bluetooth_opp_service")
              ? new OppEventLoop(mSystemContext, null) : null);
      _registerService("bluetooth_ftp", BluetoothServiceConfig.isServiceSupported("bluetooth_ftp")
              ? new BluetoothFTPService(mSystemContext) : null);
      _registerService("bluetooth_pbs", BluetoothServiceConfig.isServiceSupported("bluetooth_pbs")
              ? new BluetoothPBAPService(mSystemContext) : null);
      _registerService("bluetooth_dun", BluetoothServiceConfig.isServiceSupported("bluetooth_dun")
              ? new BluetoothDUNService(mSystemContext) : null);
      _registerService("bluetooth_sap", BluetoothServiceConfig.isServiceSupported("bluetooth_sap")
              ? new BluetoothSAPEventLoop(mSystemContext, null) : null);
      _registerService("bluetooth_fm_receiver_service", BluetoothServiceConfig.isServiceSupported("bluetooth_fm_receiver_service")
              ? new FmReceiverEventLoop(mSystemContext, null) : null);
      _registerService("bluetooth_test", BluetoothServiceConfig.isServiceSupported("bluetooth_test")
              ? new BluetoothTestModeEventLoop(mSystemContext) : null);
  }
  
  private static void _registerService(String svcName, IBtService svc) {
      boolean isSupported = BluetoothServiceConfig.isServiceSupported(svcName);
      if(_DBG) {
          if(!isSupported) {
              Log.d(TAG, "****Bluetooth Service not supported "+ 
                      svcName + ": " + ((svc == null) ? "null" : svc.getClass().getName()) + 
                              "...Skipping. ****");     
          }
          Log.d(TAG, "****Registering Bluetooth Service "+ svcName + ": " 
                  + ((svc == null) ? "null" : svc.getClass().getName()) + "****"); 
      }
      // Unsupported names are not put in the map, so later lookups for them return null.
      // Registering a name twice replaces the earlier wrapper and resets its started flag to
      // false.
      if(isSupported) {
          synchronized(mBtServiceMap) {
              mBtServiceMap.put(svcName, new BtServiceWrapper(svc, false));
          }
      }
  }
  
    public static void init(Context systemContext, boolean isEmulator,
            boolean isFactoryTest) {
        mSystemContext = systemContext;
        mIsFactoryTest = isFactoryTest;
        // Configuration is seeded before registration and before any start, because _startService
        // reads the enabled setting through the context stored by BluetoothServiceConfig.init.
        BluetoothServiceConfig.init(systemContext);
        registerServices();
        // Only broadcasts from senders holding BLUETOOTH_PRIVILEGED are delivered to this
        // receiver.
        mSystemContext.registerReceiver(mReceiver, new IntentFilter(
                              "broadcom.bt.intent.action.BT_SVC_STATE_CHANGE"),
                android.Manifest.permission.BLUETOOTH_PRIVILEGED, null);
    
    }
    
  /*Receiver unpacking service state updates*/
  private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          // Missing extras give a state of -1 and a null name. -1 matches neither STARTED nor
          // STOPPED, and a null name finds no entry, so such a broadcast changes nothing.
          int state = intent.getIntExtra("bt_svc_state", -1);
          String svcName = intent.getStringExtra("bt_svc_name");
          onBluetoothServiceStateChanged(svcName, state);
      }
  };
  
  private static void _startService(String svcName) {
      // The enabled check comes first, so a disabled service is skipped even when it is
      // registered. enableService depends on writing its setting before calling here.
      if(svcName == null || !BluetoothServiceConfig.isServiceEnabled(svcName)) {
          if(_DBG) {
              Log.d(TAG, "***startService(): Bluetooth service " + 
                      ((svcName == null)?"null":svcName) + " not enabled. Skipping...***");
          }
          return;
      }
      BtServiceWrapper svcWrapper = null;
      synchronized(mBtServiceMap) {
        svcWrapper = mBtServiceMap.get(svcName);
      }
      if(svcWrapper == null) {
          if(_DBG) {
              Log.d(TAG, "***startService(): Unable to find service: " + 
                              svcName + ". Skipping...***");
          }
          return;
      } else { //Start the service
          if(_DBG) {
              Log.d(TAG, "***startService(): Starting service: " + 
                              svcName + "***");
          }
          // init is called before start on every start, including repeated starts of the same
          // service; the started flag is left unchanged here.
          synchronized(svcWrapper) {
              svcWrapper.mService.init();
              svcWrapper.mService.start();
          }
          Log.d(TAG, "***startService(): Done starting service: " + 
                  svcName + "***");
      }
  }
  
  private static void _stopService(String svcName) {
      if(svcName == null) {
          return;
      }
      BtServiceWrapper svcWrapper = null;
      synchronized(mBtServiceMap) {
          if(mBtServiceMap != null) {
              svcWrapper = mBtServiceMap.get(svcName);
          }
      }
      if(_DBG) {
          Log.d(TAG, "***stopService(): Stopping service: " + 
              svcName + "***");
      }
      if(svcWrapper == null) {
          return;
      }
      
      // Stopping does not check the enabled setting, so any registered service is stopped. The
      // started flag is cleared only later, when a STOPPED state is reported.
      synchronized(svcWrapper) {
          if(svcWrapper != null && svcWrapper.mService != null) {
              svcWrapper.mService.stop();
          }
      }
  }
  
  /**
   * This method is invoked when a high level state transition
   * occurs on a service. <br>
   * This method is invoked on starting up or on post shutdown;
   * i.e if a received transition is to state = {@link BluetoothServiceConfig#STATE_STARTED}
   * then this method is invoked once the service has is done initializing and is ready
   * to serve client requests; if the received transition is to state = {@link BluetoothServiceConfig#STATE_STOPPED}
   * then the service has finished shutting down and is therefore not currently
   * available or cannot process any requests from clients
   * 
   * @param svcName -- name of the service that is transitioning state
   * @param state -- indicates the transition is to {@link BluetoothServiceConfig#STATE_STARTED}
   * or {@link BluetoothServiceConfig#STATE_STOPPED}
   */
  public static void onBluetoothServiceStateChanged(String svcName, int state) {
      //Update state
      BtServiceWrapper svcWrapper = null;
      synchronized(mBtServiceMap) {
          svcWrapper = mBtServiceMap.get(svcName);
      }
      if(svcWrapper == null) {
          if(_DBG) {
              Log.d(TAG, "***onBluetoothServiceStateChanged(): Unable to find service: " + 
                              svcName + ". Skipping...***");
          }
          return;
      } else {
          synchronized(svcWrapper) {
            // Values other than STATE_STARTED and STATE_STOPPED are ignored and leave the flag as
            // it was.
            if(BluetoothServiceConfig.STATE_STARTED == state) {
                svcWrapper.mIsStarted = true;
            } else if(BluetoothServiceConfig.STATE_STOPPED == state) {
                svcWrapper.mIsStarted = false;
                // finish runs after the flag is cleared, and any Throwable it raises is logged
                // instead of being thrown back to the broadcast receiver or caller.
                try {
                    Log.d(TAG, "Finishing service " + svcName);
                    if(svcWrapper.mService != null) {
                        svcWrapper.mService.finish();
                    }
                } catch(Throwable t) {
                    Log.e(TAG, "Error finishing service " + svcName, t);
                }
            }
          }
      }
  }

    
  /**
   * Service manager callback. Starts the registered services.
   */
  public static void onBluetoothEnabled() {
    // In factory test mode no service is started when Bluetooth is enabled, though
    // onBluetoothDisabled still stops them.
    if(mIsFactoryTest) {
        return;
    }
      Log.d(TAG, "onBluetoothEnabled()");
      synchronized(mBtServiceMap) {
          // The map lock is held across the whole walk. _startService takes the same lock again,
          // which Java monitors allow on the same thread.
          for(Iterator<String> svcIterator = mBtServiceMap.keySet().iterator();
              svcIterator.hasNext();) {
              _startService(svcIterator.next());
          }
      }
  }

  /**
   * Service manager callback. Stops the registered services.
   */
  public static void onBluetoothDisabled() {
      Log.d(TAG, "onBluetoothDisabled()");
      synchronized(mBtServiceMap) {
          for(Iterator<String> svcIterator = mBtServiceMap.keySet().iterator();
              svcIterator.hasNext();) {
              _stopService(svcIterator.next());
          }
      }
  }
  
  public static void enableService(String svcName) {
    Log.d(TAG, "enableService() " + svcName);
    BtServiceWrapper svcWrapper = null;
    synchronized(mBtServiceMap) {
       svcWrapper = mBtServiceMap.get(svcName);
       if(svcWrapper == null) {
          Log.d(TAG, "***enableService(): Service not found " + svcName + ". Skipping...***");
       }
       
      // The setting is written even for an unknown name, and _startService then finds no entry and
      // returns. Writing 1 first is what lets the enabled check in _startService pass.
      Settings.System.putInt(mSystemContext.getContentResolver(), BluetoothServiceConfig.SETTINGS_PREFIX +
              svcName, 1);
      
      _startService(svcName);

    }
  } 
  
  public static void disableService(String svcName) {
      Log.d(TAG, "***disableService() " + svcName + "***");
      BtServiceWrapper svcWrapper = null;
      synchronized(mBtServiceMap) {
         svcWrapper = mBtServiceMap.get(svcName);
         if(svcWrapper == null) {
            Log.d(TAG, "***disableService() Service not found " + svcName + ". Skipping...***");
         }
         
        // For an unknown name the 0 setting is still written, and _stopService finds nothing to
        // stop.
        Settings.System.putInt(mSystemContext.getContentResolver(), BluetoothServiceConfig.SETTINGS_PREFIX +
                svcName, 0);
        
        _stopService(svcName);

      }
  }
  
  public static IBtService getService(String svcName) {
      synchronized(mBtServiceMap) {
        BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);
        return (svcWrapper == null) ? null : svcWrapper.mService;
      }
  }
  
  /**
   * This method queries this service manager for the high level
   * state of a service. <br>
   * The valid states are: 
   * <li>{@link BluetoothServiceConfig#STATE_NOT_AVAILABLE}
   * <li>{@link BluetoothServiceConfig#STATE_STARTED}
   * <li>{@link BluetoothServiceConfig#STATE_STOPPED}
   * 
   * @param svcName -- name of the service to get the state 
   * @return svcState -- high level state of the service 
   */
  public static int getServiceState(String svcName) {
      // A service that was never registered reports STATE_NOT_AVAILABLE. A registered one reports
      // STOPPED until a STARTED state arrives, even after start has been called.
      BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);
      if(svcWrapper == null) {
          return BluetoothServiceConfig.STATE_NOT_AVAILABLE;
      }
      
      if(svcWrapper.mIsStarted) {
          return BluetoothServiceConfig.STATE_STARTED;
      } else {
          return BluetoothServiceConfig.STATE_STOPPED;
      }
  }
  
  @Deprecated
  public static OppEventLoop getOppEventLoop() {
      synchronized(mBtServiceMap) {
          BtServiceWrapper svcWrapper = mBtServiceMap.get("bluetooth_opp_service");
          // Returns null when OPP is not registered, for example when it is unsupported.
          return (svcWrapper == null) ? null : (OppEventLoop)svcWrapper.mService;
      }
  }
  
  @Deprecated
  public static FmReceiverEventLoop getFmReceiverEventLoop() {
      synchronized(mBtServiceMap) {
          BtServiceWrapper svcWrapper = mBtServiceMap.get("bluetooth_fm_receiver_service");
          return (svcWrapper == null) ? null : (FmReceiverEventLoop)svcWrapper.mService;
      }
  }
  
  @Deprecated
  public static BluetoothSAPEventLoop getBluetoothSAPEventLoop() {
      synchronized(mBtServiceMap) {
          BtServiceWrapper svcWrapper = mBtServiceMap.get("bluetooth_sap");
          return (svcWrapper == null) ? null : (BluetoothSAPEventLoop)svcWrapper.mService;
      }
  }

  /**
   * Pairs a service object with the started flag reported through state changes. The wrapper
   * instance is also the lock for calls into that service.
   */
  private static class BtServiceWrapper {
    private IBtService mService;
    private boolean mIsStarted;
    
    public BtServiceWrapper(IBtService svc, boolean isStarted) {
        mService = svc;
        mIsStarted = isStarted;
    }
  }

}
