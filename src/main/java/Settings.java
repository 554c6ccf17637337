import javax.microedition.midlet.MIDlet;

/**
 * The user's choices, from the MIDlet's application properties (Browser.jad) with defaults.
 */
public final class Settings {
    /** The last feedback sound's player, released before the next. */
    public static MediaPlayerCanvas soundPlayer;
    /** Feedback sound: 1 a tone, 2 a tone sequence, 4 a sound file; 0 none. */
    public static int soundType;
    public static int soundVolume;
    /** Tones as "note,duration ms"; sequences as "note,duration,..."; files as paths. */
    public static String goodTone;
    public static String badTone;
    public static String goodSequence;
    public static String badSequence;
    public static String goodFile;
    public static String badFile;
    /** Bookmark icons on export: 0 none, 1 as N.png files, 2 inline. */
    public static int imageMode;

    public static void load(MIDlet midlet) {
        // Each property falls back to the default shown when it is absent from the application
        // properties.
        soundType = Utils.parseInt(get(midlet, "Sound-Type", "1"), 1);
        soundVolume = Utils.parseInt(get(midlet, "Sound-Volume", "60"), 60);
        goodTone = get(midlet, "Sound-Good-Tone", "76,150");
        badTone = get(midlet, "Sound-Bad-Tone", "52,400");
        goodSequence = get(midlet, "Sound-Good-Sequence", "72,8,76,8,79,16");
        badSequence = get(midlet, "Sound-Bad-Sequence", "60,16,55,16");
        goodFile = get(midlet, "Sound-Good-File", "");
        badFile = get(midlet, "Sound-Bad-File", "");
        imageMode = Utils.parseInt(get(midlet, "Image-Mode", "1"), 1);
        // Only the exact text "true", after trimming and with case mattering, turns these on.
        Utils.autoPlayNext = "true".equals(get(midlet, "Auto-Play-Next", "true"));
        Utils.deferFullScreen = "true".equals(get(midlet, "Defer-Full-Screen", "false"));
    }

    private static String get(MIDlet midlet, String key, String fallback) {
        String value = midlet.getAppProperty(key);
        // Surrounding spaces in the descriptor are dropped. A property that is present but empty
        // stays empty instead of taking the fallback.
        return value != null ? value.trim() : fallback;
    }
}
