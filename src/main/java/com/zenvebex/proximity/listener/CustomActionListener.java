package com.zenvebex.proximity.listener;

/**
 * Receives the content of "custom" advertising actions tapped by the user.
 *
 * @see com.zenvebex.proximity.ProximitySDK#addCustomActionListener(CustomActionListener)
 */
public interface CustomActionListener {

    /**
     * @param source the source of the tapped content, as sent by the server
     */
    void onCustomAction(String source);
}
