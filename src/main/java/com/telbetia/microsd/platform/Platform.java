package com.telbetia.microsd.platform;

import com.telbetia.microsd.LGMConfiguration;

/**
 * Interface of Platform.
 */
public interface Platform {

    /**
     * Read file from sd card.
     *
     * @param fileName name of the file to read
     * @return Data in bytearray from File
     * @throws Exception Exception
     */
    byte[] readFile(String fileName) throws Exception;

    /**
     * Write data to file.
     *
     * @param fileName name of the file to write
     * @param data data to write
     * @throws Exception Exception
     */
    void writeFile(String fileName, byte[] data) throws Exception;

    /**
     * Blocks the calling thread for the given number of milliseconds. The Android implementation
     * uses SystemClock.sleep, which does not throw on interrupt, so callers cannot end the wait
     * early.
     */
    void sleepThread(int milliseconds);

    /**
     * @return the fileSeparator
     */
    String getFileSeparator();

    /**
     * @return the osVersion
     */
    String getOsVersion();

    /**
     * @return LGMConfiguration
     */
    LGMConfiguration getConfiguration();

    /**
     * Check if native NFC enabled or not.
     *
     * @return true if NFC enabled
     */
    boolean isNativeNfcEnabled();

}
