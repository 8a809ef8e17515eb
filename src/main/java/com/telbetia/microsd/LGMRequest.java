/*
 * Builds the byte frame sent to the card, either from fields or as a raw array kept unchanged.
 * getRequestData lays out a 45-byte header: byte 0 holds 45, bytes 1 to 23 the tag, byte 24 the
 * type, bytes 25 and 26 the two reset flags, bytes 27 to 42 a 16-byte random number, bytes 43 and
 * 44 the APDU length, then the APDU from byte 45. The raw constructor marks the request with
 * TEST_REQUEST and reads its random number back from byte 27.
 */
package com.telbetia.microsd;

import java.security.SecureRandom;

/**
 * LGMRequest for storing LGM requests.
 */
public class LGMRequest {

    public static final byte REQUEST_TYPE_FC = 0;
    public static final byte REQUEST_TYPE_ICC1 = 1;
    public static final byte REQUEST_TYPE_ICC2 = 2;

    public static final byte REQUEST_TYPE_FC_SYSTEM = 3;

    public static final byte REQUEST_HEADER_SIZE = 45;

    public static final byte[] REQUEST_LGM_TAG;

    /**
     * This is an outlier case, where the LGMRequest receives byte array only.
     */
    public static final byte TEST_REQUEST = (byte) 0xFF;

    private byte requestType;
    private boolean resetICC1;
    private boolean resetICC2;
    private byte[] randomNr;
    private byte[] request;
    private byte[] apdu;

    static {
        REQUEST_LGM_TAG = "LGM GSI interface v 1.1".getBytes();
    }

    public LGMRequest(byte requestType, byte[] apdu) {
        this.requestType = requestType;
        this.apdu = apdu;
        generateRandomNr();
    }

    public LGMRequest(byte requestType, boolean resetICC1, boolean resetICC2, byte[] apdu) {
        this.requestType = requestType;
        this.resetICC1 = resetICC1;
        this.resetICC2 = resetICC2;
        this.apdu = apdu;
        generateRandomNr();
    }

    /**
     * The array needs at least 43 bytes, otherwise the copy of bytes 27 to 42 throws.
     */
    public LGMRequest(byte[] request) {
        this.request = request;

        // Set test request
        this.requestType = LGMRequest.TEST_REQUEST;

        randomNr = new byte[16];
        System.arraycopy(request, 27, randomNr, 0, 16);
    }

    public LGMRequest(byte requestType, boolean resetICC1, boolean resetICC2, byte[] randomNr, byte[] apdu) {
        this.requestType = requestType;
        this.resetICC1 = resetICC1;
        this.resetICC2 = resetICC2;
        this.randomNr = randomNr;
        this.apdu = apdu;
    }

    private void generateRandomNr() {
        SecureRandom rand = new SecureRandom();
        randomNr = new byte[16];

        rand.nextBytes(randomNr);
    }

    public byte[] getRequestData() {

        // If only raw request is initialized return that
        if (requestType == TEST_REQUEST) {
            return this.request;

        // Otherwise construct one
        } else {
            // For a 5-byte APDU this allocates 51 bytes; the APDU fills bytes 45 to 49 and byte 50
            // stays zero.
            byte[] request = new byte[apdu.length + 22 + 24];

            // Header size byte followed by the 23 byte LGM tag
            request[0] = REQUEST_HEADER_SIZE;
            System.arraycopy(LGMRequest.REQUEST_LGM_TAG, 0, request, 1, 23);

            int position = 24;
            request[position++] = requestType;
            request[position++] = 0x0;
            // The flag byte is written as 0 and then overwritten with 1, so each reset flag always
            // occupies its slot.
            if (resetICC1) {
                request[position - 1] = 0x1;
            }
            request[position++] = 0x0;
            if (resetICC2) {
                request[position - 1] = 0x1;
            }

            System.arraycopy(randomNr, 0, request, position, 16);
            position += 16;

            // Only the first two bytes that integer2ba returns are used, so the length field holds
            // two bytes.
            byte[] lnb = LGMUtils.integer2ba(apdu.length);

            request[position++] = lnb[0];
            request[position] = lnb[1];

            System.arraycopy(apdu, 0, request, REQUEST_HEADER_SIZE, apdu.length);

            return request;
        }
    }

    public byte getRequestType() {
        return requestType;
    }

    public byte[] getApdu() {
        return apdu;
    }

    public byte[] getRandomNr() {
        return randomNr;
    }

    public String toString() {
        return LGMUtils.ba2hexstring(getRequestData());
    }
}
