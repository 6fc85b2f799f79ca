/*
 * Defines four fixed reporting levels as singleton instances, each with a name and integer value,
 * found by name or value, with the first and last declared kept.
 */
package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to set the reporting level of notifications for a given
 * destination.
 */
public class ReportType {

  /**
   * These must stay above the constants: static initializers run in textual order, so the
   * constructor would otherwise meet a null table, and the list links would be reset afterwards.
   */
  private static ReportType _first = null;
  private static ReportType _last = null;
  private static Hashtable _hash = new Hashtable();

  public static final ReportType DISABLED = new ReportType("disable", 0);
  public static final ReportType WHEN_IRREGULAR = new ReportType("when-irregular", 1);
  public static final ReportType WHEN_RELEVANT = new ReportType("when-relevant", 2);
  public static final ReportType ALWAYS = new ReportType("always", 3);

  private final String _typeName;
  private final int _intValue;

  private ReportType _prev = null;
  private ReportType _next = null;


  /**
   * Each instance is appended to the list in declaration order, so DISABLED is first and ALWAYS
   * last, and registered under its name.
   */
  private ReportType(String name, int value) {
    _typeName = name;
    _intValue = value;

    if (_first == null) {
      _first = this;
      _last = this;
      _prev = null;
    } else {
      _prev = _last;
      _last._next = this;
      _last = this;
    }
    _next = null;
    _hash.put(name, this);
  }

  public final int toInt() {
    return _intValue;
  }

  public final String toString() {
    return _typeName;
  }

  public static final int getNumLevels() {
    return _hash.size();
  }

  public static final ReportType getFirst() {
    return _first;
  }

  public static final ReportType getLast() {
    return _last;
  }

  public static final Enumeration elements() {
    return _hash.elements();
  }

  public static final ReportType forName(String name) {
    return (ReportType)_hash.get(name);
  }

  /**
   * Linear scan over the name table; values 0 to 3 are unique, so the unordered walk still finds
   * one match, and any other id returns null.
   */
  public static final ReportType get(int id) {
    Enumeration e = _hash.elements();
    ReportType curr;

    while (e.hasMoreElements()) {
      curr = (ReportType)e.nextElement();
      if (curr.toInt() == id) {
        return curr;
      }
    }

    return null;
  }
}
