/*
 * Stand-in for the Bluetooth stack's side of OppEventLoop's natives (the OBEX event loop of the
 * phone's Bluetooth stack). The stack keeps the event loop that initialised it and calls its
 * on* methods; here ShadowOppService does so from each native call, and the events posted to the
 * loop are delivered on the loop's own thread, in ObexEventLoopNative.
 */
package host.bluetooth;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.elberen.bt.service.opp.OppEventLoop", isInAndroidSdk = false)
public class ShadowOppEventLoop {
    /** The loop the stack reports OPP events to: the last one initialised, as on the phone. */
    private static Object sEventLoop;

    @RealObject
    private Object mRealObject;

    /** Events waiting for the loop thread. */
    private final ConcurrentLinkedQueue<Runnable> mEvents = new ConcurrentLinkedQueue<>();

    /** Queues an event for the loop thread to deliver at its next turn. */
    public void post(Runnable event) {
        mEvents.add(event);
    }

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

    /** One turn of the stack's event loop: delivers the events posted so far. */
    @Implementation
    protected void ObexEventLoopNative() {
        for (Runnable event; (event = mEvents.poll()) != null; ) {
            event.run();
        }
    }

    /** The stack accepts the loop's event filter, so the loop thread keeps running. */
    @Implementation
    protected boolean setObexEventLoopFilterNative() {
        return true;
    }
}
