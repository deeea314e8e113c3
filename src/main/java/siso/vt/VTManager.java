/*
 * Bridges a native video-call library to Java listeners. The static block loads the "vtmanager"
 * library, and the constructor binds an EventHandler to a looper and passes native_setup a weak
 * reference to the manager. Native code calls postEventFromNative with an integer event code. That
 * method posts a message carrying the manager to the handler, which maps the code to a StackState
 * and calls the registered VTStackStateListener. getInstance shares one manager until
 * deinitVTManager clears it. The SurfaceHolder overloads forward the holder's Surface to the
 * native methods and keep that Surface in a field.
 */
package siso.vt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

public class VTManager {

	private int mContext;

	private int mListenerContext;

	/**
	 * Read again by EventHandler for every message, so a listener set after construction still
	 * receives events.
	 */
	public VTStackStateListener mStackStateListener;

	/**
	 * Not one-to-one with the int codes: several recording codes are reported as H324M_REC_FAIL or
	 * H324M_REC_SUCCESS, as the switch in handleMessage shows.
	 */
	public enum StackState {
		H324M_VT_START_CALL_SUCCESS, H324M_VT_START_CALL_FAILURE, H324M_VT_SESSION_STOP_SUCCESS, H324M_VT_SESSION_STOP_FAILED, H324M_VT_END_CALL_IN_PROGRESS, H324M_VT_PROTOCOL_ERR_IND, H324M_VT_CALL_DISCONNECTED, SISO_FIRST_FRAME_INDICATOR, H324M_IC_START_SUCESS, H324M_IC_START_FAILURE, H324M_IC_STOP_SUCESS, H324M_IC_STOP_FAILURE, H324M_REC_START_SUCCESS, H324M_REC_START_FAILURE, H324M_REC_STOP_SUCCESS, H324M_REC_STOP_FAILED, H324M_REC_CANCEL_SUCCESS, H324M_REC_PROTOCOL_ERROR, H324M_REC_NO_DISKSPACE, H324M_REC_SUCCESS, H324M_REC_FAIL
	}

	private SurfaceHolder mHolder;
	private Surface mSurface;
	private Surface mNearSurface;

	/**
	 * Created lazily by getInstance and set to null by deinitVTManager, so the next getInstance
	 * builds a new manager and calls native_setup again.
	 */
	private static VTManager vtInstance = null;

	private class EventHandler extends Handler {
		private VTManager vtmanager;
		private VTStackStateListener listener;

		public EventHandler(final VTManager vt, final Looper looper) {
			super(looper);
			vtmanager = vt;
			listener = vtmanager.mStackStateListener;
		}

