package com.zenvitec.mazec.util;

/**
 * Receives the replies of the background recognition and conversion handler on the main thread.
 */
public interface MessageHandler {
    /**
     * @param reqTime the stroke action time the request was sent with
     */
    void handleMessage(int eventCode, long reqTime, Object param);
}
