/*
 * Dumps to standard output what a persistence store holds for one server instance. main builds the
 * static configuration, and then the constructor does all the work. It opens Open3Persistence with
 * this object as its ResourceManager, picks a server key, maps that key to a server GUID and loads
 * the items stored under that GUID. Those items are split into two groups. Destinations have their
 * stored durables and client records walked two levels down, and client GUIDs have their queued
 * entries counted. Any failure before the walk ends the process.
 */
package org.pelrenor.xstp.modules.persistence.test;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Configuration;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.base.Persistence;
import org.pelrenor.xstp.base.ResourceManager;
import org.pelrenor.xstp.config.Open3Config;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.modules.persistence.Open3Persistence;

public class PersistenceDump implements ResourceManager {


	private static final String CLASS = "org.pelrenor.xstp.modules.persistence.Open3Persistence";

	private String _serverKey;
	private Open3GUID _serverGUID;

	private Persistence _persist;
	/**
	 * Static so that main can set it before the constructor runs; getConfiguration returns it.
	 */
	private static Configuration _config;

	/** ResourceManager Interface **/
	public Configuration getConfiguration() { return _config; }
	/**
	 * The remaining ResourceManager methods are inert stubs that return null or false; run does
	 * nothing.
	 */
	public Participant getRouter() { return null; }
	public boolean addToClientPool(Participant p) { return false; }
	public Participant findClient(Open3GUID anID) { return null; }
	public boolean changeClientID(Open3GUID oldID, Participant p) { return false; }
	public Persistence getPersistence() { return null; }
	public Open3GUID getGUID() { return null; }
	public void run() {return;}

