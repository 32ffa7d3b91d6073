// Stand-in for the printer SDK's ConnectionException (no registry serves that SDK).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
