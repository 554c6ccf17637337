import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

/**
 * A key or tap action run later on MainCanvas.timer: 37 ends the double-tap window of the
 * MediaPlayerCanvas on screen.
 */
public final class KeyTask extends TimerTask {
    private final int action;

    public KeyTask(int action) {
        this.action = action;
    }

    public void run() {
        Displayable current = Browser.display.getCurrent();
        // The current screen is checked when the task runs, since the player may have left before
        // the timer fires.
        if (action == 37 && current instanceof MediaPlayerCanvas) {
            ((MediaPlayerCanvas) current).pressCount = 0;
        }
    }
}
