/*
 * Builds a serializable test payload of 65535 random bytes, a fresh GUID string, and a SHA digest
 * of the bytes taken once at construction. The digest is not recomputed when the data changes, so
 * checkHash followed by calculateDigest yields a hash that can be compared against the stored one
 * with isHashEqual. clone makes a deep copy through Java serialization and then gives the copy its
 * own GUID, so the copy keeps the data and digest but not the identity.
 */
package org.pelrenor.xstp.modules.persistence.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.pelrenor.util.Open3GUID;

public final class TestObject implements Serializable, Cloneable {

  /**
   * 64 * 1024 - 1 gives 65535 bytes per payload.
   */
  private final int SIZE = 64 * 1024 - 1;
  private       byte[]  data = null;

  private byte[] digest = null;
  private String  guid   = null;

  public TestObject() {
    super();

    Open3GUID createID = new Open3GUID();
    guid = Open3GUID.createNewGUID().toString();

    data = new byte[SIZE];

    int i = data.length;
    while (--i >= 0) {
      // Math.random() lies in [0, 1), so the product truncates to 0..126 and every stored byte is
      // non-negative.
      data[i] = (byte) (Math.random() * 127);
    }

    // Must run after the fill loop, because the digest covers the final contents of data.
    digest = calculateDigest();
  }

  public Open3GUID newGUID() {
    Open3GUID createID = new Open3GUID();
    guid = Open3GUID.createNewGUID().toString();

    Open3GUID id = new Open3GUID();
    id.setGUID(guid);
    return id;
  }

  public void printData() {
    int i = data.length;
    while (--i >= 0) {
      // The byte is widened to int before adding, so data values 0..126 print as 127..253, from
      // the last index down to the first.
      System.out.print(127 + data[i] + ":");
    }
    System.out.println();
  }


  public void printDigest() {
    int i = digest.length;
    while (--i >= 0) {
      System.out.print(127 + digest[i] + ":");
    }
    System.out.println();
  }


  /**
   * Overwrites the first six bytes with 0..5 and leaves digest unchanged.
   */
  public void checkHash() {

    data[0] = 0;
    data[1] = 1;
    data[2] = 2;
    data[3] = 3;
    data[4] = 4;
    data[5] = 5;

    return;
  }


  public byte[] calculateDigest() {
    try {
      long start = System.currentTimeMillis();
      // The standard JCA providers resolve "SHA" to SHA-1, a 20-byte result; null is returned if
      // no provider offers it.
      MessageDigest digester = MessageDigest.getInstance("SHA");
      digester.update(data);
      long end = System.currentTimeMillis();
      long diff = end - start;

      return digester.digest();
    } catch (NoSuchAlgorithmException nsae) {
      nsae.printStackTrace();
      return null;
    }
  }

  public Open3GUID getGUID() {
    Open3GUID id = new Open3GUID();
    id.setGUID(guid);
    return id;
  }

  public boolean isHashEqual(byte[] hash) {
    int i = hash.length;
    while (--i >= 0) {
      try {
        // A hash longer than digest, or a null digest, throws here and is caught below as a
        // mismatch.
        if (hash[i] != digest[i])
          return false;
      } catch (Exception e) {
        // ensure digest being checked is invalidated
        return false;
      }
    }

    return true;
  }
  

  public Object clone() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(this);
      out.close();

      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
      ObjectInputStream in = new ObjectInputStream(bin);

      TestObject cloneObj = (TestObject) in.readObject();
      // Replaces the deserialized GUID so the copy is distinguishable from the original.
      cloneObj.newGUID();

      return cloneObj;
    } catch (Exception e) {

      // Any serialization or deserialization failure yields null rather than an exception.
      return null;
    }
  }

}
