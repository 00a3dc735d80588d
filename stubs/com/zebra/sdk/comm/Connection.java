// Stand-in for the Zebra printer SDK's Connection (the SDK is served by no registry): the members
// PrinterManager_NoLoUso calls.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
