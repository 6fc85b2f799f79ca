// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB;

import java.io.Serializable;

/**
 * Base class of stored objects. The store reference is transient; the store sets it when the
 * object is created and again when the object is read back from the file. The proxy is the one
 * through which callers reach the object; it is stored with it.
 */
public class OzoneObject implements Serializable {
    private static final long serialVersionUID = 1L;

    transient OzoneStore store;
    Object proxy;

    /** The store this object lives in (null if it was not created through a store). */
    public OzoneStore database() {
        return store;
    }

    /** Called by {@link OzoneStore#deleteObject} before the object is dropped. */
    public void onDelete() throws Exception {
    }
}
