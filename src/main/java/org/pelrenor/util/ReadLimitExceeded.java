package org.pelrenor.util;

import java.io.IOException;

/**
 * Thrown when a given read limit has been exceeded.
 */
public class ReadLimitExceeded extends IOException {


    /**
     * Create an exception with no exception fields.
     */
    public ReadLimitExceeded() {
        // An IOException subclass, so callers that handle IOException also catch it.
        super();
    }


    /**
     * Create an exception with the given exception message.
     *
     * @param err Error message describing the exception.
     */
    public ReadLimitExceeded(String err) {
        super(err);
    }

}
