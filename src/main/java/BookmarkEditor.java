import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookmarkEditor implements Runnable, CommandListener {

    private final Command okCommand;
    private final Command backCommand;
    private final Command nextCommand;
    private final Command prevCommand;
    private final Command cancelCommand;
    private List list;
    /** The bookmarks the selection page offers, each { address, name }, and which of them are chosen. */
    private Vector choices;
    private byte chosen[];
    public FileUtils host;
    private int pageStart;
    private int pageEnd;
    private int totalCount;
    private boolean cancelled;
    public int imageMode;
    private short imageIndexes[];
    public static boolean withFolderPrefix;
    public static Object lock = new Object();
    private int taskType;
    private byte retryCount;
    private Thread worker;

    public BookmarkEditor(FileUtils host) {
        this.host = host;
        okCommand = new Command(Utils.getString(18), Command.OK, 1);
        backCommand = new Command(Utils.getString(1), Command.BACK, 0);
        nextCommand = new Command(Utils.getString(382), Command.SCREEN, 0);
        prevCommand = new Command(Utils.getString(383), Command.SCREEN, 0);
        cancelCommand = new Command(Utils.getString(1), Command.SCREEN, 0);
    }

    private Vector parseBookmarks(char data[]) throws IOException {
        if (data == null || data.length == 0) {
            return null;
        }
        int ch;
        int ip = 0;
        int n = data.length;
        Vector v = new Vector(0);
        boolean hasFolders = false;
        Object record[] = new Object[10];
        StringBuffer address = new StringBuffer(0);
        StringBuffer name = new StringBuffer(0);
        StringBuffer src = new StringBuffer(0);
        Integer i0 = new Integer(0);
        Integer i97 = new Integer(97);
        byte bytes7[] = new byte[16];
        byte bytes8[] = new byte[16];
        StringBuffer folder = new StringBuffer(0);
        StringBuffer msg = new StringBuffer(0);

        record[0] = address.toString();
        record[1] = name.toString();
        record[2] = null; // Icon bytes
        record[3] = new Integer(0);
        record[4] = i0;
        record[5] = i97;
        record[6] = i0;
        record[7] = bytes7;
        record[8] = bytes8;
        record[9] = folder.toString();
        do {
            if (cancelled) {
                return null;
            }
            if ((ch = data[ip]) == '\n') {
                if (address.length() != 0 || name.length() != 0) {
                    if (record.length == 10 && ((String) record[9]).length() == 0) {
                        record[9] = "/";
                    }
                    if (record.length == 10 && hasFolders) {

                        // Drop the folder path slot
                        Object withoutFolder[] = new Object[9];
                        System.arraycopy(record, 0, withoutFolder, 0, 9);
                        record = withoutFolder;
                    }
                    v.addElement(record);
                    name.setLength(0);
                    address.setLength(0);
                    src.setLength(0);
                    folder.setLength(0);
                    record = new Object[hasFolders ? 9 : 10];
                    record[0] = address.toString();
                    record[1] = name.toString();
                    record[2] = null;
                    record[3] = new Integer(0);
                    record[4] = i0;
                    record[5] = i97;
                    record[6] = i0;
                    record[7] = bytes7;
                    record[8] = bytes8;
                    if (record.length == 10) {
                        record[9] = folder.toString();
                    }
                }
            }
            if (ch == '<') switch (data[ip + 1]) {
                case 'A':
                case 'a':
                    if (data[ip + 2] != ' ' || data[ip + 3] == '\n') {
                        break;
                    }
                    while (data[ip] != '\"' && data[ip] != '\n') {
                        ip++;
                    }
                    ch = data[++ip];
                    for (; ch != '\"' && ch != '\n'; ch = data[++ip]) {
                        address.append((char) ch);
                    }
                    String href = address.toString();
                    record[0] = "op:bkmfolder".equals(href) ? Utils.getString(903) : href;
                    while (data[ip] != '>') {
                        ip++;
                    }
                    ch = data[++ip];
                    for (; ch != '<'; ch = data[++ip]) {
                        name.append((char) ch);
                    }
                    record[1] = name.toString();
                    break;
                case 'D':
                case 'd': {
                    if (!matchTag(data, "ata", ip + 2)) {
                        break;
                    }

                    // Get tag's key
                    while (!matchTag(data, "nam", ip) && data[ip + 3] != '\n') {
                        ip++;
                    }
                    ip += 4;
                    while (data[ip] != '\"' && data[ip] != '\n') {
                        ip++;
                    }
                    StringBuffer key = new StringBuffer();
                    ch = data[++ip];
                    for (; ch != '\"' && ch != '\n'; ch = data[++ip]) {
                        key.append((char) ch);
                    }

                    // And its associated value
                    while (!matchTag(data, "val", ip) && data[ip + 3] != '\n') {
                        ip++;
                    }
                    ip += 4;
                    while (data[ip] != '\"' && data[ip] != '\n') {
                        ip++;
                    }
                    StringBuffer value = new StringBuffer();
                    ch = data[++ip];
                    for (; ch != '\"' && ch != '\n'; ch = data[++ip]) {
                        value.append((char) ch);
                    }
                    switch (ch = Integer.parseInt(key.toString().substring(3))) {
                        case 4:
                        case 5:
                        case 6:
                            record[ch] = new Integer(Integer.parseInt(value.toString()));
                            break;
                        case 7:
                        case 8:
                            record[ch] = Strings.hexToBytes(value.toString());
                            break;
                    }
                    break;
                }
                case 'I':
                case 'i': {
                    if (!matchTag(data, "mg", ip + 2)) {
                        break;
                    }

                    // It's an image, get its source, if any
                    while (!matchTag(data, "src", ip) && data[ip + 3] != '\n') {
                        ip++;
                    }
                    while (data[ip] != '\"' && data[ip] != '\n') {
                        ip++;
                    }
                    ch = data[++ip];
                    for (; ch != '\"' && ch != '\n'; ch = data[++ip]) {
                        src.append((char) ch);
                    }
                    String path;
                    if ((path = src.toString()) != null && path.length() >= 5) {
                        msg.setLength(0);

                        // Read the PNG image, either inline or from a file relative to the base path
                        if (path.toLowerCase().startsWith("data:image/png;base64,")) {
                            showProgress(Utils.getString(528));
                            try {
                                record[2] = Strings.base64Decode(path.substring(22).getBytes());
                            } catch (Throwable t0) {
                            }
                        } else if (isRelativeName(path)) {
                            showProgress(msg.append(Utils.getString(528)).append('\n').append(path).toString());
                            msg.setLength(0);
                            record[2] = readFile(msg.append(host.getBasePath()).append(path).toString(), 2);
                        } else {
                            record[2] = null;
                        }
                        msg.setLength(0);
                        showProgress(Utils.getString(385));
                    } else {
                        record[2] = null;
                    }
                    break;
                }
                case 'P':
                case 'p': {
                    if (!matchTag(data, "ar", ip + 2)) {
                        break;
                    }
                    ip += 15;

                    // Get the flags associated with the bookmark
                    while (!matchTag(data, "val", ip) && data[ip + 3] != '\n') {
                        ip++;
                    }
                    ip += 4;
                    while (data[ip] != '\"' && data[ip] != '\n') {
                        ip++;
                    }
                    StringBuffer flags = new StringBuffer();
                    ch = data[++ip];
                    for (; ch != ':' && ch != '\n'; ch = data[++ip]) {
                        flags.append((char) ch);
                    }
                    if ((ch = Utils.parseInt(flags.toString(), 0)) < 8) {
                        ch |= 8;
                    }
                    record[3] = new Integer(ch);
                    ip--;
                    if (data[ip + 1] == ':') {
                        ip++;

                        // Get the folder name
                        ip++;
                        ch = data[ip];
                        for (; ch != '\"' && ch != '\n'; ch = data[++ip]) {
                            folder.append((char) ch);
                        }
                        if (hasFolders || folder.length() == 0) {
                            hasFolders = true;
                            break;
                        }
                        record[9] = folder.toString();
                    } else if (record.length == 10) {
                        record[9] = "/";
                    }
                    if (BookmarkStore.isFolderEntry(record)) {
                        record[3] = new Integer(12);
                    }
                    break;
                }
            }
        } while (++ip < n);
        Browser.instance.refresh();
        return v;
    }

    private static boolean isRelativeName(String path) {
        String lower = path.toLowerCase();
        if (lower.indexOf("%2e") >= 0 || lower.indexOf("%2f") >= 0 || lower.indexOf("%5c") >= 0) {
            return false;
        }
        int len = path.length();
        int start = 0;
        for (int i = 0; i <= len; i++) {
            char c = i < len ? path.charAt(i) : '/';
            if (c == '/' || c == '\\') {
                if (i - start == 2 && path.charAt(start) == '.' && path.charAt(start + 1) == '.') {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    private static boolean matchTag(char input[], String tag, int offset) {
        return !((input[offset] != tag.charAt(0) && input[offset] != Strings.toUpperChar(tag.charAt(0))) || (input[offset + 1] != tag.charAt(1) && input[offset + 1] != Strings.toUpperChar(tag.charAt(1))));
    }

    private Vector buildEntries(Vector list, Vector extensions) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        int nBookmarks = list.size();
        int n = nBookmarks + (extensions != null ? extensions.size() : 0);
        Vector images = new Vector(0);
        StringBuffer entries[] = new StringBuffer[n + 2];

        entries[0] = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n" + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n" + "<!--This is generated file from Opera Mini mod v.4.20.\n" +
                "It will be read and overwritten.\n" + "Do Not Edit! -->\n" + "<TITLE>Bookmarks</TITLE>\n" + "<H1>Bookmarks</H1>\n" + "<DL><P>\n");
        entries[entries.length - 1] = new StringBuffer().append("</DL><P>");
        int nImages = 0;
        imageIndexes = new short[n];
        try {

            // Build bookmarks tree
            for (int i = 0; i < n; i++) {
                if (cancelled) {
                    return null;
                }

                // Convert bookmarks to entries
                Object record[];
                entries[i + 1] = new StringBuffer("<DT><img src=\"");
                if (BookmarkStore.isFolderEntry(record = i < nBookmarks ? ((Object[]) list.elementAt(i)) : ((Object[]) extensions.elementAt(i - nBookmarks)))) {

                    // Folder
                    images.addElement(null);
                    imageIndexes[i] = 0;
                    entries[i + 1].setLength(0);
                    continue;
                }
                String address = (!((String) record[0]).startsWith("0/") && !((String) record[0]).startsWith("1/")) ? (String) record[0] : ((String) record[0]).substring(2);
                String name = (String) record[1];
                byte img[] = (byte[]) record[2];
                if (img == null || img.length <= 0) {
                    img = null;
                }
                int flags;
                if ((flags = ((Integer) record[3]).intValue()) == 12 || flags == 10) {
                    address = "op:bkmfolder";
                }
                String folder = i < nBookmarks ? (String) record[9] : "";

                // Append image reference: N.png or inline data
                images.addElement(img);
                if (flags == 12 || flags == 10) {
                    imageIndexes[i] = 0;
                } else {
                    nImages++;
                    if (imageMode == 1 && img != null) {
                        entries[i + 1].append(nImages).append(".png");
                        imageIndexes[i] = (short) nImages;
                    } else if (imageMode == 2 && img != null) {
                        entries[i + 1].append("data:image/png;base64,").append(new String(Strings.base64Encode(img, img.length)));
                        imageIndexes[i] = 0;
                    }
                }
                entries[i + 1].append("\" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"").append(address).append("\">").append(name).append("</A><PARAM NAME=\"fav\" VALUE=\"").append((flags >= 8) ? (flags - 8) : flags).append(':').append(folder).append("\">");

                // Extra data fields of the entry
                entries[i + 1].append("<DATA NAME=\"dat4\" VALUE=\"").append(record[4]).append("\">");
                entries[i + 1].append("<DATA NAME=\"dat5\" VALUE=\"").append(record[5]).append("\">");
                entries[i + 1].append("<DATA NAME=\"dat6\" VALUE=\"").append(record[6]).append("\">");
                entries[i + 1].append("<DATA NAME=\"dat7\" VALUE=\"");
                for (int j = 0; record[7] != null && j < ((byte[]) record[7]).length; j++) {
                    entries[i + 1].append(Strings.toHexByte(((byte[]) record[7])[j]));
                }
                entries[i + 1].append("\">");
                entries[i + 1].append("<DATA NAME=\"dat8\" VALUE=\"");
                for (int j = 0; record[8] != null && j < ((byte[]) record[8]).length; j++) {
                    entries[i + 1].append(Strings.toHexByte(((byte[]) record[8])[j]));
                }
                entries[i + 1].append("\">");
                entries[i + 1].append('\n');
            }
            images.addElement(entries);
        } catch (Throwable t) {
            return null;
        }
        return images;
    }

    private void exportBookmarks(Vector list, Vector extensions) throws IOException {

        // Build bookmark entries
        Utils.collectGarbage();
        showProgress(Utils.concat(Utils.getString(384), Utils.getString(385)));
        Vector images = buildEntries(list, extensions);
        if (images == null || images.isEmpty() || imageIndexes == null || imageIndexes.length == 0) {
            Browser.instance.refresh();
            host.reset();
            return;
        }
        int n = images.size();
        showProgress(Utils.getString(386));
        StringBuffer path = new StringBuffer(0);
        if (writeFile(images.elementAt(n - 1), path.append(host.getBasePath()).append("bookmark").append(".htm").toString(), 1)) {
            if (imageMode == 1) {

                // Export each bookmark image
                // The last element is the bookmark file itself
                for (int i = 0; i < n - 1; i++) {
                    if (cancelled) {
                        Browser.instance.refresh();
                        host.reset();
                        return;
                    }
                    short idx = imageIndexes[i];
                    if (idx == 0) {

                        // No image for this bookmark
                        continue;
                    }
                    path.setLength(0);
                    showProgress(path.append(Utils.getString(387)).append('\n').append(Integer.toString(i + 1)).append('/').append(Integer.toString(n - 1)).toString());
                    path.setLength(0);
                    writeFile(images.elementAt(i), path.append(host.getBasePath()).append(idx).append(".png").toString(), 2);
                }
            }
            Browser.instance.setMode(false, Browser.instance.strings);
            host.writeOk();
            Browser.instance.showFlags(8200);
        } else {
            Browser.instance.setMode(false, Browser.instance.strings);
            host.reset();
        }
        Browser.instance.refresh();
        Strings.bookmarkStore.modified = false;
    }

    private static boolean writeFile(Object data, String path, int type) throws IOException {
        Connection fc = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].openConnection(Utils.concat("file:///", path));
        StringBuffer message = new StringBuffer(0);
        StringBuffer count = new StringBuffer(0);
        if (type == 1) {

            // Export final bookmarks
            StringBuffer entries[] = (StringBuffer[]) data;
            char buffer[];
            byte b[];
            int nBookmarks = entries.length;

            // Write to local file
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bout);
            for (int i = 0; i < nBookmarks; i++) {
                message.setLength(0);
                count.setLength(0);
                showProgress(message.append(Utils.getString(386)).append('\n').append((i == 0 || i == nBookmarks - 1) ? "" : count.append(Integer.toString(i)).append('/').append(nBookmarks - 2).toString()).toString());
                buffer = entries[i].toString().toCharArray();
                b = new byte[Strings.encodeUtf8(buffer, buffer.length, null, true)];
                Strings.encodeUtf8(buffer, buffer.length, b, false);
                try {
                    dos.write(b);
                } catch (IOException t) {
                    return false;
                }
            }
            if (!Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].writeBytes(fc, bout.toByteArray())) {
                return false;
            }
        } else {
            byte b[];

            // Export bookmark image
            if ((b = (byte[]) data) != null && b.length > 0) {
                Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].writeBytes(fc, b);
            }
        }
        Browser.instance.refresh();
        return true;
    }

    private void showPage() {
        totalCount  = choices.size();
        pageEnd = Math.min(pageStart + 25, totalCount);
        list = new List("", Choice.MULTIPLE);
        StringBuffer tmp = new StringBuffer();
        for (int i = pageStart; i < pageEnd; i++) {
            Object bookmark[];
            String address = Strings.stripSlashPrefix((String) (bookmark = (Object[]) choices.elementAt(i))[0]);
            String name = (String) bookmark[1];
            tmp.setLength(0);
            list.append(tmp.append(name).append(' ').append(address).toString(), null);
            list.setSelectedIndex(i - pageStart, chosen[i] != 0);
        }
        tmp.setLength(0);
        list.setTitle(tmp.append((pageStart + 1)).append('-').append(pageEnd).append('/').append(totalCount).toString());
        list.addCommand(okCommand);
        list.addCommand(backCommand);

        // Additional commands
        if (pageEnd != totalCount) {
            list.addCommand(nextCommand);
        }
        if (pageStart != 0) {
            list.addCommand(prevCommand);
        }
        list.setCommandListener(this);
        Utils.show(list);
    }

    /** Shows the selection page of bookmarks, each { address, name }; OK adds the chosen ones to the current folder. */
    public void selectBookmarks(Vector bookmarks) {
        choices = bookmarks;
        chosen = new byte[bookmarks.size()];
        showPage();
    }

    private void saveSelection() {
        for (int i = pageStart; i < pageEnd; i++) {
            chosen[i] = list.isSelected(i - pageStart) ? (byte) 1 : (byte) 0;
        }
    }

    private void importFile(String path) throws IOException {

        // Accept only files with the .htm extension
        if (!path.toLowerCase().endsWith(".htm")) {
            return;
        }

        Strings.bookmarkStore.setReady(true);
        Utils.collectGarbage();
        showProgress(Utils.concat(Utils.getString(384), Utils.getString(388)));
        char bookmarks[];
        if ((bookmarks = (char[]) readFile(Utils.concat(host.getBasePath(), path), 1)) == null) {
            return;
        }
        if (cancelled) {
            host.reset();
            return;
        }
        showProgress(Utils.getString(385));
        Vector entries;
        if ((entries = parseBookmarks(bookmarks)) == null) {
            host.reset();
            return;
        }
        loadBookmarks(entries, false);
        Strings.bookmarkStore.modified = false;
        Browser.instance.refresh();
    }

    private static Object readFile(String path, int type) throws IOException {
        if (path == null || path.length() < 4) {
            return null;
        }
        Connection fc = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].openConnection(Utils.concat("file:///", path));
        if (!Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].exists(fc)) {
            return null;
        }
        int length = (int) Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].fileSize(fc);
        byte bytes[] = Strings.fileAccesses[Browser.instance.strings.fileAccessIndex].readAllBytes(fc);
        if (type == 1) {
            char buffer[] = new char[length];
            Strings.decodeUtf8(bytes, 0, bytes.length, buffer);
            return buffer;
        }
        return bytes;
    }

    private static void loadBookmarks(Vector entries, boolean update) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Strings.bookmarkStore.setReady(true);
        Strings.bookmarkStore.setChanged(true);
        StringBuffer path = new StringBuffer(0);
        int ni = entries.size();
        if (!update && !withFolderPrefix) {

            // Replace the current bookmarks
            BookmarkStore store = Strings.bookmarkStore;
            store.entries.removeAllElements();
            store.setReady(true);
            Strings.extensionList.removeAllElements();
            Strings.initExtensionList();
            int slot = -1;
            for (int k = 0; k < ni; k++) {
                Object record[];
                if ((record = (Object[]) entries.elementAt(k)).length == 10) {
                    Strings.bookmarkStore.addRecord(record);
                } else  {
                    Strings.extensionList.setElementAt(record, ++slot);
                }
            }
            Strings.bookmarkStore.addRecord("/", true, -1);
        } else {
            for (int j = 0; j < ni; j++) {
                Object bookmark[];
                if ((bookmark = (Object[]) entries.elementAt(j)).length == 10) {
                    if (withFolderPrefix && !update) {
                        path.setLength(0);
                        bookmark[9] = path.append(Strings.bookmarkStore.getPathPrefix(Browser.instance.strings.bookmarkFolder)).append((bookmark[9] != null && ((String) bookmark[9]).length() > 1) ? ((String) bookmark[9]).substring(1) : "").toString();
                    }
                    Strings.bookmarkStore.addRecord(bookmark);
                }
            }
        }
        BookmarkStore.compactEntries(Strings.bookmarkStore.entries);
        Strings.saveEntries(Strings.bookmarkStore.entries, true);
        Strings.saveEntries(Strings.extensionList, true);
        if (History.current != History.stored) {
            Browser.instance.strings.sendFields(Utils.getString(49), null, null);
        }
        Browser.instance.strings.selectItem(-1, 0);
    }

    private static void showProgress(String msg) {
        Browser.instance.setMode(false, Browser.instance.strings);
        lock = new Object();
        Browser.instance.progressText = msg;
        Browser.instance.progressTitle = Utils.concat(Utils.getString(389), "...");
        Utils.startThread(new RepaintTask(99));
        try {
            synchronized (lock) {
                lock.wait(200);
            }
        } catch (Exception ex) {
        }
        lock = null;
        Browser.instance.progressText = null;
        Browser.instance.progressTitle = null;
    }

    public static void signalProgress() {
        try {
            synchronized (lock) {
                lock.notify();
            }
            return;
        } catch (Exception t) {
            return;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        Vector bookmarks = null;

        // Handle the bookmark selection
        if (c == okCommand) {
            saveSelection();
            bookmarks = new Vector(totalCount);
            for (int i = 0; i < totalCount; i++) {
                if (chosen[i] != 0) {
                    Object record[] = new Object[10];
                    record[0] = ((String[]) choices.elementAt(i))[0];
                    record[1] = ((String[]) choices.elementAt(i))[1];
                    record[2] = null;
                    record[3] = new Integer(8);
                    record[4] = new Integer(0);
                    record[5] = new Integer(97);
                    record[6] = new Integer(0);
                    record[7] = new byte[16];
                    record[8] = new byte[16];
                    record[9] = Strings.bookmarkStore.getPathPrefix(Browser.instance.strings.bookmarkFolder);
                    bookmarks.addElement(record);
                }
            }
            Utils.show(Browser.mainCanvas);
            loadBookmarks(bookmarks, true);
            return;
        }

        // Back
        if (c == backCommand) {
            Utils.show(Browser.mainCanvas);
            return;
        }

        // Pagination
        if (c == nextCommand) {
            saveSelection();
            pageStart += 25;
            showPage();
            return;
        }
        if (c == prevCommand) {
            saveSelection();
            pageStart -= 25;
            showPage();
            return;
        }

        // Selection cancelled
        if (c == cancelCommand) {
            cancelled = true;
            if (worker != null) {
                worker.setPriority(Thread.MIN_PRIORITY);
                worker = null;
            }
            Utils.show(Browser.mainCanvas);
            return;
        }
    }

    public final void run() {
        Vector bookmarks = null;
        try {
            switch (taskType) {

                // Export bookmarks
                case 27: {
                    if (Strings.bookmarkStore.hasChanges) {

                        // Collect the selected records and their children
                        bookmarks = new Vector(Strings.bookmarkStore.entries.size());
                        for (int i = 0; i < Strings.bookmarkStore.order.size(); i++) {
                            Object record[];
                            if ((record = (Object[]) Strings.bookmarkStore.getRecord((Integer) Strings.bookmarkStore.order.elementAt(i))) != null) {
                                if (!bookmarks.contains(record)) {
                                    bookmarks.addElement(record);
                                }

                                // Append child nodes
                                if (Strings.getType(record) == 12) {
                                    String folder = Utils.concat(Strings.bookmarkStore.getPathPrefix(Browser.instance.strings.bookmarkFolder), (String) record[1]);
                                    for (int j = 0; j < Strings.bookmarkStore.entries.size(); j++) {
                                        Object child[];
                                        if (((String) (child = (Object[]) Strings.bookmarkStore.getRecord(j))[9]).startsWith(folder)) {
                                            if (!bookmarks.contains(child)) {
                                                bookmarks.addElement(child);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        exportBookmarks(bookmarks, null);
                    } else {
                        exportBookmarks(Strings.bookmarkStore.entries, Strings.extensionList);
                    }
                    Strings.bookmarkStore.setChanged(true);
                    break;
                }

                // Import bookmarks from the host's file
                case 28: {
                    importFile(host.name);
                    break;
                }
            }
        } catch (SecurityException t1) {
            History.reportError(Utils.getString(150));
        } catch (Exception t1) {
            host.reset();
        } catch (OutOfMemoryError memError) {

            // Retry after freeing memory
            Utils.collectGarbage();
            if (++retryCount < 3 && (taskType == 27 || (taskType == 28 && !withFolderPrefix))) {
                run();
            } else {
                History.reportError(Utils.getString(53));
            }
        }
        Browser.instance.setMode(true, Browser.instance.strings);
        withFolderPrefix = false;
        worker = null;
        taskType = 0;
        Utils.show(Browser.mainCanvas);
    }

    public final void startTask(int taskType) {
        if (worker == null) {
            this.taskType = taskType;
            worker = Utils.startThread(this);
        }
    }

    public static boolean isBusy() {
        return FileUtils.progress != null && FileUtils.progress.busyCount != 0;
    }
}
