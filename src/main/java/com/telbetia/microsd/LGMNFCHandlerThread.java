package com.telbetia.microsd;

import com.telbetia.microsd.exceptions.LGMException;

/**
 * Interrupt handler Class checking the ASM interrupt registry.
 * This helps to identify whether an NFC device (phone, reader)
 * is in the field.
 *
 * NOTE: This will only checks the interruption not
 * the actual field in front of the card.
 */
final class LGMNFCHandlerThread implements Runnable {

    private LGMCard lgmCard;
    private int delay = 2000; // every 2000 millisecond, check the ASM registers
    private volatile boolean antennaHandlerStarted;
    private volatile Thread poller;

    public LGMNFCHandlerThread(LGMCard lgmCard) {
        this.lgmCard = lgmCard;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isAntennaHandlerActive() {
        return antennaHandlerStarted;
    }

    public boolean startService() {
        if (!isAntennaHandlerActive()) {
            antennaHandlerStarted = true;
            poller = new Thread(this);
            poller.start();

            return true;
        }

        return false;
    }

    public void stopService() {
        antennaHandlerStarted = false;
    }

    public void run() {
        int counter = 0;
        // Starting at false means an empty field at start raises no event, while a device already
        // present raises true on the first check.
        boolean lastStatus = false;

        // A poller that a later start replaced ends, so a quick restart leaves one running.
        while (antennaHandlerStarted && poller == Thread.currentThread()) {
            // Each pass sleeps 10 ms, so a 2000 ms delay checks every 200 passes; other delays
            // round up to the next multiple of 10.
            counter += 10;

            if (counter >= delay) {
                try {
                    // While the antenna is off nothing is checked and lastStatus keeps its old
                    // value.
                    if (lgmCard.isAntennaEnabled()) {
                        boolean status = lgmCard.isNFCDeviceInField();

                        if (status != lastStatus && lgmCard.getNfcListener() != null) {
                            lgmCard.getNfcListener().onNFCDeviceInFieldEvent(status);
                            // lastStatus only moves when a listener gets the event, so a change
                            // seen with no listener is reported once one is set.
                            lastStatus = status;
                        }
                    }
                } catch (LGMException ex) {
                    // The listener is read fresh here, unlike the keepalive thread.
                    LGMListener lgmListener = lgmCard.getLGMListener();

                    if (lgmListener != null) {
                        lgmListener.onInternalException("Cannot check ASM registers", ex);
                    }
                }

                counter = 0;
            }

            lgmCard.getPlatform().sleepThread(10);
        }
    }
}
