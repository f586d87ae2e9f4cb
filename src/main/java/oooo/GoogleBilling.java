/*
 * Wraps the Play Billing client for one-time in-app products behind a single shared instance.
 * initialize builds the client with this object as its listener for purchase updates, consume
 * results, connection state and purchase queries; a successful setup queries owned purchases. pay
 * looks up the product's details and launches the purchase flow. Every purchase that comes back
 * from the flow or from a query goes to giveGoodsByMina, which sends it to the game server
 * together with the uuid, gid, pid and zid set earlier through the setters. Only a server reply
 * with state 1 leads to consumption, and the result is shown through M's toast methods.
 */
package oooo;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import mmmm.M;

import org.json.JSONException;
import org.json.JSONObject;

import tttt.Config;

import vvvv.MinaClient;

public class GoogleBilling implements PurchasesUpdatedListener, ConsumeResponseListener, BillingClientStateListener, PurchasesResponseListener {

    /**
     * Set by initialize. It must be an M, because the progress and message calls cast it.
     */
    private Activity _activity;
    private String uuid;//账号uuid
    private String gid;//渠道ID
    private String pid;//登陆方式：lr
    private int zid;//服务器ID
    private BillingClient billingClient;
    /**
     * Becomes true only when setup returns OK, and is reset on disconnection or setup failure.
     */
    public boolean isBillingSetupFinished = false;
    private String TAG = "Google Pay";
    private static GoogleBilling instance = null;

    /**
     * The lock ensures only one instance is created even when JsBridge and M call this
     * concurrently.
     */
    public static synchronized GoogleBilling getInstance() {
        if (instance == null) {
            instance = new GoogleBilling();
        }
        return instance;
    }

