/*
 * Adapts the platform's default SSLSocketFactory to the Commons HttpClient secure socket factory
 * interface, so that HTTPS requests get TLS sockets. Three overloads pass their arguments straight
 * through. The overload that takes HttpConnectionParams builds an unconnected socket, binds it to
 * the local address, then connects within the configured timeout.
 */
package oooo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https 的 socket 工厂，由 Q 注册
 */
public class HttpsSocketFactory implements SecureProtocolSocketFactory {

    /**
     * The default factory is fetched once per instance and shared by all four overloads.
     */
    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException {
        Socket socket = factory.createSocket();
        // A socket must be bound before it connects. A null localAddress with port 0 binds to the
        // wildcard address and an ephemeral port.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        // In Socket.connect a timeout of 0 means waiting without limit.
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket in TLS. When autoClose is true, closing the TLS socket
        // also closes the underlying one.
        return factory.createSocket(socket, host, port, autoClose);
    }
}
