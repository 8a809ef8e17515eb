/*
 * Callbacks for card events; the keepalive and NFC polling threads report successful writes and
 * caught errors here.
 */
package com.telbetia.microsd;

/**
 * LGMListener interface.
*/
public interface LGMListener {
    public void onKeepAlive();
    public void onFileCached(String fileName);

    public void onLGMRequest(LGMRequest request);
    public void onLGMResponse(LGMResponse response);

    public void onInternalException(String msg, Throwable t);
}
