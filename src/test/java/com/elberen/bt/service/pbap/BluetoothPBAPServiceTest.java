/*
 * Runs a PBAP service end to end under Robolectric. The shadowed stack raises a connection and
 * then a phonebook request. The service turns each into an application broadcast, and the
 * application's answers, sent through a binder proxy, reach the stack. Every step adds to one
 * shadowed broadcast list, so `last` picks the newest intent of an action. The service must be
 * initialized and started before the stack is driven, and stopping it is expected to broadcast
 * both a disconnect and a stopped state.
 */
package com.elberen.bt.service.pbap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import host.bluetooth.ShadowBluetoothPBAPService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPBAPServiceTest {
    private Application app = RuntimeEnvironment.getApplication();

    /**
     * Searches from the end so that a later broadcast of the same action wins over an earlier one.
     * It returns null when none was sent, so the caller's getXxxExtra then throws and fails the
     * test.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void accessAndAuthenticationRequestsReachTheAppAndItsAnswersTheStack() {
        BluetoothPBAPService pbap = new BluetoothPBAPService(app);
        ShadowBluetoothPBAPService stack = Shadow.extract(pbap);
        // The proxy wraps the service's own binder, so its calls take the AIDL path an application
        // would use.
        BluetoothPBAP proxy = new BluetoothPBAP(IBluetoothPBAP.Stub.asInterface(pbap.getBinder()));
        pbap.init();
        pbap.start();
        assertEquals(BluetoothIntentExt.SVC_STATE_STARTED,
                last(BluetoothIntentExt.BT_SVC_STATE_CHANGE_ACTION).getIntExtra(BluetoothIntentExt.EXTRA_BT_SVC_STATE, 0));

        // The arguments are address, device name, user name and password: the authentication
        // broadcast is expected to carry "car" as USER_NAME, and the later access broadcast
        // carries "Car" as RMT_DEV_NAME.
        stack.connect("00:11:22:33:44:66", "Car", "car", "4321");
        Intent authen = last(BluetoothIntentExt.BT_SERVICE_AUTHEN_ACTION);
        assertEquals("car", authen.getStringExtra(BluetoothIntentExt.USER_NAME));
        assertEquals(BluetoothIntentExt.BLUETOOTH_PBAP_SERVICE_ID,
                authen.getByteExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, (byte) 0));
        // Answering with the same password and user name is expected to complete the connection.
        // The default 9 matches neither the connected nor the disconnected value, so a missing
        // extra cannot pass.
        proxy.pbapServerAuthenRsp("4321", "car");
        Intent conn = last(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION);
        assertEquals(BluetoothIntentExt.BLUETOOTH_SERVICE_CONNECTED,
                conn.getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) 9));

        stack.request(BluetoothIntentExt.BLUETOOTH_PBS_OPER_PULL_PB, "telecom/pb.vcf");
        Intent ask = last(BluetoothIntentExt.BT_SERVICE_ACCESS_ACTION);
        assertEquals("telecom/pb.vcf", ask.getStringExtra(BluetoothIntentExt.FILE_NAME));
        assertEquals("Car", ask.getStringExtra(BluetoothIntentExt.RMT_DEV_NAME));
        assertEquals(BluetoothIntentExt.BLUETOOTH_PBAP_SERVICE_ID,
                ask.getByteExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, (byte) 0));
        assertTrue(proxy.requiresAccessProcessing());
        // The op code is read back from the access broadcast, so the answer carries exactly what
        // the stack asked with. The expected list entry is the shadow's single record of this
        // refusal, with the file name last.
        proxy.setAccess(ask.getByteExtra(BluetoothIntentExt.SERVICE_OPER_CODE, (byte) 0), false,
                ask.getStringExtra(BluetoothIntentExt.FILE_NAME));
        assertEquals(List.of("1:false:telecom/pb.vcf"), stack.answers);

        // No explicit disconnect is sent first, so stop alone must report the link as disconnected
        // as well as the service as stopped.
        pbap.stop();
        assertEquals(BluetoothIntentExt.BLUETOOTH_SERVICE_DISCONNECTED, last(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION)
                .getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) 9));
        assertEquals(BluetoothIntentExt.SVC_STATE_STOPPED,
                last(BluetoothIntentExt.BT_SVC_STATE_CHANGE_ACTION).getIntExtra(BluetoothIntentExt.EXTRA_BT_SVC_STATE, 0));
    }
}
