/*
 * Stand-in for the handset maker's file system registry: the roots of MicroEmulator's JSR-75
 * file system, as they are.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public final class FileSystemRegistry {
    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
