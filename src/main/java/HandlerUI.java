/**
 * Starts the program: runs the start-up tasks, then shows the first screen.
 */
public final class HandlerUI {
    public HandlerUI(HandlerUIIFace ui) {
        // Runs first, so the first screen finds Browser's state already set up.
        Browser.initialize();
        ui.startPoint();
    }
}
