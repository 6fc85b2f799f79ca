/*
 * Checked exception for the encryption methods that, besides its message, can hold a second
 * exception, set by the two-argument constructor or later through the synchronized setter and null
 * until then.
 */
package org.pelrenor.util;

/**
 * Exception raised by encryption methods; may carry a linked exception.
 */
public class EncryptionException extends Exception {

    private Exception _linkedException = null;

    public EncryptionException () {
        super();
    }

    public EncryptionException (String message) {
        super(message);
    }

    public EncryptionException (String message, Exception linkedException) {
        super(message);
        setLinkedException(linkedException);
    }

    public Exception getLinkedException () {
        return this._linkedException;
    }

    public synchronized void setLinkedException (Exception linkedException) {
        this._linkedException = linkedException;
    }
}
