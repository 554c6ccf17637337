/*
 * Drives BookmarkEditor tasks against files on the host: setUp writes a bookmark page and imports
 * it, and each test then exports, imports or selects bookmarks and checks the records in
 * Strings.bookmarkStore or the written files. The task helper starts a task and polls the editor's
 * taskType by reflection until it is 0, so every check runs after the task's thread has finished.
 * Further tests check that a name without .htm is refused, that the store is written to the "data"
 * record store and read back, and that resuming the app shows the main canvas again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Bookmark import and export, and what the life cycle keeps. */
public class BookmarkTest {
    /**
     * Embedded in the page as a Base64 data URI so that import and export of inline icons can be
     * compared byte for byte.
     */
    private static final byte[] ICON = "icon bytes".getBytes();
    private String folder;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Selects the Motorola FileAccess, index 0 of Strings.fileAccesses.
        Browser.instance.strings.fileAccessIndex = 0;
        folder = Host.folder("bookmarks");
        // An image tag with an empty source, used for entries that carry no icon.
        String none = "<DT><img src=\"\" alt=\"\" width=\"12\" height=\"12\" />";
        // Three entries: Alpha with the inline icon, the folder Work, and Beta, whose fav
        // parameter places it in /Work/.
        Host.write(folder + "bookmark.htm", ("<TITLE>Bookmarks</TITLE>\n<DL><P>\n"
            + "<DT><img src=\"data:image/png;base64," + new String(Strings.base64Encode(ICON, ICON.length))
            + "\" alt=\"\" /><A HREF=\"http://alpha/\">Alpha</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n"
            + none + "<A HREF=\"op:bkmfolder\">Work</A><PARAM NAME=\"fav\" VALUE=\"4:/\">\n"
            + none + "<A HREF=\"http://beta/\">Beta</A><PARAM NAME=\"fav\" VALUE=\"0:/Work/\">\n"
            + "</DL><P>\n").getBytes());
        // Type 28 with a file name reads that page into the store; type 27 with no name writes
        // bookmark.htm into the folder.
        task(folder, "bookmark.htm", 28, 0);
    }

    /** Runs a BookmarkEditor task on the named entry of the folder, as the main canvas does. */
    private static void task(String folder, String name, int type, int imageMode) throws Exception {
        final BookmarkEditor editor = new BookmarkEditor(new FileUtils(folder, name));
        editor.imageMode = imageMode;
        editor.startTask(type);
        Host.waitFor(new Host.Check() {
            public boolean done() {
                try {
                    // The reflected field comes back boxed, so it is compared with equals, not
                    // identity.
                    return new Integer(0).equals(Host.field(editor, "taskType"));
                } catch (Exception e) {
                    // A reflection failure is turned into an AssertionError so the wait fails
                    // instead of polling on.
                    throw new AssertionError(e);
                }
            }
        });
    }

    private static Object[] record(String name) {
        Vector entries = Strings.bookmarkStore.entries;
        for (int i = 0; i < entries.size(); i++) {
            // Field 1 holds the title; the first matching record is returned.
            if (((Object[]) entries.elementAt(i))[1].equals(name)) {
                return (Object[]) entries.elementAt(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void importedFolderAndInlineIconSurviveTheRoundTrip() throws Exception {
        String out = Host.folder("exported");
        // Image mode 2 exports icons inline, so re-importing must restore the icon bytes.
        task(out, null, 27, 2);
        task(out, "bookmark.htm", 28, 0);
        assertArrayEquals(ICON, (byte[]) record("Alpha")[2]);
        // The imported folder entry holds 12 in field 3, and Beta keeps its folder path in field
        // 9.
        assertEquals(new Integer(12), record("Work")[3]);
        assertEquals("/Work/", record("Beta")[9]);

        String first = Host.read(out + "bookmark.htm");
        task(out, null, 27, 2);
        // A second export of the same store must write an identical file.
        assertEquals(first, Host.read(out + "bookmark.htm"));
    }

    @Test
    public void imageModes() throws Exception {
        String out = Host.folder("modes");
        task(out, null, 27, 0);
        // Mode 0 writes the empty placeholder image in front of the link.
        assertTrue(Host.read(out + "bookmark.htm").indexOf("<img src=\"\" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"http://alpha/\">") > 0);
        task(out, null, 27, 1);
        // Mode 1 writes each icon to a numbered PNG file beside the page, holding the raw bytes.
        assertTrue(Host.read(out + "bookmark.htm").indexOf("<img src=\"1.png\"") > 0);
        assertEquals("icon bytes", Host.read(out + "1.png"));
        task(out, null, 27, 2);
        // Mode 2 inlines the ten ICON bytes as 16 Base64 chars, the last two '=' padding.
        assertTrue(Host.read(out + "bookmark.htm").indexOf("<img src=\"data:image/png;base64,aWNvbiBieXRlcw==\"") > 0);
    }

    @Test
    public void exportThatCannotWriteItsFileIsNoSuccess() throws Exception {
        String out = Host.folder("blocked");
        // A file inside makes bookmark.htm a directory, so the export cannot create its file.
        Host.write(out + "bookmark.htm/inside.txt", new byte[1]);
        Browser.mainCanvas.flags = 0;
        task(out, null, 27, 0);
        // flags stays 0, so the failed export shows no result on the main canvas.
        assertEquals(0, Browser.mainCanvas.flags);
    }

    @Test
    public void selectionPagesAddTheChosenBookmarksToTheCurrentFolder() throws Exception {
        Vector offered = new Vector();
        // Thirty offered bookmarks give two pages titled by range: 1-25/30 and 26-30/30.
        for (int i = 0; i < 30; i++) {
            offered.addElement(new String[] {"http://site" + i + "/", "Site " + i});
        }
        BookmarkEditor editor = new BookmarkEditor(new FileUtils(folder, null));
        editor.selectBookmarks(offered);
        List page = page("1-25/30");
        page.setSelectedIndex(1, true);
        editor.commandAction((Command) Host.field(editor, "nextCommand"), page);
        page = page("26-30/30");
        // Index 2 of the second page is Site 27, since that page starts at Site 25.
        page.setSelectedIndex(2, true);
        editor.commandAction((Command) Host.field(editor, "prevCommand"), page);
        // Going back to the first page keeps its earlier choice.
        assertTrue(page("1-25/30").isSelected(1));
        editor.commandAction((Command) Host.field(editor, "okCommand"), Browser.display.getCurrent());
        Host.shown(MainCanvas.class);
        assertEquals("http://site1/", record("Site 1")[0]);
        // Both chosen bookmarks go to the root folder "/", with 8 in field 3.
        assertEquals("/", record("Site 27")[9]);
        assertEquals(new Integer(8), record("Site 27")[3]);
    }

    /** The selection page with this title, once shown. */
    private static List page(final String title) throws Exception {
        // Pages appear asynchronously, so the wait polls until a List with this title is current.
        Host.waitFor(new Host.Check() {
            public boolean done() {
                return Browser.display.getCurrent() instanceof List && title.equals(Browser.display.getCurrent().getTitle());
            }
        });
        return (List) Browser.display.getCurrent();
    }

    @Test
    public void refusesANameWithoutHtm() throws Exception {
        Host.write(folder + "bookmark.txt", "<DL><P>\n</DL><P>\n".getBytes());
        int before = Strings.bookmarkStore.entries.size();
        task(folder, "bookmark.txt", 28, 0);
        // The entry count is unchanged because a name without .htm is not imported.
        assertEquals(before, Strings.bookmarkStore.entries.size());
    }

    @Test
    public void storeIsSavedAndReadBack() throws Exception {
        Vector saved = new Vector();
        // The import in setUp has already written the store, so the saved copy matches the live
        // entries.
        Strings.read("data", saved);
        assertEquals(Strings.bookmarkStore.entries.size(), saved.size());

        Strings.bookmarkStore.addRecord("/New/", true, -1);
        Strings.bookmarkStore.setChanged(true);
        // Deactivating the app writes the changed store, so the new record is the last one read
        // back.
        Browser.setActive(false);
        saved.removeAllElements();
        Strings.read("data", saved);
        assertEquals("/New/", ((Object[]) saved.lastElement())[9]);
    }

    @Test
    public void resumeShowsTheMainCanvasAgain() throws Exception {
        Utils.show(new List("other", List.IMPLICIT));
        Host.shown(List.class);
        // After a pause and a restart the main canvas is shown instead of the other list.
        Browser.instance.pauseApp();
        Browser.instance.startApp();
        Host.shown(MainCanvas.class);
    }
}
