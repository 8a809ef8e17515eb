package com.telbetia.microsd.exceptions;

/**
 * No Platform found for Application.
 */
public class LGMNoPlatformException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Parameterized constructor that accepts a message.
     *
     * @param msg a message as string object
     */
    public LGMNoPlatformException(String msg) {
        // Extends Exception directly, not LGMException, so LGMException handlers do not catch it.
        super(msg);
    }
}
