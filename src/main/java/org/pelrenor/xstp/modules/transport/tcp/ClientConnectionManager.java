package org.pelrenor.xstp.modules.transport.tcp;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3Error;
import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.WorkPool;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.config.ParamEnumeration;
import org.pelrenor.xstp.modules.base.ModuleException;

/**
 * This class deals with client connections and maintains their state. The
 * object takes a Socket and turns that into a connection and associated state.
 */

public class ClientConnectionManager
{
    /**
     * The error object
     */
    private Open3Error _err = new Open3Error("ClientConnectionManager");

    /**
     * Vector of Open3GUIDs that are full clientID's - the list of all
     * clientID's currently active on this connection.
     */
    private Vector _clientIDs = new Vector();

    /**
     * The list of all ClientConnections being managed by this manager.
     */
    private Vector _clientConnections = new Vector();

    /**
     * The connection counter
     */
    private int _count = 1;

    /**
     * The configuration being used
     */
    private ModuleConfig _config = null;

    /**
     * The parameters of the manager
     */
    private int _maxClients;
    private int _connThreads;

    /**
     * The work pool for threads dealing with outgoing message requests
     */
    private WorkPool _sendPool;

    /**
     * The work pool for threads dealing with incoming message requests
     */
    private WorkPool _rcvPool;

    /**
     * Creates an instance of the connection manager.
     *
     * @param mc The initial configuration that the module will use.
     * @exception ModuleException Thrown if the configuration is invalid for
     * the transport.
     */

    public ClientConnectionManager(ModuleConfig mc) throws ModuleException
    {
        _config = mc;
        try
        {
            _maxClients = mc.getParam(TcpTransportSchema.MAX_CLIENTS).intValue();
        }
        catch (ConfigException e)
        {
            throw new ModuleException("Module setting [" +
                ((ParamEnumeration)TcpTransportSchema.MAX_CLIENTS).getName() +
                "] is invalid", e);
        }
        try
        {
            _connThreads = mc.getParam(TcpTransportSchema.CONN_THREADS).intValue();
            // A single thread would make the send pool size 1/2 = 0, so it is bumped to 2 to give
            // each pool one thread.
            if (_connThreads == 1) _connThreads = 2;
            // Zero is still accepted here; only a negative count is rejected, and it is reported
            // as a ConfigException so it is wrapped the same way as a bad lookup.
            if (_connThreads < 0) throw new ConfigException(
                "Number of threads must be positive");
        }
        catch (ConfigException e)
        {
            throw new ModuleException("Module setting [" +
                ((ParamEnumeration)TcpTransportSchema.CONN_THREADS).getName() +
                "] is invalid", e);
        }
        // Threads are split between the two pools, with the receive pool taking any odd leftover.
        // For example, 5 threads gives 2 send and 3 receive, and 0 gives both pools 0. A value of
        // 1 is raised to 2 above so that neither pool ends up with zero threads.
        _sendPool = new WorkPool("TcpSendConnectionPool", _connThreads / 2);
        _rcvPool = new WorkPool("TcpRcvConnectionPool", (_connThreads / 2) +
            (_connThreads % 2));
    }

    /**
     * Returns the current number of connections being managed.
     */

    public int getConnectionCount()
    {
        return _clientConnections.size();
    }

    /**
     * Manages a new connection - terminates or manages that connection as
     * appropriate based on the initial configuration.
     *
     * @param s The socket to make a connection out of.
     * @exception ModuleException Thrown if the connection can't be made or
     * is already busy going (max connections reached, etc).
     */

    public void manageConnection(Socket s) throws ModuleException
    {
        ClientContext cctx = null;
        // A max of zero or less means no client limit, so the count check and the lock on
        // _clientIDs are skipped.
        if (_maxClients > 0)
        {
            synchronized(_clientIDs)
            {
                // The count check and the ID registration in setClientID both happen under the
                // same lock, so two concurrent accepts cannot both pass the limit.
                if (_clientIDs.size() >= _maxClients)
                {
                    throw new ModuleException("Client count [" +
                        _maxClients + "] exceeded");
                }
                try
                {
                    cctx = new ClientContext(this);
                    // This registers the new GUID in _clientIDs through addClientID, and that
                    // registration is what counts against _maxClients.
                    cctx.setClientID(new Open3GUID());
                }
                catch (ModuleException me)
                {
                    // A ModuleException is rethrown as is so that a limit or duplicate-ID message
                    // is not wrapped as a generic creation failure.
                    throw (me);
                }
                catch (Exception e)
                {
                    throw new ModuleException(
                        "Could not create server context", e);
                }
            }
        }
        else
        {
            try
            {
                cctx = new ClientContext(this);
                cctx.setClientID(new Open3GUID());
            }
            catch (ModuleException me)
            {
                throw (me);
            }
            catch (Exception e)
            {
                throw new ModuleException(
                    "Could not create server context", e);
            }
        }

        try
        {
            // If anything in this block throws, the client ID already registered above is removed
            // from _clientIDs by the catch blocks below.
            cctx.setSocket(s);
            ClientConnection cc = new ClientConnection(_config, _sendPool,
                _count);
            cc.setClientContext(cctx);
            if (Open3Error.isLevelEnabled(5, 3))
            {
                Open3Error.logMessage(5, 3, "ClientConnectionManager",
                    "manageConnection()", "Client Connection [" + _count +
                    "] started, [" + _clientConnections.size() + "] running");
            }
            // The counter is bumped only after the connection object exists, so a failed
            // construction does not consume a number.
            _count++;
            // The connection is handed to the receive pool before it is added to the tracked list,
            // so getConnectionCount can briefly lag behind.
            _rcvPool.addPoolable(cc);
            _clientConnections.addElement(cc);
        }
        catch (ModuleException me)
        {
            removeClientID(cctx.getClientID());
            throw (me);
        }
        catch (Exception e)
        {
            removeClientID(cctx.getClientID());
            ModuleException me =
                new ModuleException("Could not create client connection");
            me.setLinkedException(e);
            throw me;
        }
    }

