/*
 * Tests LGMCard and its data classes against the card. The areas covered are the CID register
 * reply and its parsing, and the NFC listener fed by a handler thread that polls the switch. They
 * also cover listener callbacks around a transmit, the logger, busy and timed-out transmits, and
 * the byte layouts of LGMRequest and LGMResponse. Most tests open a channel through the handler
 * and then work on the LGMCard singleton, relying on CardTestBase to undo listeners and the idle
 * limit afterwards.
 */
package com.telbetia.microsd;

import static com.ixbevia.microsdlib.MicroSdHandler.CARD_TYPE.TRANSIT;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telbetia.microsd.constants.LGMCardInfo;
import com.telbetia.microsd.exceptions.LGMException;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import standin.MicroSdCardStandIn;

public class LGMCardTest extends CardTestBase {

    /** Records the callbacks by name, and the responses. */
    private static final class Recorder implements LGMListener {
        /**
         * Copy-on-write lists, since the library calls the recorder from its own threads while the
         * test reads the lists.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<LGMResponse> responses = new CopyOnWriteArrayList<>();

        public void onKeepAlive() { calls.add("onKeepAlive"); }
        public void onFileCached(String fileName) { calls.add("onFileCached"); }
        public void onLGMRequest(LGMRequest request) { calls.add("onLGMRequest"); }
        public void onLGMResponse(LGMResponse response) { calls.add("onLGMResponse"); responses.add(response); }
        public void onInternalException(String msg, Throwable t) { calls.add("onInternalException"); }
    }

    /**
     * A request of type REQUEST_TYPE_FC carrying APDU_GET_SWITCH_ANTENNA, which the card answers
     * with five bytes and 90 00.
     */
    private static LGMRequest getSwitch() {
        return new LGMRequest(LGMRequest.REQUEST_TYPE_FC, LGMConfigurationConstants.APDU_GET_SWITCH_ANTENNA);
    }

    @Test
    public void cardInformationGivesTheCidRegister() throws Exception {
        assertTrue(handler.openChannel(TRANSIT));
        LGMCard lgmCard = LGMCard.getInstance();
        byte[] reply = lgmCard.getCardInfo(LGMCardInfo.CID_REGISTER);
        // The reply is the 16 register bytes followed by 90 00, so only the first 16 bytes are
        // compared.
        assertArrayEquals(CID, Arrays.copyOf(reply, 16));

        LGMCIDRegister cid = lgmCard.getCIDregister();
        assertEquals(0x03, cid.getManufacturerID());
        assertArrayEquals("SD".getBytes(), cid.getOemID());
        assertEquals("LGMSE, 1.2, 43981, 12.2024", cid.getCID());
        assertTrue(cid.isValidCRC());
    }

    @Test
    public void cidRegisterRefusesShortRepliesAndWrongCrcs() throws Exception {
        byte[] corrupted = CID.clone();
        // Flipping the low bit of one byte must make isValidCRC return false.
        corrupted[12] ^= 1;
        assertFalse(new LGMCIDRegister(corrupted).isValidCRC());

        card.stop();
        // A card that reports only 8 CID bytes: getCIDregister must throw LGMException.
        card = new MicroSdCardStandIn(ROOT, Arrays.copyOf(CID, 8));
        card.start();
        assertTrue(handler.openChannel(TRANSIT));
        assertThrows(LGMException.class, () -> LGMCard.getInstance().getCIDregister());
    }

