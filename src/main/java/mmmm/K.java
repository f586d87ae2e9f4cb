/*
 * A login screen. A tap on the login button shows a progress dialog and starts a LoginTask with
 * the entered account and password and the "lr" login type. The task dismisses that dialog and
 * reports the result.
 */
package mmmm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;

import uskw.xns.us.ed1.R;

/**
 * 登陆界面
 */
public class K extends Activity {

    /**
     * 登陆方式：账号登陆
     */
    private static final String LOGIN_TYPE = "lr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        final EditText account = findViewById(R.id.account);
        final EditText password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> {
            ProgressDialog dialog = ProgressDialog.show(this, null, "登陆中...");
            // The task saves LOGIN_TYPE into preferences after a successful login.
            new LoginTask(this, account.getText().toString(), password.getText().toString(), LOGIN_TYPE, dialog).execute();
        });
    }
}
