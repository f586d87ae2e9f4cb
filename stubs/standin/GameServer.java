package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server (a game's server is not rebuilt here): a plain server on this
 * machine that speaks the protocol of vvvv.MinaClient, one JSON message a line in UTF-8, and answers
 * "login" from its accounts and "giveGoods" once for each purchase token.
 */
public class GameServer extends IoHandlerAdapter {

    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    /** name -> {password, nickname} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Set<String> deliveredTokens = ConcurrentHashMap.newKeySet();
    /** every order that giveGoods received, decoded */
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();

    public void addAccount(String name, String password, String nickname) {
        accounts.put(name, new String[]{password, nickname});
    }

    /** Listens on localhost at the port (0: a free one) and returns that port. */
    public int start(int port) throws IOException {
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress("localhost", port));
        return acceptor.getLocalAddress().getPort();
    }

    public void stop() {
        acceptor.dispose(true);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws JSONException {
        JSONObject request = new JSONObject(message.toString());
        JSONObject reply = new JSONObject();
        if ("login".equals(request.optString("type"))) {
            String[] account = accounts.get(request.optString("name"));
            boolean ok = account != null && account[0].equals(request.optString("password"));
            reply.put("state", ok ? "1" : "0");
            if (ok) {
                reply.put("nickname", account[1]);
            }
            reply.put("msg", ok ? "歡迎回來，" + account[1] : account == null ? "賬號不存在" : "密碼錯誤");
        } else if ("giveGoods".equals(request.optString("type"))) {
            // d: the order's JSON reversed, URL-safe Base64, reversed again
            String d = new StringBuilder(request.getString("d")).reverse().toString().replaceAll("\\s", "");
            String json = new StringBuilder(new String(Base64.getUrlDecoder().decode(d), StandardCharsets.UTF_8)).reverse().toString();
            JSONObject order = new JSONObject(json);
            orders.add(order);
            reply.put("state", deliveredTokens.add(order.getString("purchaseToken")) ? 1 : 0);
        } else {
            reply.put("state", 0);
            reply.put("msg", "unknown type");
        }
        session.write(reply.toString());
    }
}
