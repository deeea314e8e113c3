/*
 * Feeds accelerometer readings into a native motion engine and broadcasts each engine result as an
 * intent, while a static table records which app IDs have motion enabled and in what order they
 * were registered. DevSensorRegister adds the listener, initializes the engine for an ID and
 * stamps it with the next order number. DevSensorDeregister clears the slot, removes the listener,
 * finalizes the engine and then re-registers the remaining ID with the highest order, if there is
 * one. The table, the order counter and the first-time flag are static and shared by all
 * instances, while the listener, the result and iappID belong to each instance. The table is built
 * in the constructor, so an instance must exist before any register or deregister call.
 */
package android.hardware;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DevSensorEventManager
{
    private static final String TAG = "DevSensorEventManager";
    public static final String MOTION_EVENT_ACTION = "com.sec.android.app.lbstestmode.MOTION_EVENT_ACTION";
    
    Context mContext = null;
    SensorManager sensorManager;
    public int mRetMotionEvent = 0;
    public int iappID = 0;
    public int iFinalApplication = 0;
    
    /**
     * Scratch results of the scan in DevSensorDeregister: the highest order found and the app ID
     * holding it.
     */
    public int iTopOrderIndex = 0;
    public int iNextStartAppID = 0;
    
    /**
     * Only the first instance builds the table; later instances keep whatever slots earlier ones
     * set.
     */
    public static boolean bDevSensorEventManagerAtFirst =true;
    /**
     * Last order number handed out; deregistration resets it to the highest order still in the
     * table.
     */
    public static int iCurrentMotionIndex = 0;

    private final SensorEventListener sensorAccelerometerListener = new SensorEventListener() {
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mPostAccelVal[0] = event.values[0];
                mPostAccelVal[1] = event.values[1];
                mPostAccelVal[2] = event.values[2];
                
                mRetMotionEvent = native_getscenario_id(mPostAccelVal[0], mPostAccelVal[1], mPostAccelVal[2]);
                // A zero result is only kept out of the log; SendEvent below still runs, so each
                // accelerometer sample yields one broadcast.
                if( 0 != mRetMotionEvent )
                {
                    Log.d(TAG, "Returned Motion Event : [ " + mRetMotionEvent + "] of native_getscenario_id(mPostAccelVal) ");
                }
                SendEvent();
            }
        }

    };

    
    private double [] mPostOrientVal =  new double[3];
    private double [] mPostAccelVal = new double[3];

    /**
     * One call per sample returns a result code; the other three take the app ID whose engine
     * state they set up, tear down or clear.
     */
    private native int native_getscenario_id(double ax, double ay, double az);
    private native void native_initialize_motionengine(int appId);
    private native void native_finalize_motionengine(int appId);
    private native void native_clear_scenario_result(int appId);
    
    /**
     * One table slot: whether the app ID is registered, and its registration order, which is 0
     * when it is not.
     */
    public static class _MotionStatus
    {
        public boolean bEnabled= false;
        public int uOrder = 0;
    }
    
    public static _MotionStatus[] MotionStatus;
    
    public DevSensorEventManager( Context pContext )
    {
        mContext = pContext;
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        
        iFinalApplication = DevSensorAPPID.eAPPID.FINAL_APPLICATION.ordinal();
        
        if (bDevSensorEventManagerAtFirst == true)
        {
             // There is one slot per app ID below FINAL_APPLICATION, shared by all managers; an
             // appID at or above it throws in register and deregister.
             MotionStatus = new _MotionStatus[iFinalApplication];
             for(int i= 0;i<iFinalApplication;i++)
             {
                  MotionStatus[i] = new _MotionStatus();
                  MotionStatus[i].bEnabled= false;
                  MotionStatus[i].uOrder = 0;
             }
             bDevSensorEventManagerAtFirst = false;
        }
    }
    
    public void DevSensorRegister(int appID)
    {
        // Registering an appID that is already enabled leaves the listener, the engine and the
        // broadcast appID untouched.
        if (MotionStatus[appID].bEnabled == false)
        {
            iappID = appID;
            sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(sensorAccelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
            native_initialize_motionengine(iappID);
            
            // Orders rise with each registration: registering IDs 2 then 5 from zero gives ID 2
            // order 1 and ID 5 order 2.
            iCurrentMotionIndex++;
            
            MotionStatus[iappID].bEnabled= true;
            MotionStatus[iappID].uOrder = iCurrentMotionIndex;
            
            Log.d(TAG,"DevSensorEventManager : DevSensorRegister - APPID ( "+ iappID + ") Success");
        }
        else
        {
            Log.d(TAG,"DevSensorEventManager : DevSensorRegister - APPID ( "+ appID + ") Aleady Registered!!! ");
        }
    }
    
    public void DevSensorDeregister(int appID)
    {
        if ( MotionStatus[appID].bEnabled == true)
        {
            iappID = appID;
            // The counters are cleared and rebuilt from the orders left in the table. With ID 2 at
            // order 1 and ID 5 at order 2, removing ID 5 leaves ID 2 on top, so
            // iCurrentMotionIndex becomes 1 and ID 2 is re-registered below with order 2. On equal
            // orders the strict comparison keeps the lowest index.
            iCurrentMotionIndex = 0;
            iTopOrderIndex = 0;
            
            MotionStatus[iappID].bEnabled= false;
            MotionStatus[iappID].uOrder = 0;
    
            for(int i=0;i<iFinalApplication;i++)
            {
                if (MotionStatus[i].uOrder > iTopOrderIndex)
                {
                    iTopOrderIndex = MotionStatus[i].uOrder;
                    iCurrentMotionIndex = MotionStatus[i].uOrder;
                    iNextStartAppID = i;
                }    
            }
    
            // The listener is removed even when other IDs remain enabled; the re-register branch
            // below adds it again.
            sensorManager.unregisterListener(sensorAccelerometerListener);
            native_finalize_motionengine(iappID);
            
            Log.d(TAG,"DevSensorEventManager : DevSensorDeregister - APPID ( "+ iappID + ") is Deleted ");
    
            // The counter is still zero here only when every slot has order 0.
            if (iCurrentMotionIndex == 0)
            {
                /* no motion program is left registered */
                Log.d(TAG,"DevSensorEventManager : DevSensorDeregister - Finalize Motion ALL...");
            }
            else
            {
                /*Re-register the highest index number of top order motion program*/
                // Its slot is freed first, so registering it adds the listener back.
                MotionStatus[iNextStartAppID].bEnabled = false;
                DevSensorRegister(iNextStartAppID);
            }
        }
        else
        {
            Log.d(TAG,"DevSensorEventManager : DevSensorDeregister - APPID ( "+ appID + ") is Already deleted!!!");
        }

    }

    
    private void SendEvent() {
        
        Intent intent = new Intent(MOTION_EVENT_ACTION);
        // The broadcast carries the appID of the latest register or deregister call that was taken.
        intent.putExtra("appID", iappID);
        intent.putExtra("mRetMotionEvent", mRetMotionEvent);
        mContext.sendBroadcast(intent);        
    }
}
