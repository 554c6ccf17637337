/*
 * Stand-in for the handset maker's file connection type: only the members SiemensFileAccess
 * calls, as it calls them (mkdir is the one it catches an IOException from).
 * emulator.VendorFileSystem hands every call on to MicroEmulator's JSR-75 file connection;
 * another failure comes out unchecked.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    Enumeration list(String filter, boolean includeHidden);
    boolean exists();
    void create();
    void delete();
    void mkdir() throws IOException;
    void rename(String newName);
    void truncate(long byteOffset);
    InputStream openInputStream();
    OutputStream openOutputStream();
    OutputStream openOutputStream(long byteOffset);
    DataInputStream openDataInputStream();
    DataOutputStream openDataOutputStream();
    long directorySize(boolean includeSubDirs);
    long fileSize();
    long availableSize();
    long totalSize();
    long lastModified();
    boolean isHidden();
    boolean canRead();
    boolean canWrite();
    void setHidden(boolean hidden);
    void setReadable(boolean readable);
    void setWritable(boolean writable);
}
