/*
 * Drives the VTManager returned by getInstance through a whole video call and through requests
 * made out of order, then checks the exact list of stack states its listener received. Each test
 * records the states into one list and drains the main looper before comparing, so states queued
 * there are counted. tearDown releases and deinitializes the manager after each test.
 */
package siso.vt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static siso.vt.VTManager.StackState.*;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VTManagerTest {
    private final List<VTManager.StackState> events = new ArrayList<>();
    private VTManager vt;

    @Before
    public void setUp() {
        vt = VTManager.getInstance();
        // events::add records each state in arrival order; JUnit builds a new test instance for
        // each test, so every test starts with an empty list.
        vt.setStackStateListener(events::add);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether it passed or failed.
        vt.releaseVTManager();
        vt.deinitVTManager();
    }

    private void assertEvents(VTManager.StackState... expected) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(expected), events);
    }

    @Test
    public void callWithVideoStillDtmfRecordingAndCapture() throws Exception {
        // An existing file is passed to both sends below, and the asserted list holds no state for
        // either send.
        File clip = File.createTempFile("clip", ".3gp");
        // The preview is set before the call starts, so the first-frame indicator is expected
        // right after the start-call success.
        vt.setPreviewDisplay(new Surface(new SurfaceTexture(1)), 1, 176);
        vt.StartVTCall(true);
        vt.startCamera(new Surface(new SurfaceTexture(2)), 0, 0);
        vt.sendLiveVideo();
        vt.sendVideo(clip.getPath());
        vt.sendStillImage(clip.getPath());
        vt.sendDTMF("5#", 200);
        vt.StartRecording(1024);
        vt.StopRecording(true);
        vt.CaptureImage(true, 1024);
        vt.StopVTCall();
        // Eleven calls give eight states: the camera, live video, file sends and DTMF add none.
        assertEvents(H324M_VT_START_CALL_SUCCESS, SISO_FIRST_FRAME_INDICATOR, H324M_REC_START_SUCCESS,
                H324M_REC_SUCCESS, H324M_IC_START_SUCESS, H324M_IC_STOP_SUCESS, H324M_VT_END_CALL_IN_PROGRESS,
                H324M_VT_SESSION_STOP_SUCCESS);
    }

    /** Failed recording steps all reach the listener as REC_FAIL. */
    @Test
    public void requestsTheStackCannotServeComeBackAsFailures() {
        // No call is up yet, so the stop is expected to fail as SESSION_STOP_FAILED.
        vt.StopVTCall();
        vt.sendDTMF("5", 200);
        vt.CaptureImage(false, 1024);
        vt.StartRecording(1024);
        vt.StartVTCall(false);
        // A second start while the first call is still up is expected to fail.
        vt.StartVTCall(false);
        // The camera was never started, so live video is expected as a protocol error.
        vt.sendLiveVideo();
        // Long.MAX_VALUE bytes exceeds any free space, so the recording fails. The StopRecording
        // that follows then has nothing to stop and fails too.
        vt.StartRecording(Long.MAX_VALUE);
        vt.StopRecording(true);
        assertEvents(H324M_VT_SESSION_STOP_FAILED, H324M_VT_PROTOCOL_ERR_IND, H324M_IC_START_FAILURE,
                H324M_REC_FAIL, H324M_VT_START_CALL_SUCCESS, H324M_VT_START_CALL_FAILURE,
                H324M_VT_PROTOCOL_ERR_IND, H324M_REC_FAIL, H324M_REC_FAIL);
    }
}
