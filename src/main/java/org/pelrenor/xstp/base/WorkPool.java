package org.pelrenor.xstp.base;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.pelrenor.util.Open3Error;

/**
 * Runs every added Poolable in turn on a set of worker threads, with at most one thread per
 * Poolable and at most maxThreads threads when maxThreads is above 0.
 */
public class WorkPool 
{
    //--------------- Private Data
    private final String _poolName; //required
    private final int _max;         //required
    private final Vector _threadPool;
    private final ArrayList _workPool;
    private int _threadCount        = 0;
    private boolean _stopped        = false;
    private int _idx                = 0;
    
    //--------------- Constructors
    public WorkPool(String poolName, int maxThreads)
    {
        _poolName = poolName;
        _max = maxThreads;
        
        _threadPool = new Vector(_max);
        _workPool = new ArrayList(_max);
    }
    
    //--------------- Accessor Methods
    /**
     * Adding a poolable into the list of available to run ones
     */
    public void addPoolable(Poolable p)
    {
        // _workPool is the lock for both lists and for thread stop notifications.
        synchronized(_workPool)
        {
            if (_stopped)
            {
                throw new IllegalStateException("Pool has been shutdown");
            }
            
            _workPool.add(new PoolableDecorator(p));
            // A new thread is started only when there are more items than threads; with 3 items
            // and 2 threads and a max of 4, one more thread starts.
            if (_workPool.size() > _threadPool.size())
            {
                if (_max > 0)
                {
                    if (_threadPool.size() < _max)
                    {
                        new WorkThread(this).start();
                    }
                } else
                {
                    //no limit
                    new WorkThread(this).start();
                }
            }
        }
    }
    
    /**
     * Removes the specified poolable from the list of possible ones.
     */
    public void removePoolable(Poolable p)
    {
        synchronized(_workPool)
        {
            int i = 0;
            Iterator iter = _workPool.iterator();
            // Equality is forwarded to the Poolable's own equals, so p is compared against the
            // original object.
            while (iter.hasNext() &&
                   !((PoolableDecorator)iter.next()).equals(p))
            {
                i++;
            }
            
            //did we find it
            if (i >= _workPool.size())
            {
                return;
            }
            
            _workPool.remove(i);
            
            //just get rid of one queue
            if (_workPool.size() < _threadPool.size())
            {
                ((WorkThread)_threadPool.elementAt(0)).stopProcessing();
            }
        }
    }
    
    /**
     * Tells the pool to shutdown.  This shuts down the threads and empties
     * the current queue.
     */
    public void shutdown()
    {
        synchronized(_workPool)
        {
            //stop all the threads and then clean up
            Enumeration e = new Vector(_threadPool).elements();
            while (e.hasMoreElements())
            {
                WorkThread t = (WorkThread)e.nextElement();
                t.stopProcessing();
                for (int i = 0; i < 100 && t.isAlive(); i++)
                {
                    // Waits on the lock, which releases it so the stopping thread can enter its
                    // final notify block; about 10 seconds at most per thread.
                    try { _workPool.wait(100); } catch (Exception exc) {}
                }
                
                if (t.isAlive())
                {
                    Open3Error.logMessage(4,
                        9,
                        "WorkPool",
                        "shutdown()",
                        "Thread in thread pool did not stop in allowed time");
                }
            }
            
            Iterator iter = _workPool.iterator();
            while (iter.hasNext())
            {
                PoolableDecorator pd = 
                    (PoolableDecorator)iter.next();
                
                pd.done();
            }
            
            _threadPool.clear();
            _workPool.clear();
        }
    }
    
    //--------------- Work Class
    private static class WorkThread extends Thread
    {
        //------------- Private Data
        private boolean _stop;
        private Random _rand;
        private final WorkPool _pool;
        
        //----------------- Constructor
        public WorkThread(WorkPool pool)
        {
            _pool = pool;
            _stop = false;
            _rand = new Random();
            pool._threadPool.addElement(this);
            // Names count up from 0 and are never reused, for example Pool[0], Pool[1].
            setName(_pool._poolName + "[" + (_pool._threadCount++) + "]");
        }
        