    @Test
    public void nfcListenerHearsAReaderEnterAndLeaveTheField() throws Exception {
        BlockingQueue<Boolean> events = new LinkedBlockingQueue<>();
        LGMCard lgmCard = LGMCard.getInstance();
        lgmCard.setNFCListener(events::add);
        assertTrue(handler.openChannel(TRANSIT));
        // A 50 ms poll lets the handler thread see the reader well within the 5-second waits
        // below.
        lgmCard.setNFCHandlerDelay(50);
        assertTrue(handler.activateCard());
        // The card reports a reader only while its antenna is on; the antenna is on but no reader
        // is present yet, so the result is false.
        assertFalse(lgmCard.isNFCDeviceInField());

        card.setReaderInField(true);
        assertTrue(lgmCard.isNFCDeviceInField());
        // The queue receives each listener argument: TRUE on entering the field, FALSE on leaving
        // it. poll waits up to 5 seconds and gives null on timeout.
        assertEquals(Boolean.TRUE, events.poll(5, SECONDS));
        card.setReaderInField(false);
        assertEquals(Boolean.FALSE, events.poll(5, SECONDS));

        // a handler stopped and at once started again polls once, so a reader is reported once
        lgmCard.setNFCHandlerDelay(Integer.MAX_VALUE);
        LGMNFCHandlerThread nfcHandler = new LGMNFCHandlerThread(lgmCard);
        nfcHandler.setDelay(50);
        card.setReaderInField(true);
        nfcHandler.startService();
        nfcHandler.stopService();
        nfcHandler.startService();
        assertEquals(Boolean.TRUE, events.poll(5, SECONDS));
        // A second TRUE within one second would mean the reader was reported twice.
        assertNull(events.poll(1, SECONDS));
        nfcHandler.stopService();
    }

    @Test
    public void listenerHearsRequestsResponsesAndKeepalives() throws Exception {
        Recorder recorder = new Recorder();
        LGMCard lgmCard = LGMCard.getInstance();
        lgmCard.setLGMListener(recorder);
        assertTrue(handler.openChannel(TRANSIT));
        lgmCard.setKeepAliveDelay(100);
        waitFor(() -> recorder.calls.contains("onKeepAlive"));
        // the response files now hold the reply to the opening request
        lgmCard.transmit(getSwitch());
        // containsAll ignores order and counts, so this only checks that each callback happened at
        // least once since the listener was set.
        assertTrue(recorder.calls.containsAll(Arrays.asList("onLGMRequest", "onLGMResponse", "onFileCached")));
    }

    @Test
    public void loggerKeepsLinesUntilEmptied() {
        LGMLogger.LOGGING_ENABLED = true;
        try {
            assertTrue(handler.openChannel(TRANSIT));
            // With logging on, openChannel must have added a line made of a number, (INFO) and the
            // channel message. The (?s) flag lets .* cross line breaks.
            assertTrue(LGMLogger.LOG, LGMLogger.LOG.matches("(?s)\\d+ \\(INFO\\).*Initializing LGM Channel.*"));
            LGMLogger.emptyLOG();
            LGMLogger.LOGGING_ENABLED = false;
            handler.closeChannel();
            // emptyLOG cleared the text, and with logging off closeChannel adds nothing, so LOG
            // stays empty.
            assertEquals("", LGMLogger.LOG);
        } finally {
            // LOGGING_ENABLED is static, so it is reset in finally for the tests that follow.
            LGMLogger.LOGGING_ENABLED = false;
        }
    }

    @Test
    public void transmitSkipsBusyRepliesAndRepliesToOtherRequests() throws Exception {
        assertTrue(handler.openChannel(TRANSIT));
        Recorder recorder = new Recorder();
        LGMCard lgmCard = LGMCard.getInstance();
        lgmCard.setLGMListener(recorder);
        card.setBusy(300);
        LGMRequest request = getSwitch();
        // transmit must wait past the 64 00 busy reply and return the final reply.
        LGMResponse response = lgmCard.transmit(request);

        // -28672 is 0x9000 read as a signed short.
        assertEquals(-28672, response.getSW());
        // The busy reply reached the listener, and it carries this request's random number, so it
        // belongs to this transmit.
        assertTrue(recorder.responses.stream().anyMatch(r -> r.getSW() == 0x6400
                && Arrays.equals(r.getRandomNr(), request.getRandomNr())));
    }

