/*
 * Stand-in for the handset's file system (not served by any registry): started by MicroEmulator's
 * --impl, it sets up MicroEmulator's JSR-75 file system (the folder in the system property
 * fsRoot, or MicroEmulator's own) and registers file:// so that Connector.open returns a
 * connection that both makers' FileConnection types cast to. Each call is handed on to the JSR-75
 * connection.
 */
package emulator;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public final class VendorFileSystem extends ConnectorAdapter implements ImplementationInitialization {
    private static final Class[] TYPES = {
        com.motorola.io.file.FileConnection.class, com.siemens.mp.io.file.FileConnection.class
    };
    private ConnectorDelegate files;

    public void registerImplementation(Map parameters) {
        Map p = new HashMap(parameters);
        if (System.getProperty("fsRoot") != null) {
            p.put("fsRoot", System.getProperty("fsRoot"));
        }
        new FileSystem().registerImplementation(p);
        files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", this);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        final Connection target = files.open(name, mode, timeouts);
        return (Connection) Proxy.newProxyInstance(TYPES[0].getClassLoader(), TYPES, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName().equals("setWriteable") ? "setWritable" : method.getName();
                try {
                    return target.getClass().getMethod(name, method.getParameterTypes()).invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
