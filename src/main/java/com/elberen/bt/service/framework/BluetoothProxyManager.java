package com.elberen.bt.service.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.elberen.android.bluetooth.BluetoothDataGateway;
import com.elberen.android.bluetooth.IBluetoothDataGateway;
import com.elberen.bt.service.bpp.BluetoothPrinter;
import com.elberen.bt.service.bpp.IBluetoothPrinterService;
import com.elberen.bt.service.dun.BluetoothDUN;
import com.elberen.bt.service.dun.IBluetoothDUN;
import com.elberen.bt.service.fm.FmReceiver;
import com.elberen.bt.service.fm.IFmReceiverService;
import com.elberen.bt.service.ftp.BluetoothFTP;
import com.elberen.bt.service.ftp.IBluetoothFTP;
import com.elberen.bt.service.opp.BluetoothOPP;
import com.elberen.bt.service.opp.IOppService;
import com.elberen.bt.service.pbap.BluetoothPBAP;
import com.elberen.bt.service.pbap.IBluetoothPBAP;
import com.elberen.bt.service.sap.BluetoothSAP;
import com.elberen.bt.service.sap.IBluetoothSAPService;
import com.elberen.bt.service.test.BluetoothTestMode;
import com.elberen.bt.service.test.IBluetoothTestModeService;

public class BluetoothProxyManager extends BluetoothServiceConfig {

    private static final String sSync = "";
    
    private static final String TAG = "BluetoothProxyManager";

