import java.util.Vector;

/**
 * The bookmark records. Slots: 0 address, 1 name, 2 icon PNG bytes or null, 3 flags (12 a
 * folder), 4 to 6 Integers, 7 and 8 byte arrays, 9 the folder path ("/", "/Work/").
 */
public final class BookmarkStore {
    /**
     * Each element is an Object[] in the slot layout above; slot 0 and slot 1 are read as Strings.
     */
    public Vector entries = new Vector();
    /** Indexes of the records chosen for export; hasChanges when there are any. */
    public Vector order = new Vector();
    public boolean hasChanges;
    public boolean modified;
    private boolean ready;

    /** Reads the store from its record store the first time. */
    public void setReady(boolean load) {
        // Reads only on the first call with load set. Later calls keep the records added since,
        // rather than reading the store over them.
        if (load && !ready) {
            Strings.read("data", entries);
            ready = true;
        }
    }

    public void setChanged(boolean changed) {
        modified = changed;
        if (changed) {
            // Each change marked raises History.current past History.stored. Clearing the flag
            // leaves the count alone.
            History.current++;
        }
    }

    public void addRecord(Object record[]) {
        entries.addElement(record);
        Strings.dataDirty = true;
    }

    /** Adds the folder entry for path, with no address of its own, at index (-1: the end). */
    public void addRecord(String path, boolean folder, int index) {
        // The empty address is what makes isFolderEntry true. The path sits in both the name slot
        // and the folder slot, and the flags are 12 for a folder, 8 otherwise.
        Object record[] = { "", path, null, new Integer(folder ? 12 : 8), new Integer(0), new Integer(97), new Integer(0), new byte[16], new byte[16], path };
        if (index < 0) {
            addRecord(record);
        } else {
            entries.insertElementAt(record, index);
            Strings.dataDirty = true;
        }
    }

    public Object getRecord(int index) {
        return entries.elementAt(index);
    }

    public Object getRecord(Integer index) {
        return getRecord(index.intValue());
    }

    /** The folder path of the folder record at index; the root for -1. */
    public String getPathPrefix(int index) {
        if (index < 0) {
            return "/";
        }
        Object record[] = (Object[]) getRecord(index);
        // For example, folder slot "/Work/" and name "Projects" give "/Work/Projects/".
        return Utils.concat((String) record[9], (String) record[1], "/");
    }

    /** A folder entry has no address: it stands for its folder and is not exported. */
    public static boolean isFolderEntry(Object record[]) {
        return ((String) record[0]).length() == 0;
    }

    /** Drops the folder entries that a later one for the same path repeats. */
    public static void compactEntries(Vector entries) {
        // The walk runs from the end, so the latest entry for a path is the one kept.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Object record[] = (Object[]) entries.elementAt(i);
            for (int j = i - 1; isFolderEntry(record) && j >= 0; j--) {
                Object other[] = (Object[]) entries.elementAt(j);
                if (isFolderEntry(other) && record[1].equals(other[1])) {
                    entries.removeElementAt(j);
                    // Removing an earlier element shifts this record down by one. Stepping i back
                    // keeps the outer loop from skipping the element below.
                    i--;
                }
            }
        }
    }
}
