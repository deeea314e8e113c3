/*
 * Stand-in for libvtmanager, the phone's video-telephony (H.324M) stack behind siso.vt.VTManager:
 * it keeps the call, camera, preview and recording state of each manager and answers each call by
 * posting the event codes the Java side handles through postEventFromNative.
 */
package devices;

import static siso.vt.VTManager.*;

import android.view.Surface;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import siso.vt.VTManager;

@Implements(className = "siso.vt.VTManager", isInAndroidSdk = false)
public class ShadowVTManager {
    private Object vtRef;
    private boolean inCall;
    private boolean cameraOn;
    private boolean recording;
    private Surface preview;

    @Implementation
    protected void native_setup(Object vtthis) {
        vtRef = vtthis;
    }

    /** The far end's first frame shows at once when a preview display is already set. */
    @Implementation
    protected void StartVTCall(boolean outgoingCall) {
        if (inCall) {
            post(H324M_VT_START_CALL_FAILURE);
            return;
        }
        inCall = true;
        post(H324M_VT_START_CALL_SUCCESS);
        if (preview != null) {
            post(SISO_FIRST_FRAME_INDICATOR);
        }
    }

    @Implementation
    protected void StopVTCall() {
        if (!inCall) {
            post(H324M_VT_SESSION_STOP_FAILED);
            return;
        }
        inCall = false;
        recording = false;
        post(H324M_VT_END_CALL_IN_PROGRESS);
        post(H324M_VT_SESSION_STOP_SUCCESS);
    }

    @Implementation
    protected void cleanupCall() {
        if (inCall) {
            post(H324M_VT_CALL_DISCONNECTED);
        }
        inCall = false;
        recording = false;
    }

    @Implementation
    protected void setPreviewDisplay(Surface aSurface, int quality, int width) {
        preview = aSurface;
        if (inCall && preview != null) {
            post(SISO_FIRST_FRAME_INDICATOR);
        }
    }

    @Implementation
    protected void ResetPreviewDisplay() {
        preview = null;
    }

    @Implementation
    protected void startCamera(Surface camSurface, int aXpos, int aYpos) {
        cameraOn = camSurface != null;
    }

    @Implementation
    protected void stopCamera() {
        cameraOn = false;
    }

    @Implementation
    protected void sendLiveVideo() {
        if (!inCall || !cameraOn) {
            post(H324M_VT_PROTOCOL_ERR_IND);
        }
    }

    @Implementation
    protected void sendVideo(String videoPath) {
        sendFile(videoPath);
    }

    @Implementation
    protected void sendStillImage(String imagePath) {
        sendFile(imagePath);
    }

    /** Keys are the 16 DTMF digits, sent for a positive duration. */
    @Implementation
    protected void sendDTMF(String buttonCode, int duration) {
        if (!inCall || buttonCode == null || !buttonCode.matches("[0-9*#A-D]+") || duration <= 0) {
            post(H324M_VT_PROTOCOL_ERR_IND);
        }
    }

    /** size is the room the recording needs, in bytes, against the free space. */
    @Implementation
    protected void StartRecording(long size) {
        if (!inCall || recording) {
            post(H324M_REC_START_FAILURE);
        } else if (size > freeSpace()) {
            post(H324M_REC_NO_DISKSPACE);
        } else {
            recording = true;
            post(H324M_REC_START_SUCCESS);
        }
    }

    @Implementation
    protected void StopRecording(boolean saveRecording) {
        if (!recording) {
            post(H324M_REC_STOP_FAILED);
            return;
        }
        recording = false;
        post(saveRecording ? H324M_REC_STOP_SUCCESS : H324M_REC_CANCEL_SUCCESS);
    }

    @Implementation
    protected void CancelRecording() {
        StopRecording(false);
    }

    @Implementation
    protected void CaptureImage(boolean captureType, long size) {
        if (!inCall) {
            post(H324M_IC_START_FAILURE);
            return;
        }
        post(H324M_IC_START_SUCESS);
        post(size > freeSpace() ? H324M_IC_STOP_FAILURE : H324M_IC_STOP_SUCESS);
    }

    @Implementation
    protected void releaseVTManager() {
        inCall = false;
        cameraOn = false;
        recording = false;
        preview = null;
    }

    private void sendFile(String path) {
        if (!inCall || path == null || !new File(path).isFile()) {
            post(H324M_VT_PROTOCOL_ERR_IND);
        }
    }

    private static long freeSpace() {
        return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
    }

    private void post(int what) {
        ReflectionHelpers.callStaticMethod(VTManager.class, "postEventFromNative",
                ClassParameter.from(Object.class, vtRef), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
