/*
 * Checks the main canvas's folder browsing and tabs, the picture viewer and the key-test screen
 * through key and pointer events, reading private fields to see the result. key turns a game
 * action into the canvas's own key code, open points the current tab at a folder entry and presses
 * FIRE, and picture writes a blank PNG of a chosen size and waits until the viewer is initialized.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The main canvas's browsing, the image viewer and the key-test screen. */
public class ScreenTest {
    private MainCanvas main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Browser.mainCanvas;
        Utils.show(main);
        Host.shown(MainCanvas.class);
        main.currentTab = Utils.playlists[0];
    }

    private void key(Canvas canvas, int action) {
        int code = canvas.getKeyCode(action);
        // Any other canvas fails the cast with a ClassCastException.
        if (canvas instanceof MainCanvas) {
            ((MainCanvas) canvas).keyPressed(code);
        } else {
            ((MediaPlayerCanvas) canvas).keyPressed(code);
        }
    }

    /** Puts the cursor of the current tab on name in folder and presses FIRE. */
    private void open(String folder, String name) {
        MediaManager tab = main.currentTab;
        tab.path = folder;
        main.refreshTab(true, tab);
        // indexOf gives -1 for a missing name, which the assertion reports by that name.
        tab.cursor = Arrays.asList(tab.names).indexOf(name);
        assertTrue(name, tab.cursor >= 0);
        key(main, Canvas.FIRE);
    }

    @Test
    public void browsesFoldersAndKeepsEachTabsFolder() throws Exception {
        String pics = Host.folder("browse");
        Host.write(pics + "inner/f.txt", new byte[1]);
        // Folders are listed with a trailing slash, and opening one from the root makes it the
        // tab's path.
        open("", "e/");
        assertEquals("e/", main.currentTab.path);
        open("e/", "browse/");
        open(pics, "inner/");
        assertEquals(Arrays.asList(new String[] {"f.txt"}), Arrays.asList(main.currentTab.names));
        // LEFT goes up one folder, from inner back to pics.
        key(main, Canvas.LEFT);
        assertEquals(pics, main.currentTab.path);

        key(main, Canvas.RIGHT);
        open("", "c/");
        // The first RIGHT moved to a tab where c/ was opened; this one comes back to a tab still
        // in pics.
        key(main, Canvas.RIGHT);
        assertEquals(pics, main.currentTab.path);
        // currentSetting joins the tabs' folders with a newline, pics first.
        assertEquals(pics + "\nc/", MainCanvas.currentSetting);
    }

    private MediaPlayerCanvas picture(int width, int height) throws Exception {
        String folder = Host.folder("pictures");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        Host.write(folder + "p.png", png.toByteArray());
        open(folder, "p.png");
        MediaPlayerCanvas viewer = (MediaPlayerCanvas) Host.shown(MediaPlayerCanvas.class);
        viewer.repaint();
        Host.waitFor(new Host.Check() {
            public boolean done() {
                try {
                    // An exception, as from a screen without that field, counts as not yet
                    // initialized.
                    return Boolean.TRUE.equals(Host.field(Browser.display.getCurrent(), "initialized"));
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return viewer;
    }

    private static void doubleTap(MediaPlayerCanvas viewer) {
        viewer.pointerPressed(10, 10);
        viewer.pointerPressed(10, 10);
    }

    @Test
    public void doubleTapFitsLandscapeAndPortraitPictures() throws Exception {
        MediaPlayerCanvas viewer = picture(600, 400);
        doubleTap(viewer);
        int w = viewer.getWidth();
        assertEquals(w, viewer.image.getWidth());
        // 600 by 400 is 1.5 to 1, so fitting the width leaves height w*1000/1500; a 240-wide
        // screen gives 160.
        assertEquals(w * 1000 / 1500, viewer.image.getHeight());
        // KEY_NUM1 closes the viewer and returns to the browser.
        viewer.keyPressed(Canvas.KEY_NUM1);
        Host.shown(MainCanvas.class);

        viewer = picture(400, 600);
        doubleTap(viewer);
        int h = viewer.getHeight();
        assertEquals(h, viewer.image.getHeight());
        assertEquals(h * 1000 / 1500, viewer.image.getWidth());
    }

    @Test
    public void scrollingStopsAtThePicturesEdges() throws Exception {
        MediaPlayerCanvas viewer = picture(600, 400);
        for (int i = 0; i < 10; i++) {
            key(viewer, Canvas.LEFT);
            key(viewer, Canvas.UP);
        }
        // The presses stop at 300 and 200, half the picture's width and height, which puts its
        // left and top edges at the screen's.
        assertEquals(new Integer(300), Host.field(viewer, "offsetX"));
        assertEquals(new Integer(200), Host.field(viewer, "offsetY"));
        for (int i = 0; i < 20; i++) {
            key(viewer, Canvas.RIGHT);
            key(viewer, Canvas.DOWN);
        }
        // The far stops are the screen size less those halves, such as 240 - 300 = -60 on a
        // 240-wide screen, with the right and bottom edges at the screen's.
        assertEquals(new Integer(viewer.getWidth() - 300), Host.field(viewer, "offsetX"));
        assertEquals(new Integer(viewer.getHeight() - 200), Host.field(viewer, "offsetY"));
        key(viewer, Canvas.FIRE);
        // FIRE brings the picture back to the middle across the screen.
        assertEquals(new Integer(viewer.getWidth() / 2), Host.field(viewer, "offsetX"));
    }

    @Test
    public void aFileThatIsNoPictureReturnsToTheBrowser() throws Exception {
        String folder = Host.folder("pictures");
        Host.write(folder + "bad.png", "not a picture".getBytes());
        open(folder, "bad.png");
        // The 500 ms gives the failed load time to hand the display back to the browser.
        Thread.sleep(500);
        assertTrue(Browser.display.getCurrent() instanceof MainCanvas);
    }

    @Test
    public void keyTestShowsTheKeyAndLeavesWithZero() throws Exception {
        // With no arguments the canvas is the key-test screen.
        MediaPlayerCanvas keys = new MediaPlayerCanvas();
        Utils.show(keys);
        keys.keyPressed(Canvas.KEY_NUM5);
        assertEquals(new Integer(Canvas.KEY_NUM5), Host.field(keys, "keyCode"));
        // The label is the one the main canvas gives for the same code.
        assertEquals(main.getKeyLabel(Canvas.KEY_NUM5), Host.field(keys, "keyLabel"));
        assertFalse(Boolean.TRUE.equals(Host.field(keys, "keyInfoHidden")));
        keys.keyPressed(Canvas.KEY_NUM0);
        Host.shown(MainCanvas.class);
    }
}