    /**
     * This method asynchronously delivers a handle to an interface for an application service, such as OPP, BPP,
     * and so forth, to the given listener.
     * @param btServiceName This is a valid service name.
     * @param ctx The context used to bind to the service.
     * @param ltsnr Pass a proxy listener; called back with the proxy object once the service is connected.
     * @return TRUE if this is an enabled application service and binding to it was started, otherwise FALSE.
     */
    public static boolean getProxy(final String btServiceName, Context ctx, IBluetoothProxyCallback ltsnr) {

        if (getServiceType(btServiceName) != MODE_USE_APP_SERVICES) {
            //Currently, only app system services follow this path as opposed to 
            //system services which are managed through the service manager and 
            //are registered in the system context
            return false;
        }

        if (!isServiceEnabled(ctx, btServiceName)) {
            //either a null service name was passed in or the requested service is not supported
            //or not enabled in the settings.
            Log.e(BluetoothProxyManager.TAG, "Unable to get service proxy for " + 
                    ((btServiceName == null) ? "<unknown>" : btServiceName) + ". Service is not enabled...");
            return false;
        }

        boolean rtnVal = false;
        Intent intent = null;

        if ("bluetooth_opp_service".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.OppService");

            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.OPP_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);

        } else if ("bluetooth_bpp_service".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.BppService");

            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.BPP_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);

        } else if ("bluetooth_pbs".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.PbapService");

            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.PBAP_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);

        } else if ("bluetooth_ftp".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.FtpService");

            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.FTP_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);

        } else if ("bluetooth_dg_service".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.DataGatewayService");

            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.DG_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);
        } else if ("bluetooth_fm_receiver_service".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.FmService");
            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.FM_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);
        } else if("bluetooth_sap".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.SapService");
            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.SAP_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);
        } else if("bluetooth_test".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.BluetoothTestModeService");
            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.TEST_MODE_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);
        } else if("bluetooth_dun".equals(btServiceName)) {
            intent = new Intent();
            intent.setClassName("com.elberen.bt.app.system",
                    "com.elberen.bt.app.system.DunService");
            rtnVal = ctx.bindService(intent, new ProxyCreatorHandler(ctx, ProxyCreatorHandler.DUN_PROXY, ltsnr),
                    Context.BIND_AUTO_CREATE);
        }
        return rtnVal;
    }

    /**
     * Fetch a local handle for a service that is registered with the system service manager.
     * The local handle wraps the service binder fetched from the service manager.
     * @param btServiceName valid Broadcom specific service name such as OPP, BPP, etc.
     * @return a handle to a valid service or <code>null</code> if a service of the requested type is not available
     */
    public static Object getSystemProxy(String btServiceName) {
        Object rtnVal = null;
        if (getServiceType(btServiceName) != MODE_LOAD_AS_SYSTEM_SVC) {
            //currently, only app services are managed through the bluetoothservice manager
            return rtnVal;
        }

        if ("bluetooth_opp_service".equals(btServiceName)) {
            //This method always returns a new proxy wrapping the service binder
            synchronized (sSync) {
                    IBinder bnd = ServiceManager.getService("bluetooth_opp_service");
                    if (bnd == null) {
                        //OPP service not available. ServiceManager.getService does not throw exceptions
                        rtnVal = null;
                    } else {
                        rtnVal = new BluetoothOPP(IOppService.Stub.asInterface(bnd));
                    }
            }
        } else if ("bluetooth_bpp_service".equals(btServiceName)) {
            synchronized (sSync) {
                    IBinder bnd = ServiceManager.getService("bluetooth_bpp_service");
                    if (bnd == null) {
                        //BPP service not available. ServiceManager.getService does not throw exceptions
                        rtnVal = null;
                    } else {
                        rtnVal = new BluetoothPrinter(IBluetoothPrinterService.Stub.asInterface(
                                bnd));
                    }                    
            }
        } else if ("bluetooth_pbs".equals(btServiceName)) {
            synchronized (sSync) {
                    IBinder bnd = ServiceManager.getService("bluetooth_pbs");
                    if (bnd == null) {
                        //PBAP service not available. ServiceManager.getService does not throw exceptions
                        rtnVal = null;
                    } else {
                        rtnVal = new BluetoothPBAP(IBluetoothPBAP.Stub.asInterface(bnd));
                    }
            }
        } else if ("bluetooth_ftp".equals(btServiceName)) {
            synchronized (sSync) {
                    IBinder bnd = ServiceManager.getService("bluetooth_ftp");
                    if (bnd == null) {
                        //FTP service not available. ServiceManager.getService does not throw exceptions
                        rtnVal = null;
                    } else {
                        rtnVal = new BluetoothFTP(IBluetoothFTP.Stub.asInterface(bnd));
                    }
            }
        } else if ("bluetooth_dg_service".equals(btServiceName)) {
            synchronized (sSync) {
                    IBinder bnd = ServiceManager.getService("bluetooth_dg_service");
                    if (bnd == null) {
                        //DG service not available. ServiceManager.getService does not throw exceptions
                        Log.w(TAG, "BluetoothDataGateway, binder is null");
                        rtnVal = null;
                    } else {
                        rtnVal = new BluetoothDataGateway(IBluetoothDataGateway.Stub.asInterface(bnd));
                         Log.w(TAG, "BluetoothDataGateway, Constructed"); 
                    }
            }
        }
        return rtnVal;
    }

    /**
     * Non-creatable object
     */
    private BluetoothProxyManager() {
    }

    /**
     * Utility class for application service proxies. This class takes care of fetching a service binder
     * and converting the returned binder to an I/O stub implemented and proxied by the local process
     */
    static class ProxyCreatorHandler implements ServiceConnection {
        public static final int OPP_PROXY = 1;
        public static final int BPP_PROXY = 2;
        public static final int PBAP_PROXY = 3;
        public static final int FTP_PROXY = 4;
        public static final int DG_PROXY = 5;
        public static final int FM_PROXY = 6;
        public static final int SAP_PROXY = 7;
        public static final int TEST_MODE_PROXY = 8;
        public static final int DUN_PROXY = 9;
        
        IBluetoothProxyCallback mListener;
        int mProxyClass;
        Context mCtx;

        public ProxyCreatorHandler(Context ctx, int proxyClass, IBluetoothProxyCallback l) {
            mListener = l;
            mProxyClass = proxyClass;
            mCtx = ctx;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            switch (mProxyClass) {
                case OPP_PROXY: {
                    IOppService svc = IOppService.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothOPP(mCtx, svc, this));
                    }
                    break;
                }
                case BPP_PROXY: {
                    IBluetoothPrinterService svc = IBluetoothPrinterService.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothPrinter(mCtx, svc, this));
                    }
                    break;
                }
                case PBAP_PROXY: {
                    IBluetoothPBAP svc = IBluetoothPBAP.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothPBAP(mCtx, svc, this));
                    }
                    break;
                }
                case FTP_PROXY: {
                    IBluetoothFTP svc = IBluetoothFTP.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothFTP(mCtx, svc, this));
                    }
                    break;
                }
                case DG_PROXY: {
                    IBluetoothDataGateway svc = IBluetoothDataGateway.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothDataGateway(mCtx, svc, this));
                    }
                    break;
                }
                case FM_PROXY: {
                    IFmReceiverService svc = IFmReceiverService.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new FmReceiver(mCtx, svc, this));
                    }
                    break;
                }
                case SAP_PROXY: {
                    IBluetoothSAPService svc = IBluetoothSAPService.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothSAP(mCtx, svc, this));
                    }
                    break;
                }
                case TEST_MODE_PROXY: {
                    IBluetoothTestModeService svc = IBluetoothTestModeService.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothTestMode(mCtx, svc, this));
                    }
                    break;
                }
                case DUN_PROXY: {
                    IBluetoothDUN svc = IBluetoothDUN.Stub.asInterface(service);
                    if (svc != null) {
                        mListener.onProxyAvailable(new BluetoothDUN(mCtx, svc, this));
                    }
                    break;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            //Do nothing
        }
    }
}
