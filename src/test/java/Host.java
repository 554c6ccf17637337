/*
 * Boots the program once in MicroEmulator's headless runner on a file system rooted at
 * target/card, and gives the tests helpers around it. Card paths resolve against CARD, so
 * e/media/one.mid names the file the program opens; waitFor polls a Check and shown builds on it.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.microedition.lcdui.Displayable;

/** Starts the MIDlet once in MicroEmulator, headless, on a memory card under target/card. */
final class Host {
    static final File CARD = new File("target/card");

    static synchronized void start() throws Exception {
        // Later calls return at once, so all test classes share one running program.
        if (Browser.mainCanvas != null) {
            return;
        }
        new File(CARD, "e").mkdirs();
        new File(CARD, "c").mkdirs();
        // Set before the runner starts, because VendorFileSystem reads fsRoot when the runner
        // registers it.
        System.setProperty("fsRoot", CARD.getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--impl", "emulator.VendorFileSystem", "--usesystemclassloader",
            "--rms", "memory", "--propertiesjad", "Browser.jad", "Browser"});
        waitFor(new Check() { public boolean done() { return Browser.mainCanvas != null && Browser.active; } });
    }

    interface Check {
        boolean done();
    }

    static void waitFor(Check check) throws InterruptedException {
        // 100 polls 50 ms apart, about five seconds, with one last check after the loop.
        for (int i = 0; i < 100 && !check.done(); i++) {
            Thread.sleep(50);
        }
        if (!check.done()) {
            throw new AssertionError("timed out");
        }
    }

    static Displayable shown(final Class type) throws InterruptedException {
        waitFor(new Check() { public boolean done() { return type.isInstance(Browser.display.getCurrent()); } });
        return Browser.display.getCurrent();
    }

    /** A fresh folder e/name/ on the card; its path as the program writes it. */
    static String folder(String name) {
        File f = new File(CARD, "e/" + name);
        delete(f);
        f.mkdirs();
        return "e/" + name + "/";
    }

    private static void delete(File f) {
        // listFiles is null for a plain or missing file; children go first because a folder must
        // be empty to be deleted.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static File file(String path) {
        return new File(CARD, path);
    }

    static void write(String path, byte[] data) throws IOException {
        file(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file(path));
        out.write(data);
        out.close();
    }

    static String read(String path) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file(path), "r");
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        return new String(b, "UTF-8");
    }

    /** A private field of the program's, read as the screen would show it. */
    static Object field(Object owner, String name) throws Exception {
        // A Class owner reads a static field through a null instance; getDeclaredField sees only
        // fields declared on that exact class.
        java.lang.reflect.Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** A MIDI file of n half-second notes. */
    static byte[] midi(int n) {
        java.io.ByteArrayOutputStream track = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            // Nine bytes a note: delta 0, note on for key 60 + i mod 12 at velocity 100, delta
            // 0x83 0x60 (3*128+96 = 480 ticks), note off.
            track.write(new byte[] {0, (byte) 0x90, (byte) (60 + i % 12), 100, (byte) 0x83, 0x60, (byte) 0x80, (byte) (60 + i % 12), 0}, 0, 9);
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
        byte[] t = track.toByteArray();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Format 0, one track, 480 ticks per quarter note, so at the default 120 beats a minute
        // each 480-tick note lasts half a second; the track length fills only two bytes, so n may
        // be at most 7281.
        out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xe0, 'M', 'T', 'r', 'k',
            0, 0, (byte) (t.length >> 8), (byte) t.length}, 0, 22);
        out.write(t, 0, t.length);
        return out.toByteArray();
    }
}
