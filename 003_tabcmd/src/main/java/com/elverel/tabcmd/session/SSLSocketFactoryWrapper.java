/*
 * Wraps another SSL socket factory so that every socket it hands out gets the stored
 * SSLParameters, SNI server names included. Each createSocket overload asks the wrapped factory
 * for the socket and then passes it through configure. The cipher suite queries go to the wrapped
 * factory unchanged.
 */
package com.elverel.tabcmd.session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that applies the given SSL parameters, SNI server names included, to every socket
 * the wrapped factory makes.
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory
{
    private final SSLSocketFactory m_factory;
    /**
     * The same SSLParameters object is set on every socket this factory returns.
     */
    private final SSLParameters m_sslParameters;

    public SSLSocketFactoryWrapper(SSLSocketFactory factory, SSLParameters sslParameters)
    {
        m_factory = factory;
        m_sslParameters = sslParameters;
    }

    private Socket configure(Socket socket)
    {
        // Only SSLSocket instances take SSL parameters; any other socket is returned unchanged.
        if (socket instanceof SSLSocket)
        {
            ((SSLSocket) socket).setSSLParameters(m_sslParameters);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return m_factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return m_factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // The unconnected socket gets its parameters before the caller connects it, so they are in
        // place for the later handshake.
        return configure(m_factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers SSL over an existing socket. The parameters are set before the layered socket is
        // returned, so they apply when its handshake runs.
        return configure(m_factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return configure(m_factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return configure(m_factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return configure(m_factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return configure(m_factory.createSocket(address, port, localAddress, localPort));
    }
}
