import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The shared commands, list style, player panel drawing and messages.
 */
public final class Gui {
    /** Commands by text number: 4 back, 9 select, 26 and 29 list actions, 30 play. */
    public static final int playCommandIndex = 30;
    /**
     * Indexes 0 to 30, so the play command at 30 is the last one.
     */
    public static final Command commands[] = new Command[31];

    /** Height of the soft key band at the foot of a full screen. */
    public static final int softkeyHeight = Font.getDefaultFont().getHeight() + 4;

    static {
        for (int i = 0; i < commands.length; i++) {
            // Command 4 is BACK, and 9 is OK with priority 0 so it ranks first. All others are
            // ITEM with priority 2.
            commands[i] = new Command(Utils.getString(i), i == 4 ? Command.BACK : i == 9 ? Command.OK : Command.ITEM, i == 9 ? 0 : 2);
        }
    }

    public static void applyStyle(Displayable screen) {
        if (screen instanceof List) {
            ((List) screen).setFitPolicy(Choice.TEXT_WRAP_OFF);
        }
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0xffffff);
        // Fills from the origin to the clip's far edges, covering the clip wherever it is offset.
        g.fillRect(0, 0, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
    }

    /** The player panel's frame: at x 5, top, width by height; filled on the first frame. */
    public static void drawFrame(Graphics g, int top, int width, int height, boolean first) {
        g.setColor(0xf3f3f3);
        if (first) {
            g.fillRect(5, top, width, height);
        } else {
            // Later frames fill only inside the border, which is drawn over again just after.
            g.fillRect(6, top + 1, width - 1, height - 1);
        }
        g.setColor(Utils.colors[26]);
        g.drawRect(5, top, width, height);
    }

    public static boolean isPlayerDisplayed() {
        return Browser.display.getCurrent() instanceof MediaPlayerCanvas;
    }

    /** Shows the message over the main canvas, on the event thread as worker and player threads call it. */
    public static void showMessage(String message) {
        final Alert alert = new Alert(null, message, null, AlertType.INFO);
        // FOREVER keeps the message up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Browser.display.callSerially(new Runnable() {
            public void run() {
                Browser.display.setCurrent(alert, Browser.mainCanvas);
            }
        });
    }
}
