/*
 * Stand-in for the FM radio chip behind FmReceiverService's natives: it answers each request by
 * raising the FmReceiverEventLoop event the chip would send (turn on -> onRadioOnEvent, turn off ->
 * onRadioOffEvent, status 0), at the call site. A chip that does not answer is had with
 * setAnswering(false) on the service's shadow.
 */
package host.bluetooth;

import com.elberen.bt.service.fm.FmReceiverEventLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.elberen.bt.service.fm.FmReceiverService", isInAndroidSdk = false)
public class FmRadioChipStandIn {
    @RealObject
    private Object mService;

    private boolean mAnswering = true;

    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    private FmReceiverEventLoop eventLoop() {
        return mAnswering ? ReflectionHelpers.getField(mService, "mEventLoop") : null;
    }

    @Implementation
    protected boolean enableNative(int functionalityMask) {
        FmReceiverEventLoop loop = eventLoop();
        if (loop != null) {
            loop.onRadioOnEvent(0);
        }
        return true;
    }

    @Implementation
    protected boolean disableNative(boolean bForcing) {
        FmReceiverEventLoop loop = eventLoop();
        if (loop != null) {
            loop.onRadioOffEvent(0);
        }
        return true;
    }
}
