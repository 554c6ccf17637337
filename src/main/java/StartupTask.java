/**
 * Reads the bookmark store, the extension slots and the settings back at start.
 */
public final class StartupTask implements Runnable {
    public void run() {
        // Fills the extension slots up to nine and merges the saved settings.
        Strings.load();
    }
}
