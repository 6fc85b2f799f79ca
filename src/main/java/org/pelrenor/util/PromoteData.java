package org.pelrenor.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is useful for 'promoting' data through various levels.
 * Elements are first added into level 0 and are only removed from the final level.
 * <p>
 * Each level is implemented as a Vector; elements can be 'promoted' and 'demoted'
 * (changed in priority) between neighbouring levels.
 * </p>
 */
public class PromoteData
{

   /**
    * A Vector of Vectors, one per level; level _numLevels-1 is the only one elements leave the
    * structure from.
    */
   private Vector _levels;
   private int    _numLevels;


   /**
    * Creates a PromoteData instance with 2 levels (default), where each level is implemented
    * using a Vector. The sizes of the vectors will increase in steps of 10 elements as
    * more elements are added. If you know the size in advance take a look at the other
    * constructor.
    *
    * @see #PromoteData(int,int,int)
    */
   public PromoteData() {
      this(2);
   }


   /**
    * Creates a PromoteData instance with levels levels, where each level is implemented
    * using a Vector. The size of the vectors will increase in steps of 10 elements as
    * more elements are added. If you know the size in advance take a look at the other
    * constructor.
    * @param levels int
    * @see #PromoteData(int, int, int)
    *
    */
   public PromoteData(int levels) {
      this(levels, 10);
   }


   /**
    * Creates a PromoteData instance with the capacity of each level set to initialCapacity.
    * The capacity increment will be set to 10.
    * @param levels int The number of levels to implement
    * @param initialCapacity int
    * @see #PromoteData(int, int, int)
    */
   public PromoteData(int levels, int initialCapacity) {
      this(levels, initialCapacity, 10);
   }


   /**
    * Creates a PromoteData instance with the capacity of each level set to initialCapacity
    * and the capacity increments every time the capacity is reached to be capacityIncrement.
    * @param levels int The number of levels to implement
    * @param initialCapacity int The initial capacity (in elements) of the Vector for each level
    * @param capacityIncrement int The capacity increment of the Vector for each level
    */
   public PromoteData(int levels, int initialCapacity, int capacityIncrement) {
      // Zero is rejected as well as negative values, since at least one level must exist for the
      // first and final levels to be defined.
      if (levels < 1) {
         throw new ArrayIndexOutOfBoundsException("levels cannot be negative");
      }

      _numLevels = levels;
      _levels = new Vector(_numLevels);

      for (int i=0; i<_numLevels; i++) {
         _levels.addElement(new Vector(initialCapacity, capacityIncrement));
      }
   }


   /**
    * Add an element to the end of level 0.
    * @param e Object the element to add
    */
   public final void addElement(Object e) {
      getLevelVector(0).addElement(e);
   }


   /**
    * remove the next element from the final level
    * @return Object the next element in the final level; null if it is empty
    */
   public final Object removeNextElement() {
      Object oRet = null;
      Vector v = getLevelVector(_numLevels-1);

      if (!v.isEmpty()) {
         oRet = v.elementAt(0);
         v.removeElementAt(0);
      }

      return(oRet);
   }


   /**
    * If element exists in the final level, remove it, otherwise return false.
    * @param e Object the element to remove from the final level
    * @return boolean true if the element is removed from the queue
    */
   public final boolean removeElement(Object e) {
      Vector v = getLevelVector(_numLevels-1);

      if (v.contains(e)) {
         v.removeElementAt(v.indexOf(e));
         return true;
      } else {
         return false;
      }
   }


   /**
    * remove all elements from the final level
    * @see java.util.Vector#removeAllElements()
    */
   public final void removeAll()  {
      getLevelVector(_numLevels-1).removeAllElements();
   }


   /**
    * Take the next element in a level number levelNum and elevate it to level levelNum+1.
    *
    * @param levelNum int The level number to promote from (levelNum) to (levelNum + 1). This
    * value must be within the range 0 (>=0) and (<numLevels-1)
    * @return Object The next element in the Vector that was elevated to the next level.
    * Returns null if there were no next elements in Vector levelNum
    */
   public final Object promoteNextElement(int levelNum) {
      // The final level has no next level, so the highest index allowed here is _numLevels-2.
      if (levelNum < 0 || levelNum >= _numLevels-1) {
         throw new ArrayIndexOutOfBoundsException("levelNum is invalid");
      }

      Object oRet = null;
      Vector v = getLevelVector(levelNum);

      if (!v.isEmpty()) {
         oRet = v.elementAt(0);
         v.removeElementAt(0);
         getLevelVector(levelNum+1).addElement(oRet);
      }

      return(oRet);
   }


