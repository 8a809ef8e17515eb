/*
 * Holds fixed command APDUs for the card's own functions, each laid out as CLA 80, INS, P1, P2 and
 * then either a data length with data or an expected reply length. The tests send these APDUs and
 * compare what the card received with ASM_REGISTERS.
 */
package com.telbetia.microsd;

/**
 * Command APDUs of the card's own functions (request type 0). All use class 0x80.
 */
public final class LGMConfigurationConstants {

    private LGMConfigurationConstants() {
    }

    /**
     * Set switch (INS 10) with P1 00: antenna off.
     */
    public static final byte[] APDU_SET_SWITCH_DISABLE_ANTENNA = {(byte) 0x80, 0x10, 0x00, 0x00};

    /**
     * Set switch (INS 10) with P1 01: antenna on. Byte 5, the only data byte, is the ICC type.
     */
    public static final byte[] APDU_SET_SWITCH_ENABLE_ANTENNA = {(byte) 0x80, 0x10, 0x01, 0x00, 0x01, 0x00};

    /**
     * Get switch (INS 12): 5 bytes and 90 00; byte 4 is 01 while a reader is in the field.
     */
    public static final byte[] APDU_GET_SWITCH_ANTENNA = {(byte) 0x80, 0x12, 0x00, 0x00, 0x05};

    /**
     * Set ASM registers (INS 14) with four register bytes.
     */
    public static final byte[] ASM_REGISTERS = {(byte) 0x80, 0x14, 0x00, 0x00, 0x04, 0x01, 0x00, 0x00, 0x00};
}
