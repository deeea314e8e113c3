/*
 * Stand-in for the Bluetooth app's service components (com.elberen.bt.app.system.*Service) that
 * BluetoothProxyManager.getProxy binds to: each bind is answered with the project's own binder of
 * that service; the printer service, which the manager does not run, is created and started here as
 * the app does. Install after BluetoothServiceManager.init (the binders look the services up there).
 */
package host.bluetooth;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.elberen.bt.service.bpp.BluetoothPrinterService;
import com.elberen.bt.service.dun.IBluetoothDUN;
import com.elberen.bt.service.fm.FmReceiverService;
import com.elberen.bt.service.framework.BluetoothServiceConfig;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.framework.IServiceStateListener;
import com.elberen.bt.service.ftp.BluetoothFTPServiceStub;
import com.elberen.bt.service.opp.OppService;
import com.elberen.bt.service.pbap.BluetoothPBAPService;
import com.elberen.bt.service.sap.BluetoothSAPService;
import com.elberen.bt.service.test.BluetoothTestModeService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

public final class BluetoothAppServices {
    private static final String APP = "com.elberen.bt.app.system";

    private BluetoothAppServices() {
    }

    /** Answers the binds to the app services of the services the manager registered. */
    public static void install(Application app) {
        ShadowApplication shadow = Shadows.shadowOf(app);
        if (BluetoothServiceManager.getService("bluetooth_opp_service") != null) {
            OppService opp = new OppService(app, true);
            opp.init();
            bind(shadow, "OppService", opp);
        }
        if (BluetoothServiceManager.getService("bluetooth_ftp") != null) {
            bind(shadow, "FtpService", new BluetoothFTPServiceStub(app));
        }
        BluetoothPBAPService pbap = (BluetoothPBAPService) BluetoothServiceManager.getService("bluetooth_pbs");
        if (pbap != null) {
            bind(shadow, "PbapService", pbap.getBinder());
        }
        if (BluetoothServiceManager.getService("bluetooth_sap") != null) {
            BluetoothSAPService sap = new BluetoothSAPService(app);
            sap.init();
            bind(shadow, "SapService", sap);
        }
        if (BluetoothServiceManager.getService("bluetooth_fm_receiver_service") != null) {
            bind(shadow, "FmService", new FmReceiverService(app));
        }
        if (BluetoothServiceManager.getService("bluetooth_test") != null) {
            bind(shadow, "BluetoothTestModeService", new BluetoothTestModeService(app));
        }
        if (BluetoothServiceConfig.isServiceSupported("bluetooth_bpp_service")) {
            // the app sets its state listener before it starts the printer service
            BluetoothPrinterService bpp = new BluetoothPrinterService(app, true);
            bpp.setStateListener(new IServiceStateListener() {
                public void onStart() {
                }

                public void onStop() {
                }
            });
            bpp.start();
            bind(shadow, "BppService", bpp);
        }
        if (BluetoothServiceManager.getService("bluetooth_dun") != null) {
            // DUN's binder has no operations yet
            bind(shadow, "DunService", new IBluetoothDUN.Stub() {
            });
        }
    }

    private static void bind(ShadowApplication shadow, String service, IBinder binder) {
        Intent intent = new Intent().setClassName(APP, APP + "." + service);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }
}
