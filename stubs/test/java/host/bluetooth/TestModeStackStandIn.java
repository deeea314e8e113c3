/*
 * Stand-in for the Bluetooth stack's test mode behind BluetoothTestModeService's natives: it keeps
 * the test mode, DUT mode and TX/RX test state and answers each request through the registered
 * BluetoothTestModeEventLoop's callbacks, at the call site: test mode 1/0 -> onEnterTestMode /
 * onExitTestMode, -1 -> onGetTestMode(current), a trace level (0xffffLLTT) -> onSetTestMode,
 * DUT enter/exit -> status 0 (exit when not in DUT mode: 1), TX/RX test -> onTx_Rx_Test(TX on,
 * RX on), a raw command -> onBtldApiCmdInd(command, 0, the bytes sent).
 */
package host.bluetooth;

import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.test.BluetoothTestModeService;
import com.elberen.bt.service.test.TxRxTestParams;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.elberen.bt.service.test.BluetoothTestModeService", isInAndroidSdk = false)
public class TestModeStackStandIn {
    private int mTestMode;
    private boolean mDut;
    private boolean mTx;
    private boolean mRx;

    private static void answer(String event, ClassParameter<?>... args) {
        Object loop = BluetoothServiceManager.getService("bluetooth_test");
        if (loop != null) {
            ReflectionHelpers.callInstanceMethod(loop, event, args);
        }
    }

    private static void answer(String event, int value) {
        answer(event, ClassParameter.from(int.class, value));
    }

    @Implementation
    protected void createTestModeNative() {
    }

    @Implementation
    protected void setTestModeNative(int mode) {
        if (mode == BluetoothTestModeService.ENABLE_TESTMODE) {
            mTestMode = mode;
            answer("onEnterTestMode", mode);
        } else if (mode == BluetoothTestModeService.DISABLE_TESTMODE) {
            mTestMode = mode;
            answer("onExitTestMode", mode);
        } else if (mode == BluetoothTestModeService.GET_TESTMODE) {
            answer("onGetTestMode", mTestMode);
        } else if ((mode & 0xffff0000) == BluetoothTestModeService.SET_TRACE_LEVEL) {
            answer("onSetTestMode", mode);
        }
    }

    @Implementation
    protected void enterDUTModeNative() {
        mDut = true;
        answer("onEnterDUTMode", 0);
    }

    @Implementation
    protected void exitDUTModeNative() {
        answer("onExitDUTMode", mDut ? 0 : 1);
        mDut = false;
    }

    @Implementation
    protected void Set_TestNative(Object txRxTestParams) {
        int mode = ((TxRxTestParams) txRxTestParams).mTestMode;
        if (mode == BluetoothTestModeService.ENABLE_TX_TEST_MODE) {
            mTx = true;
        } else if (mode == BluetoothTestModeService.DISABLE_TX_TEST_MODE) {
            mTx = false;
        } else if (mode == BluetoothTestModeService.ENABLE_RX_TEST_MODE) {
            mRx = true;
        } else if (mode == BluetoothTestModeService.DISABLE_RX_TEST_MODE) {
            mRx = false;
        }
        answer("onTx_Rx_Test", ClassParameter.from(int.class, mTx ? 1 : 0),
                ClassParameter.from(int.class, mRx ? 1 : 0));
    }

    @Implementation
    protected int SendBtldApiCmdNative(int cmd, int length, byte[] data) {
        answer("onBtldApiCmdInd", ClassParameter.from(int.class, cmd), ClassParameter.from(int.class, 0),
                ClassParameter.from(byte[].class, Arrays.copyOf(data, length)));
        return 1;
    }
}
