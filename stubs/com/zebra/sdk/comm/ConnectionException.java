// Stand-in for the Zebra printer SDK's ConnectionException (the SDK is served by no registry).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
