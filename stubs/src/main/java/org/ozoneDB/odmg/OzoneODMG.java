// Stand-in for the Ozone object database, written for this project (not the real product).
package org.ozoneDB.odmg;

import org.odmg.DArray;
import org.odmg.DBag;
import org.odmg.DList;
import org.odmg.DMap;
import org.odmg.DSet;
import org.odmg.Database;
import org.odmg.DatabaseClosedException;
import org.odmg.Implementation;
import org.odmg.OQLQuery;
import org.odmg.Transaction;

/**
 * ODMG entry point. Transactions from newTransaction() work on the database last returned by
 * newDatabase(). Queries and ODMG collections are not supported.
 */
public class OzoneODMG implements Implementation {
    private EnhDatabase db;

    public synchronized Database newDatabase() {
        db = new EnhDatabase();
        return db;
    }

    public synchronized Transaction newTransaction() {
        if (db == null)
            throw new DatabaseClosedException("no database created");
        return new StoreTransaction(db);
    }

    public Transaction currentTransaction() {
        return StoreTransaction.current();
    }

    public synchronized Database getDatabase(Object obj) {
        return db;
    }

    public String getObjectId(Object obj) {
        throw new UnsupportedOperationException();
    }

    public OQLQuery newOQLQuery() {
        throw new UnsupportedOperationException();
    }

    public DList newDList() {
        throw new UnsupportedOperationException();
    }

    public DBag newDBag() {
        throw new UnsupportedOperationException();
    }

    public DSet newDSet() {
        throw new UnsupportedOperationException();
    }

    public DArray newDArray() {
        throw new UnsupportedOperationException();
    }

    public DMap newDMap() {
        throw new UnsupportedOperationException();
    }
}
