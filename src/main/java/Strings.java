/*
 * Keeps the program's shared state in static fields and writes three vectors of Object[] records
 * to MIDP record stores: "data" (the bookmark store's entries), "index" (the extension slots) and
 * "config" (the settings as key/value pairs). save and read share one tagged format, and each
 * store keeps it in a single record. The dirty flags are cleared only after a save succeeds. load,
 * which StartupTask runs, fills the slots and settings and then pads the slots to nine. The
 * constructor probes for the Motorola file API to pick an entry of fileAccesses, and the rest are
 * stateless hex, Base64 and UTF-8 helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The program's stores (bookmarks, extension slots, settings) in the record stores, the text
 * codings they use, and the file access of the handset.
 */
public final class Strings {

    /** Listings include hidden entries. */
    public static final boolean ALL_FILTER = true;

    /** One FileAccess of each maker; fileAccessIndex picks the one the handset has. */
    public static final FileAccess fileAccesses[] = { new MotorolaFileAccess(), new SiemensFileAccess() };

    /**
     * Its entries vector is what saveData writes to the "data" store.
     */
    public static BookmarkStore bookmarkStore = new BookmarkStore();
    /**
     * Each element is an Object[] slot written to the "index" store; initExtensionList pads it to
     * EXTENSION_SLOTS.
     */
    public static Vector extensionList = new Vector();
    /** Settings by key; h42 holds the tabs' folders. */
    public static Hashtable settings = new Hashtable();

    public static boolean redisplayPending;
    public static boolean selectionActive;
    public static int selectedIndex = -1;
    /**
     * Cleared by reset before the tabs are listed again.
     */
    public static boolean needsReset;
    public static boolean initialized;
    /**
     * Cleared by saveData, and only when the write succeeds.
     */
    public static boolean dataDirty;
    /**
     * Set by initExtensionList, cleared by saveIndex on success and by load after its padding.
     */
    public static boolean indexDirty;
    /**
     * Set by putSetting only when a value really changes; cleared by saveConfig on success.
     */
    public static boolean configDirty;

    /** The number of extension slots. */
    private static final int EXTENSION_SLOTS = 9;

    /**
     * Index into fileAccesses: 0 for the Motorola access, 1 for the Siemens one, matching the
     * array's order.
     */
    public int fileAccessIndex;
    /** Index of the bookmark folder new records go to; -1 is the root. */
    public int bookmarkFolder = -1;

    public Strings() {
        // Throwable is caught because a missing platform class can surface as an Error as well as
        // ClassNotFoundException.
        try {
            Class.forName("com.motorola.io.file.FileConnection");
            fileAccessIndex = 0;
        } catch (Throwable t) {
            fileAccessIndex = 1;
        }
    }

    /** Runs a task the start registers, before the first screen. */
    public static void register(Runnable task) {
        // The task runs at once on the caller's thread, not on a new one.
        task.run();
    }

    public void selectItem(int index, int top) {
        selectedIndex = index;
        // A negative index, such as the initial -1, means nothing is selected.
        selectionActive = index >= 0;
    }

    public void sendFields(String text, Object title, Object image) {
        Gui.showMessage(text);
    }

    /** Lists both tabs' folders again. */
    public static void reset(boolean reload) {
        // The flag is lowered first, so a reset asked for while the tabs are refreshing is not
        // lost.
        needsReset = false;
        for (int i = 0; i < Utils.playlists.length; i++) {
            Browser.mainCanvas.refreshTab(reload, Utils.playlists[i]);
        }
    }

    public static void putSetting(String key, String value) {
        // A null value is ignored, and storing an equal value leaves configDirty alone, so no
        // needless config write follows.
        if (value != null && !value.equals(settings.get(key))) {
            settings.put(key, value);
            configDirty = true;
        }
    }

    /** Opens the tabs' folders saved in state, one a line. */
    public static void restoreState(String state) {
        // The tabs take the lines in order; for "a\nb", tab 0 gets "a" and tab 1 gets "b". A
        // trailing newline gives the next tab an empty path, and tabs beyond the last line keep
        // their path. A null state changes no path but still lists the tabs again.
        initialized = true;
        for (int i = 0, start = 0; state != null && i < Utils.playlists.length; i++) {
            int end = state.indexOf('\n', start);
            // With no further newline the rest of the string is taken, and the loop then stops.
            Utils.playlists[i].path = state.substring(start, end < 0 ? state.length() : end);
            start = end + 1;
            if (end < 0) {
                break;
            }
        }
        reset(true);
    }

