/*
 * Runs copy, move and delete jobs of FileUtils once per maker's FileAccess, chosen through
 * Strings.instance's fileAccessIndex. setUp writes a small tree and an x.txt that exists in both
 * source and destination, so copying it raises an overwrite question. The helpers start a job,
 * answer its question by selecting a row of the shown List, and wait until the static
 * FileUtils.progress is null, which marks the job's end. Other tests check the feedback sound
 * named in Settings, that a cancel stops a tree job after the current entry and does not carry
 * into the next job, and FileAccess's recursive listing and whole-file reads and writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Copy, move and delete jobs, with each maker's FileAccess. */
@RunWith(Parameterized.class)
public class FileJobTest {
    @Parameterized.Parameters(name = "FileAccess {0}")
    public static Collection makers() {
        // 0 and 1 are the indexes of the Motorola and Siemens accesses in Strings.fileAccesses.
        return Arrays.asList(new Object[][] {{0}, {1}});
    }

    private final int maker;
    private String src;
    private String dst;

    public FileJobTest(int maker) {
        this.maker = maker;
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        Browser.instance.strings.fileAccessIndex = maker;
        // Folder names carry the maker, so the two runs do not share files.
        src = Host.folder("src" + maker);
        dst = Host.folder("dst" + maker);
        Host.write(src + "tree/a.txt", "aaa".getBytes());
        Host.write(src + "tree/sub/c.txt", "ccc".getBytes());
        Host.write(src + "x.txt", "new".getBytes());
        // The same name at the destination makes each copy of x.txt ask before overwriting.
        Host.write(dst + "x.txt", "old".getBytes());
    }

    private FileUtils run(String name, int operation) throws Exception {
        FileUtils job = new FileUtils(src, name);
        job.start(operation, dst);
        Host.waitFor(new Host.Check() { public boolean done() { return FileUtils.progress == null; } });
        return job;
    }

    /** Starts the job, answers its question with choice (1 overwrite, 2 skip, 3 cancel). */
    private void answer(String name, int choice) throws Exception {
        new FileUtils(src, name).start(FileUtils.COPY, dst);
        answer(choice);
    }

    private void answer(int choice) throws Exception {
        List question = (List) Host.shown(List.class);
        // The choice is a 1-based answer, while List rows start at 0.
        question.setSelectedIndex(choice - 1, true);
        // A fresh FileUtils handles the answer with no command, so the selected row alone carries
        // the choice to the running job.
        new FileUtils(null, null).commandAction(null, question);
        Host.waitFor(new Host.Check() { public boolean done() { return FileUtils.progress == null; } });
    }

    @Test
    public void copiesAndMovesATreeAndPlaysTheFeedbackSound() throws Exception {
        // With sound type 4 the job ends by playing the file named by goodFile or badFile.
        Settings.soundType = 4;
        Settings.goodFile = "e/good.mid";
        Host.write("e/good.mid", Host.midi(1));
        run("tree/", FileUtils.COPY);
        assertEquals("ccc", Host.read(dst + "tree/sub/c.txt"));
        assertTrue(Host.file(src + "tree/sub/c.txt").exists());
        // A successful copy loads the good sound as a file URL, and the source stays in place.
        assertEquals("file:///e/good.mid", Host.field(Settings.soundPlayer, "mediaUrl"));

        Host.folder("dst" + maker);
        run("tree/", FileUtils.MOVE);
        assertEquals("aaa", Host.read(dst + "tree/a.txt"));
        // A move also removes the source tree.
        assertFalse(Host.file(src + "tree").exists());
    }

    @Test
    public void conflictAnswers() throws Exception {
        answer("x.txt", 2);
        // Skip keeps the old content; overwrite then replaces it.
        assertEquals("old", Host.read(dst + "x.txt"));
        answer("x.txt", 1);
        assertEquals("new", Host.read(dst + "x.txt"));
        // a cancel ends the tree job at its first question
        Host.write(dst + "tree/a.txt", "old".getBytes());
        Host.write(dst + "tree/sub/c.txt", "old".getBytes());
        answer("tree/", 3);
        assertEquals("old", Host.read(dst + "tree/a.txt"));
        assertEquals("old", Host.read(dst + "tree/sub/c.txt"));
    }

