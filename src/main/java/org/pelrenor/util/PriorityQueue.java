package org.pelrenor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A light priority queue that enforces levels of priorities.
 * Elements can be inserted at any priority level and removed in priority queue
 * order (highest level first).  This queue can also be enumerated like a Vector object.
 */
public class PriorityQueue implements Serializable
{

   /**
    * Index 0 is the lowest priority level; removal always scans from the highest index downwards.
    */
   private ArrayList _lists = null;

   /**
    * Construct the priority queue with 10 levels.
    *
    */
   public PriorityQueue()
   {
      this( 10 );
   }

   /**
    * Construct the priority queue with n levels.
    *
    * @param n int the number of levels
    */
   public PriorityQueue( int n )
   {
      // A level outside 0..n-1 makes get(priority) throw IndexOutOfBoundsException. This class has
      // no synchronization.
      _lists = new ArrayList( n );
      for( int i=0; i<n; i++ )
         _lists.add( new LinkedList() );
   }


   /**
    * Add an element to the front of the specified queue's level.
    *
    * <p>
    * The level specified refers to the priority on which the element is added.
    *</p>
    *
    * @param o Object  element to add in the list of elements
    * at 'priority'
    * @param priority The priority index in the queue
    */
   public void addElementToFront( Object o, int priority )
   {
      ( (LinkedList)_lists.get(priority) ).addFirst( o );
   }

   /**
    * Add an element to the back of the specified queue's level.
    *
    * @param o Object element to add at the back of the list, at the 'priority' level
    * @param priority The priority level that to add the element to
    */
   public void addElement( Object o, int priority )
   {
      ( (LinkedList)_lists.get(priority) ).addLast( o );
   }

   /**
    * Remove the top element from this priority queue.
    * @return Object the first object found at the highest non-empty level.
    */
   public Object removeElement()
   {
      LinkedList q = null;
      int i = _lists.size() - 1;
      // The loop stops at the highest non-empty level, leaving q pointing at it; when every level
      // is empty, i reaches -1 and the method returns null.
      while( i >= 0 && (q=(LinkedList)_lists.get(i)).size() <= 0 )
         --i;

      if( i < 0 )
         return null;

      Object obj = q.getFirst();
      q.removeFirst();
      return obj;
   }

   /**
    * Remove the first element of a specific level.
    *
    * @param priority int
    * @return Object the object removed from the 'priority' level, or null if it is empty
    */
   public Object removeElement( int priority )
   {
      LinkedList q = (LinkedList)_lists.get( priority );
      Object obj = null;
      if( q.size() > 0 )
      {
         obj = q.getFirst();
         q.removeFirst();
      }
      return obj;
   }

   /**
    * Remove a specific object from the queue.
    *
    * @param obj Object the object to remove.
    * @return Object the object passed in, or 'null' if not found.
    */
   public Object removeElement( Object obj )
   {
      int i = 0;
      // Only the first equal occurrence, found at the lowest level that contains one, is removed.
      while( i < _lists.size() && ! ((LinkedList)_lists.get(i)).remove(obj) )
         ++i;

      if( i < _lists.size() )
         return obj;
      else
         return null;
   }

   /**
    * Return the number of elements in this queue.
    *
    * @return int the number of elements in this queue.
    */
   public int size()
   {
      int n = 0;
      for( int i=0; i<_lists.size(); i++ )
         n += ((LinkedList)_lists.get(i)).size();

      return n;
   }

   /**
    * return number of element in priority level 'i'
    *
    * @param i The level in which to return the size of
    * @return int the size of the elements at 'i'
    */
   public int size( int i )
   {
      return ((LinkedList)_lists.get(i)).size();
   }

   /**
    * return true if the queue has no objects at any level, otherwise false.
    *
    * @return boolean true if queue's empty, false otherwise
    */
   public boolean isEmpty()
   {
      return size() == 0;
   }

   /**
    * transform the priority queue into an array, highest level first.
    *
    * @return Object[]
    */
   public Object[] toArray()
   {
      // toArray is sized from size(), so it must run with no concurrent changes or arraycopy
      // overflows.
      Object objs[] = new Object[ size() ];
      int curpos = 0;
      for( int i = _lists.size() - 1; i>=0; --i )
      {
         LinkedList q = (LinkedList)_lists.get( i );
         Object o[] = q.toArray();
         System.arraycopy( o, 0, objs, curpos, o.length );
         curpos += o.length;
      }
      return objs;
   }

   /**
    * return an enumeration over a snapshot of all elements in the priority queue.
    *
    * @return Enumeration
    */
   public Enumeration elements()
   {
      return new PriorityQueueEnumerator( this );
   }

   /**
    * clear all levels of the queue.
    *
    */
   public void clear()
   {
      Iterator it = _lists.iterator();

      while( it.hasNext() )
         ((LinkedList)it.next()).clear();
   }

   /**
    * Enumeration implementation for PriorityQueue class.
    *
    */
   private final class PriorityQueueEnumerator implements Enumeration
   {
      Object[] q;
      int count;

      /**
       * Constructs an enumerator for an input PriorityQueue object
       * @param pq PriorityQueue
       */
      public PriorityQueueEnumerator(PriorityQueue pq)
      {
         // The snapshot is taken once here, so the enumeration is unaffected by later changes to
         // the queue.
         q = pq.toArray();
         count = 0;
      }


      /**
       * 'hasMoreElements()' is implementation of Enumeration interface
       * @return boolean
       *
       * @see java.util.Enumeration
       */
      public boolean hasMoreElements() {
         return count < q.length;
      }

      /**
       * return the next element in the current iteration set.
       * @return Object
       */
      public Object nextElement() {
         if (hasMoreElements()) {
            return q[count++];
         }
         throw new NoSuchElementException("PriorityQueueEnumerator");
      }
   }
}
