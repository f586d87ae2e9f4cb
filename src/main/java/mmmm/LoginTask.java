/*
 * Checks an account name and then logs in over a MinaClient text connection, reporting each
 * outcome in an alert dialog. doInBackground rejects short accounts and accounts with disallowed
 * characters, but names starting with "GoogleLogin_" skip both checks. loginByMina sends a JSON
 * login request and parses msg, state and nickname from the reply. For state "1", once the user
 * confirms, it saves the nickname and type to "BC" and starts M. Every path dismisses the progress
 * dialog passed in, and the context must be an Activity because dialogs are shown through
 * runOnUiThread.
 */
package mmmm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tttt.Config;

import vvvv.MinaClient;

public class LoginTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String account;//账号
    private String password;//密码
    private ProgressDialog dialog;
    private String type;

    public LoginTask(Context context, String account, String password, String type, ProgressDialog dialog) {
        this.context = context;
        this.account = account;
        this.password = password;
        this.dialog = dialog;
        this.type = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Accounts of 0 to 5 characters are rejected, so "abc12" stops here while "abc123" goes
        // on.
        if (account.length() < 6 && !account.startsWith("GoogleLogin_")) {
            dialog.dismiss();
            builder.setMessage("賬號長度必須大於6位");
            builder.setTitle("提示：");
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dialogs must be shown from the UI thread, and doInBackground runs off it.
                    builder.show();
                }
            });
            // Ends the task without opening any connection.
            return null;
        }
        if (Pattern.compile("[^a-zA-Z0-9.@]+").matcher(account).find() && !account.startsWith("GoogleLogin_")) {//判断账号是否特殊符号
            dialog.dismiss();
            builder.setMessage("賬號只能由數字、字母、'@'、'.'組成");
            builder.setTitle("提示：");
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
            return null;
        }
        // Runs on the task's background thread, where the blocking connect is allowed.
        loginByMina(builder);
        return null;
    }

    /**
     * 通过长连接获取登陆结果
     *
     * @param builder
     */
    public void loginByMina(final AlertDialog.Builder builder) {
        // A fresh client is used for each attempt, and connect blocks for up to the client's
        // 10-second timeout.
        final MinaClient minaClient = new MinaClient();
        if (minaClient.connect(Config.gameServerIp, Config.minaPort)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("type", "login");
            map.put("name", account);
            map.put("password", password);
            // The reply arrives through messageReceived on the MINA I/O thread, which is why the
            // dialog below is posted to the UI thread.
            minaClient.writeToServer(new JSONObject(map).toString(), new Observer() {
                @Override
                public void update(Observable observable, Object minaMsg) {
                    String data = minaMsg.toString();
                    try {
                        JSONObject reply = new JSONObject(data);
                        // getString throws when msg or state is missing, so the catch shows the
                        // connection-failure message. optString gives "" for a missing nickname.
                        final String msg = reply.getString("msg");
                        final String state = reply.getString("state");
                        final String nickname = reply.optString("nickname");
                        dialog.dismiss();
                        builder.setTitle("提示：");
                        builder.setMessage(msg);
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // state is compared as the string "1". Any other value only closes
                                // the dialog.
                                if ("1".equals(state)) {
                                    SharedPreferences.Editor conSp = context.getSharedPreferences("BC", Activity.MODE_MULTI_PROCESS).edit();
                                    conSp.putString("nickname", nickname);
                                    conSp.putString("loginType", type);
                                    // commit writes synchronously, so the nickname is stored
                                    // before M starts and reads it in onCreate.
                                    conSp.commit();
                                    Intent intent = new Intent(context, M.class);
                                    context.startActivity(intent);
                                }
                            }
                        });
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        builder.setTitle("提示：");
                        builder.setMessage("伺服器連接失敗，請稍後重試");
                        builder.setPositiveButton("確定", null);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                builder.show();
                            }
                        });
                    }
                    // Runs after both the success path and the parse-failure path, so each
                    // connection handles exactly one reply.
                    minaClient.closeSession();
                }
            });
        } else {
            // connect returned false, so the request was never sent.
            dialog.dismiss();
            builder.setTitle("提示：");
            builder.setMessage("伺服器連接失敗，請稍後重試");
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }
}
