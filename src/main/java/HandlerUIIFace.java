/**
 * What HandlerUI starts: the MIDlet's first screen.
 */
public interface HandlerUIIFace {
    /**
     * Called once by HandlerUI, after Browser.initialize.
     */
    void startPoint();
}
