/*
 * Opens M under Robolectric with a nickname already saved and a GameServer on a free port. It then
 * calls the JsBridge that M registers on its WebView, the way page script would. The tests check
 * the loaded URL and the reply to test, the pay dialog shown without Play services, going back to
 * K, and the rating dialog's later and review paths. They also call GoogleBilling's listener
 * methods directly to check that purchases are sent to the server once per token and that a failed
 * delivery reports failure.
 */
package mmmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.net.ServerSocket;
import java.util.Collections;

import oooo.GoogleBilling;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;
import standin.Start;
import tttt.Config;
import uskw.xns.us.ed1.R;

@RunWith(RobolectricTestRunner.class)
public class MTest {

    /**
     * A shared OK result that is passed to every billing callback the tests invoke.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    private final GameServer server = new GameServer();
    private ActivityController<M> controller;
    private M m;
    private ShadowWebView webView;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        Config.minaPort = server.start(0);
        // The nickname must be stored before setup() so that the URL M loads can carry it.
        RuntimeEnvironment.getApplication().getSharedPreferences("BC", M.MODE_PRIVATE).edit().putString("nickname", "玩家一號").commit();
        controller = Robolectric.buildActivity(M.class, new Intent(RuntimeEnvironment.getApplication(), M.class)).setup();
        m = controller.get();
        // Start.webView takes the first child of M's content view.
        webView = shadowOf(Start.webView(m));
        // The bridge is the object M registered on the WebView under M.BRIDGE_NAME, so calling it
        // here mirrors a call from the page.
        bridge = (JsBridge) webView.getJavascriptInterface(M.BRIDGE_NAME);
        // Runs any work M posted during setup before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Destroying M before stopping the server closes the screen while the server is still up.
        controller.destroy();
        server.stop();
    }

    @Test
    public void gameScreenLoadsThePageWithTheNicknameAndAnswersTest() {
        // The game URL must carry a nickname query parameter taken from the preferences written in
        // setUp.
        assertEquals(Config.gameUrl + "?nickname=%E7%8E%A9%E5%AE%B6%E4%B8%80%E8%99%9F", webView.getLastLoadedUrl());
        assertTrue(Start.webView(m).getSettings().getJavaScriptEnabled());
        bridge.test("hello");
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge answers test by loading a javascript: URL that calls cbMessage.
        assertEquals("javascript:cbMessage('message');", webView.getLastLoadedUrl());
    }

    @Test
    public void payWithoutPlayServicesSaysTheGameIsNotSoldHere() {
        // No com.google.android.gms package is installed here, unlike the delivery test, so pay
        // must show the notice dialog.
        bridge.pay("u1", "g1", "lr", 3, "gem_1");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("尊敬的玩家您好"));
    }

    @Test
    public void gotoLoginOpensLoginAndClosesTheGame() {
        bridge.gotoLogin();
        assertEquals(K.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void showCommentLaterHidesTheDialogForTenCalls() {
        bridge.showComment();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rating dialog's content view must show the ratingText string resource.
        assertEquals(m.getString(R.string.ratingText), ((TextView) dialog.findViewById(R.id.dcontent)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After "later" (the negative button), the next ten calls must show nothing. Only the
        // eleventh shows the dialog again, so two dialogs are shown in total.
        for (int i = 0; i < 10; i++) {
            bridge.showComment();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        bridge.showComment();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void showCommentReviewThanksAndHidesTheDialogForGood() {
        bridge.showComment();
        // The positive button starts the review and must end with the thanks toast. After that,
        // the next call shows no further dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("感謝您的支持", ShadowToast.getTextOfLatestToast());
        bridge.showComment();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void paidPurchaseIsDeliveredOnceThenConsumed() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registering this package makes pay go on to billing instead of showing the notice
        // dialog.
        shadowOf(m.getPackageManager()).installPackage(gms);
        bridge.pay("u1", "g1", "lr", 3, "gem_1");
        // Calling the listener directly plays the part of Play's purchase result for token tok1.
        GoogleBilling.getInstance().onPurchasesUpdated(OK, Collections.singletonList(purchase("tok1")));
        // Waits for the first toast before reading the order the server recorded.
        Start.waitFor(() -> ShadowToast.shownToastCount() == 1);
        JSONObject order = server.orders.get(0);
        // The pay arguments ("u1", "g1", "lr", 3, "gem_1") become uuid, gid, pid, zid and
        // productId. The token and package come from the purchase.
        assertEquals("u1 tok1 gem_1 uskw.xns.us.ed1 g1 lr 3", order.getString("uuid") + " " + order.getString("purchaseToken") + " "
                + order.getString("productId") + " " + order.getString("pkg") + " " + order.getString("gid") + " "
                + order.getString("pid") + " " + order.getString("zid"));
        // The success toast is only checked once the consume callback has run.
        GoogleBilling.getInstance().onConsumeResponse(OK, "tok1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("購買成功", ShadowToast.getTextOfLatestToast());

        // GameServer already holds tok1, so it replies with state 0, and the app must toast
        // failure. Every order is still recorded, which brings the count to 2.
        GoogleBilling.getInstance().onPurchasesUpdated(OK, Collections.singletonList(purchase("tok1")));
        Start.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("購買失败", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.orders.size());
    }

    @Test
    public void unconsumedPurchasesAreDeliveredAndNoServerFails() throws Exception {
        // Purchases reported by a query, not only fresh ones, must be delivered to the server too.
        GoogleBilling.getInstance().onQueryPurchasesResponse(OK, Collections.singletonList(purchase("tok2")));
        Start.waitFor(() -> server.orders.size() == 1 && ShadowToast.shownToastCount() == 1);
        assertEquals("tok2", server.orders.get(0).getString("purchaseToken"));

        // Closing the socket leaves its port unused, so the next delivery cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            Config.minaPort = closed.getLocalPort();
        }
        GoogleBilling.getInstance().onPurchasesUpdated(OK, Collections.singletonList(purchase("tok3")));
        Start.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("購買失败", ShadowToast.getTextOfLatestToast());
        Dialog progress = ShadowDialog.getLatestDialog();
        // After the failure, the most recently created dialog, the progress one, must be
        // dismissed.
        assertFalse(progress.isShowing());
    }

    /**
     * Builds a Purchase from JSON that contains the given token. Its packageName and productId
     * match what the order assertion expects.
     */
    private static Purchase purchase(String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"uskw.xns.us.ed1\",\"productId\":\"gem_1\",\"purchaseToken\":\""
                + token + "\",\"purchaseState\":1}", "signature");
    }
}
