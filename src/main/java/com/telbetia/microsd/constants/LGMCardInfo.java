package com.telbetia.microsd.constants;

/**
 * Card information requests (request type 0).
 */
public abstract class LGMCardInfo {

    /**
     * Get CID register (INS 16): the 16-byte CID register and 90 00.
     */
    public static final byte[] CID_REGISTER = {(byte) 0x80, 0x16, 0x00, 0x00, 0x10};
}
