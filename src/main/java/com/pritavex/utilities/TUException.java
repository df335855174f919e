/*
 * Checked exception that carries only a message, used when a file size limit is out of bounds.
 */
package com.pritavex.utilities;

/**
 * Checked exception of the library, thrown when a file size limitation is out of bounds.
 */
public class TUException extends Exception {

    public TUException(final String message) {
        super(message);
    }
}
