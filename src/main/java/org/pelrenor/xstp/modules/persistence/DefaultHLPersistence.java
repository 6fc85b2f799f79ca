package org.pelrenor.xstp.modules.persistence;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.modules.base.HighLevelPersistence;
import org.pelrenor.xstp.modules.base.LowLevelPersistence;
import org.pelrenor.xstp.modules.base.NoOpModuleBase;
import org.pelrenor.xstp.modules.base.PersistenceException;

/**
 * An in-memory high level persistence service.
 */
public class DefaultHLPersistence extends NoOpModuleBase
  implements HighLevelPersistence {
    //========================================================================
    // Data members
    //========================================================================

    //------------------------------------------------------------------------
    // Class (static) data and constants
    //------------------------------------------------------------------------

    /**
     * The name of this module.
     */
    public static final String GENERIC_NAME = "persistence";

    //------------------------------------------------------------------------
    // Instance data
    //------------------------------------------------------------------------

    /**
     * The low level persistence service.
     */
    private final LowLevelPersistence _llPersist = new DefaultLLPersistence();

    /**
     * The persited messages that are not in a transaction.
     */
    private static final Hashtable _msgs = new Hashtable();

    /**
     * Table of the persisted messages in a transaction.
     */
    private static final Hashtable _transMsgs = new Hashtable();

    //========================================================================
    // Methods
    //========================================================================

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Creates a default persistence service.
     */
    public DefaultHLPersistence() {
        // Shares the module name "persistence" with DefaultLLPersistence.
        super(GENERIC_NAME);
    }

    //------------------------------------------------------------------------
    // HighLevelPersistence overrides
    //------------------------------------------------------------------------

    /**
     * @return the Open3GUID of the server.
     */
    public Open3GUID checkServerInfo(String key, Open3GUID guidOut)
      throws PersistenceException {
        // Nothing is stored, so the GUID passed in is returned unchanged whatever the key.
        return guidOut;
    }

    public void persistDestination(XSTPDestination dest)
      throws PersistenceException {
        // NO-OP
    }

    public void removeDestination(XSTPDestination dest)
      throws PersistenceException {
        // NO-OP
    }

    public void persistMessage(XSTPMessage msg)
      throws PersistenceException {
        // A null transaction ID makes the message visible straight away instead of waiting for
        // commit.
        persistMessage(msg, null);
    }

    public void persistMessage(XSTPMessage msg, Open3GUID transID)
      throws PersistenceException {
        if (transID != null) {
            // Both tables are static, so every instance of this class shares the same persisted
            // and pending messages.
            Vector tm = (Vector) (_transMsgs.get(transID));
            if (tm == null) {
                /*
                 * Since we don't really manage resources with this
                 * DefaultHLPersistence class, we can get away with the cheat of
                 * adding Vectors to the _transMsgs Hashtable as the
                 * transactions are encountered.  With a less simplified
                 * implementation we would have to map transactions to particular
                 * resource managers; then, to handle distributed transactions,
                 * we would have to handle two-phase commit.  We don't do any of
                 * that here.
                 */
                tm = new Vector();
                _transMsgs.put(transID, tm);
            }
            // Pending messages keep arrival order, and commit moves them in that order.
            tm.addElement(msg);
        } else {
            // Keyed by the GUID derived from the JMS message ID; persisting the same message twice
            // replaces the earlier entry.
            _msgs.put(XSTPMessage.createOpen3GUID(msg.getJMSMessageID()), msg);
        }
    }

    public void storeMessage(XSTPMessage msg)
      throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    public void unstoreMessage(Open3GUID id)
      throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    /**
     * @return the persisted message with the given ID.
     */
    public XSTPMessage getPersistedMessage(Open3GUID id)
      throws PersistenceException {
        // Returns null for an unknown ID and never sees messages still inside an uncommitted
        // transaction.
        return (XSTPMessage) (_msgs.get(id));
    }

    public XSTPMessage getStoredMessage(Open3GUID id)
      throws PersistenceException {
        throw new PersistenceException("Operation not supported");
    }

    public void commit(Open3GUID transID)
      throws PersistenceException {
        // Removing before moving makes a second commit of the same transaction a no-op; an unknown
        // ID does nothing.
        Vector v = (Vector) (_transMsgs.remove(transID));
        if (v != null)
        {
            Enumeration e = v.elements();
            XSTPMessage m;
            while (e.hasMoreElements()) {
                m = (XSTPMessage) (e.nextElement());
                // Uses the same key derivation as persistMessage, so getPersistedMessage and
                // removeMessage find committed messages too.
                _msgs.put(XSTPMessage.createOpen3GUID(m.getJMSMessageID()), m);
            }
        }
    }

    public void rollback(Open3GUID transID)
      throws PersistenceException {
        // Discards the pending messages; an unknown transaction ID is ignored.
        _transMsgs.remove(transID);
    }

    public void removeMessage(Open3GUID id)
      throws PersistenceException {
        _msgs.remove(id);
    }

    public void expectDurableAck(XSTPMessage msg, Open3GUID id,
                                 XSTPDestination dest)
      throws PersistenceException {
        // NO-OP
    }

    public void notifyAck(XSTPMessage msg, Open3GUID id, XSTPDestination dest)
      throws PersistenceException {
        // An acknowledgement removes the message by the same derived key, whatever the id and
        // destination passed in.
        _msgs.remove(XSTPMessage.createOpen3GUID(msg.getJMSMessageID()));
    }

    /**
     * @return the persisted destinations.
     */
    public XSTPDestination[] getDestinations()
      throws PersistenceException {
        return new XSTPDestination[0];
    }

    public void resendMessages()
      throws PersistenceException {
        // NO-OP
    }

    /**
     * @return the low level persistence service.
     */
    public LowLevelPersistence getLowLevelPersistence()
      throws PersistenceException {
        // The same instance is returned every time, one per high level service object.
        return _llPersist;
    }
}