    @Test
    public void cancelCommandHoldsUntilTheJobEndsAndSoundsBad() throws Exception {
        Settings.soundType = 4;
        Settings.badFile = "e/bad.mid";
        Host.write("e/bad.mid", Host.midi(1));
        Host.write(dst + "tree/a.txt", "old".getBytes());
        Host.write(dst + "tree/sub/c.txt", "old".getBytes());
        new FileUtils(src, "tree/").start(FileUtils.COPY, dst);
        Host.shown(List.class);
        // Cancel from the menu, which shows the main canvas again; the job stops after this entry
        Browser.mainCanvas.commandAction((Command) Host.field(Browser.mainCanvas, "cancelCommand"), Browser.mainCanvas);
        // The cancel showed the main canvas; the app is made active again before the pending
        // question is answered.
        Browser.setActive(true);
        // Skip answers the question already shown, and the job then stops, so c.txt is never
        // reached.
        answer(2);
        assertEquals("old", Host.read(dst + "tree/a.txt"));
        assertEquals("old", Host.read(dst + "tree/sub/c.txt"));
        // A cancelled job ends with the bad sound.
        assertEquals("file:///e/bad.mid", Host.field(Settings.soundPlayer, "mediaUrl"));
        // the next job starts uncancelled
        run("x.txt", FileUtils.DELETE);
        assertFalse(Host.file(src + "x.txt").exists());
    }

    @Test
    public void deletesAFileAndATree() throws Exception {
        run("x.txt", FileUtils.DELETE);
        run("tree/", FileUtils.DELETE);
        assertFalse(Host.file(src + "x.txt").exists());
        assertFalse(Host.file(src + "tree").exists());
    }

    @Test
    public void listsFilesRecursively() throws Exception {
        FileAccess files = Strings.fileAccesses[maker];
        // listFilesRecursive is reached through each concrete class.
        Vector found = files instanceof MotorolaFileAccess
            ? ((MotorolaFileAccess) files).listFilesRecursive(src + "tree/", null)
            : ((SiemensFileAccess) files).listFilesRecursive(src + "tree/", null);
        // Only the two files are listed, each by its full path, and no directory.
        assertEquals(2, found.size());
        assertTrue(found.contains(src + "tree/a.txt") && found.contains(src + "tree/sub/c.txt"));
    }

    @Test
    public void writesAndReadsWholeFilesInPiecesAndRefusesAShortOne() throws Exception {
        FileAccess files = Strings.fileAccesses[maker];
        Connection c = files.openConnection("file:///" + dst + "x.txt");
        // Writing and reading go through one connection, which is closed only afterwards.
        assertTrue(files.writeBytes(c, "written".getBytes()));
        assertArrayEquals("written".getBytes(), files.readAllBytes(c));
        files.closeConnection(c);
        assertEquals("written", Host.read(dst + "x.txt"));

        // connections that report ten bytes: one delivers them three at a time, one has four
        assertArrayEquals("0123456789".getBytes(), files.readAllBytes(tenBytes(new ByteArrayInputStream("0123456789".getBytes()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        })));
        // Only four bytes exist where ten are reported, so the read gives null.
        assertNull(files.readAllBytes(tenBytes(new ByteArrayInputStream(new byte[4]))));
    }

    private Connection tenBytes(final ByteArrayInputStream data) {
        // The proxy implements the FileConnection type of the maker under test.
        Class type = maker == 0 ? com.motorola.io.file.FileConnection.class : com.siemens.mp.io.file.FileConnection.class;
        return (Connection) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // fileSize reports 10; every other call returns the stream, so whichever method
                // opens input gets the data.
                return m.getName().equals("fileSize") ? (Object) Long.valueOf(10) : new DataInputStream(data);
            }
        });
    }
}