    public static void initExtensionList() {
        // Existing slots are kept; only the missing ones up to nine are appended as fresh slots.
        for (int i = extensionList.size(); i < EXTENSION_SLOTS; i++) {
            Object slot[] = { "", "", null, new Integer(8), new Integer(0), new Integer(97), new Integer(0), new byte[16], new byte[16] };
            extensionList.addElement(slot);
        }
        // Set even when nothing was appended; load clears it straight after, since padding is no
        // user change.
        indexDirty = true;
    }

    public static int getType(Object record[]) {
        // Field 3 must hold an Integer, as the fresh slots' 8 does; otherwise the cast throws.
        return ((Integer) record[3]).intValue();
    }

    /** Writes the vector to its record store. */
    public static void saveEntries(Vector entries, boolean now) {
        // Only identity with extensionList is checked; any other vector causes the bookmark
        // store's entries to be saved, not necessarily the passed vector.
        if (entries == extensionList) {
            saveIndex(null);
        } else {
            saveData(null);
        }
    }

    public static void saveData(DataOutputStream out) {
        if (save("data", bookmarkStore.entries, out)) {
            dataDirty = false;
            // Marks the current History state as the one now stored.
            History.stored = History.current;
        }
    }

    public static void saveIndex(DataOutputStream out) {
        if (save("index", extensionList, out)) {
            indexDirty = false;
        }
    }

    public static void saveConfig(DataOutputStream out) {
        // The Hashtable is flattened to two-field records so save can write it; their order
        // follows the table's enumeration, which is unspecified.
        Vector pairs = new Vector();
        for (Enumeration e = settings.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            pairs.addElement(new Object[] { key, settings.get(key) });
        }
        if (save("config", pairs, out)) {
            configDirty = false;
        }
    }

    /** Reads the three stores back. */
    public static void load() {
        // The bookmark store is made ready before the other stores are read.
        bookmarkStore.setReady(true);
        // read appends, so the slots read here go behind any already present; padding follows.
        read("index", extensionList);
        initExtensionList();
        indexDirty = false;
        Vector pairs = new Vector();
        read("config", pairs);
        for (int i = 0; i < pairs.size(); i++) {
            Object pair[] = (Object[]) pairs.elementAt(i);
            // Copied straight in, so configDirty stays false after a load.
            settings.put(pair[0], pair[1]);
        }
    }

    /**
     * Writes records (arrays of String, Integer, byte[] or null) to out, or when out is null to
     * the named record store; false when that fails. One thread at a time: a task's thread and the
     * screens' state changes write the same stores.
     */
    private static synchronized boolean save(String name, Vector records, DataOutputStream out) {
        // Format: record count, then for each record its field count and per field a tag byte: 1
        // String by writeUTF, 2 Integer, 3 byte[] with its length, 0 for null or any other type,
        // which read turns back into null.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // With a caller's stream the records are written into it and no record store is
            // touched.
            DataOutputStream dos = out != null ? out : new DataOutputStream(bytes);
            dos.writeInt(records.size());
            for (int i = 0; i < records.size(); i++) {
                Object record[] = (Object[]) records.elementAt(i);
                dos.writeInt(record.length);
                for (int j = 0; j < record.length; j++) {
                    Object o = record[j];
                    if (o instanceof String) {
                        dos.writeByte(1);
                        dos.writeUTF((String) o);
                    } else if (o instanceof Integer) {
                        dos.writeByte(2);
                        dos.writeInt(((Integer) o).intValue());
                    } else if (o instanceof byte[]) {
                        dos.writeByte(3);
                        dos.writeInt(((byte[]) o).length);
                        dos.write((byte[]) o);
                    } else {
                        dos.writeByte(0);
                    }
                }
            }
            dos.flush();
            if (out == null) {
                byte data[] = bytes.toByteArray();
                RecordStore rs = RecordStore.openRecordStore(name, true);
                // The whole vector lives in one record; the first addRecord in an empty store gets
                // record ID 1, which later saves overwrite.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a String too long for writeUTF, gives false, and the caller's
            // dirty flag stays set.
            return false;
        }
    }

