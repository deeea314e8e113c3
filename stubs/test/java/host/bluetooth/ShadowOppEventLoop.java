/*
 * Stand-in for the Bluetooth stack's side of OppEventLoop's natives (the OBEX event loop of the
 * phone's Bluetooth stack). The stack keeps the event loop that initialised it and calls its
 * on* methods; here ShadowOppService does so from each native call.
 */
package host.bluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.elberen.bt.service.opp.OppEventLoop", isInAndroidSdk = false)
public class ShadowOppEventLoop {
    /** The loop the stack reports OPP events to: the last one initialised, as on the phone. */
    private static Object sEventLoop;

    @RealObject
    private Object mRealObject;

    static synchronized Object eventLoop() {
        return sEventLoop;
    }

    @Implementation
    protected void initObexEventLoopNative() {
        synchronized (ShadowOppEventLoop.class) {
            sEventLoop = mRealObject;
        }
    }

    @Implementation
    protected void clearObexEventLoopNative() {
        synchronized (ShadowOppEventLoop.class) {
            if (sEventLoop == mRealObject) {
                sEventLoop = null;
            }
        }
    }

    /** The stack accepts the loop's event filter, so the loop thread keeps running. */
    @Implementation
    protected boolean setObexEventLoopFilterNative() {
        return true;
    }
}
