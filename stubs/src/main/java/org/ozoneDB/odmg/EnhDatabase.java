// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB.odmg;

import java.io.File;
import java.io.IOException;

import org.odmg.Database;
import org.odmg.DatabaseClosedException;
import org.odmg.DatabaseNotFoundException;
import org.odmg.ODMGException;
import org.odmg.ODMGRuntimeException;
import org.odmg.ObjectNameNotFoundException;
import org.odmg.ObjectNameNotUniqueException;
import org.ozoneDB.OzoneStore;

/**
 * ODMG database over a local {@link OzoneStore} file. URL forms: "ozonedb:PATH",
 * "ozonedb:file:PATH", "file:PATH" or a plain PATH. Remote URLs ("...://host:port") are refused.
 */
public class EnhDatabase implements Database {
    private OzoneStore store;

    /**
     * accessMode is ignored in this stub. ODMG defines read-only, read-write and exclusive open
     * modes.
     */
    public synchronized void open(String url, int accessMode) throws ODMGException {
        try {
            store = OzoneStore.forFile(fileFor(url));
        } catch (IOException e) {
            throw new ODMGException("cannot open [" + url + "]: " + e);
        }
    }

    static File fileFor(String url) throws DatabaseNotFoundException {
        String p = url == null ? "" : url.trim();
        if (p.startsWith("ozonedb:"))
            p = p.substring("ozonedb:".length());
        if (p.startsWith("file:"))
            p = p.substring("file:".length());
        if (p.length() == 0 || p.contains("://"))
            throw new DatabaseNotFoundException("only local file stores are supported, e.g. ozonedb:data/store.db, not [" + url + "]");
        return new File(p);
    }

    public synchronized void close() throws ODMGException {
        store = null;
    }

    synchronized OzoneStore store() {
        if (store == null)
            throw new DatabaseClosedException("database not open");
        return store;
    }

    /** Creates a new object of the class (public no-arg constructor) in this database. */
    public Object createPersistent(Class cl) throws Exception {
        return store().createObject(cl.getName());
    }

    public void bind(Object object, String name) throws ObjectNameNotUniqueException {
        store().bind(object, name);
    }

    public Object lookup(String name) throws ObjectNameNotFoundException {
        return store().lookup(name);
    }

    public void unbind(String name) throws ObjectNameNotFoundException {
        store().unbind(name);
    }

    public void deletePersistent(Object object) {
        try {
            store().deleteObject(object);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ODMGRuntimeException("delete failed: " + e);
        }
    }

    /**
     * Always throws in this stub. In ODMG, makePersistent makes a transient object persistent.
     */
    public void makePersistent(Object object) {
        throw new UnsupportedOperationException("use createPersistent or bind");
    }
}
