import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A file job on an entry of a folder (copy, move, delete, or a BookmarkEditor task), run with
 * its progress on the main canvas; and the file helpers the FileAccess classes share.
 */
public final class FileUtils implements Runnable, CommandListener {
    public static final int COPY = 1;
    public static final int MOVE = 2;
    public static final int DELETE = 3;

    /** The job the main canvas shows; null when none runs. */
    public static FileUtils progress;
    /**
     * Shared by every job: the cancel command sets it, and delete checks it before each entry.
     */
    public static boolean cancelled;

    /** The entry the job works on, in the base path. */
    public String name;
    public int busyCount;
    private final String basePath;
    private int operation;
    private String target;

    private static final Object answerLock = new Object();
    private static int answer;

    public FileUtils(String basePath, String name) {
        this.basePath = basePath;
        this.name = name;
    }

    public String getBasePath() {
        return basePath;
    }

    /** Starts the job on a thread: operation on the entry, into the target folder. */
    public void start(int operation, String target) {
        this.operation = operation;
        this.target = target;
        // Cleared before the job becomes progress, so a cancel left from an earlier job cannot
        // stop this one.
        cancelled = false;
        // Zeroed again by finish, whatever the result.
        busyCount++;
        // Set before the thread starts, so the main canvas can see the job from its first step.
        progress = this;
        Utils.startThread(this);
    }

    public void run() {
        FileAccess files = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex];
        String src = Utils.concat(basePath, name);
        int result;
        if (operation == DELETE) {
            update("Delete", src);
            result = delete(files, src) ? 1 : 0;
        } else {
            result = files.transfer(src, Utils.concat(target, name), operation == MOVE);
        }
        // A skipped transfer counts as success. A cancel that arrives after the transfer still
        // reports failure.
        finish((result == 1 || result == 2) && !cancelled);
    }

    private static boolean delete(FileAccess files, String path) {
        // Files have nothing inside. A folder's contents go first, depth first, because the folder
        // itself is deleted last.
        String entries[] = isFile(path) ? new String[0] : list(files, path);
        for (int i = 0; i < entries.length && !cancelled; i++) {
            delete(files, Utils.concat(path, entries[i]));
        }
        // A cancel leaves the folder in place, along with whatever it still holds.
        return !cancelled && files.deleteFile(path);
    }

    /** The names in the folder at path; none when it cannot be read. */
    public static String[] list(FileAccess files, String path) {
        try {
            Connection c = files.openConnection(Utils.concat("file:///", path));
            String names[] = toNames(files.listEntries(c), "");
            files.closeConnection(c);
            return names;
        } catch (Exception e) {
            // Any failure, opening the folder included, gives an empty listing rather than an
            // exception.
            return new String[0];
        }
    }

    /** Shows the step and the entry it works on. */
    public void update(String text, String entry) {
        Browser.instance.progressTitle = text;
        Browser.instance.progressText = entry;
        Browser.instance.refresh();
    }

    /** The job failed or was cancelled. */
    public void reset() {
        finish(false);
    }

    /** The job wrote what it had to. */
    public void writeOk() {
        finish(true);
    }

    private void finish(boolean ok) {
        Browser.instance.progressTitle = null;
        Browser.instance.progressText = null;
        Browser.mainCanvas.jobDone();
        MediaPlayerCanvas.playSound(ok);
        // Marks the listings for a reset. It runs at once only while the browser is active.
        Strings.needsReset = true;
        if (Browser.active) {
            Strings.reset(true);
        }
        busyCount = 0;
        // Cleared last, so markActive treats the job as running until finish has done everything.
        progress = null;
    }

    /** True for a file: a path that does not end in '/'. */
    public static boolean isFile(String path) {
        return !path.endsWith("/");
    }

    public static String[] toNames(Enumeration e, String prefix) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(Utils.concat(prefix, (String) e.nextElement()));
        }
        String names[] = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public static void copyStream(InputStream in, OutputStream out, int length) throws IOException {
        byte buffer[] = new byte[4096];
        int n;
        // Reads at most length bytes and stops early at end of stream. With length 0 or less
        // nothing is read, but the stream is still flushed.
        while (length > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, length))) > 0) {
            out.write(buffer, 0, n);
            length -= n;
        }
        out.flush();
    }

    /** Closes a stream quietly; a null from a failed open is absorbed the same way. */
    public static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    /** A file job may start: a cancel from the last one no longer holds; one for the running job does. */
    public static void markActive(boolean active) {
        if (progress == null) {
            // While a job runs, a cancel given for it stays in force.
            cancelled = !active;
        }
    }

    /** Asks whether dst, which exists, is overwritten: 1 overwrite, 2 skip, 3 cancel. */
    public static int resolveConflict(String src, long srcSize, String dst, long dstSize) {
        List question = new List(Utils.concat("Exists: ", dst), List.IMPLICIT);
        question.append(Utils.concat("Overwrite (", String.valueOf(dstSize), " with ", String.valueOf(srcSize), " bytes)"), null);
        question.append("Skip", null);
        question.append("Cancel", null);
        // The listener is a throwaway FileUtils. Its commandAction uses only the shared lock and
        // answer.
        question.setCommandListener(new FileUtils(dst, null));
        synchronized (answerLock) {
            answer = 0;
            Utils.show(question);
            // Blocks the calling job thread until a choice arrives. Called on the event thread, it
            // would stop commandAction from ever running. The loop also survives spurious wakeups,
            // and an interrupt counts as cancel.
            while (answer == 0) {
                try {
                    answerLock.wait();
                } catch (InterruptedException e) {
                    answer = 3;
                }
            }
        }
        Utils.show(Browser.mainCanvas);
        return answer;
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (answerLock) {
            // Items 0, 1 and 2 become answers 1, 2 and 3, in the order appended. The answer is
            // never 0, so the wait always ends.
            answer = ((List) d).getSelectedIndex() + 1;
            answerLock.notify();
        }
    }
}
