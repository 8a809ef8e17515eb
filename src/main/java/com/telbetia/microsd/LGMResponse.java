/*
 * Parses a card reply laid out as byte 0 header size 20, byte 1 response type, bytes 2 to 17 the
 * random number, bytes 18 and 19 the APDU length, then the APDU. The constructor checks the
 * lengths before reading any field, throwing LGMException on a short frame or a wrong header byte.
 * Each response type is its request type with the top bit set.
 */
package com.telbetia.microsd;

import com.telbetia.microsd.exceptions.LGMException;

/**
 * LGMResponse for storing LGM responses.
 */
public final class LGMResponse {

    private static final LGMLogger LOG = new LGMLogger(LGMResponse.class.getName());

    public static final byte RESPONSE_TYPE_FC = (byte) 0x80;
    public static final byte RESPONSE_TYPE_ICC1 = (byte) 0x81;
    public static final byte RESPONSE_TYPE_ICC2 = (byte) 0x82;

    public static final byte RESPONSE_TYPE_FC_SYSTEM = (byte) 0x83;

    private byte[] responseData;

    private  byte responseType;
    private byte[] randomNr;
    private byte[] apdu;

    public LGMResponse(byte[] responseData) throws LGMException {
        this.responseData = responseData;

        // Check response length (APDU length is not known)
        if (responseData.length < 22) {
            LOG.severe("Wrong response length! (" + responseData.length + " < " + 22 + "))");
            // 22 bytes is the header plus a 2-byte status word, the smallest frame accepted.
            throw new LGMException("Wrong response length!");
        }

        // Check APDU length
        int size = (int) LGMUtils.ba2integer(responseData, 18, 2);
        // A 2-byte APDU needs 22 bytes; extra trailing bytes pass this check and are ignored.
        if (responseData.length < (size + 20)) {
            LOG.severe("Wrong response length! (" + responseData.length + " < " + (size + 20) + ")");
            throw new LGMException("Wrong response length!");
        }

        // Parse response
        if (responseData[0] != 20) {
            throw new LGMException("Wrong header size!");
        }

        responseType = responseData[1];

        randomNr = new byte[16];
        System.arraycopy(responseData, 2, randomNr, 0, 16);

        apdu = new byte[size];
        System.arraycopy(responseData, 20, apdu, 0, size);
    }

    public byte[] getRandomNr() {
        return randomNr;
    }

    public byte getResponseType() {
        return responseType;
    }

    public byte[] getApdu() {
        return apdu;
    }

    public short getSW() {
        // Reads the status word from the APDU's last two bytes.
        return (short) LGMUtils.ba2integer(apdu, (apdu.length - 2), 2);
    }

    public String toString() {
        // Prints only the header and APDU, leaving out any trailing bytes the frame carried.
        return LGMUtils.ba2hexstring(responseData, true, 0, 20 + apdu.length);
    }
}
