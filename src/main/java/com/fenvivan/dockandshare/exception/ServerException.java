/*
 * IOException subtype carrying a message, so IOException handlers also catch it.
 */
package com.fenvivan.dockandshare.exception;

import java.io.IOException;

public class ServerException extends IOException {
    public ServerException(String message) {
        super (message);
    }
}
