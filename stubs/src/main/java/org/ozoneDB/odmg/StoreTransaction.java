// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB.odmg;

import java.io.IOException;

import org.odmg.ODMGRuntimeException;
import org.odmg.Transaction;
import org.ozoneDB.OzoneStore;

/**
 * commit() writes the whole store to its file, abort() reloads it from the file. There is no
 * isolation between concurrent transactions on the same store: they all see one in-memory state.
 * commit/abort on a transaction that is not open do nothing.
 */
public class StoreTransaction implements Transaction {
    private static final ThreadLocal<StoreTransaction> CURRENT = new ThreadLocal<>();

    private final EnhDatabase db;
    private OzoneStore store;

    StoreTransaction(EnhDatabase db) {
        this.db = db;
    }

    static StoreTransaction current() {
        return CURRENT.get();
    }

    public void begin() {
        store = db.store();
        CURRENT.set(this);
    }

    public boolean isOpen() {
        return store != null;
    }

    public void join() {
        CURRENT.set(this);
    }

    public void leave() {
        if (CURRENT.get() == this)
            CURRENT.remove();
    }

    public void checkpoint() {
        if (store == null)
            return;
        try {
            store.commit();
        } catch (IOException e) {
            throw new ODMGRuntimeException("checkpoint failed: " + e);
        }
    }

    public void commit() {
        if (store == null)
            return;
        OzoneStore s = store;
        end();
        try {
            s.commit();
        } catch (IOException e) {
            try { s.abort(); } catch (IOException f) { }
            throw new ODMGRuntimeException("commit failed, changes discarded: " + e);
        }
    }

    public void abort() {
        if (store == null)
            return;
        OzoneStore s = store;
        end();
        try {
            s.abort();
        } catch (IOException e) {
            throw new ODMGRuntimeException("abort failed: " + e);
        }
    }

    private void end() {
        store = null;
        leave();
    }

    public void lock(Object obj, int lockMode) {
    }

    public boolean tryLock(Object obj, int lockMode) {
        return true;
    }
}
