/*
 * Contract for an encryption method that holds its key as state: set or read the key, encrypt
 * strings or byte arrays, and encode or decode single characters.
 */
package org.pelrenor.util;

/**
 * Specifies the generic interface for stateful encryption
 * methods.
 */
public interface EncryptionMethod {

    public void setKey (byte[] key) throws EncryptionException;

    public byte[] getKey () throws EncryptionException;

    public byte[] encrypt (String data) throws EncryptionException;

    public byte[] encrypt (byte[] data, byte[] returnBuffer) throws EncryptionException;

    public char encode (char value) throws EncryptionException;

    public char decode (char value) throws EncryptionException;

}
