package com.elberen.bt.service.fm;

/**
 * State of the FM radio shared by FmReceiverService and FmReceiverEventLoop. The defaults are the
 * ones FmReceiverEventLoop.initializeStateMachine restores.
 */
public class FmReceiverServiceState {
    /** 0 off, 1 turning on, 2 on and idle, 3 turning off. */
    public static int radio_state = 0;
    /** RDS handshake between the RDS type and RDS mode events: 0 none, 1 or 2 pending. */
    public static int radio_op_state = 0;
    /** Functionality mask the radio was last turned on with. */
    public static int mFuncMask = 0;

    public static int mFreq = 0;
    public static int mRssi = 127;
    public static boolean mRadioIsOn = false;
    public static int mRdsProgramType = 0;
    public static String mRdsProgramService = "";
    public static String mRdsRadioText = "";
    public static String mRdsProgramTypeName = "";
    public static boolean mIsMute = false;
    public static boolean mSeekSuccess = false;
    public static boolean mRdsOn = false;
    public static boolean mAfOn = false;
    public static int mRdsType = 0;
    public static int mAlternateFreqHopThreshold = 0;
    public static int mAudioMode = 0;
    public static int mAudioPath = 1;
    public static int mWorldRegion = 0;
    public static int mStepSize = 0;
    public static boolean mLiveAudioQuality = false;
    public static int mEstimatedNoiseFloorLevel = 1;
    public static int mSignalPollInterval = 100;
    public static int mDeemphasisTime = 64;
}
