package org.pelrenor.xstp.message.selector;

/**
 * <p/>
 * This exception is thrown when an error occurrs within the XSTP
 * infrastructure during the evaluation of a message selector literal.
 */
public class MessageSelectorException extends Exception {
    /**
     * Constructs a default MessageSelectorException
     */
    MessageSelectorException() {
        // Package-private constructors mean only classes in this selector package can create this
        // exception.
        super();
    }

    /**
     * Constructs a MessageSelectorException based on the constructor argument
     *
     * @param message String containing an error message
     */
    MessageSelectorException(String message) {
        // The message is returned later by getMessage().
        super(message);
    }
}
