package com.selrovel.protocol.android;

/**
 * Told the result of the device registration ("/reg/init").
 */
public interface DeviceListener {

    enum DeviceAuthResult {
        OK, SERVER_ERROR
    }

    /**
     * Called through ExtensionWrap, which logs an exception instead of rethrowing it.
     */
    void deviceAuthResult(DeviceAuthResult result);
}
