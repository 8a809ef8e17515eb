/*
 * Base for the library tests. Before each test it turns logging off, starts a card on ROOT with
 * CID and two application IDs, and gets the handler for the current application. After each test
 * it closes the channel, sets the transmit idle limit again, removes both listeners from the
 * LGMCard singleton and stops the card. waitFor lets tests poll for work done on the library's
 * background threads.
 */
package com.telbetia.microsd;

import static org.junit.Assert.assertTrue;

import com.ixbevia.microsdlib.MicroSdHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.MicroSdCardStandIn;

/**
 * Starts the card stand-in on the card root and gets the handler as an app does; afterwards closes
 * the channel and stops the stand-in, since the library's singletons outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CardTestBase {

    /**
     * SECONDARY_STORAGE must name a writable folder; when it is unset, new File(null) throws
     * NullPointerException while the class initializes.
     */
    protected static final File ROOT = new File(System.getenv("SECONDARY_STORAGE"));
    protected static final byte[] CID = LGMUtils.encodeHexString("0353444C474D5345120000ABCD018C57");

    protected MicroSdCardStandIn card;
    protected MicroSdHandler handler;

    @Before
    public void startCard() throws Exception {
        LGMLogger.LOGGING_ENABLED = false;
        card = new MicroSdCardStandIn(ROOT, CID, new byte[] {0x01, 0x02, 0x03}, new byte[] {0x0A, 0x0B, 0x0C});
        card.start();
        handler = MicroSdHandler.getMicroSDHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCard() throws Exception {
        handler.closeChannel();
        LGMCard lgmCard = LGMCard.getInstance();
        // Tests such as aSilentCardTimesOut lower the limit to 300 on the singleton, so it is set
        // to 9000 again here.
        lgmCard.setMaxTransmitIdle(9000);
        lgmCard.setLGMListener(null);
        lgmCard.setNFCListener(null);
        card.stop();
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 seconds), then asserts once more, so a condition
     * that is never met fails the test.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
