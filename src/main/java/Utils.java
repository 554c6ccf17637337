import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.ToneControl;

/**
 * Helpers shared by the screens: texts, threads, drawing, images, device facts and the
 * user's choices read from the application properties.
 */
public final class Utils {

    /** Device facts, from the platform. */
    public static final String PLATFORM = String.valueOf(System.getProperty("microedition.platform"));
    /**
     * String.valueOf turns a missing property into "null", so the tests need no null check.
     */
    public static boolean fullScreenSupported = String.valueOf(System.getProperty("microedition.profiles")).indexOf("MIDP-2") >= 0;
    /** 1 and 2 are the two makers' handsets, 4 the emulator. */
    public static int platform = PLATFORM.startsWith("moto") ? 1 : PLATFORM.startsWith("SIE") ? 2 : 0;
    /**
     * The emulator reports 4 while platform stays 0.
     */
    public static int deviceType = PLATFORM.startsWith("MicroEmulator") ? 4 : platform;

    /** User's choices, set by Settings.load. */
    public static boolean deferFullScreen;
    public static boolean autoPlayNext;

    /** Each tab's media: its file loader and its playlist. */
    public static MediaManager playlists[] = { new MediaManager(0), new MediaManager(1) };

    /** Panel colours: 7 title band, 26 outlines, 38 and 39 the volume gradient. */
    public static int colors[] = new int[40];

    static {
        colors[7] = 0x9fc5e8;
        colors[26] = 0x404040;
        colors[38] = 0x38761d;
        colors[39] = 0xb6d7a8;
    }

    /**
     * The program's texts stand in numbered tables that are not part of this source; a look-up
     * gives the number itself.
     */
    public static String getString(int id) {
        return String.valueOf(id);
    }

    public static String concat(String... parts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static Thread startThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    public static void show(Displayable screen) {
        Browser.display.setCurrent(screen);
    }

    public static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static String toLowerCase(String s) {
        return s.toLowerCase();
    }

    /** Cuts text to at most width characters, the last one an ellipsis. */
    public static String truncate(String text, int width) {
        // Example: ("Bookmarks", 5) gives "Book…". A width below 1 with longer text makes
        // substring throw.
        return text.length() <= width ? text : concat(text.substring(0, width - 1), "\u2026");
    }

    private static Font font(int style) {
        return Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_MEDIUM);
    }

    public static int fontHeight(int style) {
        return font(style).getHeight();
    }

    public static int textWidth(int style, char text[]) {
        return font(style).charsWidth(text, 0, text.length);
    }

    public static void drawText(Graphics g, int style, String text, int x, int y, int anchor) {
        g.setFont(font(style));
        g.drawString(text, x, y, anchor);
    }

    /** Cuts text until it fits width pixels, ending it with an ellipsis when asked. */
    public static String fitText(String text, int width, boolean ellipsis) {
        String fitted = text;
        // Each round cuts the original text one char shorter. The ellipsis counts in the width,
        // and the shortest result is "…" or "", which may still be too wide.
        for (int n = text.length(); n > 0 && textWidth(0, fitted.toCharArray()) > width; n--) {
            fitted = ellipsis ? concat(text.substring(0, n - 1), "\u2026") : text.substring(0, n - 1);
        }
        return fitted;
    }

    /** Fills the rectangle with a vertical gradient from top to bottom colour. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (top >> shift) & 0xff;
                int b = (bottom >> shift) & 0xff;
                // Linear per channel from top to bottom; max(1, h - 1) avoids a division by zero
                // at h = 1. For h = 3 and a channel from 0 to 0xff, the rows get 0, 0x7f and 0xff.
                // The alpha byte is never set.
                c |= (a + (b - a) * i / max(1, h - 1)) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    public static boolean contains(int x, int y, int rect[]) {
        // Right and bottom edges are exclusive; a null rect contains nothing.
        return rect != null && x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
    }

    /** Hours, minutes and seconds: 00.03.41. */
    public static String formatTime(long millis) {
        long s = millis / 1000;
        StringBuffer sb = new StringBuffer();
        // Hours do not wrap: 3723000 ms gives "01.02.03", and 100 hours gives "100.00.00".
        long parts[] = { s / 3600, (s / 60) % 60, s % 60 };
        for (int i = 0; i < 3; i++) {
            sb.append(parts[i] < 10 ? "0" : "").append(parts[i]).append(i < 2 ? "." : "");
        }
        return sb.toString();
    }

    /** A key on any screen ends the last result the main canvas shows. */
    public static void registerActivity() {
        if (Browser.mainCanvas != null) {
            Browser.mainCanvas.flags = 0;
        }
    }

    /** What the main canvas shows as loading; null when nothing is. */
    public static void setBusy(Object what) {
        if (Browser.mainCanvas != null) {
            Browser.mainCanvas.busy = what;
            Browser.mainCanvas.repaint();
        }
    }

    /** Reads the picture at the FileAccess's path; null when it cannot be read or decoded. */
    public static Image loadImage(FileAccess picture) {
        try {
            // Any failure, even an Error, gives null.
            Connection c = picture.openConnection(picture.getPath());
            byte bytes[] = picture.readAllBytes(c);
            c.close();
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Nearest-neighbour copy of image at width x height, read from offset in its pixels. */
    public static Image scaleImage(Image image, int offset, int height, int width, boolean alpha) {
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB writes from offset on, so the first offset ints stay unused.
        int src[] = new int[w * h + offset];
        image.getRGB(src, offset, w, 0, 0, w, h);
        int dst[] = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source row y*h/height and column x*w/width are rounded down, so shrinking takes
                // the top-left pixel of each block.
                dst[y * width + x] = src[offset + (y * h / height) * w + x * w / width];
            }
        }
        return Image.createRGBImage(dst, width, height, alpha);
    }

    /** "note,duration,note,duration..." as a tone sequence at the default tempo. */
    public static byte[] parseToneSequence(String text) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ',') {
                // Empty or non-numeric fields become 0: "60,8," yields 60, 8, 0.
                v.addElement(new Integer(parseInt(text.substring(start, i), 0)));
                start = i + 1;
            }
        }
        // Rounds the value count down to even, so an odd last value is dropped. Tempo 30 is 120
        // beats a minute, as ToneControl multiplies it by four.
        byte seq[] = new byte[4 + (v.size() & ~1)];
        seq[0] = ToneControl.VERSION;
        seq[1] = 1;
        seq[2] = ToneControl.TEMPO;
        seq[3] = 30;
        for (int i = 0; i + 1 < v.size(); i += 2) {
            // Values outside the byte range wrap.
            seq[4 + i] = (byte) ((Integer) v.elementAt(i)).intValue();
            seq[5 + i] = (byte) ((Integer) v.elementAt(i + 1)).intValue();
        }
        return seq;
    }
}
