/*
 * Stand-in for the handset maker's file system registry: the roots of MicroEmulator's JSR-75
 * file system, each with the leading separator MotorolaFileAccess.listRootNames drops.
 */
package com.motorola.io.file;

import java.util.Enumeration;
import java.util.Vector;

public final class FileSystemRegistry {
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement("/" + e.nextElement());
        }
        return roots.elements();
    }
}
