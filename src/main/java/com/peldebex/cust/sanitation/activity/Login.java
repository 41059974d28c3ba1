/*
 * Logs a user in from the account and password fields. The request is sent asynchronously; on
 * success, roles and then common user info are fetched before the saved session is stored and the
 * main screen opens. Any failure in that chain shows a message and re-enables the login button.
 * The callback runs off the UI thread, so view changes go through `postViewTask` or
 * `runOnUiThread`.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.utils.AccountUtil;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Login extends BaseActivity {
    private static final String TAG = Login.class.getSimpleName();
    private ImageView ivBg;
    private LinearLayout llLogin;
    private TextView tvLogin;
    /**
     * Set once in `jump` so that repeated success callbacks open the main screen only one time.
     */
    boolean jumped = false;
    /**
     * Written by the response callback and read later by `onSuccess`, which saves it.
     */
    private JSONObject result = null;
    private HttpEngine engine = HttpEngine.getEngine();


    private okhttp3.Callback callback = new okhttp3.Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            onError(getString(R.string.http_request_failed));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A failed check calls `onError(null)`, which restores the button without a toast, and
            // leaves `result` null so nothing further runs.
            result = HttpEngine.checkResponse(response, value -> onError(null));

            if (result != null) {
                try {
                    // The login time in epoch milliseconds is added before parsing, so both
                    // `Global.loginInfo` and the JSON saved in `onSuccess` carry it.
                    result.put("loginUtc", System.currentTimeMillis());
                    Global.loginInfo = HttpEngine.fromJson(result.toString(), LoginInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(getString(R.string.json_parse_error));
                    return;
                }

                Log.i(TAG, "登录成功!");
                // Roles are fetched first, then common info; `onSuccess` is reached only if both
                // report success, and each failure shows its own message.
                engine.requestRoles(success -> {
                    if (success) {
                        engine.requestCommInfo(true, suc -> {
                            if (suc) {
                                onSuccess();
                            } else {
                                onError("请求用户信息失败!");
                            }
                        });
                    } else {
                        onError("获取角色信息失败!");
                    }
                }, true);
            }

        }
    };

    private void onSuccess() {
        // Stores the full response JSON, including "loginUtc", under "account".
        PreferenceUtils.putString("account", result.toString());
        toast(R.string.login_success);
        jump();
    }

    private void onError(String msg) {
        if (msg != null) {
            toast(msg);
        }
        restoreLoginButton();
    }

    private void restoreLoginButton() {
        postViewTask(() -> {
            tvLogin.setEnabled(true);
            tvLogin.setText(R.string.login);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        fullScreen();
        ivBg = findViewById(R.id.iv_bg);
        Picasso.with(getApplicationContext()).load(R.drawable.login_bg).into(ivBg);
        EditText etAccount = findViewById(R.id.et_account);
        EditText etPwd = findViewById(R.id.et_pwd);
        tvLogin = findViewById(R.id.tv_login);
        llLogin = findViewById(R.id.ll_login);
        // The button is disabled first to block duplicate submits. The empty-input branch
        // re-enables it at once, because no callback will run to restore it.
        tvLogin.setOnClickListener(v -> {
            tvLogin.setText(R.string.logging_in);
            tvLogin.setEnabled(false);
            final String name = etAccount.getText().toString().trim();
            final String pwd = etPwd.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                toast(getString(R.string.input_can_not_be_empty), false);
                tvLogin.setEnabled(true);
                tvLogin.setText(R.string.login);
                return;
            }
            String accountStr = name;
            // A phone number N is sent as "+86-N" in the session URL path; other account names are
            // used unchanged.
            if (AccountUtil.isPhoneNumber(name)) {
                accountStr = "+86-" + name;
            }

            String url = "https://api.sanitation.example/" + String.format("ci/user/users/%s/sessions", accountStr);

            MediaType mediaType = MediaType.parse("application/json");
            // `JSONObject.quote` adds the surrounding quotes and escapes characters so that the
            // password forms a valid JSON string.
            RequestBody body = RequestBody.create(mediaType,
                    "{\"password\": " + JSONObject.quote(pwd) + "," +
                            "\"termInfo\": {\"os\": \"Android\",\"rom\": \"Sierra\",\"user\": \"demo\",\"UA\": \"chrome\"}" +
                            "}");

            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .build();

            // The request is queued asynchronously, and the result arrives in `callback` on an
            // OkHttp thread.
            engine.newCall(request).enqueue(callback);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void jump() {
        runOnUiThread(() -> {
            if (jumped == false) {
                jumped = true;
                // The destroyed check keeps a late callback from starting `Main` or finishing an
                // activity that is already gone.
                if (isDestroy() == false) {
                    Intent intent = new Intent(Login.this, Main.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
