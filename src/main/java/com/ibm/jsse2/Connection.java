/*
 * Lets the handshake streams and the application streams drive either connection kind through one
 * interface. Outgoing records reach the wire through writeRecord: HandshakeOutputStream holds
 * getLock around that call, while AppOutputStream calls it without that lock. Error paths go
 * through ensureOpen, handleException and the fatalError forms. The getter and setter pairs keep
 * values from the last handshake for the next one.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The connection a handshake and the record streams run on: the SSL
 * engine or the SSL socket. It reads and writes records, sends alerts
 * and keeps the values a renegotiation needs from the last handshake.
 */
interface Connection
{
    /**
     * Protects the record being written and the write state.
     */
    Object getLock();

    /**
     * MACs, encrypts and sends one record.
     */
    void writeRecord(OutgoingRecord record) throws IOException;

    /**
     * Whether application data is sent split into a one-byte record
     * and the rest.
     */
    boolean shouldSplitAppData();

    /**
     * Reads records into the given record until it holds application data
     * or the connection closes.
     */
    void processRecord(InputRecord record) throws IOException;

    /**
     * The application data stream; its record carries the handshake digests.
     */
    SslInputStream getReader();

    /**
     * Whether the connection is closed; throws the error that closed it.
     */
    boolean checkError() throws IOException;

    /**
     * Throws if no more data can be sent.
     */
    void ensureOpen() throws IOException;

    boolean isClosed();

    /**
     * AppOutputStream.close delegates here, so closing the application stream closes the whole
     * connection.
     */
    void close() throws IOException;

    /**
     * Handles an exception raised while reading or writing.
     */
    void handleException(Exception e) throws IOException;

    void sendWarning(byte alert) throws IOException;

    /**
     * The three fatalError forms take a message, a cause, or both, together with an alert code
     * from the set that BaseSocket.alertName names.
     */
    void fatalError(byte alert, String message) throws IOException;

    void fatalError(byte alert, Throwable cause) throws IOException;

    void fatalError(byte alert, String message, Throwable cause) throws IOException;

    /**
     * Switches writing to the negotiated cipher and MAC.
     */
    void activateWriteState() throws IOException;

    /**
     * Record streams such as InputRecord and OutgoingRecord carry their own version, set
     * separately through their setters.
     */
    void setProtocolVersion(ProtocolVersion version);

    String getHostName();

    int getPort();

    String getPeerAddress();

    /**
     * Id of the session of the last handshake.
     */
    ByteArrayValue getLastSessionId();

    /**
     * Whether the peer supports secure renegotiation.
     */
    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean flag);

    /**
     * Digest of the peer's certificate in the last handshake.
     */
    byte[] getPeerCertDigest();

    void setPeerCertDigest(byte[] hash);

    /**
     * The client's verify data of the last handshake.
     */
    byte[] getClientVerifyData();

    void setClientVerifyData(byte[] data);

    /**
     * The server's verify data of the last handshake.
     */
    byte[] getServerVerifyData();

    void setServerVerifyData(byte[] data);
}