    /**
     * Stops the manager.
     */

    public void shutdown()
    {
        _sendPool.shutdown();
        _rcvPool.shutdown();
        // The client IDs are not cleared here; they are only released through removeClientID.
        _clientConnections.clear();
    }

    /**
     * Adds a new clientID to the list of known ID's.
     *
     * @param guid The ID to add to the list.
     * @exception ModuleException Thrown if the ID is already in use or active.
     */

    public void addClientID(Open3GUID guid) throws ModuleException
    {
        synchronized(_clientIDs)
        {
            if (checkIDisActive(guid))
            {
                throw new ModuleException("Add ClientID [" + guid +
                    "] already in use");
            }
            _clientIDs.addElement(guid);
        }
    }

    /**
     * Removes a clientID from the list of active clients. If the ID isn't in
     * use do nothing.
     *
     * @param guid The ID to remove
     */

    public boolean removeClientID(Open3GUID guid)
    {
        synchronized(_clientIDs)
        {
            boolean b = _clientIDs.removeElement(guid);
            // This wakes any thread waiting in checkIDisActive so it can see the removal straight
            // away rather than after its 100 ms timeout.
            _clientIDs.notifyAll();
            return b;
        }
    }

    /**
     * Changes the name of a clientID - need to keep the list active.
     *
     * @param oldguid The old guid
     * @param newguid The new guid to use
     * @exception ModuleException Thrown if the newguid is already in use or
     * is still connected, or if the old guid isn't found.
     */

    public void changeClientID(Open3GUID oldguid, Open3GUID newguid) throws
        ModuleException
    {
        synchronized(_clientIDs)
        {
            // Renaming to the same ID is a no-op; without this check, checkIDisActive would find
            // the ID present and throw.
            if (oldguid.equals(newguid))
            {
                return;
            }
            if (checkIDisActive(newguid))
            {
                throw new ModuleException("Change ClientID [" +
                    newguid +
                    "] already in use");
            }
            // Remove-then-add runs under the held lock, and the locks are reentrant, so no other
            // thread can take newguid in between.
            if (!removeClientID(oldguid))
            {
                throw new ModuleException("ClientID [" + oldguid +
                    "] does not exist - can't change");
            }
            else
            {
                addClientID(newguid);
            }
        }
    }

    /**
     * Removes the connection from the active list
     *
     * @param cc The connection to remove
     */

    public void notifyConnectionDone(ClientConnection cc)
    {
        // The connection is taken out of the receive pool first so that it is not scheduled again
        // while it is being dropped.
        _rcvPool.removePoolable(cc);
        _clientConnections.remove(cc);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * checkIDisActive()
     * @param ID The ID of the client to check
     * @return True if ID is currently in use
     */

    private boolean checkIDisActive(Open3GUID ID)
    {
        // See if the ID is in use
        if (!_clientIDs.contains(ID))
        {
            return false;
        }
        // It is in use, check to see if the connection is still active
        ClientConnection cc = null;
        // The connections list is walked without a lock of its own, while other threads can add to
        // or remove from it at the same time.
        Enumeration clients = _clientConnections.elements();
        while (clients.hasMoreElements())
        {
            cc = (ClientConnection)clients.nextElement();
            Open3GUID tmpID = cc.getClientContext().getClientID();
            if ((tmpID != null) && tmpID.equals(ID))
            {
                // This is the one
                if (cc.shouldQuit())
                {
                    // The connection thinks it's done. Kick it.
                    synchronized(cc)
                    {
                        try
                        {
                            // A connection that has flagged it should quit may be waiting on its
                            // own monitor; this wakes it so it can finish and release its ID.
                            cc.notifyAll();
                        }
                        catch (Exception e)
                        {
                            // Connection was destroyed
                        }
                    }
                }
                break;
            }
        }

        // Check to see if it's still active
        int count = 0;
        do
        {
            // Wait for up to 10 seconds.
            try
            {
                // The caller must hold the _clientIDs lock, which both addClientID and
                // changeClientID do. The wait releases that lock so removeClientID can run. It can
                // go 100 rounds of 100 ms, which is about 10 seconds, and this blocks every other
                // ID operation in that time.
                _clientIDs.wait(100);
            }
            catch (Exception e)
            {
            }
            count++;
            if (!_clientIDs.contains(ID))
            {
                return false;
            }
        }
        while(count < 100);
        // If the ID is still present after the full wait, it is treated as in use and the caller
        // throws.
        return _clientIDs.contains(ID);
    }

}
