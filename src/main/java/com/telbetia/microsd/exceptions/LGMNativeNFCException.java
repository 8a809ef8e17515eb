package com.telbetia.microsd.exceptions;

/**
 * Native NFC enabled exception.
 */
public class LGMNativeNFCException extends LGMException {

    private static final long serialVersionUID = 1L;

    /**
     * Parameterized constructor that accepts a message.
     *
     * @param msg a message as string object
     */
    public LGMNativeNFCException(String msg) {
        // Thrown by checkNFCStatus when the device's own NFC adapter reports enabled.
        super(msg);
    }
}
