/*
 * Runs K under Robolectric against a local GameServer bound to a free port, and drives each login
 * through Start.login, which types the credentials, taps the login button and waits for the dialog
 * that answers. A good login must show the server's welcome text. After that dialog is confirmed,
 * M must be started and the nickname and login type saved in the "BC" preferences. A wrong
 * password must leave no activity started. Malformed accounts must be refused locally, and an
 * unreachable or non-JSON server must give the connection-failure message.
 */
package mmmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import standin.Start;
import tttt.Config;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server with no accounts
     * or orders left over.
     */
    private final GameServer server = new GameServer();
    private K k;

    @Before
    public void setUp() throws Exception {
        // The nickname given here is what both the welcome text and the saved preference are
        // checked against.
        server.addAccount("player01", "secret01", "玩家一號");
        // Port 0 binds a free port, and the port actually bound is stored before K is built.
        Config.minaPort = server.start(0);
        k = Robolectric.buildActivity(K.class).setup().get();
    }

    @After
    public void tearDown() {
        // Disposing the acceptor frees the port even when a test fails.
        server.stop();
    }

    @Test
    public void goodLoginOpensTheGameScreenAndSavesTheNickname() {
        // GameServer builds its reply message as the welcome prefix followed by the account's
        // nickname.
        AlertDialog dialog = Start.login(k, "player01", "secret01");
        assertEquals("歡迎回來，玩家一號", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click posts work to the main looper, and idling runs it before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(k).getNextStartedActivity();
        assertEquals(M.class.getName(), next.getComponent().getClassName());
        SharedPreferences bc = k.getSharedPreferences("BC", K.MODE_PRIVATE);
        assertEquals("玩家一號", bc.getString("nickname", null));
        assertEquals("lr", bc.getString("loginType", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        // The account exists but the password differs, so GameServer replies with state "0" and
        // its wrong-password message.
        AlertDialog dialog = Start.login(k, "player01", "wrong");
        assertEquals("密碼錯誤", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(k).getNextStartedActivity());
    }

    @Test
    public void badAccountsAreRefusedBeforeConnecting() {
        // Because the server is stopped, getting validation messages instead of a connection
        // failure shows that these checks run before any connection.
        server.stop();
        // "abc" has 3 characters, and "player#01" contains '#'.
        assertEquals("賬號長度必須大於6位", shadowOf(Start.login(k, "abc", "secret01")).getMessage());
        assertEquals("賬號只能由數字、字母、'@'、'.'組成", shadowOf(Start.login(k, "player#01", "secret01")).getMessage());
    }

    @Test
    public void noServerOrAMalformedReplyShowsConnectionFailure() throws Exception {
        // The socket is closed as the block ends, leaving a port number with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.minaPort = closed.getLocalPort();
        }
        assertEquals("伺服器連接失敗，請稍後重試", shadowOf(Start.login(k, "player01", "secret01")).getMessage());
        try (ServerSocket bad = new ServerSocket(0)) {
            Config.minaPort = bad.getLocalPort();
            // The thread accepts one connection, reads the request line and answers with plain
            // text rather than JSON. It then blocks on read so the connection stays open, which
            // means the failure comes from the reply, not from a dropped socket.
            new Thread(() -> {
                try (Socket s = bad.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("Service Unavailable\n".getBytes());
                    s.getInputStream().read();
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals("伺服器連接失敗，請稍後重試", shadowOf(Start.login(k, "player01", "secret01")).getMessage());
        }
    }
}
