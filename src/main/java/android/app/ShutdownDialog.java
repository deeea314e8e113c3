/*
 * Shows a full-screen portrait dialog that plays a shutdown animation by loading numbered JPEG
 * frames from a fixed system directory into one ImageView. onCreate counts how many consecutive
 * frames exist and builds a Handler. onStart sends the first message, and each handled message
 * decodes one frame and schedules the next about 17 ms later. After the last frame, the Runnable
 * given to setOnAnimationEnd runs, so it must be set before the animation finishes.
 */
package android.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.internal.app.ShutdownThread;

import java.io.File;

/**
 * Full-screen dialog that plays the shutdown animation frame by frame from
 * image files, using an ImageView.
 */
public class ShutdownDialog extends Dialog {

    private static final String TAG = "ShutdownDialog";

    private Bitmap mImages;
    /**
     * Upper bound for the frame scan, which checks frame numbers 1 to MAX_IMAGECOUNT - 1, so the
     * default 26 allows at most 25 frames.
     */
    private int MAX_IMAGECOUNT = 26;
    private int cntImages = 0;
    private Context mContext = null;
    private Runnable mRunOnAnimationEnd = null;
    private boolean mHasStarted;
    private ImageView mShutdownView;
    private Handler mViewUpdateHandler;
    private String imagePath;
    /**
     * Zero-based index of the frame being shown; the file number loaded is rescount + 1.
     */
    private int rescount;
    private int width;
    private int height;
    private static final int SHUTDOWN_COUNT = 0;
    private static final String PATH_SHUTDOWNIMG = "//system/media/video_Kepler/shutdown/";

    public ShutdownDialog(Context context) {
        this(context, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    public ShutdownDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rescount = 0;

        // Force the window orientation to portrait
        // Copying the current window attributes first means only the orientation changes. Fresh
        // LayoutParams alone would reset the other attributes.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        WindowManager.LayoutParams newParams =
                new WindowManager.LayoutParams();
        newParams.copyFrom(params);
        newParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        getWindow().setAttributes(newParams);

        mShutdownView = new ImageView(mContext);
        setContentView(mShutdownView);

        // The size of the config file gives the maximum frame count
        File fileCount = new File(PATH_SHUTDOWNIMG + "shutdown" + ".cfg");
        if (fileCount != null && fileCount.isFile()) {
            // The file's size in bytes becomes the limit, so a 10-byte file limits the scan to
            // frames 1 to 9.
            MAX_IMAGECOUNT = (int)fileCount.length();
        }

        // Count the consecutive frame images that exist
        for (int i = 1; i < MAX_IMAGECOUNT; i++) {
            imagePath = PATH_SHUTDOWNIMG + "480x800_down_" + i + ".jpg";
            File imageFile = new File(imagePath);
            if (imageFile.isFile()) {
                cntImages += 1;
            } else {
                // The scan stops at the first gap: if frames 1 to 3 exist and 4 does not,
                // cntImages becomes 3 and any later frames are ignored.
                cntImages = i - 1;
                break;
            }
        }

        mViewUpdateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                String imagePath =
                        PATH_SHUTDOWNIMG + "480x800_down_" + (rescount + 1)
                                + ".jpg";
                mImages = BitmapFactory.decodeFile(imagePath);

                mShutdownView.setImageBitmap(mImages);

                // With cntImages 3, rescount goes 0, 1, 2, showing frames 1 to 3, and at 2 the end
                // callback runs instead of another message being sent. With 0 or 1 counted frames,
                // the callback runs after the first message.
                if (rescount < (cntImages - 1)) {
                    rescount++;
                    // handleMessage never checks the message code 300, and the 17 ms delay gives
                    // roughly 60 frames per second.
                    mViewUpdateHandler.sendEmptyMessageDelayed(300,
                            17); // 1000 / 60 (60fps)
                } else {
                    if (null != mRunOnAnimationEnd) {
                        mRunOnAnimationEnd.run();
                    }
                }

            }

        };

    }

    @Override
    public void onStart() {
        super.onStart();
        mHasStarted = true;
        // The Handler exists only after onCreate, so this guard skips starting the frames when
        // onCreate has not run.
        if (null != mViewUpdateHandler) {
            mViewUpdateHandler.sendEmptyMessage(300);
        }

        ShutdownThread.startSoundThreadForPowerOff();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
    }

    public void setOnAnimationEnd(Runnable r) {
        mRunOnAnimationEnd = r;
    }

}