	public PersistenceDump() {

		// Load the persistence engine
		try {
			// The engine receives this object as its ResourceManager, so getConfiguration hands it
			// the _config that main has already set.
			_persist = new Open3Persistence(this);
		} catch (Exception e) {
			System.out.println("Persistence engine load failure");
			e.printStackTrace();
			System.exit(0);
		}

		// Gather Server Keys from the persistence engine
		try {
			// getServerKeys is looked up reflectively on the engine's runtime class rather than
			// called through the Persistence type. A missing method or a non-Vector result lands
			// in the catch below and ends the process.
			Vector v_keys = (Vector)_persist.getClass().getMethod("getServerKeys").invoke(_persist);
			if (v_keys.size() == 0) {
				System.out.println("No server keys contained in database");
				System.exit(0);
			} else if (v_keys.size() != 1) {
				// Choose
				System.out.println();
				for (int i = 0; i < v_keys.size(); i++) {
					System.out.println(""+i+") "+v_keys.elementAt(i));
				}
				System.out.print("Select a server instance: ");
				StringBuffer sb = new StringBuffer();
				// Only one character is read, so only keys 0 through 9 can be picked. For example,
				// typing 3 selects the fourth key, while a non-digit makes Integer.valueOf throw
				// NumberFormatException, which the catch below handles.
				sb.append((char)System.in.read());
				int res = Integer.valueOf(sb.toString()).intValue();
				if (res < 0 || res >= v_keys.size()) {
					System.out.println("\nThat won't work!");
					System.exit(0);
				}
				_serverKey = (String)v_keys.elementAt(res);
			} else {
				_serverKey = (String)v_keys.elementAt(0);
			}
		} catch (Exception nse) {
			System.out.println("Could not extract serve key information");
			nse.printStackTrace();
			System.exit(0);
		}

		System.out.println("Proceeding with server key: "+_serverKey);

		// Get the Server GUID associated with our ServerKey
		try {
			_serverGUID = _persist.getServerGUID(_serverKey);
		} catch (Exception nse) {
			System.out.println("Server GUID extraction error");
			nse.printStackTrace();
			System.exit(0);
		}

		// A null GUID for the chosen key is treated as fatal, just like an exception from the
		// lookup.
		if (_serverGUID == null) {
			System.out.println("No Server GUID stored for [" + _serverKey + "]");
			System.exit(0);
		}

		Serializable[] pobjs = null;
		try {
			pobjs = _persist.retrieveAll(_serverGUID);
		} catch(Exception e) {
			System.out.println("Error loading server data for ["+_serverGUID+"]");
			e.printStackTrace();
			System.exit(0);
		}

		if (pobjs == null) {
			System.out.println("No data available for server ["+_serverGUID+"]");
			System.exit(0);
		}

		Vector dests = new Vector();
		Vector clis = new Vector();

		// Top-level items are sorted by runtime type: destinations go to dests and bare GUIDs go
		// to clis. Null entries and entries of any other type are only reported.
		for (int i = 0; i < pobjs.length; i++) {
			if (pobjs[i] == null) {
				System.out.println("Null persisted server data, entry = "+i);
			} else if (pobjs[i] instanceof XSTPDestination) {
				dests.addElement(pobjs[i]);
			} else if (pobjs[i] instanceof Open3GUID) {
				clis.addElement(pobjs[i]);
			} else {
				System.out.println("Unexpected server persisted data ["+i+"]: " + pobjs[i].getClass().getName());
			}
		}

		// Walk the constructed XSTPDestinationList
		for(Enumeration e  = dests.elements(); e.hasMoreElements();) {
			XSTPDestination pd = (XSTPDestination)e.nextElement();
			System.out.println("Standard Dest: "+pd);

			Serializable[] pdobjs = null;
			Object pdo = null;
			try {
				// Each destination's GUID is itself a storage key whose items are expected to be
				// durable destinations. A load failure skips only this destination.
				pdobjs = _persist.retrieveAll(pd.getGUID());
			} catch(Exception ex) {
				System.out.println("Error loading dest data for ["+pd.getGUID()+"]");
				ex.printStackTrace();
				continue;
			}

			if (pdobjs != null)
			for (int i = 0; i < pdobjs.length; i++) {
				if (pdobjs[i] instanceof XSTPDestination) {
					XSTPDestination durable = (XSTPDestination)pdobjs[i];
					System.out.println("      Durable: "+durable);
					pdo = null;
					try {
						// Each durable's GUID is in turn a key whose items should be XSTPClient
						// records. pdo is cast to Serializable[] just below.
						pdo = _persist.retrieveAll(durable.getGUID());
					} catch(Exception px) {
						System.out.println("Error loading durable data for ["+pd.getGUID()+"]");
						px.printStackTrace();
						continue;
					}

					Serializable[] ddo = (Serializable[])pdo;

					if (ddo != null)
					for (int k = 0; k < ddo.length; k++) {
						if (ddo[k] instanceof XSTPClient) {
							System.out.println("         Info:\n" + ddo[k]);
						} else {
							System.out.println("	Unexpected durable persisted data ["+k+"]: "
									+ (ddo[k] == null ? "null" : ddo[k].getClass().getName()));
						}
					}

				} else {
					System.out.println("	Unexpected destination persisted data ["+i+"]: " + pdobjs[i].getClass().getName());
				}
			}
		}

		System.out.println();

		for (Enumeration f = clis.elements(); f.hasMoreElements();) {
			// The stored entries for each client GUID are counted by calling retrieveNext until it
			// returns null. hasItems guards the loop, so a key with no items prints 0.
			Open3GUID cg = (Open3GUID)f.nextElement();
			int qlen = 0;
			System.out.print("Persisted Client GUID: "+cg.toString()+" ");
			try {
				if (_persist.hasItems(cg)) {
					while (_persist.retrieveNext(cg) != null) {
						qlen++;
					}
				}
				System.out.println("has "+qlen+" items persisted");
			} catch (Exception ex) {
				// qlen shows how many entries were counted before the exception.
				System.out.println("\nCould not retreive messages for item (count = "+qlen+"): "+ex);
				ex.printStackTrace();
			}
		}


		return;
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			// With an argument, the configuration is built from it and getServerConfig is called;
			// otherwise the no-argument Open3Config is used.
			_config = new Open3Config(args[0]);
			((Open3Config)_config).getServerConfig();
		} else {
			_config = new Open3Config();
		}
		// All output happens inside the constructor; the instance is not used afterwards.
		PersistenceDump p = new PersistenceDump();
	}
}
