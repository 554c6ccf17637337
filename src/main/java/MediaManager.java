import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
 * One tab of the main canvas: its folder and listing, its file loader and its playlist.
 */
public final class MediaManager implements ItemHandler {
    /**
     * Matched against the lower-cased name, so the case of the extension does not matter.
     */
    private static final String AUDIO[] = { ".mid", ".midi", ".kar", ".wav", ".wave", ".mp3", ".amr", ".mmf", ".imy", ".m4a", ".aac", ".jts" };
    private static final String VIDEO[] = { ".3gp", ".mpg", ".mp4" };

    /** A track plays, shown or not. */
    public static boolean playing;

    public final int index;
    /** The folder, ending in '/'; "" for the roots. */
    public String path = "";
    public String names[] = new String[0];
    public int cursor;
    /** The stream the last load opened, for the player. */
    public InputStream stream;

    public MediaManager(int index) {
        this.index = index;
    }

    public static boolean isAudio(String name) {
        return endsWith(name, AUDIO);
    }

    public static boolean isVideo(String name) {
        return endsWith(name, VIDEO);
    }

    private static boolean endsWith(String name, String extensions[]) {
        String lower = name.toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (lower.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    public static void setPlaying(boolean on) {
        playing = on;
    }

    /** Opens the file at path (no scheme) for reading. */
    public InputStream load(String path) throws IOException {
        FileAccess files = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex];
        Connection c = files.openConnection(Utils.concat("file:///", path));
        stream = files.openInputStream(c);
        return stream;
    }

    /** Plays the track at position in the playlist of currentTrack's folder; nothing past either end. */
    public void play(int position) {
        String list[] = MediaPlayerCanvas.playlist;
        // The playlist is null before the first playFrom. Out-of-range positions do nothing, so
        // next stops after the last track.
        if (list == null || position < 0 || position >= list.length) {
            return;
        }
        MediaPlayerCanvas old = Browser.mainCanvas.player;
        if (old != null) {
            // the old canvas must not advance the playlist when its track ends here
            old.embedded = false;
            old.releasePlayer();
        }
        MediaPlayerCanvas.playlistIndex = position;
        String track = MediaPlayerCanvas.currentTrack;
        MediaPlayerCanvas.currentTrack = Utils.concat(track.substring(0, track.lastIndexOf('/') + 1), list[position]);
        setPlaying(true);
        Browser.mainCanvas.player = new MediaPlayerCanvas(Utils.deferFullScreen, MediaPlayerCanvas.currentTrack, true);
    }

    public void next() {
        play(MediaPlayerCanvas.playlistIndex + 1);
    }

    public void previous() {
        play(MediaPlayerCanvas.playlistIndex - 1);
    }

    /** Plays the folder's audio (or video) files from position, the panel shown. */
    public void playFrom(boolean audio, int position) {
        MediaPlayerCanvas.playlist = MediaPlayerCanvas.filterFiles(names, audio);
        // The folder URL ends in '/', so play's lastIndexOf('/') keeps all of it as the folder.
        MediaPlayerCanvas.currentTrack = Utils.concat("file:///", path);
        // Cleared before play, so the new player does not start out stopped.
        MediaPlayerCanvas.stopped = false;
        play(position);
    }

    public void handleItem(int index) {
        // The playlist list was built from filterFiles(names, true), so index matches the audio
        // filter used here.
        playFrom(true, index);
    }
}
