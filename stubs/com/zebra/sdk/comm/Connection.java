// Stand-in for the printer SDK's Connection (no registry serves that SDK): only what PrintLabel calls.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
