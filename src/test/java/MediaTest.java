/*
 * Drives the media player by its keys and commands on a card folder holding two 20-note MIDI
 * tracks and a text file, then checks the player's private state by reflection. setUp rebuilds
 * that folder and shows the main canvas before each test; play and playing press FIRE on an entry
 * and poll until the private Player is STARTED on the named track, and tearDown stops any player
 * so none runs into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The media player, its playlist and the playlist list. */
public class MediaTest {
    private MainCanvas main;
    private String folder;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Browser.mainCanvas;
        main.currentTab = Utils.playlists[0];
        folder = Host.folder("media");
        // Twenty half-second notes make ten-second tracks, still playing whenever a test checks
        // them.
        Host.write(folder + "one.mid", Host.midi(20));
        Host.write(folder + "two.kar", Host.midi(20));
        Host.write(folder + "notes.txt", new byte[1]);
        main.currentTab.path = folder;
        main.refreshTab(true, main.currentTab);
        Utils.show(main);
    }

    @After
    public void tearDown() throws Exception {
        if (main.player != null) {
            // -7 is the key the stop test uses to end playback.
            main.player.keyPressed(-7);
        }
    }

    /** FIRE on the track's entry; returns the player canvas once its track plays. */
    private MediaPlayerCanvas play(String name) throws Exception {
        main.currentTab.cursor = Arrays.asList(main.currentTab.names).indexOf(name);
        main.keyPressed(main.getKeyCode(Canvas.FIRE));
        return playing(name);
    }

    private MediaPlayerCanvas playing(final String name) throws Exception {
        Host.waitFor(new Host.Check() {
            public boolean done() {
                try {
                    Player p = (Player) Host.field(main.player, "player");
                    return main.player.playing && p != null && p.getState() == Player.STARTED
                        && MediaPlayerCanvas.currentTrack.endsWith(name);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return main.player;
    }

    private static int volume() throws Exception {
        return ((Integer) Host.field(MediaPlayerCanvas.class, "volume")).intValue();
    }

    @Test
    public void filtersAudioAndVideo() {
        String[] names = {"a.mid", "b.MP3", "c.3gp", "d.txt", "e/"};
        // true keeps audio and false keeps video, with extensions matched regardless of case
        // (b.MP3); text files and folders such as e/ are in neither.
        assertEquals(Arrays.asList("a.mid", "b.MP3"), Arrays.asList(MediaPlayerCanvas.filterFiles(names, true)));
        assertEquals(Arrays.asList("c.3gp"), Arrays.asList(MediaPlayerCanvas.filterFiles(names, false)));
    }

    @Test
    public void volumeStepsStayWithinTheirBounds() throws Exception {
        MediaPlayerCanvas panel = play("one.mid");
        for (int i = 0; i < 7; i++) {
            panel.keyPressed(panel.getKeyCode(Canvas.DOWN));
        }
        // Seven presses down reach the floor of 0; one press up gives 20, so each step is 20, and
        // seven more from 20 would make 160 but stop at 100.
        assertEquals(0, volume());
        panel.keyPressed(panel.getKeyCode(Canvas.UP));
        assertEquals(20, volume());
        for (int i = 0; i < 7; i++) {
            panel.keyPressed(panel.getKeyCode(Canvas.UP));
        }
        assertEquals(100, volume());
    }

    @Test
    public void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        MediaPlayerCanvas panel = play("one.mid");
        Thread.sleep(300);
        panel.keyPressed(panel.getKeyCode(Canvas.FIRE));
        assertTrue(((Boolean) Host.field(panel, "paused")).booleanValue());
        long elapsed = ((Long) Host.field(panel, "pauseTime")).longValue() - ((Long) Host.field(panel, "startTime")).longValue();
        Thread.sleep(600);
        panel.keyPressed(panel.getKeyCode(Canvas.FIRE));
        assertFalse(((Boolean) Host.field(panel, "paused")).booleanValue());
        long clock = System.currentTimeMillis() - ((Long) Host.field(panel, "startTime")).longValue();
        // Resuming must move startTime on by the 600 ms spent paused, so the clock resumes near
        // elapsed; without that shift it would read at least elapsed plus 600. The 200 ms allows
        // for the key handling and field reads.
        assertTrue(clock + " after " + elapsed, clock >= elapsed && clock < elapsed + 200);
    }

    @Test
    public void nextAndPreviousStopAtThePlaylistsEnds() throws Exception {
        MediaPlayerCanvas panel = play("one.mid");
        // Only the folder's audio files make the playlist; notes.txt is left out.
        assertEquals(Arrays.asList("one.mid", "two.kar"), Arrays.asList(MediaPlayerCanvas.playlist));
        panel.keyPressed(panel.getKeyCode(Canvas.LEFT));
        assertEquals(0, MediaPlayerCanvas.playlistIndex);
        panel.keyPressed(panel.getKeyCode(Canvas.RIGHT));
        panel = playing("two.kar");
        panel.keyPressed(panel.getKeyCode(Canvas.RIGHT));
        // RIGHT on the last track keeps index 1 and the same canvas, not a new one.
        assertEquals(1, MediaPlayerCanvas.playlistIndex);
        assertTrue(panel == main.player);
    }

    @Test
    public void hiddenPanelPlaysOnAndShowsAgainAndStopEnds() throws Exception {
        MediaPlayerCanvas panel = play("one.mid");
        // -6 hides the panel: the main canvas returns and stopped is set, yet the Player stays
        // STARTED.
        panel.keyPressed(-6);
        Host.shown(MainCanvas.class);
        assertTrue(MediaPlayerCanvas.stopped);
        assertEquals(Player.STARTED, ((Player) Host.field(panel, "player")).getState());
        // playerCommand shows that same panel object again.
        main.commandAction((Command) Host.field(main, "playerCommand"), main);
        assertTrue(Host.shown(MediaPlayerCanvas.class) == panel);
        panel.keyPressed(-7);
        Host.shown(MainCanvas.class);
        assertNull(MediaPlayerCanvas.playlist);
        assertNull(Host.field(panel, "player"));
    }

    @Test
    public void aTrackWhosePlayerHasNoVolumeControlShowsNoError() throws Exception {
        // MicroEmulator's player for MP3 has no volume control, and plays nothing here
        Host.write(folder + "zz.mp3", new byte[64]);
        main.refreshTab(true, main.currentTab);
        main.currentTab.cursor = Arrays.asList(main.currentTab.names).indexOf("zz.mp3");
        main.keyPressed(main.getKeyCode(Canvas.FIRE));
        // A track of 64 zero bytes ends without sound; the 300 ms after it gives any alert time to
        // appear before the display is checked.
        Host.waitFor(new Host.Check() { public boolean done() { return !MediaManager.playing; } });
        Thread.sleep(300);
        assertFalse(Browser.display.getCurrent() instanceof Alert);
    }

    @Test
    public void theNextTrackStartsWhenOneEnds() throws Exception {
        // One note lasts half a second, so the first track ends well inside waitFor's five seconds
        // and two.kar must start without a key.
        Host.write(folder + "one.mid", Host.midi(1));
        play("one.mid");
        playing("two.kar");
    }

    @Test
    public void playlistListPlaysTheChosenTrack() throws Exception {
        main.commandAction((Command) Host.field(main, "playlistCommand"), main);
        SelectionList list = (SelectionList) Host.shown(SelectionList.class);
        assertEquals(2, list.size());
        list.setSelectedIndex(1, true);
        // With entry 1 selected, Gui.commands[9] on the list starts two.kar.
        main.commandAction(Gui.commands[9], list);
        playing("two.kar");

        main.commandAction((Command) Host.field(main, "playlistCommand"), main);
        // Gui.commands[4] on the list closes it and brings back the main canvas.
        main.commandAction(Gui.commands[4], Host.shown(SelectionList.class));
        Host.shown(MainCanvas.class);
    }
}
