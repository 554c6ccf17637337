import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class SiemensFileAccess implements FileAccess {
    /** Current path. */
    private String path;
    
    /** File connection for write operations. */
    private FileConnection fileConnection;
    
    public final String getPath() {
        return path;
    }

    public final void setPath(final String path) {
        this.path = path;
    }

    public final Connection openConnection(final String path) throws IOException {
        // The field is updated before opening, so a failed open still leaves the new path
        // recorded.
        this.path = path;
        return Connector.open(path);
    }

    public final Connection openConnection(final String path, 
                                           final int mode) throws IOException {
        // Same order with an explicit Connector access mode.
        this.path = path;
        return Connector.open(path, mode);
    }
    
    public final Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }
    
    /**
     * Names are returned as FileUtils.toNames produces them, with no character removed.
     */
    public final String[] listRootNames() {
        return FileUtils.toNames(FileSystemRegistry.listRoots(),
                                "");
    }
    
    /**
     * Walks the tree below path and fills vector, which is created on the first level when null
     * and shared with the recursive calls. Entries for which FileUtils.isFile returns false
     * are descended into, and entries for which it returns true are added. Any exception ends the
     * current level quietly.
     */
    public final Vector listFilesRecursive(String path, Vector vector) {
        FileConnection fileConnection = null;
        try {
            // The scheme is prepended here and for every entry, so path and the listed entries are
            // expected without it.
            fileConnection
                = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                 path),
                                                  Connector.READ);
            // path goes to toNames as its second argument, and the results serve as complete paths
            // both for opening and for the recursive call.
            String[] entries
                = FileUtils.toNames(fileConnection.list("*",
                                                        Strings.ALL_FILTER),
                                    path);
            // Closed before walking, so no directory connection stays open across the nested
            // calls.
            fileConnection.close();
            
            // Created once at the top call: a root with two subfolders holding one file each ends
            // with a two-element Vector, both elements added by nested calls.
            if(vector == null)
                vector = new Vector(entries.length);
            
            FileConnection test;
            for(int i = 0 ; i < entries.length ; i++) {
                // The connection is opened for reading and closed on each branch; FileUtils.isFile
                // alone picks descent or collection.
                test = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                      entries[i]),
                                                       Connector.READ);
                
                if(!FileUtils.isFile(Utils.concat("file:///",
                                                         entries[i]))) {
                    test.close();
                    // Adds into the shared vector; an exception in the nested call ends only that
                    // nested level, and this loop continues.
                    listFilesRecursive(entries[i], vector);
                }
                else {
                    test.close();
                    vector.addElement(entries[i]);
                }
            }
        }
        catch(final Exception exc) {
            // A null fileConnection after a failed open raises NullPointerException inside
            // closeQuietly, which swallows it.
            closeQuietly(fileConnection);
        }
        
        // Null only if the top-level open or listing fails and the caller passed no Vector.
        return vector;
    }

    public final Enumeration listEntries(final Connection connection) {
        // Strings.ALL_FILTER is passed as the boolean hidden-files flag of list, alongside the "*"
        // pattern.
        return ((FileConnection) connection).list("*",
                                                  Strings.ALL_FILTER);
    }

    public final Enumeration listFiltered(final Connection connection,
                                          final String filter, 
                                          final boolean includeHiddenFiles) {
        return ((FileConnection) connection).list(filter, includeHiddenFiles);
    }

    public final boolean exists(final Connection connection) {
        return ((FileConnection) connection).exists();
    }

    public final boolean create(final Connection connection) {
        ((FileConnection) connection).create();
        // Always true; only a thrown exception tells the caller that create failed, and likewise
        // for delete, mkdir and rename.
        return true;
    }

    public final boolean delete(final Connection connection) {
        ((FileConnection) connection).delete();
        return true;
    }

    /**
     * Unlike its neighbours this method declares IOException, passing mkdir's checked failure on
     * to the caller.
     */
    public final boolean mkdir(final Connection connection) throws IOException {
        ((FileConnection) connection).mkdir();
        return true;
    }

    public final boolean rename(final Connection connection,
                                final String newName) {
        ((FileConnection) connection).rename(newName);
        return true;
    }

    public final OutputStream
    openOutputStream(final Connection connection) {
        return ((FileConnection) connection).openOutputStream();
    }

    public final DataOutputStream
    openDataOutputStream(final Connection connection) {
        return ((FileConnection) connection).openDataOutputStream();
    }

    public final DataInputStream
    openDataInputStream(final Connection connection) {
        return ((FileConnection) connection).openDataInputStream();
    }

    public final InputStream openInputStream(final Connection connection) {
        // Returns a DataInputStream, the same kind of stream openDataInputStream gives.
        return ((FileConnection) connection).openDataInputStream();
    }

    public final long directorySize(final Connection connection) {
        // Left at -1 when directorySize throws anything, since Throwable is caught.
        long fileSize = -1;

        try {
            fileSize = ((FileConnection) connection).directorySize(true);
        }
        catch(final Throwable exc) {}

        return fileSize;
    }

    public final long fileSize(final Connection connection) {
        return ((FileConnection) connection).fileSize();
    }

    public final long availableSize(final Connection connection) {
        return ((FileConnection) connection).availableSize();
    }

    public final long totalSize(final Connection connection) {
        return ((FileConnection) connection).totalSize();
    }

    public final long lastModified(final Connection connection) {
        return ((FileConnection) connection).lastModified();
    }

    public final boolean isHidden(final Connection connection) {
        return ((FileConnection) connection).isHidden();
    }

    public final boolean canRead(final Connection connection) {
        return ((FileConnection) connection).canRead();
    }

    public final boolean canWrite(final Connection connection) {
        return ((FileConnection) connection).canWrite();
    }

    public final void setHidden(final Connection connection,
                                final boolean val) {
        ((FileConnection) connection).setHidden(val);
    }

    public final void setReadable(final Connection connection,
                                  final boolean val) {
        ((FileConnection) connection).setReadable(val);
    }

    public final void setWritable(final Connection connection,
                                  final boolean val) {
        ((FileConnection) connection).setWritable(val);
    }

    public final void closeConnection(final Connection connection) throws IOException {
        // Cleared before close, so path is null even when closing throws.
        this.path = null;
        connection.close();
    }
    
    /**
     * Returns null on any exception or when the stream ends before fileSize bytes. Sizes over
     * Integer.MAX_VALUE wrap in the int cast.
     */
    public final byte[] readAllBytes(final Connection connection) {
        byte[] bytes = null;
        DataInputStream inputStream = null;
        
        try {
            // Size first, then the stream; a 0-byte file yields an empty array and readFully
            // returns at once.
            final long size = fileSize(connection);
            inputStream = openDataInputStream(connection);
            bytes = new byte[(int) size];
            
            // Reads until the whole file is in; a stream that ends sooner throws.
            inputStream.readFully(bytes);
            
            inputStream.close();
        }
        catch(final Throwable exc) {
            bytes = null;
            FileUtils.closeQuietly(inputStream);
        }
        
        return bytes;
    }
    
    public final boolean writeBytes(final Connection connection,
                                    final byte[] bytes) {
        // A null array fails on bytes.length with NullPointerException before the three-argument
        // overload runs.
        return(writeBytes(connection,
                          bytes, bytes.length));
    }
    
    public final boolean writeBytes(final Connection connection,
                                    final byte[] bytes,
                                    final int length) {
        boolean success = false;
        OutputStream outputStream = null;
        
        try {
            // Deleting then creating discards the old file entirely; 10 bytes written over a
            // 64-byte file leave exactly 10 bytes.
            if(exists(connection))
                delete(connection);
            
            create(connection);
            
            outputStream = openOutputStream(connection);
            
            // Only the first length bytes are written: length 10 writes indices 0 to 9.
            outputStream.write(bytes, 0, length);
            outputStream.flush();
            outputStream.close();
            
            // Reached only after write, flush and close all returned; any throw before leaves
            // false.
            success = true;
        }
        catch(final Throwable exc) {
            FileUtils.closeQuietly(outputStream);
        }
        
        return success;
    }

    public final int transfer(final String src, final String dst,
                              final boolean move) {
        try {
            // One of two string ids, picked by move, labels the progress shown with src, before
            // the cancel check can return 3.
            FileUtils.progress.update(Utils.getString((move)
                                                   ? 258
                                                   : 247),
                                      src);

            // stop if the operation has been cancelled
            if(FileUtils.cancelled)
                return 3;

            final FileConnection srcFile
                = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                 src),
                                                  Connector.READ);

            // The thrown exception lands in the outer catch, so a missing source gives 0.
            if(!srcFile.exists()) {
                closeQuietly(srcFile);
                throw new Exception();
            }

            // Directory branch: children are named by appending each listed name to src and dst,
            // so both must end with the separator.
            if(!FileUtils.isFile(src)) {
                final FileConnection dstDirectory
                    = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                     dst));
                if(dstDirectory.exists()) {
                    // An existing destination directory is merged into; only a destination that
                    // isFile reports as a file goes to resolveConflict.
                    if(FileUtils.isFile(dst)) {
                        // same entry exists --> conflict resolve

                        final int result
                            = FileUtils.resolveConflict(src,
                                                        srcFile.fileSize(),
                                                        dst,
                                                        dstDirectory.fileSize());

                        // Any answer but 1 is returned unchanged after both connections close; 1
                        // leads to deleting the old entry.
                        if(result != 1) {
                            closeQuietly(dstDirectory);
                            closeQuietly(srcFile);
                            return result;
                        }

                        // overwrite confirmed, so delete old entry
                        dstDirectory.delete();
                    }
                }

                if(!dstDirectory.exists()) {
                    // A failing mkdir is swallowed here, so the listing and the child transfers
                    // still run.
                    try {
                        dstDirectory.mkdir();
                    }
                    catch(final IOException ioe) {}
                }

                // Both connections are released before recursion.
                closeQuietly(dstDirectory);
                closeQuietly(srcFile);

                // Remains 0 when opening or listing src throws.
                int result = 0;

                FileConnection srcDirectory = null;

                try {
                    String[] entries;

                    srcDirectory
                        = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                         src),
                                                          Connector.READ);
                    entries = FileUtils.toNames(srcDirectory.list("*",
                                                                  true),
                                                "");
                    srcDirectory.close();

                    // An empty directory therefore returns 1 and, on a move, is removed.
                    result = 1;

                    // parse entries and recursively transfer
                    for(int i = 0; i < entries.length
                            && (result == 1
                                || result == 2)
                            && !FileUtils.cancelled; i++) {

                        // Children continue while results are 1 or 2 and nothing is cancelled;
                        // results 1, 1, 3 stop after the third child and the directory returns 3.
                        // Only a 1 deletes the child's source on a move.
                        result = transfer(Utils.concat(src,
                                                         entries[i]),
                                          Utils.concat(dst,
                                                         entries[i]),
                                          move);

                        // If operation ok, delete original one
                        if(move && result == 1)
                            deleteFile(Utils.concat(src,
                                                      entries[i]));
                    }
                }
                catch(final Exception exc) {
                    // result keeps the last child's value, or 0 if the listing failed.
                    closeQuietly(srcDirectory);
                }

                // The source directory is deleted on a move regardless of result, and deleteFile's
                // return is not checked.
                if(move)
                    deleteFile(src);

                return result;
            }
            else {
                FileConnection dstFile = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                int result;

                try {
                    dstFile = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                             dst));

                    // False only when an existing destination file is truncated and reused.
                    boolean create = true;
                    if(dstFile.exists()) {
                        if(FileUtils.isFile(dst)) {
                            // same file exists --> conflict resolve

                            result = FileUtils.resolveConflict(src,
                                                               srcFile.fileSize(),
                                                               dst,
                                                               dstFile.fileSize());

                            // The finally block closes both connections on this early return too.
                            if(result != 1) {
                                return result;
                            }
                            else {
                                create = false;
                                // Emptying the existing file lets the copy write into it without
                                // creating it again.
                                dstFile.truncate(0);
                            }
                        }
                    }

                    if(create)
                        dstFile.create();

                    inputStream = srcFile.openInputStream();
                    outputStream = dstFile.openOutputStream();

                    // Copies the source size, cast to int, as the byte count.
                    FileUtils.copyStream(inputStream, outputStream,
                                         (int) srcFile.fileSize());

                    // Streams close here on success and in the catch after an exception; finally
                    // closes the connections.
                    outputStream.close();
                    inputStream.close();

                    result = 1;
                }
                catch(final Exception exc) {
                    FileUtils.closeQuietly(outputStream);
                    FileUtils.closeQuietly(inputStream);

                    // The early return skips the move deletion, keeping the source after a failed
                    // copy.
                    return 0;
                }
                finally {
                    closeQuietly(dstFile);
                    closeQuietly(srcFile);
                }

                // Only result 1 reaches here, so a move deletes the source after a completed copy.
                if(move)
                    deleteFile(src);

                return result;
            }
        }
        catch(final Exception exc) {
            // Covers the missing source and failures opening or querying connections, all reported
            // as 0.
            return 0;
        }
    }

    public final boolean deleteFile(final String url) {
        // Becomes false on any exception from opening or deleting.
        boolean success = true;
        FileConnection deleteFile = null;

        try {
            deleteFile = (FileConnection) Connector.open(Utils.concat("file:///",
                                                                        url));
            deleteFile.delete();
        }
        catch(final Exception ex) {
            success = false;
        }
        finally {
            // Safe with a null deleteFile because closeQuietly swallows the exception.
            closeQuietly(deleteFile);
        }

        return success;
    }

    /** Helper method to close connection quietly.
     * 
     * @param    c    Connection to close
     */
    private static void closeQuietly(final Connection c) {
        try {
            // Null c throws NullPointerException, absorbed like any other close failure.
            c.close();
        }
        catch(final Exception e) {}
    }

    /**
     * Opens with the default mode and replaces any previous connection, closing it first. Failure
     * comes as an exception, so the null test only handles a null return.
     */
    public final boolean openFile(final String path) throws IOException {
        closeQuietly(fileConnection);
        // The stored connection must allow writing, since createFile, deleteCurrent and
        // openCurrentOutputStream use it.
        fileConnection = (FileConnection)Connector.open(path);
        if(fileConnection != null)
            return true;
        
        return false;
    }

    public final boolean fileExists() {
        // Requires openFile first; with fileConnection still null this and the methods below throw
        // NullPointerException.
        return fileConnection.exists();
    }

    public final void deleteCurrent() {
        fileConnection.delete();
    }

    public final void createFile() {
        fileConnection.create();
    }

    public final long currentFileSize() {
        return fileConnection.fileSize();
    }

    public final long currentAvailableSize() {
        return fileConnection.availableSize();
    }

    public final OutputStream
    openCurrentOutputStream(final long startOffset) {
        // startOffset is handed to the connection's openOutputStream as the position to write
        // from.
        return fileConnection.openOutputStream(startOffset);
    }
}
