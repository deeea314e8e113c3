/*
 * Sets up the FM receiver path from end to end. BluetoothServiceManager is initialized, its
 * FmReceiverEventLoop's state machine is started, the Bluetooth app's services are installed so
 * the loop gets its FmReceiverService, the service is enabled, and an FmReceiver proxy is fetched
 * with an Events callback registered on it. Tests then drive the radio through the proxy and the
 * manager, and raise chip events directly on the loop. They check FmReceiverServiceState and the
 * lines the callback records. The loop's mService is read only after the app services are
 * installed, and the proxy list only after the main looper has run.
 */
package com.elberen.bt.service.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elberen.bt.service.framework.BluetoothProxyManager;
import com.elberen.bt.service.framework.BluetoothServiceConfig;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import host.bluetooth.BluetoothAppServices;
import host.bluetooth.FmRadioChipStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FmReceiverServiceTest {
    private static final String FM = "bluetooth_fm_receiver_service";

    private FmReceiverService mService;
    private FmReceiverEventLoop mLoop;
    private FmReceiver mRadio;
    /**
     * A single recorder serves each test and is registered in setUp; tests compare either its last
     * line or the whole list.
     */
    private final Events mEvents = new Events();

    /** The application's callback: each event as a short line. */
    static class Events extends IFmReceiverCallback.Stub {
        final List<String> seen = new ArrayList<>();

        String last() {
            return seen.get(seen.size() - 1);
        }

        public void onStatusEvent(int freq, int rssi, boolean radioIsOn, int rdsProgramType, String rdsProgramService,
                String rdsRadioText, String rdsProgramTypeName, boolean isMute) {
            // The status line leaves out rdsProgramTypeName, so two status events that differ only
            // in it print the same.
            seen.add("status " + freq + " " + rssi + " on=" + radioIsOn + " pty=" + rdsProgramType + " ps="
                    + rdsProgramService + " rt=" + rdsRadioText + " mute=" + isMute);
        }
        public void onSeekCompleteEvent(int freq, int rssi, boolean seekSuccess) {
            seen.add("seek " + freq + " " + rssi + " " + seekSuccess);
        }
        public void onRdsModeEvent(int rdsMode, int alternateFreqMode) { seen.add("rdsMode " + rdsMode + " " + alternateFreqMode); }
        public void onRdsDataEvent(int type, int index, String data) { seen.add("rdsData " + type + " " + index + " " + data); }
        public void onAudioModeEvent(int audioMode) { seen.add("audioMode " + audioMode); }
        public void onAudioPathEvent(int audioPath) { seen.add("audioPath " + audioPath); }
        public void onWorldRegionEvent(int regionId) { seen.add("region " + regionId); }
        public void onEstimateNflEvent(int nfl) { seen.add("nfl " + nfl); }
        public void onLiveAudioQualityEvent(int rssi) { seen.add("quality " + rssi); }
        public void onVolumeEvent(int status, int volume) { seen.add("volume " + status + " " + volume); }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothServiceManager.init(app, false, false);
        mLoop = BluetoothServiceManager.getFmReceiverEventLoop();
        // The loop's state machine is started by reflection before the app's services attach to
        // the loop.
        ReflectionHelpers.callInstanceMethod(mLoop, "initializeStateMachine");
        // the Bluetooth app's FmService: its FmReceiverService hands itself to the loop
        BluetoothAppServices.install(app);
        mService = ReflectionHelpers.getField(mLoop, "mService");
        // FM is off at boot until the user turns the service on
        BluetoothServiceManager.enableService(FM);
        List<Object> proxies = new ArrayList<>();
        // getProxy hands the proxy to the list through its callback; the main looper is idled
        // first, and proxies.get(0) would throw if nothing had arrived by then.
        assertTrue(BluetoothProxyManager.getProxy(FM, app, proxies::add));
        shadowOf(Looper.getMainLooper()).idle();
        mRadio = (FmReceiver) proxies.get(0);
        mRadio.registerCallback(mEvents);
    }

    @Test
    public void radioTurnsOnAndOffWithTheServiceAndTheManager() {
        // Each change of radio state, whether made through the proxy or through the manager, is
        // followed by a status event on the callback.
        assertEquals(2, FmReceiverServiceState.radio_state);
        assertTrue(mLoop.getRadioIsOn());
        mRadio.turnOffRadio();
        assertEquals(0, FmReceiverServiceState.radio_state);
        assertEquals("status 0 127 on=false pty=0 ps= rt= mute=false", mEvents.last());
        mRadio.turnOnRadio(3);
        assertEquals(2, FmReceiverServiceState.radio_state);
        assertEquals("status 0 127 on=true pty=0 ps= rt= mute=false", mEvents.last());

        BluetoothServiceManager.disableService(FM);
        assertEquals(0, FmReceiverServiceState.radio_state);
        assertEquals("status 0 127 on=false pty=0 ps= rt= mute=false", mEvents.last());

        // started again by the manager, the radio comes back with the last functionality mask
        BluetoothServiceManager.enableService(FM);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mLoop.getRadioIsOn());
        assertEquals(3, FmReceiverServiceState.mFuncMask);
        assertEquals(BluetoothServiceConfig.STATE_STARTED, BluetoothServiceManager.getServiceState(FM));
    }

    @Test
    public void turnOffWithoutAnswerTimesOutAndResetsTheState() {
        // A tune event first gives the loop a frequency; the chip then stops answering, so
        // turnOffRadio leaves the state at 3 instead of 0.
        mLoop.onRadioTuneEvent(0, 45, 9870);
        ((FmRadioChipStandIn) Shadow.extract(mService)).setAnswering(false);
        mRadio.turnOffRadio();
        assertEquals(3, FmReceiverServiceState.radio_state);

        // Idling the looper for 5 s lets the pending turn-off timeout fire. It resets the state to
        // 0 and reports the radio off, with frequency 0 although a tune to 9870 was raised.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, FmReceiverServiceState.radio_state);
        assertFalse(mLoop.getRadioIsOn());
        assertEquals("status 0 127 on=false pty=0 ps= rt= mute=false", mEvents.last());
    }

    @Test
    public void radioEventsReachTheRegisteredCallbackUntilUnregistered() {
        // the chip's events, as its native side raises them
        mLoop.onRadioTuneEvent(0, 40, 10110);
        mLoop.onRadioSearchCompleteEvent(0, 38, 10230);
        mLoop.onRadioRdsModeEvent(0, true, false, 1);
        mLoop.onRadioRdsUpdateEvent(0, 7, 0, "RADIO 1");
        // An RDS update whose first argument is nonzero yields no callback: "lost" never appears
        // in the expected lines.
        mLoop.onRadioRdsUpdateEvent(1, 9, 0, "lost");
        mLoop.onRadioAudioModeEvent(0, 2);
        mLoop.onRadioAudioPathEvent(0, 0);
        mLoop.onRadioRegionEvent(0, 1);
        mLoop.onRadioNflEstimationEvent(12);
        mLoop.onRadioAudioDataEvent(0, 33, 1);
        mLoop.onRadioVolumeEvent(0, 128);
        // The mute event is reported as a full status, not as its own line. It is built from the
        // last seek's 10230, the audio data's 33 as rssi, and "RADIO 1" as program service.
        mLoop.onRadioMuteEvent(0, true);
        // Eleven lines for twelve events, since the RDS update with a nonzero first argument
        // produces none.
        assertEquals(List.of("status 10110 40 on=true pty=0 ps= rt= mute=false",
                "seek 10230 38 true",
                "rdsMode 2 0",
                "rdsData 7 0 RADIO 1",
                "audioMode 2",
                "audioPath 0",
                "region 1",
                "nfl 12",
                "quality 33",
                "volume 0 128",
                "status 10230 33 on=true pty=0 ps=RADIO 1 rt= mute=true"), mEvents.seen);

        mRadio.unregisterCallback(mEvents);
        mLoop.onRadioVolumeEvent(0, 64);
        // After unregistering, the volume event adds nothing, so the list stays at the eleven
        // lines above.
        assertEquals(11, mEvents.seen.size());
    }
}