    /** Adds the records of the named record store to records. */
    static void read(String name, Vector records) {
        try {
            // Passing true creates the store when absent; an empty store adds nothing.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte data[] = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readInt(); n > 0; n--) {
                Object record[] = new Object[in.readInt()];
                for (int j = 0; j < record.length; j++) {
                    // A tag of 0 or any other value leaves the field null.
                    switch (in.readByte()) {
                        case 1:
                            record[j] = in.readUTF();
                            break;
                        case 2:
                            record[j] = new Integer(in.readInt());
                            break;
                        case 3:
                            byte b[] = new byte[in.readInt()];
                            in.readFully(b);
                            record[j] = b;
                            break;
                    }
                }
                // A record is added only once all its fields are read; on truncated data the
                // exception is swallowed and records already read stay in the vector.
                records.addElement(record);
            }
        } catch (Exception e) {
        }
    }

    public static char toUpperChar(char c) {
        // Only ASCII a to z change, by the 32 between the cases; other chars are returned as they
        // are.
        return (c >= 'a' && c <= 'z') ? (char) (c - 32) : c;
    }

    /** Drops the "0/" or "1/" kind prefix of a title. */
    public static String stripSlashPrefix(String title) {
        return (title.startsWith("0/") || title.startsWith("1/")) ? title.substring(2) : title;
    }

    public static String toHexByte(byte b) {
        // Setting bit 8 forces three hex digits, and dropping the first keeps two: 0x0a gives
        // "10a", then "0a".
        return Integer.toHexString((b & 0xff) | 0x100).substring(1);
    }

    public static byte[] hexToBytes(String hex) {
        // Each pair of digits makes one byte, so an odd trailing digit is ignored; a non-hex pair
        // throws NumberFormatException.
        byte b[] = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] base64Encode(byte data[], int length) {
        // Each started group of three bytes yields four chars: ten bytes give (10 + 2) / 3 * 4 =
        // 16.
        byte out[] = new byte[(length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < length; i += 3, o += 4) {
            int n = (data[i] & 0xff) << 16 | (i + 1 < length ? (data[i + 1] & 0xff) << 8 : 0) | (i + 2 < length ? data[i + 2] & 0xff : 0);
            for (int k = 0; k < 4; k++) {
                // Char k of a group exists when byte i + k - 1 does; with one byte left, k = 2 and
                // 3 become '=' padding.
                out[o + k] = (byte) (i + k - 1 < length ? BASE64.charAt((n >> (18 - 6 * k)) & 63) : '=');
            }
        }
        return out;
    }

    public static byte[] base64Decode(byte data[]) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        int bits = 0;
        // Decoding stops at the first '='; bytes outside the alphabet, such as line breaks, are
        // skipped.
        for (int i = 0; i < data.length && data[i] != '='; i++) {
            int v = BASE64.indexOf(data[i]);
            if (v < 0) {
                continue;
            }
            n = n << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Once eight bits are pending the top byte is written; write keeps only the low
                // eight bits, so bits shifted out of n do no harm.
                out.write(n >> bits);
            }
        }
        return out.toByteArray();
    }

    /** UTF-8 of the first length chars into out; with countOnly, only the byte count. */
    public static int encodeUtf8(char chars[], int length, byte out[], boolean countOnly) {
        int o = 0;
        for (int i = 0; i < length; i++) {
            int c = chars[i];
            // One byte below 0x80, two below 0x800, otherwise three; 'é' (0xe9) becomes 0xc3 0xa9.
            if (c < 0x80) {
                // A countOnly pass lets the caller size out before a second pass fills it.
                if (!countOnly) {
                    out[o] = (byte) c;
                }
                o++;
            } else if (c < 0x800) {
                if (!countOnly) {
                    out[o] = (byte) (0xc0 | c >> 6);
                    out[o + 1] = (byte) (0x80 | c & 63);
                }
                o += 2;
            } else {
                if (!countOnly) {
                    out[o] = (byte) (0xe0 | c >> 12);
                    out[o + 1] = (byte) (0x80 | c >> 6 & 63);
                    out[o + 2] = (byte) (0x80 | c & 63);
                }
                o += 3;
            }
        }
        return o;
    }

    /** Decodes UTF-8 bytes into chars; returns the number of chars. */
    public static int decodeUtf8(byte bytes[], int offset, int length, char chars[]) {
        int n = 0;
        for (int i = offset; i < offset + length; n++) {
            int b = bytes[i] & 0xff;
            if (b < 0x80) {
                chars[n] = (char) b;
                i++;
            } else if (b < 0xe0) {
                // Two-byte form, reversing encodeUtf8: 0xc3 0xa9 gives (3 << 6) | 0x29 = 0xe9.
                chars[n] = (char) ((b & 31) << 6 | bytes[i + 1] & 63);
                i += 2;
            } else {
                // A lead byte of 0xe0 or more takes two continuation bytes; chars must have room
                // for up to length chars.
                chars[n] = (char) ((b & 15) << 12 | (bytes[i + 1] & 63) << 6 | bytes[i + 2] & 63);
                i += 3;
            }
        }
        return n;
    }
}
