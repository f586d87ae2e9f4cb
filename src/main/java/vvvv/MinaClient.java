/*
 * A one-shot Apache MINA TCP client that exchanges newline-delimited UTF-8 text lines with the
 * game server. connect blocks until it connects or hits the 10-second timeout. writeToServer
 * stores the observer and sends one line. messageReceived hands each reply to that observer on
 * MINA's I/O thread. closeSession closes the session and disposes the connector. In the shown
 * callers, each request uses a new client and closes it from the observer.
 */
package vvvv;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Observer;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 游戏服务器的 mina 长连接客户端：每条消息一行 UTF-8 文本
 */
public class MinaClient extends IoHandlerAdapter {

    /**
     * In milliseconds, so connecting gives up after 10 seconds.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    private final NioSocketConnector connector = new NioSocketConnector();
    private IoSession session;
    private Observer observer;

    public MinaClient() {
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
        // The text-line codec adds a line end to each written string and splits incoming bytes
        // into lines, so each reply line reaches messageReceived as a String.
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        connector.setHandler(this);
    }

    public boolean connect(String ip, int port) {
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
            future.awaitUninterruptibly();
            // A failed connection surfaces as a RuntimeException from getSession, which the catch
            // below turns into false.
            session = future.getSession();
            return true;
        } catch (RuntimeException e) {
            connector.dispose(false);
            return false;
        }
    }

    /**
     * 发送一条消息，服务器的回复交给 observer
     */
    public void writeToServer(String msg, Observer observer) {
        // The observer is stored before writing so that a fast reply still finds it. Only one is
        // kept, and a later write replaces it.
        this.observer = observer;
        session.write(msg);
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        if (observer != null) {
            // Observable is passed as null. Only the message is meaningful.
            observer.update(null, message);
        }
    }

    public void closeSession() {
        if (session != null) {
            session.closeNow();
        }
        // dispose(false) returns without waiting for the connector's threads to stop.
        connector.dispose(false);
    }
}
