package com.telbetia.microsd;

/**
 * LGMNFCListener interface.
 */
public interface LGMNFCListener {
    /**
     * Called on the NFC handler thread when a reader enters (true) or leaves (false) the field.
     */
    public void onNFCDeviceInFieldEvent(boolean inField);
}