   /**
    * promote an element from it's current level to the next level
    * @param e Object the element to promote
    * @return boolean true if the element was promoted, false if the element was not at a
    * level to be promoted
    */
   public final boolean promoteElement(Object e) {
      // getElementLevel returns the lowest level holding an equal element, and removeElement drops
      // the first occurrence at that level.
      int level=getElementLevel(e);

      if (level >= 0 && level < _numLevels-1) {
         getLevelVector(level).removeElement(e);
         getLevelVector(level+1).addElement(e);
         return(true);
      } else {
         return(false);
      }
   }


   /**
    * return the Vector object for this level
    * @param levelNum int the desired level
    * @return Vector the desired Vector object
    */
   public final Vector getLevelVector(int levelNum) {
      return (Vector) _levels.elementAt(levelNum);
   }


   /**
    * return an enumeration of the elements at the corresponding level
    * @param levelNum int the level to return the Enumeration on
    * @return Enumeration the enumerator for the Vector representing this level
    * @see java.util.Enumeration
    */
   public final Enumeration getLevelEnumeration(int levelNum) {
      return ((Vector)(_levels.elementAt(levelNum))).elements();
   }


   /**
    * return the current level of a given element
    * @param e Object The element to scan for.
    * @return int the level number or -1, if the element wasn't found
    */
   public final int getElementLevel(Object e) {
      for (int i=0; i<_numLevels; i++) {
         if (getLevelVector(i).contains(e)) {
            return i;
         }
      }

      return -1;
   }


   /**
    * Promote all elements in a level number levelNum and append them to level levelNum+1.
    *
    * @param levelNum The level number to promote from (levelNum) to (levelNum + 1).
    * This value must be within the range 0 (inclusive) and numLevels-1 (exclusive)
    * @return The number of elements this operation promoted from this Vector. Returns 0, if
    * there were no elements in Vector levelNum
    */
   public final int promoteAll(int levelNum) {
      if (levelNum < 0 || levelNum >= _numLevels-1) {
         throw new IndexOutOfBoundsException("levelNum is invalid");
      }

      Enumeration e = getLevelVector(levelNum).elements();
      Vector dest = getLevelVector(levelNum+1);
      int count = 0;

      // Copying first and clearing afterwards keeps the source order in dest; elements are
      // appended after dest's existing ones.
      while (e.hasMoreElements()) {
         count++;
         dest.addElement(e.nextElement());
      }

      getLevelVector(levelNum).removeAllElements();
      return(count);
   }


   /**
    * Send an element back to (a lower level) the previous level from where it is
    *
    * @param o Object The element to send back to the previous level
    * @return boolean the element was sent back to the previous level or not (false
    * if limit is reach (the base level) or if the element doesn't exist)
    */
   public final boolean demoteElement(Object o) {
      int levelNum=getElementLevel(o);
      // Level 0 cannot demote further, and -1 means the element was not found; both return false.
      if (levelNum > 0 && levelNum <= _numLevels-1) {
         getLevelVector(levelNum).removeElement(o);
         // The element goes to the front of the lower level so that it is the next one
         // promoteNextElement takes.
         getLevelVector(levelNum-1).insertElementAt(o, 0);
         return(true);
      } else {
         return(false);
      }
   }


   /**
    * All elements in level levelNum are sent back to level levelNum-1. This method calls
    * demoteLastElement(...) enough times to demote all elements of a certain Vector number.
    *
    * @param levelNum The level to operation on
    * @return the number of elements sent back to the level before levelNum
    * @see #demoteLastElement(int)
    */
   public final int demoteAll(int levelNum) {
      if (levelNum <= 0 || levelNum > _numLevels-1) {
         throw new IndexOutOfBoundsException("levelNum is invalid");
      }

      int count = 0;

      // The loop stops at the first null returned; this ends when the level is empty, but also
      // early if a null element is stored in the level.
      while(demoteLastElement(levelNum) != null) {
         count++;
      }

      return(count);
   }


