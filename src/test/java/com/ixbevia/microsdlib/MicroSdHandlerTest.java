/*
 * Checks MicroSdHandler against the card that CardTestBase starts on ROOT before each test.
 * Starting the library must find the card and write its files into the app's directory. Opening a
 * channel must set the card type and keep the channel alive. Activation must send the ASM
 * registers and switch the antenna. Commands must reach the ICC that the card type selects. The
 * assertions read the card object's antenna, ICC type and registers to see what the library
 * actually sent.
 */
package com.ixbevia.microsdlib;

import static com.ixbevia.microsdlib.MicroSdHandler.CARD_TYPE.EMV;
import static com.ixbevia.microsdlib.MicroSdHandler.CARD_TYPE.TRANSIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.telbetia.microsd.CardTestBase;
import com.telbetia.microsd.LGMCard;
import com.telbetia.microsd.LGMConfigurationConstants;
import com.telbetia.microsd.LGMUtils;
import com.telbetia.microsd.platform.LGMAndroidPlatform;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MicroSdHandlerTest extends CardTestBase {

    /**
     * The app's directory on the card, where the library writes request.bin and the card looks for
     * requests.
     */
    private static File appDir() {
        return new File(ROOT, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void startFindsTheCardAndLaysOutTheAppDirectory() throws Exception {
        // getExternalSDPath must resolve to ROOT, the folder the card was laid out on.
        assertEquals(ROOT, LGMAndroidPlatform.getExternalSDPath());
        for (String name : new String[] {"request.bin", "keepaliv.bin", "testReadJ.bin"})
            assertTrue(name, new File(appDir(), name).isFile());
        // the read test wrote its pattern through the native library
        assertEquals(27, new File(appDir(), "testReadC.bin").length());
        // a file that is not on the card reads as null
        assertNull(new LGMAndroidPlatform(RuntimeEnvironment.getApplication()).readFile("nosuch.bin"));
    }

    @Test
    public void openChannelKeepsAliveAndOpeningAgainChangesTheCardType() throws Exception {
        // The file is deleted first, so the length check below can only pass once the library
        // writes it again after openChannel, at the 100 ms keep-alive delay.
        File keepalive = new File(appDir(), "keepaliv.bin");
        keepalive.delete();
        assertTrue(handler.openChannel(TRANSIT));
        assertTrue(LGMCard.getInstance().isChannelOpened());
        LGMCard.getInstance().setKeepAliveDelay(100);
        waitFor(() -> keepalive.length() == 24);

        // Opening while already open switches the card type. activateCard then turns the antenna
        // on with ICC type 1, where TRANSIT gives 0 in the activation test below.
        assertTrue(handler.openChannel(EMV));
        assertTrue(handler.activateCard());
        assertEquals(1, card.getIccType());

        handler.closeChannel();
        assertFalse(LGMCard.getInstance().isChannelOpened());
        // closeChannel also switches the card's antenna off.
        assertFalse(card.isAntennaOn());
    }

    @Test
    public void openChannelFailsWithoutCard() {
        // Without LGMSYS/request.bin, which card.start writes, openChannel must return false and
        // leave the channel closed.
        new File(ROOT, "LGMSYS/request.bin").delete();
        assertFalse(handler.openChannel(TRANSIT));
        assertFalse(LGMCard.getInstance().isChannelOpened());
    }

    @Test
    public void activateSendsAsmRegistersThenSwitchesTheAntenna() {
        assertTrue(handler.openChannel(TRANSIT));
        assertTrue(handler.activateCard());
        assertTrue(card.isAntennaOn());
        assertEquals(0, card.getIccType());
        // The card keeps the whole last ASM register APDU it received, so the default registers
        // are compared in full, header included.
        assertArrayEquals(LGMConfigurationConstants.ASM_REGISTERS, card.getAsmRegisters());

        assertTrue(handler.deactivateCard());
        assertFalse(card.isAntennaOn());
    }

    @Test
    public void slcConfigurationReplacesTheAsmRegisters() throws Throwable {
        // With slcConfiguration.txt at the card root, enableAntenna must send its ASM_REGISTER
        // line in place of the default registers. The file is deleted in finally, so later tests
        // see the default again.
        card.writeConfiguration("80140000041A2B3C4D");
        try {
            LGMCard lgmCard = LGMCard.getInstance();
            // The channel is opened on LGMCard directly, with a platform for this test's
            // application, without going through the handler or a card type.
            lgmCard.setPlatform(new LGMAndroidPlatform(RuntimeEnvironment.getApplication()));
            lgmCard.openChannel();
            assertTrue(lgmCard.enableAntenna((byte) 0));
            assertArrayEquals(LGMUtils.encodeHexString("80140000041A2B3C4D"), card.getAsmRegisters());
        } finally {
            new File(ROOT, "slcConfiguration.txt").delete();
        }
    }

    @Test
    public void withoutCardTypeNothingIsSent() {
        // No openChannel has set a card type here, so nothing reaches the card. Activation fails,
        // a hex transmit gives an empty string, and a byte transmit gives an empty array.
        assertFalse(handler.activateCard());
        assertEquals("", handler.transmit("00A4040008A000000000112201", true));
        assertEquals(0, handler.transmit(new byte[] {0x00}, false).length);
        assertFalse(handler.selectDesfireApplet());
    }

    @Test
    public void activateFailsWhileThePhonesNfcIsOn() {
        assertTrue(handler.openChannel(TRANSIT));
        // Robolectric gives each test a new application: the platform gets this test's one
        Application app = RuntimeEnvironment.getApplication();
        LGMCard.getInstance().setPlatform(new LGMAndroidPlatform(app));
        // Declaring the NFC feature and enabling the phone's adapter through Robolectric's shadows
        // must make activateCard refuse and leave the antenna off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        assertFalse(handler.activateCard());
        assertFalse(card.isAntennaOn());
    }

    @Test
    public void transmitGoesToTheIccOfTheCardType() {
        assertTrue(handler.openChannel(TRANSIT));
        // Under TRANSIT, this select of the DESFire applet succeeds with 9000. Lower-case hex text
        // is accepted.
        assertEquals("9000", handler.transmit("00a4040008a000000000112201", true));
        assertTrue(handler.openChannel(EMV));
        // the applet was selected on ICC1 only
        assertArrayEquals(new byte[] {0x69, (byte) 0x85}, handler.transmit(LGMUtils.encodeHexString("00030000016A"), false));
    }

    @Test
    public void desfireCommandsAreWrappedForTheSelectedApplet() {
        // A native DESFire command is wrapped as 00 03 00 00, then a length covering the command
        // and its data, then the command and the data. 6A alone gives length 01; 6A with 01 02
        // gives length 03.
        assertEquals("00030000016A", handler.prepareApduCmd((byte) 0x6A, ""));
        assertArrayEquals(LGMUtils.encodeHexString("00030000036A0102"), handler.prepareApduCmd((byte) 0x6A, new byte[] {1, 2}));
        assertTrue(handler.openChannel(TRANSIT));
        assertTrue(handler.selectDesfireApplet());
        // After the select, GetApplicationIDs returns the card's ids 010203 and 0A0B0C followed by
        // 91 00, as hex text.
        assertEquals("0102030A0B0C9100", handler.transmit(handler.prepareApduCmd((byte) 0x6A, ""), false));
    }
}
