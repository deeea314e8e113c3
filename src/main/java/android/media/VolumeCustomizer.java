/*
 * Gathers volume constants (stream codes, situation indices, per-stream maximum volume steps,
 * table file paths and table selectors) and exposes static native calls from the volcustomjni
 * library. That library is loaded when the class is initialized, so the first use of the class
 * fails if the library cannot be loaded.
 */
package android.media;

public class VolumeCustomizer
{
	public static final int VOICE_CALL = 0;
    public static final int SYSTEM = 1; 
    public static final int RING = 2;
    public static final int MUSIC = 3;
    public static final int ALARM = 4;
    public static final int NOTIFI = 5;
    public static final int BLUETOOTH_SCO = 6;
    public static final int ENFORCED = 7;
    public static final int DTMF = 8;
    public static final int TTS = 9;
    public static final int MIDI =10;
    public static final int H3GP =11;

    /**
     * Situation indices overlap the stream codes above; for example, BOOTSOUND and BLUETOOTH_SCO
     * are both 6, so a value's meaning depends on which set it is used with.
     */
    public static final int BOOTSOUND = 6;
    public static final int CAMCORDING = 4;
    public static final int TOUCH_TONE = 5;
    public static final int AF = 3;
    public static final int SHUTTER = 2;
    public static final int VOLUMEKEY = 1;
    public static final int KEYTONE = 0;
    public static final int TEMP1 = 8;
    public static final int TEMP2 = 9;
    public static final int TEMP3 = 10;
    public static final int TEMP4 = 11;
    public static final int SITUATION_MIDI =7;
    

    /**
     * Highest volume step per stream. Voice call and 3GP share the smallest limit of 7, the
     * system, ring and notification streams stop at 9, and music and the other media streams go up
     * to 17.
     */
    public static final int MAX_STREAM_VOICE_CALL = 7;
    public static final int MAX_STREAM_SYSTEM = 9;
    public static final int MAX_STREAM_SYSTEM_ENFORCED = 9;
    public static final int MAX_STREAM_RING = 9;
    public static final int MAX_STREAM_NOTIFICATION = 9;
    public static final int MAX_STREAM_BLUETOOTH_SCO = 17;
    public static final int MAX_STREAM_MUSIC = 17;
    public static final int MAX_STREAM_DTMF = 17;
    public static final int MAX_STREAM_TTS = 17;     
    public static final int MAX_STREAM_MIDI = 17;    
    public static final int MAX_STREAM_3GP = 7;

    public static final String FILE_NAME_SITUATION = "/system/etc/audio/situation.txt";
    public static final String FILE_NAME_SPEAKER = "/system/etc/audio/stream_speaker.txt"; // For speaker  
    public static final String FILE_NAME_HEADSET = "/system/etc/audio/stream_headset.txt"; // For headset     

    /**
     * Selectors numbered 1 to 3, named after the speaker, headset and situation table files above.
     */
    public static final int SET_STREAM_SPEAKER = 1;
    public static final int SET_STREAM_HEADSET = 2;   
    public static final int SET_STREAM_SITUATION = 3;
    

	static {System.loadLibrary("volcustomjni");}

    /**
     * load audio volume table
     *
     * @param stream table to reload
     * @return result int
     */
    public static native int reloadVolumeTable(int stream);
    
    public static native float getSituationVolume(int idx);
    public static native int HwCodecWrite(int address, int data, int mask);
    public static native int HwCodecRead(int address, int mask);
    public static native int setHwCodecTuningControl(int value);
    public static native int getHwCodecTuningControl();
    
    public static native int setSoundSolution(int effect);

}
