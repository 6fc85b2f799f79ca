/*
 * Drives a Persistence engine through a fixed sequence of functional checks, then a timed
 * multi-threaded load run. The constructor loads the engine by class name, finds or creates the
 * server GUID for a fixed server key, and starts a thread whose run method does everything else;
 * main returns at once. Each round stores OBJ_NUM TestObjects under the server GUID and reads them
 * back into rets. The results are then compared index by index with objs, so they must come back
 * in insertion order. After the engine is reloaded, NUM_CLIENTS PersistenceTestClient threads
 * share it for five minutes.
 */
package org.pelrenor.xstp.modules.persistence.test;

import java.io.Serializable;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Persistence;
import org.pelrenor.xstp.base.PersistenceException;

public class PersistenceTest implements Runnable
{
	/**
	 * Number of objects per round. It also sizes rets and is the divisor in every timing printout.
	 */
	private static final int OBJ_NUM = 100;
	private static final int NUM_CLIENTS = 15;
	private static final String CLASS = "org.pelrenor.xstp.modules.persistence.Open3Persistence";
	/**
	 * Static start timestamp shared by every test, which each test resets before timing.
	 */
	private static long time;

	private Open3GUID serverGUID = null;
	private Persistence persist = null;
	/**
	 * Running millisecond totals summed over every call in every round, not per-round averages.
	 */
	private int persistAvg = 0, retrieveAvg = 0, removeAvg = 0;
	private int objcount = 0;
	Vector clients = new Vector();
	Thread my_thread = null;
	
