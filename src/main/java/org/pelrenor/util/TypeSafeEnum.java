package org.pelrenor.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is implemented for type-safe traversing through lists of
 * code priorities and/or listing of static enumeration objects.
 * This class is used abstractly. When a particular enum is needed, it can be
 * declared as follows.
 * <p><code>
 *    public static final TypeSafeEnum PLAYALL = new TypeSafeEnum("Play All") {};<br>
 *    public static final TypeSafeEnum PAUSE   = new TypeSafeEnum("Pause")    {};<br>
 *    public static final TypeSafeEnum STOP    = new TypeSafeEnum("Stop")     {};<br>
 * </code></p>
 * <p>
 * All instances, of every subclass, are registered in one shared list in
 * declaration order, and numbered from 0.
 * </p>
 */
public abstract class TypeSafeEnum
{

   private final Object _obj;
   private final int    _intValue;
   private TypeSafeEnum _prev = null;
   private TypeSafeEnum _next = null;

   /**
    * This state is static and shared by every subclass, so numbering and list order run across all
    * enums together, not per enum type; there is no synchronization.
    */
   private static int _nextIndex = 0;
   private static TypeSafeEnum _first = null;
   private static TypeSafeEnum _last  = null;
   private static Vector _vect = new Vector();


   /**
    * This constructor is protected; it can only be used by subclasses.
    *
    * This constructor appends a type-safe enumeration constant to the end
    * of the list of declared constants.
    *
    * @param obj Object
    */
   protected TypeSafeEnum(Object obj)
   {
      _obj = obj;
      // Values are assigned in construction order starting from 0, which matches the index in
      // _vect, so get(toInt()) returns this instance.
      _intValue = _nextIndex++;

      if (_first == null) {
         _first = this;
         _last  = this;
         _prev = null;
      } else {
         _prev = _last;
         // Links the new constant after the current tail, so getFirst() followed by the _next
         // links walks the constants in declaration order.
         _last._next = this;
         _last = this;
      }
      _next = null;

      _vect.addElement(this);
   }


   /**
    * Encode the current element (constant object) as an integer.
    *
    * @return int
    */
   public final int toInt()
   {
      return _intValue;
   }


   /**
    * Code the current enumeration (constant object) to an object
    *
    * @return Object
    */
   public final Object toObject()
   {
      return _obj;
   }


   /**
    * return the object name of 'this'.
    *
    * @return String
    */
   public final String toString()
   {
      return _obj.toString();
   }


   /**
    * return the number of levels in this enum
    *
    * @return int number of levels
    */
   public static final int getNumLevels()
   {
      return _nextIndex;
   }


   /**
    * Return the TypeSafeEnum object at the beginning of the declarations in the list
    *
    * @return TypeSafeEnum first declared element in the list
    */
   public static final TypeSafeEnum getFirst()
   {
      return _first;
   }


   /**
    * Return the TypeSafeEnum object at the end of the declarations in the list
    *
    * @return TypeSafeEnum last declared element in the list
    */
   public static final TypeSafeEnum getLast()
   {
      return _last;
   }


   /**
    * return an enumeration of all declared elements
    *
    * @return Enumeration
    */
   public static final Enumeration elements()
   {
      return _vect.elements();
   }


   /**
    * get the enumeration for 'obj'. This method scans all the
    * previously declared enums and returns the appropiate enum reference
    * (type-safe), if any.
    *
    * @param obj Object
    * @return TypeSafeEnum
    */
   public static final TypeSafeEnum get(Object obj)
   {
      TypeSafeEnum t;
      Enumeration e = _vect.elements();

      while (e.hasMoreElements()) {
         t = (TypeSafeEnum) e.nextElement();
         // Matching is by equals on the wrapped object, and the first declared match wins;
         // duplicate names across subclasses shadow later ones.
         if (t.toObject().equals(obj))
            return t;
      }

      return null;
   }


   /**
    * get the object in the enumerated element list, identified by
    * 'n'. If no such item exists, a run-time exception is thrown.
    *
    * @param n int
    * @return TypeSafeEnum
    * @throws ArrayIndexOutOfBoundsException if the requested element is out
    * of range
    */
   public static final TypeSafeEnum get(int n)
   {
      return (TypeSafeEnum) _vect.elementAt(n);
   }
}
