package com.telbetia.microsd.exceptions;

/**
 * Common exception for library.
 */
public class LGMException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Parameterized constructor that accepts a message.
     *
     * @param msg a message as string object
     */
    public LGMException(String msg) {
        // Base of LGMNativeNFCException, so catching this also catches that.
        super(msg);
    }
}
