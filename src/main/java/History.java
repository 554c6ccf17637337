/**
 * Counts the bookmark store's changes against the ones saved, and reports errors.
 */
public final class History {
    /** Changes made to the store, and how many of them the record store holds. */
    public static int current;
    /**
     * While current differs from stored, some changes are unsaved.
     */
    public static int stored;

    public static void reportError(String message) {
        Gui.showMessage(message);
    }
}
