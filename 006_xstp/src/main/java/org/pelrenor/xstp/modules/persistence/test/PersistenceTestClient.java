/*
 * Load-generating client thread for a shared Persistence engine. Its loop persists a clone of one
 * TestObject under the client's own GUID, sleeps a random 0 to 250 ms, then removes the oldest key
 * it recorded, so normally at most one key is outstanding. close sets shouldRun to false and
 * interrupts the thread, which ends the loop through InterruptedException and prints per-operation
 * averages.
 */
package org.pelrenor.xstp.modules.persistence.test;

import java.io.Serializable;
import java.util.Random;
import java.util.Vector;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Persistence;
import org.pelrenor.xstp.base.PersistenceException;

public class PersistenceTestClient implements Runnable
{
	Open3GUID my_guid = new Open3GUID();
	/**
	 * Keys that have been persisted but not yet removed, oldest first.
	 */
	Vector objects = new Vector();
	TestObject my_obj = new TestObject();
	Random rnd = new Random();
	int count = 0; 
	long avgPersist = 0, avgRemove = 0;
	boolean shouldRun = true;
	Thread my_thread = null;
	Persistence persist = null;
	
	public PersistenceTestClient(Persistence module) {
		persist = module;
		rnd.setSeed(System.currentTimeMillis());
		my_guid.createNewGUID();
		my_thread = new Thread(this);
		my_thread.start();
		System.out.println("Client thread started");
	}
	
	private void testPersist() {
		Serializable obj = (Serializable)my_obj.clone();
		long t = System.currentTimeMillis();

		Open3GUID g = (Open3GUID)((TestObject)obj).getGUID();
		
		if (obj == null){System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! NULL");}
		if (g.toString().equals("")){
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! GUID NULL");
		}
		try {
			persist.persist(my_guid, g, obj);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		
		avgPersist +=  (System.currentTimeMillis() - t);
		objects.addElement(g);
		obj = null;
	}
	
	private void testRemove() {
		if (objects.size() > 0) {
			long t = System.currentTimeMillis();
			try {
			persist.remove((Open3GUID)objects.firstElement());
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			avgRemove +=  (System.currentTimeMillis() - t);
			// The key is dropped from the list even if remove threw, so a failed remove is not
			// retried.
			objects.removeElementAt(0);
		}
	}
	
	public void close() {
		shouldRun = false;
		my_thread.interrupt();
		my_thread = null;
		System.out.println("Closing client thread");
	}
	
	public void run() {
		
		try {
			while (shouldRun) {
				testPersist();
				count++;
				System.out.print(".");
				Thread.currentThread().sleep((long)(rnd.nextDouble()*250));
				testRemove();
			}
		} catch (InterruptedException e) {
				System.out.println("TestClient done: Interrupted");
		} catch (Exception e) {
			System.out.println("TestClient done: Other reason");
		}
		
		// Dividing the totals by count gives the average milliseconds per persist and per remove.
		System.out.println("Objs: "+count+" Pavg: "+(avgPersist/count)+" Ravg: "+(avgRemove/count));
	}
}
