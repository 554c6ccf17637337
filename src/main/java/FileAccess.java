import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * File access over one handset maker's file API: MotorolaFileAccess or SiemensFileAccess.
 * Paths are written without the "file:///" scheme; folders end in '/'.
 */
public interface FileAccess {
    String getPath();

    void setPath(String path);

    Connection openConnection(String url) throws IOException;

    void closeConnection(Connection connection) throws IOException;

    /**
     * Listed in place of a folder when a tab's path is "".
     */
    String[] listRootNames();

    Enumeration listEntries(Connection connection);

    boolean exists(Connection connection);

    long fileSize(Connection connection);

    InputStream openInputStream(Connection connection);

    byte[] readAllBytes(Connection connection);

    boolean writeBytes(Connection connection, byte bytes[]);

    /** Copies or moves src to dst: 1 done, 2 skipped, 3 cancelled, 0 failed. */
    int transfer(String src, String dst, boolean move);

    boolean deleteFile(String path);
}