	public PersistenceTest() {
		// Load the persistence engine specified above.
		try {
			// CLASS needs a public no-argument constructor. Any failure is only printed, which
			// leaves persist null.
			persist = (Persistence)Class.forName(CLASS).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Get the Server GUID associated with our ServerKey
		String serverKey = "192.168.1.7:22001";
		try {
			serverGUID = persist.getServerGUID(serverKey);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		
		if (serverGUID == null) {
			// No Server GUID exists yet: create one and store it.
			serverGUID = new Open3GUID();
			serverGUID.createNewGUID();
			try {
				persist.setServerGUID(serverKey, serverGUID);
			} catch (PersistenceException e1) {
				e1.printStackTrace();
			}
		}

		System.out.println(serverGUID);
		// All tests run on this thread, so main returns as soon as the constructor does.
		my_thread = new Thread(this);
		my_thread.start();	
	}
	
	/**
	 * objs holds the originals from the latest createObjs call, and rets holds what was read back.
	 * rets has room for OBJ_NUM entries unless testRetrieveAll or testRetrieveAndDeleteAll
	 * replaces it with the array the engine returns.
	 */
	private Serializable[] objs = null, rets = new Serializable[OBJ_NUM];
	
	public void createObjs() {
		System.out.print("\tCreating "+OBJ_NUM+" objects...");
		objs = new Serializable[OBJ_NUM];
		for (int i = 0; i<OBJ_NUM; i++) {
			objs[i] = (Serializable)new TestObject();
			if (i%5==0) System.out.print(".");
		}
		System.out.println("\n\tObjects ready.");
		
	}
	
	public void testPersist() {
		// Fresh objects are made each round, replacing the previous objs, so later flush, exists
		// and integrity checks cover only the newest set.
		createObjs();
		Open3GUID guid = new Open3GUID();
		for (int i = 0; i<objs.length; i++) {
			time = System.currentTimeMillis();
			try {
				// Each object is stored with serverGUID as its owner and its own GUID as its key.
				persist.persist(serverGUID, ((TestObject)objs[i]).getGUID(), objs[i]);
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			persistAvg += (System.currentTimeMillis() - time);
			objcount++;
		}
		System.out.print("persist() took: ");
		System.out.print((System.currentTimeMillis() - time)/OBJ_NUM);
		System.out.println(" avg. per object. ");
		
	}
	
	public void testRetrieve() {
		time = System.currentTimeMillis();
		Serializable o = null;
		int z=0;
		// Drains the server GUID's items one at a time until retrieveNext returns null. If more
		// than OBJ_NUM items are stored, rets[z++] throws ArrayIndexOutOfBoundsException.
		do  {
			time = System.currentTimeMillis();
			try {
			o = persist.retrieveNext(serverGUID);
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			retrieveAvg += (System.currentTimeMillis() - time);
			if (o!= null) {
				rets[z++] = o;
			}
		} while (o!= null);
		System.out.print("retrieveNext() took: ");
		System.out.print((System.currentTimeMillis() - time)/OBJ_NUM);
		System.out.println(" avg. per object. ");
	}
	
	public void testRetrieveDeleteNext() {
			time = System.currentTimeMillis();
			Serializable o = null;
			int z=0;
			do  {
				try {
				// Same drain as testRetrieve, but each item is deleted as it is read, so a
				// following testExists(false) should find none.
				o = persist.retrieveAndDeleteNext(serverGUID);
				} catch (PersistenceException e) {
					e.printStackTrace();
				}
				if (o!= null) {
					rets[z++] = o;
				}
			} while (o!= null);
			System.out.print("retrieveAndDeleteNext() took: ");
			System.out.print((System.currentTimeMillis() - time)/OBJ_NUM);
			System.out.println(" avg. per object. ");
	}
	
	public void testRetrieveAll() {
		time = System.currentTimeMillis();
		try {
			// rets becomes whatever array the engine returns. testIntegrity then needs that array
			// to hold at least OBJ_NUM TestObjects in stored order.
			rets = persist.retrieveAll(serverGUID);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		System.out.print("retrieveAll() took: ");
		System.out.print((System.currentTimeMillis() - time)/OBJ_NUM);
		System.out.println(" avg. per object. ");	
	}
	
	public void testRetrieveAndDeleteAll() {
		time = System.currentTimeMillis();
		try {
			rets = persist.retrieveAndDeleteAll(serverGUID);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		System.out.print("retrieveAndDeleteAll() took: ");
		System.out.print((System.currentTimeMillis() - time)/OBJ_NUM);
		System.out.println(" avg. per object. ");	
	}
	
	public void testFlush() {
		time = System.currentTimeMillis();
		Open3GUID guid = new Open3GUID();
		for (int i = 0; i<objs.length; i++) {
			time = System.currentTimeMillis();
			try {
				// Removes each current object by its key GUID, so objs must already have been set
				// by createObjs.
				persist.remove(((TestObject)objs[i]).getGUID());
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			removeAvg += (System.currentTimeMillis() - time);
		}

		System.out.print("remove() took: ");
		System.out.print((System.currentTimeMillis() - time)/OBJ_NUM);
		System.out.print(" avg. per object. ");	
	}
	
	public void testExists(boolean positive_test) {
		time = System.currentTimeMillis();
		// The loop stops at the first mismatch, so any failing object is reported.
		boolean result = !positive_test; 
		for (int i = 0; i<objs.length; i++) {
			if (positive_test) {
				try {
					result = persist.exists(((TestObject)objs[i]).getGUID());
				} catch (PersistenceException e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					// In the negative check each object must be absent, so exists returning true
					// turns result false.
					result = !persist.exists(((TestObject)objs[i]).getGUID());
				} catch (PersistenceException e) {
					e.printStackTrace();
				}
			}
			if (!result) break;
		}
		if (result) System.out.println("exists() PASS "); 
		else System.out.println("exists() FAILS "); 
	}
	
	public void testHasItems(boolean positive_test) {
		time = System.currentTimeMillis();
		// Asks whether serverGUID has any stored items; the answer is inverted for the negative
		// case.
		boolean result = !positive_test;
		if (positive_test) {
			try {
				result = persist.hasItems(serverGUID);
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				result = !persist.hasItems(serverGUID);
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
		}

		if (result) System.out.println("hasItems() PASS "); 
		else System.out.println("hasItems() FAILS "); 
	}
	
	public void testIntegrity() {
		Serializable o = null, r = null;
		boolean result = true;

		for (int i = 0; i<OBJ_NUM; i++) {
			// Compares each original's stored hash with the digest recomputed from the object read
			// back at the same index. Both arrays must hold TestObjects, and the first mismatch
			// ends the loop.
			result = ((TestObject)objs[i]).isHashEqual(((TestObject)rets[i]).calculateDigest());
			if (!result) {
				System.out.println("Integrity failed at index: "+ i);
				break;
			}
		}
		if (result) System.out.println("Integrity: PASS: All objects match!");
		else System.out.println("Integrity: FAIL: All objects do not match!");
	}
	
	public void run() {

		System.out.println("Start: Persist -> Retrieve -> Check");
		// Round one persists, drains with retrieveNext and compares, then removes each object by
		// key and confirms every key is gone.
		System.out.println("Test Persist"); testPersist();
		
		System.out.println("Test Retrieve"); testRetrieve();
		System.out.println("Test Integrity"); testIntegrity();
		System.out.println("Start: Remove -> Check");
		System.out.println("Test Flush"); testFlush();
		System.out.println("Test Exists(false)"); testExists(false);
		System.out.println("Start: Persist -> Retrieve All");
		System.out.println("Test Persist"); testPersist();
		// Round two reads everything back with a single retrieveAll call.
		System.out.println("Test Retrieve All"); testRetrieveAll();
		System.out.println("Test Integrity"); testIntegrity();
		System.out.println("Start: Retrieve -> Delete All");
		// Round three reads and deletes everything in one call and checks the result against the
		// same objs.
		System.out.println("Test Retrieve and Delete All"); testRetrieveAndDeleteAll();
		System.out.println("Test Integrity"); testIntegrity();
		System.out.println("Test Exists(false)"); testExists(false);

		System.out.println("Start: Retrieve -> Delete Next");
		// Round four persists a fresh set and drains it item by item, deleting as it goes.
		testPersist(); testRetrieveDeleteNext(); testIntegrity(); testExists(false);

		// The engine is closed and a new instance is created, then the server GUID is looked up
		// again through the new instance.
		try {persist.close();}catch(Exception e){};
		persist = null;
		
		try {Thread.currentThread().sleep(1000);} catch (Exception e) {};
		System.out.println("Start: Reloading module");
		try {
				persist = (Persistence)Class.forName(CLASS).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Get the Server GUID associated with our ServerKey
			String serverKey = "192.168.1.7:22001";
			try {
				serverGUID = persist.getServerGUID(serverKey);
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			
			if (serverGUID == null) {
				// No Server GUID exists yet: create one and store it.
				serverGUID = new Open3GUID();
				serverGUID.createNewGUID();

				try {
					persist.setServerGUID(serverKey, serverGUID);
				} catch (PersistenceException e1) {
					e1.printStackTrace();
				}
			}
			System.out.println("Module Ready");

		System.out.println("Creating clients: "+NUM_CLIENTS);
		for (int i = 0; i<NUM_CLIENTS; i++) {
			// All clients share this single engine instance, each on its own thread.
			clients.addElement(new PersistenceTestClient(persist));
		}
		
		long t = System.currentTimeMillis();		
		// Runs for 300*1000 ms, which is five minutes, waking every 10 s to print a marker plus
		// the index of each client whose thread has ended. An interrupt ends the wait early.
		while ((System.currentTimeMillis() - t) < (300*1000)) {
			System.out.print("<>");
			try {
				Thread.currentThread().sleep(10000);
			} catch (InterruptedException e) {
				System.out.println("Test: Interrupted");
				break;
			}
			for (int i = 0; i<NUM_CLIENTS; i++)
				if (!((PersistenceTestClient)clients.elementAt(i)).my_thread.isAlive())
					System.out.print("<"+i+">");
		}
		
		System.out.println("Cleaning up.");
		
		// Each client is stopped with close before the shared engine itself is closed.
		for (int i = 0; i<clients.size(); i++) {
			((PersistenceTestClient)clients.elementAt(i)).close();
		}
		try {persist.close();}catch(Exception e){};
	}

	public static void main(String[] args) {
		PersistenceTest p = new PersistenceTest();
		
	}
}