    /**
     * Each call builds a new client that replaces the old one. The connection outcome arrives
     * later in onBillingSetupFinished.
     */
    public void initialize(Activity activity) {
        this._activity = activity;
        billingClient = BillingClient.newBuilder(activity).
                setListener(this).
                enablePendingPurchases().build();
        Log.d(TAG, "billingClient: " + billingClient.isReady());
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    // BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Once connected, querying purchases picks up any that were bought but not consumed, for
        // example when the app closed before the server replied.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Google Play 服務 連接建立成功
            Log.d(TAG, "onBillingSetupFinished");
            isBillingSetupFinished = true;

            JSONObject infoObj = new JSONObject();
            try {
                infoObj.put("type", "init");
                infoObj.put("ok", true);
                infoObj.put("msg", debugMessage);
            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);
            }
            queryPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            // A disconnection during setup is handled by starting a fresh client and connection
            // through initialize.
            isBillingSetupFinished = false;
            // 呼叫startConnection以初始化連接.
            initialize(_activity);
            JSONObject infoObj = new JSONObject();
            try {
                infoObj.put("type", "init");
                infoObj.put("ok", false);
                infoObj.put("msg", "Google IAB Init diSConnected");

            } catch (Exception e) {
                Log.e(TAG + " onBillingSetupFinished", e.getMessage(), e);

            }
        } else {
            // Any other code leaves billing unconnected with no retry here. Only a later
            // initialize call reconnects.
            isBillingSetupFinished = false;
            Log.e(TAG, "onBillingSetupFinished Fail: " + debugMessage);
        }
    }

    // BillingClientStateListener
    @Override
    public void onBillingServiceDisconnected() {
        // Google Play 服務 連接失敗
        // 請求重啟連接
        Log.e(TAG, "onBillingServiceDisconnected");
        isBillingSetupFinished = false;
        try {
            // Reconnects through the same path as the first connection. A failure is only logged.
            initialize(_activity);
        } catch (Exception e) {
            Log.e(TAG + "BillingDisconnected: ", e.getMessage(), e);
            e.printStackTrace();
        }

    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        // A null list with OK does nothing. Otherwise each purchase gets its own server
        // notification.
        if (responseCode == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (Purchase purchase : list) {
                JSONObject infoObj = new JSONObject();
                try {
                    infoObj.put("type", "purchase");
                    infoObj.put("ok", true);
                    infoObj.put("msg", debugMessage);
                    if (purchase != null) {

                        infoObj.put("originalJson", purchase.getOriginalJson());
                        infoObj.put("signature", purchase.getSignature());
                        infoObj.put("sku", purchase.getPurchaseToken());
                    }
                } catch (JSONException e) {
                    Log.e("google pay callback", e.getMessage(), e);
                }
                // Each call runs its own thread and connection, so several purchases are reported
                // in parallel.
                giveGoodsByMina(purchase);
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //用户取消购买
            Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 处理已购买的商品
            Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
            // An unconsumed earlier purchase blocks buying the same product again. Querying sends
            // it to the server, and consumption after state 1 frees the product.
            queryPurchases();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys."
            );
        } else {
            // 处理其它错误
            Log.e(TAG, "onPurchasesUpdated: other error");
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        // OK leads to the success toast; every other code leads to the failure toast.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (billingResult == null) {
                Log.d(TAG, "onConsumeResponse: null BillingResult");
                return;
            }
            ((M) _activity).showMsg(1, "購買成功");
        } else {
            ((M) _activity).showMsg(0, "購買失败");
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Any non-OK result is ignored, so unconsumed purchases wait until the next query.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (int i = 0; i < list.size(); i++) {
                //查询历史，然后检查所返回的订单信息里面有没有消耗的信息，如果没有就走补单逻辑
                giveGoodsByMina(list.get(i));

            }
        }
    }

    /**
     * Queries details for the one product as an in-app item and launches the flow for the matching
     * entry. The purchase result then arrives in onPurchasesUpdated, not here.
     */
    public void pay(String productId) {
        final List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e("Google pay", "Unsuccessful query ." + "Error code:" + billingResult.getResponseCode());
                            return;
                        }
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Log.e(TAG, "google pay skuDetailsList: " + skuDetails.toString());

                                // The query names a single product, so only the entry with the
                                // same id launches a flow.
                                if (productId.equals(skuDetails.getSku())) {
                                    BillingFlowParams build = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                    // This code only says whether the flow could start. It is
                                    // logged and not shown to the user.
                                    int responseCode = billingClient.launchBillingFlow(_activity, build).getResponseCode();

                                    Log.e(TAG, "google pay launchBillingFlow" + " responseCode: " + responseCode);
                                }
                            }
                        }
                    }
                });
    }

    public void consumePurchase(String purchaseToken) {
        // A null or empty token only logs, and no consume request is made.
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            try {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                // Consume the purchase async
                billingClient.consumeAsync(consumeParams, this);
                Log.d(TAG, "ConsumePurchase");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.d(TAG, "ConsumePurchase: purchaseToken null");
        }
    }

    /**
     * Results go to onQueryPurchasesResponse, which reports each returned purchase to the server
     * again.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
            initialize(_activity);
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }


    /**
     * Ends the connection only when the client exists and is connected.
     */
    public void disConnect() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }


    /**
     * 通知游戏服务器给用户加钱
     */
    public synchronized void giveGoodsByMina(Purchase purchase) {
        ((M) _activity).showProgress(1);
        // The lock is held only while the thread starts, not for the network exchange. The
        // blocking connect (up to 10 s) runs off the caller's thread.
        new Thread() {
            public void run() {

                final MinaClient minaClient = new MinaClient();
                if (minaClient.connect(Config.gameServerIp, Config.minaPort)) {


                    Map<String, String> map = new HashMap<String, String>();
                    map.put("uuid", "" + uuid);
                    map.put("money", "1");
                    map.put("purchaseToken", purchase.getPurchaseToken());
                    map.put("gid", gid);
                    map.put("pid", pid);
                    map.put("zid", "" + zid);
                    // Only the first product id of the purchase is sent.
                    map.put("productId", purchase.getProducts().get(0));
                    map.put("pkg", _activity.getPackageName());

                    String jsonStr = new JSONObject(map).toString();
                    // The JSON text is reversed, its UTF-8 bytes are Base64-encoded with the
                    // URL-safe alphabet, and the result is reversed again. The server must undo
                    // these steps in the opposite order. Example: {"a":"b"} becomes }"b":"a"{
                    // before it is encoded.
                    byte[] encodedBytes = Base64.encode(new StringBuffer(jsonStr).reverse().toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE);
                    String encoded = new String(encodedBytes);
                    encoded = new StringBuffer(encoded).reverse().toString();


                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("type", "giveGoods");
                    // Only the encoded form is sent, under "d", next to the plain request type.
                    maps.put("d", encoded);

                    minaClient.writeToServer(new JSONObject(maps).toString(), new Observer() {

                        @Override
                        public void update(Observable observable, Object minaMsg) {
                            String data = minaMsg.toString();
                            int state = 0;
                            try {
                                JSONObject reply = new JSONObject(data);
                                // state stays 0 when the reply is not JSON or has no integer
                                // "state", which counts as failure.
                                state = reply.getInt("state");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ((M) _activity).showProgress(0);
                            // State 1 consumes the purchase and 0 shows failure. Any other value
                            // does neither, so the purchase stays unconsumed and is sent again by
                            // the next query.
                            if (state == 1) {
                                // Consumption waits for the server's confirmation, so a purchase
                                // the server never credited can still be found and re-sent by a
                                // later queryPurchases.
                                consumePurchase(purchase.getPurchaseToken());
                            } else if (state == 0) {
                                ((M) _activity).showMsg(0, "購買失败");
                            }
                            // Closes after the single reply, on both the success and failure
                            // paths.
                            minaClient.closeSession();
                        }
                    });
                } else {
                    ((M) _activity).showProgress(0);
                    ((M) _activity).showMsg(0, "購買失败");
                }
            }
        }.start();

    }


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getZid() {
        return zid;
    }

    public void setZid(int zid) {
        this.zid = zid;
    }
}
