package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/*
 * An SSLSocketFactory is an SSL-enabled Socket factory.
 */
final public class SSLSocketFactoryImpl extends SSLSocketFactory
{
    static private ConnectionState	defaultConfig;

    // per-instance configuration
    private ConnectionState         config;


    /*
     * Constructor, used to initialize the default factory.
     */
    public SSLSocketFactoryImpl()
    {
        config = ConnectionState.getDefaultState();
    }

    /**
     * Constructor for a given configuration.
     */
    SSLSocketFactoryImpl(ConnectionState config)
    {
        this.config = config;
    }


    /*
     * Create an unconnected socket.
     */
    public Socket createSocket()
    {
        return new SSLSocketImpl(config);
    }


    /*
     * Create a socket connected to the given host and port.
     */
    public Socket createSocket(String peerHost, int peerPort)
	    throws IOException, UnknownHostException
    {
        return new SSLSocketImpl(config, peerHost, peerPort);
    }


    /*
     * Create an SSL connection layered over an existing socket
     * to the given host and port.
     */
    public Socket createSocket(
	    Socket sock,
	    String host,
	    int port,
	    boolean autoclose) throws IOException
    {
        return new SSLSocketImpl(config, sock, host, port, autoclose);
    }

    /*
     * Create a socket connected to the given address and port.
     */
    public Socket createSocket(
	    InetAddress addr,
	    int peerPort) throws IOException
    {
        return new SSLSocketImpl(config, addr, peerPort);
    }


    /*
     * Create a socket connected to the given host and port,
     * bound to the given local address and port.
     */
    public Socket createSocket(
            String host,
            int port,
            InetAddress clientAddr,
            int clientPort)
        throws IOException
    {
        return new SSLSocketImpl(config, host, port, clientAddr, clientPort);
    }


    /*
     * Create a socket connected to the given address and port,
     * bound to the given local address and port.
     */
    public Socket createSocket(
            InetAddress host,
            int port,
            InetAddress clientAddr,
            int clientPort)
        throws IOException
    {
        return new SSLSocketImpl(config, host, port, clientAddr, clientPort);
    }

    /*
     * Return the list of all cipher suites that are enabled by
     * default.
     */
    public String[] getDefaultCipherSuites()
    {
        CipherSuiteList.ensureLoaded();
        return CipherSuiteList.getAlternate().getNames();
    }


    /*
     * Return the names of the cipher suites which could be used
     * by SSLSocket instances from this factory.
     */
    public String[] getSupportedCipherSuites()
    {
        CipherSuiteList.ensureLoaded();
        return CipherSuiteList.getDefault().getNames();
    }
}
