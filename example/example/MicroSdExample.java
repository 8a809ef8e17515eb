/*
 * Walks through an app's use of MicroSdHandler against a card served from the folder named by the
 * SECONDARY_STORAGE environment variable, printing each result. It opens a channel for the TRANSIT
 * card type, switches the antenna on, puts a reader in the field and reads it back, and switches
 * the antenna off. It then selects the DESFire applet, lists its application IDs and reads the CID
 * register. The card is started before the handler is got, as CardTestBase does, and the channel
 * is closed before the card stops.
 */
package example;

import com.ixbevia.microsdlib.MicroSdHandler;
import com.telbetia.microsd.LGMCard;
import com.telbetia.microsd.LGMLogger;
import com.telbetia.microsd.LGMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.MicroSdCardStandIn;

/**
 * What an app does with the library, against the card stand-in: run with
 * mvn -B test -Dtest=MicroSdExample
 */
@RunWith(RobolectricTestRunner.class)
public class MicroSdExample {

    @Test
    public void run() throws Exception {
        MicroSdCardStandIn card = new MicroSdCardStandIn(new File(System.getenv("SECONDARY_STORAGE")),
                LGMUtils.encodeHexString("0353444C474D5345120000ABCD018C57"),
                new byte[] {0x01, 0x02, 0x03}, new byte[] {0x0A, 0x0B, 0x0C});
        card.start();
        LGMLogger.LOGGING_ENABLED = false;

        MicroSdHandler handler = MicroSdHandler.getMicroSDHandler(RuntimeEnvironment.getApplication());
        System.out.println("openChannel(TRANSIT): " + handler.openChannel(MicroSdHandler.CARD_TYPE.TRANSIT));
        System.out.println("activateCard(): " + handler.activateCard());
        // The card reports a reader only while its antenna is on, which activateCard switched, so
        // the next line prints true.
        card.setReaderInField(true);
        System.out.println("reader in the field: " + LGMCard.getInstance().isNFCDeviceInField());
        System.out.println("deactivateCard(): " + handler.deactivateCard());
        System.out.println("selectDesfireApplet(): " + handler.selectDesfireApplet());
        // prepareApduCmd wraps command 6A with no data as 00030000016A; the card answers with its
        // ids 010203 and 0A0B0C and then 91 00.
        System.out.println("GetApplicationIDs: " + handler.transmit(handler.prepareApduCmd((byte) 0x6A, ""), false));
        System.out.println("CID: " + LGMCard.getInstance().getCIDregister().getCID());
        handler.closeChannel();
        // Prints false, since closeChannel leaves the LGMCard singleton closed.
        System.out.println("channel open after closeChannel(): " + LGMCard.getInstance().isChannelOpened());
        card.stop();
    }
}
