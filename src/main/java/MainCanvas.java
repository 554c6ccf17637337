/*
 * A two-tab file browser drawn and driven on one canvas, each tab being a MediaManager from
 * Utils.playlists that holds its own path, names and cursor. Keys move the cursor, change folder,
 * switch tab or open the entry by its kind, and refreshTab relists and sorts a folder and rebuilds
 * currentSetting from both tabs. Copy, move and delete start a FileUtils job aimed at the other
 * tab's folder, while export and the playlist act on the current tab. Running jobs report through
 * Browser.instance.progressTitle and progressText, which paint draws as a panel, and commands
 * changed from other threads go through removeLater.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The file browser: two tabs, each with its own folder; FIRE opens a folder, a picture, a
 * track or a bookmark file; LEFT goes up, RIGHT switches tabs; the commands act on the entry
 * under the cursor.
 */
public final class MainCanvas extends Canvas implements CommandListener {
    /** The two tabs' folders, one a line, as saved under h42. */
    public static String currentSetting;

    public String savedState;
    public MediaManager currentTab;
    public MediaPlayerCanvas player;
    public Timer timer = new Timer();
    public KeyTask keyTask;
    public long keyPressTime;
    /** The last result shown (Browser.showFlags), until the next key. */
    public int flags;
    /** What is loading, or null. */
    public Object busy;

