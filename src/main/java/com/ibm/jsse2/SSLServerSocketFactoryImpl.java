package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/*
 * An SSLServerSocketFactory is an SSL-enabled ServerSocket factory.
 */
final public class SSLServerSocketFactoryImpl
    extends SSLServerSocketFactory
{
    private static final int DEFAULT_BACKLOG = 50;



    // Configuration handed to created sockets
    private ConnectionState       config;


    /*
     * Constructor, used to initialize the default factory.
     */
    public SSLServerSocketFactoryImpl()
    {
        config = ConnectionState.getDefaultState();
    }

    /**
     * Constructor for a given configuration.
     */
    SSLServerSocketFactoryImpl(ConnectionState config)
    {
        this.config = config;
    }


    /*
     * Create an unbound server socket.
     */
    public ServerSocket createServerSocket() throws IOException
    {
        return new SslServerSocketImpl(config);
    }


    /*
     * Create a server socket bound to a port, with the default backlog.
     */
    public ServerSocket createServerSocket(int port) throws IOException
    {
        return new SslServerSocketImpl(port, DEFAULT_BACKLOG, config);
    }


    /*
     * Create a server socket bound to a port, with the given backlog.
     */
    public ServerSocket createServerSocket(
	    int port, int backlog) throws IOException
    {
        return new SslServerSocketImpl(
		port, backlog,
		config);
    }


    /*
     * Create a server socket bound to a port and the given local
     * InetAddress, with the given backlog.
     */
    public ServerSocket createServerSocket(
	    int port,
	    int backlog,
	    InetAddress localAddr) throws IOException
    {
        return new SslServerSocketImpl(port, backlog,
		localAddr,
		config);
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
     * by ServerSocket instances from this factory.
     */
    public String[] getSupportedCipherSuites()
    {
        CipherSuiteList.ensureLoaded();
        return CipherSuiteList.getDefault().getNames();
    }
}
