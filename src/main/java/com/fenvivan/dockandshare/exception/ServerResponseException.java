/*
 * Checked exception whose message adds the response's error code and the device type name, with
 * the response's stored exception as its cause.
 */
package com.fenvivan.dockandshare.exception;

import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.playback.DeviceController;

public class ServerResponseException extends Exception {
    public ServerResponseException(String message, DeviceController device, ServerResponse response) {
        super(buildMessage(message, device, response), response.getErrorInfo().exception);
    }

    /**
     * Example: "Play failed" with error code 5 gives "Play failed with error code 5 on " plus the
     * device type name.
     */
    private static String buildMessage(String message, DeviceController device, ServerResponse response) {
        return message + " with error code " + response.getErrorInfo().errorCode + " on " + device.getDeviceTypeName();
    }
}