        //----------------- Operational Methods
        public void stopProcessing()
        {
            _stop = true;
            // Leaves the pool's thread list but lets the current shortRun call finish.
            _pool._threadPool.removeElement(this);
        }
        
        /**
         * Main processing - find a work object to process.  Work objects have
         * their implementations protected from the thread pool.
         */
        public void run()
        {
            while (!_stop)
            {
                PoolableDecorator pd = null;
                
                synchronized(_pool._workPool)
                {
                    // An idle thread ends itself; addPoolable starts a new one when work arrives.
                    if (_pool._workPool.isEmpty())
                    {
                        //if nothing to do, then stop self - activity with array
                        //is in sync block, therefore no harm here
                        stopProcessing();
                        return;
                    }
                    
                    // _idx is shared by all threads, so each thread takes the next item in round
                    // robin order.
                    if (_pool._idx >= _pool._workPool.size())
                    {
                        _pool._idx = 0;
                    }
                    
                    try
                    {
                        pd = (PoolableDecorator)_pool._workPool.get(_pool._idx++);
                    } catch (Exception e)
                    {
                        Open3Error.logMessage(4,
                            8,
                            getName(),
                            "run()",
                            "Selection [" + (_pool._idx - 1) +
                                "] of [" +_pool._workPool.size() +
                                "] not obtained: " + e);
                        continue;
                    }
                }
                
                //else something to do - run the short run on this object
                try
                {
                    // Runs outside the pool lock so other threads can take their own items at the
                    // same time.
                    pd.shortRun();
                } catch (Exception e)
                {
                    Open3Error.logMessage(4,
                        8,
                        getName(),
                        "run()",
                        "Poolable [" + pd.getClassName() + 
                        "] shortRun threw exception: " + e);
                }
            }
            
            //have to notify here on stop
            synchronized(_pool._workPool)
            {
                _pool._workPool.notify();
            }
        }
    } //end class WorkThread
    
    private class PoolableDecorator { 
        //------------ Private Data
        private boolean _initCalled;
        private final Poolable _original;
        private final Object _lock = new Object();
        private boolean _inShortRun = false;
        
        //------------ Constructors
        public PoolableDecorator(Poolable original)
        {
            _initCalled = false;
            _original = original;
            if (original == null)
            {
                throw new NullPointerException("Poolable object cannot " +
                    "be null");
            }
        }
        
        //------------ Forwarding Methods
        /**
         * Call this object's shortrun method - either init or shortRun
         * depending on whether or not this is the first run.
         */
        public final void shortRun()
        {
            synchronized(_lock)
            {
                // If another thread is already running this item, the call returns at once instead
                // of waiting.
                if (_inShortRun)
                {
                    return; //don't let run in multiple threads at one time
                }
                
                _inShortRun = true;
            }
            
            try
            {
                // The first call runs init() only; shortRun() starts from the second call on.
                if (_initCalled)
                {
                    _original.shortRun();
                } else
                {
                    _initCalled = true;
                    _original.init();
                }
            } finally
            {
                //just to say it's not in short run anymore
                synchronized(_lock)
                {
                    _inShortRun = false;
                }
            }
        }
        
        /**
         * Returns true if this object is the same that is contained in this
         * decorator
         */
        public final boolean contains(Poolable contains)
        {
            return (contains == _original);
        }
        
        /**
         * Get the name of the original object
         */
        public final String getClassName()
        {
            if (_original != null)
            {
                return _original.getClass().getName();
            }
            
            return null;
        }
        
        /**
         * Forward the done message
         */
        public final void done()
        {
            _original.done();
        }
        
        /**
         * Standard: forward call to encapsulated object
         */
        public final int hashCode()
        {
            return _original.hashCode();
        }
        
        /**
         * Standard: forward call to encapsulated object
         */
        public final boolean equals(Object obj)
        {
            // Compares the wrapped object to obj, so a decorator equals the Poolable it wraps
            // rather than another decorator.
            return _original.equals(obj);
        }
    }
}
// End Class: WorkPool
