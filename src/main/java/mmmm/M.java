/*
 * Hosts the H5 game in a WebView with JavaScript enabled and exposes a JsBridge to the page under
 * BRIDGE_NAME. The page URL is Config.gameUrl with the saved login nickname added as a query
 * parameter. onCreate also binds the GoogleBilling singleton to this activity, and onDestroy ends
 * its connection. showMsg and showProgress are called from GoogleBilling, including from worker
 * threads, so both post their work to the UI thread.
 */
package mmmm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import oooo.GoogleBilling;

import tttt.Config;
import tttt.ToastUtil;

/**
 * 游戏界面：webview 加载 H5 游戏，JsBridge 为 H5 调用的原生能力（名为 Y）
 */
public class M extends Activity {

    /**
     * H5 页面里原生能力对象的名字
     */
    public static final String BRIDGE_NAME = "Y";

    private ProgressDialog progressDialog;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this, webView, this), BRIDGE_NAME);
        setContentView(webView);
        String nickname = getSharedPreferences("BC", MODE_MULTI_PROCESS).getString("nickname", "");
        // Example: a nickname "abc" turns a gameUrl with no query into gameUrl + "?nickname=abc"
        // (the value is URL-encoded). With no login, the parameter is "nickname=".
        webView.loadUrl(Uri.parse(Config.gameUrl).buildUpon().appendQueryParameter("nickname", nickname).toString());
        // Must run before any pay call from the page, because pay uses the billing client built
        // here.
        GoogleBilling.getInstance().initialize(this);
    }

    @Override
    protected void onDestroy() {
        GoogleBilling.getInstance().disConnect();
        super.onDestroy();
    }

    public void showMsg(int ok, String msg) {
        // Posted to the UI thread because the callers include billing and network threads.
        runOnUiThread(() -> ToastUtil.showToast(this, msg));
    }

    /**
     * @param show 1 显示进度框，0 隐藏
     */
    public void showProgress(int show) {
        // progressDialog is only read and written on the UI thread. Asking to show twice keeps one
        // dialog, and hiding when there is none does nothing.
        runOnUiThread(() -> {
            if (show == 1 && progressDialog == null) {
                progressDialog = ProgressDialog.show(this, null, "請稍候...");
            } else if (show == 0 && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }
}
