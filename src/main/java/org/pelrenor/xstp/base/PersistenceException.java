package org.pelrenor.xstp.base;

/**
 * Exception if an error occurs during persistence access. 
 */
public class PersistenceException extends java.lang.Exception {
  /**
   * This is thrown by every Persistence operation when storage access fails.
   */
  public PersistenceException() {
  }

  public PersistenceException(String desc) {
    super(desc);
  }
}