    @Test
    public void aSilentCardTimesOut() throws Throwable {
        assertTrue(handler.openChannel(TRANSIT));
        handler.closeChannel();
        card.stop();
        Recorder recorder = new Recorder();
        LGMCard lgmCard = LGMCard.getInstance();
        lgmCard.setLGMListener(recorder);
        // With the channel closed and the card stopped, no one answers, and transmit gives up
        // after 300 ms instead of 9000.
        lgmCard.setMaxTransmitIdle(300);

        assertThrows(LGMException.class, () -> lgmCard.transmit(getSwitch()));
        assertThrows(LGMException.class, lgmCard::openChannel);
        // The timeout is also reported to the listener through onInternalException.
        assertTrue(recorder.calls.contains("onInternalException"));
    }

    @Test
    public void requestBytesFollowTheLayout() {
        byte[] random = new byte[16];
        for (int i = 0; i < 16; i++)
            random[i] = (byte) (i + 1);
        byte[] data = new LGMRequest((byte) 2, true, false, random, new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x10})
                .getRequestData();
        // The layout traced byte by byte: byte 0 is the header size 45, and bytes 1 to 23 are the
        // interface tag. Bytes 24 to 26 are the type and the two flags as 0 or 1, and bytes 27 to
        // 42 the random number. Bytes 43 and 44 are the APDU length 00 05, and the APDU follows
        // from byte 45.
        assertEquals(45, data[0]);
        assertEquals("LGM GSI interface v 1.1", new String(data, 1, 23));
        assertArrayEquals(new byte[] {2, 1, 0}, Arrays.copyOfRange(data, 24, 27));
        assertArrayEquals(random, Arrays.copyOfRange(data, 27, 43));
        assertArrayEquals(new byte[] {0x00, 0x05, 0x00, (byte) 0xB0, 0x00, 0x00, 0x10}, Arrays.copyOfRange(data, 43, 50));

        // Parsing the bytes back must recover the same random number and give identical request
        // data.
        LGMRequest raw = new LGMRequest(data);
        assertArrayEquals(random, raw.getRandomNr());
        assertArrayEquals(data, raw.getRequestData());
    }

    @Test
    public void responsesAreParsedAndMalformedOnesRefused() throws Exception {
        // A response: byte 0 is the header size 20 and byte 1 the type. Bytes 2 to 17 are the
        // random number, and bytes 18 and 19 the APDU length (here 00 04). The APDU follows from
        // byte 20.
        byte[] data = new byte[24];
        data[0] = 20;
        data[1] = (byte) 0x81;
        data[2] = 0x42;
        data[19] = 4;
        System.arraycopy(new byte[] {0x01, 0x02, (byte) 0x90, 0x00}, 0, data, 20, 4);
        LGMResponse response = new LGMResponse(data);
        assertEquals((byte) 0x81, response.getResponseType());
        assertEquals(0x42, response.getRandomNr()[0]);
        assertArrayEquals(new byte[] {0x01, 0x02, (byte) 0x90, 0x00}, response.getApdu());
        // SW is the last two APDU bytes, 90 00, as a signed short.
        assertEquals(-28672, response.getSW());

        // Length is checked before header size: a zeroed 21-byte array has header size 0, yet it
        // still fails on length. A length field of 5 with only 4 bytes following fails the same
        // way.
        assertEquals("Wrong response length!", assertThrows(LGMException.class, () -> new LGMResponse(new byte[21])).getMessage());
        data[19] = 5;
        assertEquals("Wrong response length!", assertThrows(LGMException.class, () -> new LGMResponse(data)).getMessage());
        data[19] = 4;
        data[0] = 19;
        // With a correct length, a header size of 19 is refused on its own.
        assertEquals("Wrong header size!", assertThrows(LGMException.class, () -> new LGMResponse(data)).getMessage());
    }
}