   /**
    * Demote the last element in level number levelNum to level number levelNum-1.
    * The element is inserted at the front of the previous level.
    *
    * @param levelNum The level number to demote from (levelNum) to (levelNum - 1).
    * This value must be within the range 0 (>0) and numLevels-1 (<=)
    * @return Object The last element in the Vector that was demoted to the previous level.
    * Returns null if there were no elements in Vector levelNum
    */
   public final Object demoteLastElement(int levelNum)
   {
      if (levelNum <= 0 || levelNum > _numLevels-1) {
         throw new ArrayIndexOutOfBoundsException("levelNum is invalid");
      }

      Vector v = getLevelVector(levelNum);
      Object oRet = null;

      if (!v.isEmpty()) {
         oRet = v.elementAt(v.size()-1);
         v.removeElementAt(v.size()-1);
         // Taking elements from the back and inserting each at the front keeps their original
         // order in the lower level; for example, [a,b] demoted onto [x] gives [a,b,x].
         getLevelVector(levelNum-1).insertElementAt(oRet,0);
      }

      return(oRet);
   }


   /**
    * clear all levels; the levels themselves remain (though empty)
    */
   public final void clear() {
      for( int i=0; i<_numLevels; i++ ) {
         getLevelVector(i).removeAllElements();
      }
   }

   /**
    * check if element 'e' is at level 'levelNum' of this data structure
    *
    * @param e Object the element to check if is at level levelNum
    * @param levelNum int the level to check on
    * @return boolean true if the element exists on the specified level
    */
   public final boolean isInLevel(Object e, int levelNum) {
      return getLevelVector(levelNum).contains(e);
   }


   /**
    * return the number of levels supported
    *
    * @return int
    */
   public final int getNumLevels()
   {
      return(_numLevels);
   }


   /**
    * check if this entire structure is empty or not
    *
    * @return boolean true if the structure is empty, false if there is some elements
    */
   public final boolean isEmpty() {
      for (int i=0; i<_numLevels; i++) {
         if (!isLevelEmpty(i)) {
            return(false);
         }
      }

      return(true);
   }


   /**
    * check if the elements vector at level 'levelNum' is empty
    *
    * @param levelNum int
    * @return boolean true if empty, false otherwise
    */
   public final boolean isLevelEmpty(int levelNum)
   {
      return getLevelVector(levelNum).isEmpty();
   }


   /**
    * return the number of elements at level levelNum
    *
    * @param levelNum int The level in which the number of elements are to be returned
    * @return int the number of elements at level levelNum
    */
   public final int getLevelSize(int levelNum) {
      return getLevelVector(levelNum).size();
   }


   /**
    * return the total number of elements in this structure
    *
    * @return int the total number of elements in this structure
    */
   public final int getSize() {
      int nRet = 0;

      for( int i=0; i<_numLevels; i++) {
         nRet += getLevelSize(i);
      }

      return(nRet);
   }


   /**
    * Check is this structure contains an occurrence of an element
    *
    * @param e Object the element to scan for
    * @return boolean true if the element exists within any level, false if the element
    * was not found in any level
    */
   public final boolean contains(Object e) {
      for (int i=0; i<_numLevels; i++) {
         if (getLevelVector(i).contains(e)) {
            return(true);
         }
      }

      return(false);
   }


   /**
    * return a string representation of the entire structure. The format is
    * { Level 0:[a, b, c], Level 1:[d] }
    *
    * @return String the string representation
    */
   public synchronized String toString()
   {
      StringBuffer sbRet = new StringBuffer();

      for (int i=0; i<_numLevels; i++) {
         sbRet.append("{ Level " + i + ":[");
         Vector v = getLevelVector(i);
         int elements = v.size();
         Enumeration e = v.elements();
         for (int j=0; j<elements; j++) {
            // A null element makes this toString call throw NullPointerException.
            sbRet.append(e.nextElement().toString());
            if (j<elements-1)
               sbRet.append(", ");
         }
         sbRet.append("]");
         if (i < _numLevels-1)
            sbRet.append(", ");
      }

      sbRet.append(" }");
      return(sbRet.toString());
   }

}