		@Override
		public void handleMessage(final Message msg) {
			// The manager and listener are taken from msg.obj, which postEventFromNative sets to
			// the manager, rather than from the values captured in the constructor.
			vtmanager = (VTManager) msg.obj;
			listener = vtmanager.mStackStateListener;

			Log.i("EventHandler", "listener is :: " + listener);
			Log.i("EventHandler", "vtmanager.mStackStateListener is :: " + vtmanager.mStackStateListener);
			Log.d("EventHandler", "Message :: " + msg.what);
			// With no listener registered, the event is dropped without being queued for later.
			if (listener == null)
				return;
			switch (msg.what) {
			case H324M_VT_START_CALL_SUCCESS:
				listener.onStateChanged(StackState.H324M_VT_START_CALL_SUCCESS);
				break;
			case H324M_VT_START_CALL_FAILURE:
				listener.onStateChanged(StackState.H324M_VT_START_CALL_FAILURE);
				break;
			case H324M_VT_SESSION_STOP_SUCCESS:
				listener.onStateChanged(StackState.H324M_VT_SESSION_STOP_SUCCESS);
				break;
			case H324M_VT_SESSION_STOP_FAILED:
				listener.onStateChanged(StackState.H324M_VT_SESSION_STOP_FAILED);
				break;
			case H324M_VT_END_CALL_IN_PROGRESS:
				listener.onStateChanged(StackState.H324M_VT_END_CALL_IN_PROGRESS);
				break;
			case H324M_VT_PROTOCOL_ERR_IND:
				listener.onStateChanged(StackState.H324M_VT_PROTOCOL_ERR_IND);
				break;
			case H324M_VT_CALL_DISCONNECTED:
				listener.onStateChanged(StackState.H324M_VT_CALL_DISCONNECTED);
				break;
			case SISO_FIRST_FRAME_INDICATOR:
				listener.onStateChanged(StackState.SISO_FIRST_FRAME_INDICATOR);
				break;
			case H324M_IC_START_SUCESS:
				listener.onStateChanged(StackState.H324M_IC_START_SUCESS);
				break;
			case H324M_IC_START_FAILURE:
				listener.onStateChanged(StackState.H324M_IC_START_FAILURE);
				break;
			case H324M_IC_STOP_SUCESS:
				listener.onStateChanged(StackState.H324M_IC_STOP_SUCESS);
				break;
			case H324M_IC_STOP_FAILURE:
				listener.onStateChanged(StackState.H324M_IC_STOP_FAILURE);
				break;
			case H324M_REC_START_SUCCESS:
				listener.onStateChanged(StackState.H324M_REC_START_SUCCESS);
				break;
			// H324M_REC_START_FAILURE, H324M_REC_STOP_FAILED, H324M_REC_PROTOCOL_ERROR and
			// H324M_REC_NO_DISKSPACE all reach the listener as H324M_REC_FAIL; stop and cancel
			// success reach it as H324M_REC_SUCCESS.
			case H324M_REC_START_FAILURE:
				listener.onStateChanged(StackState.H324M_REC_FAIL);
				break;
			case H324M_REC_STOP_FAILED:
				listener.onStateChanged(StackState.H324M_REC_FAIL);
				break;
			case H324M_REC_CANCEL_SUCCESS:
				listener.onStateChanged(StackState.H324M_REC_SUCCESS);
				break;
			case H324M_REC_PROTOCOL_ERROR:
				listener.onStateChanged(StackState.H324M_REC_FAIL);
				break;
			case H324M_REC_NO_DISKSPACE:
				listener.onStateChanged(StackState.H324M_REC_FAIL);
				break;
			case H324M_REC_STOP_SUCCESS:
				listener.onStateChanged(StackState.H324M_REC_SUCCESS);
				break;
			// Unrecognised codes are only logged, and the listener is not called.
			default:
				Log.e("Default case ", "Unknown message type " + msg.what);
			}
		}
	}

	public interface VTStackStateListener {
		void onStateChanged(StackState state);
	}

	public EventHandler mEventHandler;

	/**
	 * Event codes that arrive from native code as the what argument of postEventFromNative; the
	 * switch in handleMessage compares msg.what against them.
	 */
	public static final int H324M_VT_START_CALL_SUCCESS = 9;
	public static final int H324M_VT_START_CALL_FAILURE = 10;
	public static final int H324M_VT_SESSION_STOP_SUCCESS = 11;
	public static final int H324M_VT_SESSION_STOP_FAILED = 12;
	public static final int H324M_VT_END_CALL_IN_PROGRESS = 13;
	public static final int H324M_VT_PROTOCOL_ERR_IND = 14;
	public static final int H324M_VT_CALL_DISCONNECTED = 15;
	public static final int SISO_FIRST_FRAME_INDICATOR = 111;
	public static final int H324M_IC_START_SUCESS = 21;
	public static final int H324M_IC_START_FAILURE = 22;
	public static final int H324M_IC_STOP_SUCESS = 23;
	public static final int H324M_IC_STOP_FAILURE = 24;
	public static final int H324M_REC_START_SUCCESS = 50;
	public static final int H324M_REC_START_FAILURE = 51;
	public static final int H324M_REC_STOP_SUCCESS = 52;
	public static final int H324M_REC_STOP_FAILED = 53;
	public static final int H324M_REC_CANCEL_SUCCESS = 54;
	public static final int H324M_REC_PROTOCOL_ERROR = 55;
	public static final int H324M_REC_NO_DISKSPACE = 56;
	public static final int H324M_REC_SUCCESS = 57;
	public static final int H324M_REC_FAIL = 58;

