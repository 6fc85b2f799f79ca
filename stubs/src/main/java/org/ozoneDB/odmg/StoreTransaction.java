// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB.odmg;

import java.io.IOException;

import org.odmg.ODMGRuntimeException;
import org.odmg.Transaction;
import org.ozoneDB.OzoneStore;

/**
 * A transaction on the store of a database. begin() waits until no other transaction has the
 * store; commit() writes the store to its file if anything changed, abort() reloads it from the
 * file. commit/abort on a transaction that is not open (or was rolled back by the store) do
 * nothing.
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
        OzoneStore s = db.store();
        try {
            s.begin(this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ODMGRuntimeException("interrupted while waiting for the store");
        }
        store = s;
        CURRENT.set(this);
    }

    public boolean isOpen() {
        return store != null && store.isOwner(this);
    }

    public void join() {
        CURRENT.set(this);
    }

    public void leave() {
        if (CURRENT.get() == this)
            CURRENT.remove();
    }

    public void checkpoint() {
        if (!isOpen())
            return;
        try {
            store.write();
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
            s.commit(this);
        } catch (IOException e) {
            throw new ODMGRuntimeException("commit failed, changes discarded: " + e);
        }
    }

    public void abort() {
        if (store == null)
            return;
        OzoneStore s = store;
        end();
        try {
            s.abort(this);
        } catch (IOException e) {
            throw new ODMGRuntimeException("abort failed: " + e);
        }
    }

    private void end() {
        store = null;
        leave();
    }

    /**
     * Takes no lock here; ODMG lock grants it or throws LockNotGrantedException.
     */
    public void lock(Object obj, int lockMode) {
    }

    /**
     * Always true here; ODMG returns false when not granted.
     */
    public boolean tryLock(Object obj, int lockMode) {
        return true;
    }
}
