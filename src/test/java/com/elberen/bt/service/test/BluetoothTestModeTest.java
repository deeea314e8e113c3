/*
 * Tests the test-mode service through its proxy. setUp enables the service, binds it through the
 * proxy manager, runs the main looper so that the proxy arrives, and registers an Answers
 * callback, which createTestMode accepts with 1. Each request is expected to come back as one
 * callback. The callback records it as a short line in Answers.seen, so a test checks both order
 * and values by comparing that list. Only one callback is registered at a time: a second is
 * refused with 0 while the first reports its binder alive.
 */
package com.elberen.bt.service.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elberen.bt.service.framework.BluetoothProxyManager;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import host.bluetooth.BluetoothAppServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestModeTest {
    private static final String TEST = "bluetooth_test";

    private BluetoothTestMode mTestMode;
    private final Answers mAnswers = new Answers();

    /** The application's callback: each answer as a short line. */
    static class Answers extends IBluetoothTestModeCallback.Stub {
        /**
         * Lines in the order the callbacks ran.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * isBinderAlive is overridden so that a test can pretend the first client's process has
         * died, which the service is expected to check when another client registers.
         */
        boolean alive = true;

        @Override
        public boolean isBinderAlive() { return alive; }

        /**
         * Hex shows the packed value byte by byte: setTraceLevel((byte) 2, (byte) 5) is expected
         * to arrive as ffff0205, with 02 and 05 in the two low bytes.
         */
        public void onSetTestMode(int mode) { seen.add("set " + Integer.toHexString(mode)); }
        public void onGetTestMode(int mode) { seen.add("get " + mode); }
        public void onEnterTestMode(int mode) { seen.add("enter " + mode); }
        public void onExitTestMode(int mode) { seen.add("exit " + mode); }
        public void onEnterDUTMode(int status) { seen.add("enterDUT " + status); }
        public void onExitDUTMode(int status) { seen.add("exitDUT " + status); }
        public void onTx_Rx_Test(int statusTx, int statusRx) { seen.add("txrx " + statusTx + " " + statusRx); }
        /**
         * The command prints in hex, so 0x10 reads as 10, and the response prints as a bracketed
         * list.
         */
        public void onBtldApiCmdInd(int cmd, int status, byte[] response) {
            seen.add("cmd " + Integer.toHexString(cmd) + " " + status + " " + Arrays.toString(response));
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothServiceManager.init(app, false, false);
        BluetoothServiceManager.enableService(TEST);
        // the Bluetooth app's BluetoothTestModeService, bound through the proxy manager
        BluetoothAppServices.install(app);
        List<Object> proxies = new ArrayList<>();
        assertTrue(BluetoothProxyManager.getProxy(TEST, app, proxies::add));
        shadowOf(Looper.getMainLooper()).idle();
        mTestMode = (BluetoothTestMode) proxies.get(0);
        // 1 means this callback is now the registered one; every test starts from it.
        assertEquals(1, mTestMode.createTestMode(mAnswers));
    }

    @Test
    public void testAndDutModeRequestsAreAnsweredThroughTheCallback() {
        assertEquals(1, mTestMode.enterTestMode());
        mTestMode.getTestMode();
        mTestMode.setTraceLevel((byte) 2, (byte) 5);
        mTestMode.exitTestMode();
        mTestMode.enterDUTMode();
        mTestMode.exitDUTMode();
        // TX and then RX on the same parameter value; each answer carries two statuses, expected
        // as "1 0" and then "1 1".
        mTestMode.Set_Tx_Rx_Test(new TxRxTestParams(BluetoothTestModeService.ENABLE_TX_TEST_MODE, 39));
        mTestMode.Set_Tx_Rx_Test(new TxRxTestParams(BluetoothTestModeService.ENABLE_RX_TEST_MODE, 39));
        // The length 2 limits the command to the first two bytes, so the callback is expected to
        // echo [7, 8] with status 0, and the call itself returns 1.
        assertEquals(1, mTestMode.SendBtldApiCmd(0x10, 2, new byte[] {7, 8, 9}));
        assertEquals(List.of("enter 1", "get 1", "set ffff0205", "exit 0", "enterDUT 0", "exitDUT 0",
                "txrx 1 0", "txrx 1 1", "cmd 10 0 [7, 8]"), mAnswers.seen);
    }

    @Test
    public void aSecondClientRegistersOnceTheFirstClientsProcessIsGone() {
        Answers second = new Answers();
        // Refused while the first client still reports alive; after alive turns false the same
        // callback is accepted.
        assertEquals(0, mTestMode.createTestMode(second));
        mAnswers.alive = false;
        assertEquals(1, mTestMode.createTestMode(second));
        mTestMode.enterTestMode();
        // From then on answers go only to the second client, and the first records nothing.
        assertEquals(List.of("enter 1"), second.seen);
        assertEquals(List.of(), mAnswers.seen);
    }

    @Test
    public void requestsAreRefusedWhenMalformedOrOnceTheLoopStops() {
        // A length of 4 with a one-byte array is refused with -1, and no callback runs.
        assertEquals(-1, mTestMode.SendBtldApiCmd(0x10, 4, new byte[] {7}));
        // The main looper is not run here, so enterTestMode must fail with -1 straight after the
        // service is disabled.
        BluetoothServiceManager.disableService(TEST);
        assertEquals(-1, mTestMode.enterTestMode());
        assertEquals(List.of(), mAnswers.seen);
    }
}