    private final Command copyCommand = new Command("Copy", Command.SCREEN, 1);
    private final Command moveCommand = new Command("Move", Command.SCREEN, 2);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 3);
    private final Command exportCommand = new Command("Export bookmarks", Command.SCREEN, 4);
    private final Command playlistCommand = new Command("Playlist", Command.SCREEN, 5);
    private final Command keyTestCommand = new Command("Key test", Command.SCREEN, 6);
    private final Command playerCommand = new Command("Player", Command.SCREEN, 0);
    private final Command cancelCommand = new Command("Cancel", Command.STOP, 0);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 7);

    /**
     * The player and cancel commands are not added here; they appear only while there is a hidden
     * track or a running job.
     */
    public MainCanvas() {
        Browser.mainCanvas = this;
        Settings.load(Browser.instance);
        savedState = (String) Strings.settings.get("h42");
        currentTab = Utils.playlists[0];
        addCommand(copyCommand);
        addCommand(moveCommand);
        addCommand(deleteCommand);
        addCommand(exportCommand);
        addCommand(playlistCommand);
        addCommand(keyTestCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        Utils.show(this);
    }

    protected void showNotify() {
        Browser.setActive(true);
    }

    protected void hideNotify() {
        Browser.setActive(false);
    }

    /** Lists the tab's folder again when reload is set, then repaints. */
    public void refreshTab(boolean reload, MediaManager tab) {
        // An empty path lists the roots; a folder that cannot be read comes back from
        // FileUtils.list as no names.
        if (reload) {
            FileAccess files = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex];
            String names[] = tab.path.length() == 0 ? files.listRootNames() : FileUtils.list(files, tab.path);
            // folders first, then by name
            for (int i = 1; i < names.length; i++) {
                for (int j = i; j > 0 && compare(names[j - 1], names[j]) > 0; j--) {
                    String t = names[j];
                    names[j] = names[j - 1];
                    names[j - 1] = t;
                }
            }
            tab.names = names;
            // With no names this gives max(0, min(cursor, -1)) = 0, so the cursor stays 0 on an
            // empty list, and the key and paint code check names.length before using it.
            tab.cursor = Math.max(0, Math.min(tab.cursor, names.length - 1));
            // Both tabs are written, not just the one relisted, so the saved text always holds the
            // two folders.
            currentSetting = Utils.concat(Utils.playlists[0].path, "\n", Utils.playlists[1].path);
        }
        repaint();
    }

    /**
     * Folders end in '/', so they sort before files, then case-blind by name: "b/", "A.mp3", "a/"
     * become "a/", "b/", "A.mp3".
     */
    private static int compare(String a, String b) {
        boolean fileA = FileUtils.isFile(a);
        if (fileA != FileUtils.isFile(b)) {
            return fileA ? 1 : -1;
        }
        return a.toLowerCase().compareTo(b.toLowerCase());
    }

    private void open(String path) {
        currentTab.path = path;
        // A new folder always opens at its first entry.
        currentTab.cursor = 0;
        refreshTab(true, currentTab);
    }

    protected void keyPressed(int code) {
        Utils.registerActivity();
        MediaManager tab = currentTab;
        // Game actions come first; a key with no game action keeps its code, and remapAction then
        // turns the digits into arrows and fire. Soft keys match no case and are ignored.
        switch (remapAction(mapKeyCode(code))) {
            case UP:
                tab.cursor = Math.max(0, tab.cursor - 1);
                break;
            case DOWN:
                // On an empty list min(-1, cursor + 1) is -1, and the max brings it back to 0.
                tab.cursor = Math.max(0, Math.min(tab.names.length - 1, tab.cursor + 1));
                break;
            case LEFT:
                if (tab.path.length() > 0) {
                    // Goes up one folder: "e:/Music/" trims to "e:/Music", cut after its last '/'
                    // to "e:/"; from "e:/" no '/' is left, so the path becomes "" and the roots
                    // are listed.
                    String up = tab.path.substring(0, tab.path.length() - 1);
                    open(up.substring(0, up.lastIndexOf('/') + 1));
                }
                break;
            case RIGHT:
                // Indexes 0 and 1 swap; each tab keeps its own folder and cursor.
                currentTab = Utils.playlists[1 - tab.index];
                break;
            case FIRE:
                if (tab.names.length > 0) {
                    fire(tab, tab.names[tab.cursor]);
                }
                break;
        }
        repaint();
    }

    private void fire(MediaManager tab, String name) {
        String lower = name.toLowerCase();
        if (!FileUtils.isFile(name)) {
            open(Utils.concat(tab.path, name));
        } else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".gif")) {
            FileAccess picture = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex];
            // The picture's full file URL is set on the shared FileAccess, which the viewer canvas
            // is handed.
            picture.setPath(Utils.concat("file:///", tab.path, name));
            Utils.show(new MediaPlayerCanvas(picture));
        } else if (MediaManager.isAudio(name) || MediaManager.isVideo(name)) {
            // This is the same filtered list that playFrom builds, so position is the track's
            // index in the playlist that will play.
            String list[] = MediaPlayerCanvas.filterFiles(tab.names, MediaManager.isAudio(name));
            int position = 0;
            while (!list[position].equals(name)) {
                position++;
            }
            tab.playFrom(MediaManager.isAudio(name), position);
        } else if (!BookmarkEditor.isBusy()) {
            // the bookmark import takes the .htm files and refuses the rest
            new BookmarkEditor(new FileUtils(tab.path, name)).startTask(28);
        }
    }

    public void commandAction(Command c, Displayable d) {
        MediaManager tab = currentTab;
        String name = tab.names.length > 0 ? tab.names[tab.cursor] : null;
        // Lists made by createList report to this listener too, so they are handled before the
        // canvas commands.
        if (d instanceof SelectionList) {
            if (c == Gui.commands[9]) {
                ((SelectionList) d).itemHandler.handleItem(((SelectionList) d).getSelectedIndex());
            } else {
                Utils.show(this);
            }
        } else if (c == cancelCommand) {
            // The running job reads this flag between entries and reports failure at its end.
            FileUtils.cancelled = true;
        } else if (c == playerCommand) {
            MediaPlayerCanvas.stopped = false;
            removeCommand(playerCommand);
            // The command is removed even when nothing plays; the player is shown again only while
            // a track is on.
            if (MediaManager.playing) {
                player.playing = true;
                player.firstFrame = true;
                Utils.show(player);
            }
        } else if (c == playlistCommand) {
            Vector tracks = new Vector();
            String list[] = MediaPlayerCanvas.filterFiles(tab.names, true);
            for (int i = 0; i < list.length; i++) {
                tracks.addElement(list[i]);
            }
            // The tab is the list's item handler, so a choice calls playFrom(true, index) over the
            // same audio filter.
            SelectionList.createList(Gui.playCommandIndex, tracks, tab, 0, false, this);
        } else if (c == keyTestCommand) {
            Utils.show(new MediaPlayerCanvas());
        } else if (c == exitCommand) {
            Browser.setActive(false);
            Browser.instance.notifyDestroyed();
        } else if (BookmarkEditor.isBusy() || tab.path.length() == 0) {
            return;
        } else if (c == exportCommand) {
            // A null name means the job works on the folder itself.
            BookmarkEditor editor = new BookmarkEditor(new FileUtils(tab.path, null));
            editor.imageMode = Settings.imageMode;
            editor.startTask(27);
        } else if (name != null) {
            // Cancel is offered only while a job runs; jobDone takes it away again.
            addCommand(cancelCommand);
            // Any command still unmatched here is delete; the target is ignored for it.
            new FileUtils(tab.path, name).start(c == copyCommand ? FileUtils.COPY : c == moveCommand ? FileUtils.MOVE : FileUtils.DELETE, Utils.playlists[1 - tab.index].path);
        }
    }

    /** The job has ended. */
    public void jobDone() {
        // Called from the job's thread through FileUtils.finish.
        removeLater(cancelCommand);
    }

    /** Removes c on the event thread: the host's command menu is not safe across threads. */
    private void removeLater(final Command c) {
        Browser.display.callSerially(new Runnable() {
            public void run() {
                removeCommand(c);
            }
        });
    }

    /** The player panel left the screen: it can be shown again while its track plays. */
    public void hidePlayer() {
        // A track the user stopped cannot be brought back, so the command is offered only
        // otherwise.
        if (MediaPlayerCanvas.userStopped) {
            removeCommand(playerCommand);
        } else {
            addCommand(playerCommand);
        }
    }

    /** A track ended by itself; after the playlist's last there is no player to show. */
    public void onTrackFinished() {
        // Only the last track of the playlist removes the command; earlier ones leave it for the
        // next track.
        if (MediaPlayerCanvas.playlistIndex + 1 >= MediaPlayerCanvas.playlist.length) {
            removeLater(playerCommand);
        }
    }

    /** Soft keys and game actions as they are; other keys as their code. */
    public int mapKeyCode(int code) {
        // The soft keys keep their own codes so they are never taken for a game action.
        if (code == -6 || code == -7) {
            return code;
        }
        try {
            int action = getGameAction(code);
            if (action != 0) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }
        return code;
    }

    /** The digit keys 2, 4, 5, 6 and 8 as the arrows and fire. */
    public int remapAction(int action) {
        switch (action) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
        }
        return action;
    }

    public String getKeyLabel(int code) {
        try {
            return getKeyName(code);
        } catch (Exception e) {
            // A key with no name is labelled by its number.
            return String.valueOf(code);
        }
    }

    /** Draws the soft keys' texts left and right at the foot of g's clip. */
    public void drawSoftkeys(Graphics g, int leftText, int rightText, int padding) {
        // Both texts sit padding pixels inside the clip's bottom corners.
        int bottom = g.getClipY() + g.getClipHeight() - padding;
        int right = g.getClipX() + g.getClipWidth() - padding;
        g.setColor(0);
        Utils.drawText(g, Font.STYLE_BOLD, Utils.getString(leftText), padding, bottom, Graphics.LEFT | Graphics.BOTTOM);
        Utils.drawText(g, Font.STYLE_BOLD, Utils.getString(rightText), right, bottom, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int line = Utils.fontHeight(Font.STYLE_PLAIN);
        MediaManager tab = currentTab;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 2; i++) {
            g.setColor(i == tab.index ? Utils.colors[7] : 0xdddddd);
            // Two tab boxes, 15 pixels wide at x 0 and 16; the title starts at 34, just after
            // them.
            g.fillRect(i * 16, 0, 15, line);
            g.setColor(0);
            Utils.drawText(g, Font.STYLE_BOLD, String.valueOf(i + 1), i * 16 + 8, 0, Graphics.HCENTER | Graphics.TOP);
        }
        String title = tab.path.length() == 0 ? "/" : tab.path;
        if (flags != 0) {
            // A shown result prefixes the title, as in "[3] e:/Music/".
            title = Utils.concat("[", String.valueOf(flags), "] ", title);
        }
        Utils.drawText(g, Font.STYLE_PLAIN, Utils.fitText(title, w - 36, true), 34, 0, Graphics.LEFT | Graphics.TOP);
        // The first line is the title row, so rows counts the lines below it.
        int rows = (h - line) / line;
        // Keeps the cursor mid-screen where it can: with 10 rows and 30 names, cursor 25 gives
        // min(20, 20) = 20, so the last rows fill the screen; with fewer names than rows the
        // negative bound gives 0.
        int first = Math.max(0, Math.min(tab.cursor - rows / 2, tab.names.length - rows));
        for (int i = first; i < tab.names.length && i < first + rows; i++) {
            int y = line * (1 + i - first);
            if (i == tab.cursor) {
                g.setColor(Utils.colors[7]);
                g.fillRect(0, y, w, line);
            }
            g.setColor(0);
            Utils.drawText(g, Font.STYLE_PLAIN, Utils.fitText(tab.names[i], w - 4, true), 2, y, Graphics.LEFT | Graphics.TOP);
        }
        String text = Browser.instance.progressTitle;
        String detail = Browser.instance.progressText;
        // A job's own text takes the place of the loading note.
        if (text == null && busy != null) {
            text = "Loading";
            detail = busy.toString();
        }
        if (text != null) {
            // The panel is four lines high: the title and at most two detail lines, with a line to
            // spare.
            Gui.drawFrame(g, h / 3, w - 10, line * 4, true);
            g.setColor(0);
            Utils.drawText(g, Font.STYLE_BOLD, Utils.fitText(text, w - 14, true), w / 2, h / 3 + 2, Graphics.HCENTER | Graphics.TOP);
            // The detail splits at '\n' and only two parts show: "a\nb\nc" shows "a" and "b"; for
            // "a" the start moves to 2, past its length, and the loop stops.
            for (int i = 0, start = 0; detail != null && i < 2 && start <= detail.length(); i++) {
                int end = detail.indexOf('\n', start);
                String part = detail.substring(start, end < 0 ? detail.length() : end);
                Utils.drawText(g, Font.STYLE_PLAIN, Utils.fitText(part, w - 14, true), w / 2, h / 3 + 2 + line * (i + 1), Graphics.HCENTER | Graphics.TOP);
                start = end < 0 ? detail.length() + 1 : end + 1;
            }
        }
    }
}
