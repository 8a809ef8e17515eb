/*
 * Writes a keepalive file on its own thread at a fixed interval until stopped. startService
 * launches a thread running run(); the volatile keepaliveStarted flag is both the start guard and
 * the loop condition, so stopService only clears it and the loop ends within about 100 ms. Each
 * write stores the header size byte followed by the LGM tag, then notifies the card's listener,
 * which is read once when the thread starts.
 */
package com.telbetia.microsd;

import com.telbetia.microsd.constants.LGMConstants;

/**
 * Keepalive Thread Class
 */
final class LGMKeepAliveThread implements Runnable {

    private static final LGMLogger LOG = new LGMLogger(LGMKeepAliveThread.class.getName());

    private LGMCard lgmCard;
    /**
     * Interval in milliseconds; run() adds 100 per sleep, so 4000 gives a write every 40 passes,
     * and any value up to 100 writes on every pass.
     */
    private int delay = 4000; // every 4000 millisecond, set keepalive event

    private volatile boolean keepaliveStarted;

    public LGMKeepAliveThread(LGMCard lgmCard) {
        this.lgmCard = lgmCard;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isKeepaliveStarted() {
        return keepaliveStarted;
    }

    public boolean startService() {
        if (!isKeepaliveStarted()) {
            keepaliveStarted = true;
            new Thread(this).start();

            return true;
        }

        return false;
    }

    public void stopService() {
        keepaliveStarted = false;
    }

    public void run() {
        int counter = 0;
        // Captured once per thread, so a listener changed later is only seen after a restart.
        LGMListener lgmListener = lgmCard.getLGMListener();

        while (keepaliveStarted) {
            counter += 100;

            if (counter >= delay) {
                try {
                    // The tag is 23 bytes, so this writes 24 bytes: the header size 45, then the
                    // tag.
                    byte[] data = new byte[LGMRequest.REQUEST_LGM_TAG.length + 1];
                    data[0] = LGMRequest.REQUEST_HEADER_SIZE;
                    System.arraycopy(LGMRequest.REQUEST_LGM_TAG, 0, data, 1, LGMRequest.REQUEST_LGM_TAG.length);

                    // Write the keepaliv.bin
                    LOG.info("MJU LOG keepalive path:keepaliv.bin");
                    lgmCard.getPlatform().writeFile(LGMConstants.FILE_NAME_KEEPALIV, data);

                    if (lgmListener != null) {
                        lgmListener.onKeepAlive();
                    }
                } catch (Exception ex) {
                    // Write failures are reported but never end the loop, so the next interval
                    // retries.
                    if (lgmListener != null) {
                        lgmListener.onInternalException("Cannot write into keepalive file", ex);
                    }
                }

                counter = 0;
            }

            lgmCard.getPlatform().sleepThread(100);
        }
    }
}
