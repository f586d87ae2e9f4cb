/*
 * Exposes native actions to the page script running in the WebView. The constructor asks Play
 * in-app review for a ReviewInfo in the background, and showComment stays silent until that
 * request has succeeded. pay passes the account and server fields to the GoogleBilling singleton
 * and then starts a purchase, or shows a notice when the Google Play services package is missing.
 * gotoLogin and the review launch cast the context to M, so the bridge must be built with an M
 * activity as its context.
 */
package mmmm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import oooo.GoogleBilling;

import tttt.ToastUtil;

import uskw.xns.us.ed1.R;

/**
 * 原生能力类 这里可以添加 原生能力代码 让H5直接对native app进行操作
 */
public class JsBridge {

    /**
     * 客户端webview
     */
    private final WebView wv;

    /**
     * 窗口对象
     */
    private Context ctx;
    /**
     * Filled in by the constructor's completion listener. It stays null if the review request
     * fails, and then showComment returns at once.
     */
    private ReviewInfo reviewInfo;
    private ReviewManager manager;

    /**
     * The context must be an M activity, because gotoLogin and the review button cast it to M.
     */
    public JsBridge(Context _ctx, WebView _wv, M activity) {
        ctx = _ctx;
        wv = _wv;

        // in-app review
        manager = ReviewManagerFactory.create(ctx);

        // The request completes asynchronously, so a showComment call that arrives before it
        // completes finds reviewInfo null and does nothing.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                reviewInfo = task.getResult();
            } else {
                // There was some problem, log or handle the error code.
                ToastUtil.showToast(ctx, "未知錯誤");
            }
        });
    }


    /**
     * The page script calls these methods on a WebView background thread, not on the UI thread.
     */
    @JavascriptInterface
    public void test(String s) { //需要实现的原生方法
        Log.i("test", s);
        // WebView methods must run on the UI thread, so the callback into the page is posted to
        // it.
        wv.post(new Runnable() {
            @Override
            public void run() {
                // Calls the page's cbMessage function with the fixed text 'message', not with the
                // logged argument s.
                wv.loadUrl("javascript:cbMessage('message');", null);
            }
        });
    }


    /**
     * 调用支付
     *
     * @param uuid
     * @param gid
     * @param pid
     * @param zid
     * @param productId 产品ID
     */
    @JavascriptInterface
    public void pay(String uuid, String gid, String pid, int zid, String productId) {
        // Billing is only attempted when the Google Play services package is installed. Otherwise
        // a notice dialog with a single dismiss button is shown.
        if (checkGoogle(ctx, "com.google.android.gms")) {
            GoogleBilling billing = GoogleBilling.getInstance();
            // The "" + concatenation turns a null uuid into the string "null" instead of passing
            // null.
            billing.setUuid("" + uuid);
            billing.setGid(gid);
            billing.setPid(pid);
            billing.setZid(zid);
            // The four setters must run before pay, because giveGoodsByMina reads uuid, gid, pid
            // and zid later, when the purchase is reported to the server.
            billing.pay("" + productId);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("提示：");
            builder.setMessage("尊敬的玩家您好，此游戏版本只在港澳台地区发行，所以您无法充值。如需充值请联系客服QQ:100000000代充。");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }


    @JavascriptInterface
    public void gotoLogin() {
        // With CLEAR_TOP, if K is already in the task, the activities above it are cleared instead
        // of a second K being stacked.
        Intent intent = new Intent(ctx, K.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        //关闭 提供的 窗口
        M activity = (M) ctx;
        // Finishes the hosting game screen. The cast throws if the context is not an M.
        activity.finish();
    }

    @JavascriptInterface
    public void showComment() {
        // Both values must be present to launch a review, so until the constructor's request
        // succeeds every call ends here.
        if (manager == null || reviewInfo == null) {
            return;
        }

        // "BC" is the same preferences file that LoginTask writes the nickname into and M reads it
        // from.
        final SharedPreferences conSp = ctx.getSharedPreferences("BC", Context.MODE_MULTI_PROCESS);

        //多少次连接，提醒用户评论一次
        int showCommentDownCount = conSp.getInt("showCommentDownCount", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);

        //加载自定义界面
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.rating_dialog_content, null);
        // The text comes from a string resource. LinkMovementMethod makes the links in it
        // clickable.
        TextView tv = view.findViewById(R.id.dcontent);
        tv.setText(R.string.ratingText);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(view);

        //自定义标题
        TextView tvTitle = new TextView(ctx);
        tvTitle.setText("評論");
        // The 30 is in pixels and only pads the top of the title.
        tvTitle.setPadding(0, 30, 0, 0);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(Color.BLACK);
        builder.setCustomTitle(tvTitle);

        builder.setPositiveButton(
                "去評論",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // launchReviewFlow needs an Activity, so the context is cast to M here.
                        Task<Void> flow = manager.launchReviewFlow((M) ctx, reviewInfo);
                        flow.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                ToastUtil.showToast(ctx, "感謝您的支持");
                                // A counter of 9999999 keeps the dialog away for that many further
                                // calls.
                                conSp.edit().putInt("showCommentDownCount", 9999999).commit();
                            }
                        });
                    }
                }
        );
        builder.setNegativeButton(
                "以后再说",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Trace: the stored value is 10, each later call decrements it (9, 8, …
                        // 0), and the call that reads 0 shows the dialog again, which is the 11th
                        // call after this tap.
                        conSp.edit().putInt("showCommentDownCount", 10).commit();
                    }
                }
        );

        //每10次才显示一次
        if (showCommentDownCount <= 0) {
            builder.show();
        }
        showCommentDownCount--;
        conSp.edit().putInt("showCommentDownCount", showCommentDownCount).commit();

    }


    /**
     * 判断谷歌专用
     */
    public boolean checkGoogle(Context context, String packageName) {
        // getPackageInfo throws when the package is not installed, so a missing package gives
        // false.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }
}
