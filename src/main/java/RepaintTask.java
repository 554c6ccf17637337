/**
 * Work handed to a thread by its code: 99 draws the main canvas and then wakes the waiting
 * BookmarkEditor.showProgress.
 */
public final class RepaintTask implements Runnable {
    private final int code;

    public RepaintTask(int code) {
        this.code = code;
    }

    public void run() {
        if (code == 99) {
            Browser.mainCanvas.repaint();
            // serviceRepaints returns only once the paint is done, so the editor is woken after
            // the frame is drawn.
            Browser.mainCanvas.serviceRepaints();
            BookmarkEditor.signalProgress();
        }
    }
}
