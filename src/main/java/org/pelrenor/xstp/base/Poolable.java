package org.pelrenor.xstp.base;

//Participants that wish to be processed by shared pools
//implement poolable.  Implementing classes do not create their
//own threads, but rather register with a shared pool
public interface Poolable
{
   /**
    * Each call must return quickly because pool threads are shared.
    */
   void init();      //called on insertion to pool
   void shortRun();  //called by pool, do some short, lightweight work
   void done();      //all done, remove from pool
}
