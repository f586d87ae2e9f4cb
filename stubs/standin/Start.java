package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import mmmm.M;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tttt.Config;

import uskw.xns.us.ed1.R;

/**
 * The start command's host, a stand-in for the device: under Robolectric it runs the game server
 * stand-in on this machine, opens the manifest's launcher activity, logs in with the account and
 * password that the command is given (-Daccount, -Dpassword) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        server.addAccount("player01", "secret01", "玩家一號");
        Config.minaPort = server.start(0);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        AlertDialog dialog = login(screen, System.getProperty("account", ""), System.getProperty("password", ""));
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            M game = Robolectric.buildActivity(M.class, next).setup().get();
            System.out.println("Open: " + M.class.getName() + ", the game screen, loading " + shadowOf(webView(game)).getLastLoadedUrl());
        } else {
            System.out.println("Open: " + screen.getClass().getName() + ", the login screen");
        }
        server.stop();
    }

    /** Types the account and password into the login screen, taps its button and waits for the dialog that answers. */
    public static AlertDialog login(Activity loginScreen, String account, String password) {
        ((EditText) loginScreen.findViewById(R.id.account)).setText(account);
        ((EditText) loginScreen.findViewById(R.id.password)).setText(password);
        loginScreen.findViewById(R.id.login).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static WebView webView(M game) {
        return (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out");
    }
}
