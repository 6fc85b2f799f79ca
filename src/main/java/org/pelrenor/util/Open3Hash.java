package org.pelrenor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is a general purpose (HashMap type) class for storing key->object relationships.
 * It is similar to the 'Hashtable' class, except that the same key can be
 * used several times, and objects are stored sequentially and can be returned
 * in this order.
 * <p>
 * Since keys are not unique in this class, every element stored under a given
 * 'key' can be searched for, and objects can also be retreived by index value.
 * </p>
 */
public class Open3Hash implements Cloneable, Serializable
{

   /**
    * Keys and elements are parallel lists, so index n of one always pairs with index n of the
    * other; every mutation must change both together.
    */
   private ArrayList _keys = null;
   private ArrayList _elements = null;

   /**
    * Constructor
    */
   public Open3Hash()
   {
      _keys = new ArrayList();
      _elements = new ArrayList();
   }
   
   /**
    * Constructor, set the internal buffers for [n] ammount of elements,
    * any further requests to add a new element will decrease performance.
    *
    * @param n int the number of elements the hash will store
    *
    * @see #clear()
    */
   public Open3Hash( int n )
   {
      _keys = new ArrayList( n );
      _elements = new ArrayList( n );
   }

   /**
    * Clear the hash and return it to an empty state.  
    *
    */
   public synchronized void clear()
   {
      _keys.clear();
      _elements.clear();
   }

   /**
    * clone this object (the keys and elements themselves are shared)
    *
    * @return Object
    */
   public synchronized Object clone()
   {
      Open3Hash h = new Open3Hash();
      h._keys = (ArrayList)_keys.clone();
      h._elements = (ArrayList)_elements.clone();
      return h;
   }

   /**
    * return true if the passed in object exists in the hash.
    *
    * @param elem Object the object to search for
    * @return boolean true if the object exists in the hash, or
    * false if it does not
    */
   public synchronized boolean containsValue( Object elem )
   {
      return _elements.contains( elem );
   }

   /**
    * return true if the passed in object exists as a key in the hash.
    *
    * @param key Object the key to search for
    * @return boolean true if the object exists as a key in the hash, false,
    * if the key does not exist.
    */
   public synchronized boolean containsKey( Object key )
   {
      return _keys.contains( key );
   }

   /**
    * return an iterator for all of the elements in this object.
    *
    * @return Iterator
    */
   public synchronized Iterator iterator()
   {
      // The iterator is a live view of the list, so changes made while iterating, even from other
      // synchronized calls, can make it fail.
      return _elements.iterator();
   }

   /**
    * return the element referenced by key 'key'. Only the first element
    * from the key (if duplicately stored) will be returned.
    *
    * @param key Object the key to look up
    * @return Object the first element with a key equal to 'key', or null
    */
   public synchronized Object get( Object key )
   {
      int n = _keys.indexOf( key );
      if( n == -1 )
         return  null;
      else
         return _elements.get( n );
   }

   /**
    * return the first element in the hash
    *
    * @return Object
    */
   public synchronized Object getFirst()
   {
      // On an empty hash this throws IndexOutOfBoundsException rather than returning null.
      return _elements.get( 0 );
   }

   /**
    * return the last element in the hash
    *
    * @return Object
    */
   public synchronized Object getLast()
   {
      return _elements.get( _elements.size()-1 );
   }

   /**
    * retrieve an element by its index in insertion order
    *
    * @param n int the index to retrieve
    * @return Object
    */
   public synchronized Object get( int n )
   {
      return _elements.get( n );
   }

   /**
    * check if the hash as any elements or not
    *
    * @return boolean true if empty, false if not
    */
   public boolean isEmpty()
   {
      // This read is not synchronized, so it may observe a concurrent put partway through.
      return  _keys.isEmpty();
   }

   /**
    * return an iterator of all values that have key 'key'.
    *
    * @param key Object the key to search for
    * @return Iterator
    */
   public synchronized Iterator getElementsByKey( Object key )
   {
      ArrayList a = new ArrayList();
      int n = -1;
      int p = 0;
      Iterator it = _keys.iterator();

      while( it.hasNext() )
      {
         Object o = it.next();
         // Stored keys are never null because put() rejects null, so calling equals on each stored
         // key cannot throw a NullPointerException.
         if( o.equals(key) )
            a.add( _elements.get( p ) );
         p++;
      }
      return a.iterator();
   }

   /**
    * return an iterator of the indices of all elements stored
    * under key 'key'.
    *
    * @param key Object the key to search for
    * @return Iterator with Integer values
    * @see #getElementsByKey(Object)
    */
   public synchronized Iterator getIndicesByKey( Object key )
   {
      ArrayList a = new ArrayList();
      int p = 0;
      Iterator it = _keys.iterator();

      while ( it.hasNext() ) {
         Object o = it.next();
         if( o.equals(key) )
            a.add( new Integer(p) );
         p++;
      }
      return a.iterator();
   }

   /**
    * return an iterator of all keys in this hash.
    *
    * @return Iterator
    */
   public synchronized Iterator keys()
   {
      return _keys.iterator();
   }

   /**
    * append the key and value to the hash.
    * <p>
    * Objects are stored sequentially and can be retreived by index value.
    * </p>
    *
    * @param key Object
    * @param value Object
    * @throws NullPointerException if key or value is null
    */
   public synchronized void put( Object key, Object value )
   {
      // Rejecting null keeps get() returning null to mean only "not found", which remove(Object)
      // depends on.
      if( key == null || value == null ) {
         throw new NullPointerException( "Keys and Values can't be null" );
      } else {
         _keys.add( key );
         _elements.add( value );
      }
   }

   /**
    * remove from the hash, the first element referenced by key 'key'.
    * remove() return 'null' if 'key' does not exist. If you wish to remove a
    * specific (and duplicate) element, use 'remove(int)' with the
    * appropiate index value for the element.
    *
    * @param key Object the first element with key 'key' to
    * remove (if any)
    * @return Object
    */
   public synchronized Object remove( Object key )
   {
      int n = -1;
      // remove(Object) uses the result of get() to detect an absent key; the index lookup is then
      // repeated, which is fine because the lock is held throughout.
      Object o = get( key );
      if( o != null )
      {
         n = _keys.indexOf( key );
         _keys.remove( n );
         _elements.remove( n );
      }
      return o;
   }

   /**
    * remove a particular element (if any) at index 'n'.
    *
    * @param n int the index to remove a value from
    * @return Object
    */
   public synchronized Object remove( int n )
   {
      Object obj = get( n );
      _elements.remove( n );
      _keys.remove( n );
      return obj;
   }

   /**
    * return the number of elements in this object.
    *
    * @return int
    */
   public int size()
   {
      // Not synchronized, like isEmpty(); the key list's size matches the element list's only
      // between synchronized mutations.
      return  _keys.size();
   }

   /**
    * return a string representation of this object, relying on the
    * 'toString()' implementation of the stored keys and values.
    *
    * @return String
    */
   public synchronized String toString()
   {
      int s = size()-1;
      StringBuffer sb = new StringBuffer();
      Iterator ke = _keys.iterator();
      Iterator ie = _elements.iterator();

      sb.append( "{" );

      for( int p=0; p<=s; p++ )
      {
         sb.append("[" + p + "]:" + ke.next() + "=" + ie.next() );
         if( p < s )
            sb.append( ", " );
      }
      sb.append( "}" );
      return sb.toString();
   }
}
