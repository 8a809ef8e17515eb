package com.telbetia.microsd.constants;

/**
 * Application level constants.
 */
public abstract class LGMConstants {

    /**
     * Request file name.
     */
    public static final String FILE_NAME_REQUEST = "request.bin";

    /**
     * Keepalive file name.
     */
    public static final String FILE_NAME_KEEPALIV = "keepaliv.bin";

    /**
     * Count of response files.
     */
    public static final int RESPONSE_FILES_COUNT = 320;

    public static final boolean LOG_REQUEST = true;

    public static final boolean LOG_RESPONSE = true;

    /**
     * Not final. LGMAndroidPlatform's startup read test sets it, and its readFile reads it. It is
     * shared by every instance.
     */
    public static boolean IS_NATIVE_READ_SUCCESFULL = true;

}