	/**
	 * Events are handled on the constructing thread's looper if it has one, otherwise on the main
	 * looper. If neither exists, mEventHandler stays null and native events are discarded.
	 */
	public VTManager() {
		final Looper looper = Looper.myLooper();

		if (looper != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			final Looper looper_main = Looper.getMainLooper();
			if (looper_main != null) {
				mEventHandler = new EventHandler(this, looper_main);
			} else {
				mEventHandler = null;
			}
		}
		// The native side receives only a weak reference, which comes back as vt_ref in
		// postEventFromNative, so holding it does not by itself keep the manager reachable.
		native_setup(new WeakReference<>(this));
	}

	public static VTManager getInstance() {
		if (vtInstance == null) {
			vtInstance = new VTManager();
		}
		return vtInstance;
	}

	public final native void StartVTCall(boolean outgoing_call);

	public final native void StopVTCall();

	public final native void cleanupCall();

	public final native void SetCameraParams(int cond, int cameraId);

	public final native void setPreviewDisplay(Surface aSurface, int quality,
			int width);

	public final native void ResetPreviewDisplay();

	public final native void stopCamera();

	public final native void startCamera(Surface camSurface, int aXpos, int aYpos);

	public final native void sendLiveVideo();

	public final native void StartRecording(long size);

	public final native void CaptureImage(boolean captureType, long size);

	public final native void sendVideo(String videoPath);

	public final native void sendStillImage(String imagePath);

	public final native void sendDTMF(String buttonCode, int duration);

	public final native void StopRecording(boolean saveRecording);

	public final native void CancelRecording();

	public final native void FreezeVideo();

	public final native void releaseVTManager();

	/**
	 * Clears only Java-side references and the singleton; it does not call releaseVTManager. Once
	 * mEventHandler is null, postEventFromNative discards events for this instance.
	 */
	public void deinitVTManager() {
		mSurface = null;
		mNearSurface = null;
		mEventHandler = null;
		vtInstance = null;
	}

	/**
	 * Passes the holder's Surface to the native overload first, then keeps it in mSurface.
	 */
	public final void setPreviewDisplay(final SurfaceHolder sh,
			final int quality, final int tex_id) {
		setPreviewDisplay(sh.getSurface(), quality, tex_id);
		mSurface = sh.getSurface();
	}

	/**
	 * Same pattern as setPreviewDisplay, with the near-end camera Surface kept in mNearSurface.
	 */
	public final void startCamera(final SurfaceHolder sh, final int aXpos,
			final int aYpos) {
		startCamera(sh.getSurface(), aXpos, aYpos);
		mNearSurface = sh.getSurface();
	}

	public void setStackStateListener(final VTStackStateListener listener) {
		Log.d("setStackStateListener", "Setting mStackStateListener");
		mStackStateListener = listener;
	}

	static {
		// Runs once at class initialisation; load errors are caught and printed, so the class
		// still loads, but native calls would then throw UnsatisfiedLinkError.
		try {
			System.out.println("Inside Static Block");
			System.loadLibrary("vtmanager");
		} catch (final Exception | UnsatisfiedLinkError ee) {
			ee.printStackTrace();
		}
	}

	private final native void native_setup(final Object vtthis);

	/**
	 * Invoked from native code with the weak reference given to native_setup. If the manager has
	 * been collected, the event is logged and ignored. The native obj argument is not forwarded;
	 * the message carries the manager itself, along with arg1 and arg2.
	 */
	private static void postEventFromNative(final Object vt_ref,
			final int what, final int arg1, final int arg2, final Object obj) {
		final VTManager c = (VTManager) ((WeakReference) vt_ref).get();
		if (c == null) {
			Log.e("postEventFromNative", "Object reference is NULL");
			return;
		}
		if (c.mEventHandler != null) {
			Log.d("postEventFromNative", "posting message");
			c.mEventHandler.sendMessage(c.mEventHandler.obtainMessage(what, arg1, arg2, c));
		}
	}
}
