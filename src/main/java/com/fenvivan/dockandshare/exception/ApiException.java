/*
 * Checked exception that carries only a message string.
 */
package com.fenvivan.dockandshare.exception;

public class ApiException extends Exception {
    public ApiException(String message) { super(message); }
}
