/*
 * Profile screen showing the logged-in user's avatar, name and phone from Global.loginInfo, with
 * entries for About and logout. Logout asks for confirmation, shows a progress dialog and sends an
 * async DELETE for the current session; on any outcome it clears the stored account and Global
 * state and restarts at Login in a cleared task.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.image.CircleTransformation;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Mine extends CommAction implements View.OnClickListener {

    private static final String TAG = Mine.class.getSimpleName();

    private ImageView ivAvatar;

    private TextView tvName;
    private TextView tvAccount;
    private TextView tvLogout;

    private LinearLayout llFeedback;
    private LinearLayout llAccessibility;
    private LinearLayout llAbout;

    private ProgressDialog dialog;



    @NonNull
    @Override
    public String getTitleText() {
        return getString(R.string.mine);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_mine);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_name);
        tvAccount = findViewById(R.id.tv_account);
        llFeedback = findViewById(R.id.ll_feedback);
        llAccessibility = findViewById(R.id.ll_accessibility);
        llAbout = findViewById(R.id.ll_about);
        tvLogout = findViewById(R.id.tv_logout);

        // Only these two views get this listener; onClick tells them apart by view id.
        llAbout.setOnClickListener(this);
        tvLogout.setOnClickListener(this);

        // 加载用户头像
        Picasso.with(getApplicationContext()).load(Global.makeUrl(Global.loginInfo.getUserInfo().getAvatar()))
                .transform(new CircleTransformation()).into(ivAvatar);

        tvName.setText(Global.loginInfo.getUserInfo().getName());
        // The account line shows the user's phone number.
        tvAccount.setText(Global.loginInfo.getUserInfo().getPhone());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_about:
                startActivity(new Intent(this, About.class));
                break;

            case R.id.tv_logout:
                // Confirmation first: OK dismisses the dialog and runs logout, Cancel only
                // dismisses it.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.sure_to_logout)
                        .setNegativeButton(android.R.string.cancel, (dlg, which) -> dlg.dismiss())
                        .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                            dlg.dismiss();
                            logout();
                        }).show();
                break;
        }
    }

    /**
     * Same session request as the main screen: the dialog is created once and reused, kept
     * non-cancelable while the request runs, and the URL carries the user id and access token.
     */
    private void logout() {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
        }

        dialog.setMessage(getString(R.string.logging_out));
        dialog.setCancelable(false);
        dialog.show();

        String url = String.format("https://api.vendor.example/ci/user/users/%s/sessions/%s",
                Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
        // The logged URL masks the token as ***.
        if (DEBUG) {
            Log.i(TAG, "退出登录地址: " + String.format("https://api.vendor.example/ci/user/users/%s/sessions/%s",
                    Global.loginInfo.getUserId(), "***"));
        }

        RequestBody body = RequestBody.create(HttpEngine.JSON, "{\"accessToken\": \"" + Global.loginInfo.getAccessToken() + "\"}");

        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .build();

        // Failure and response both lead to onLogout, so the local session ends even if the server
        // call fails; the response is closed to free its connection.
        HttpEngine.getEngine().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onLogout();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                onLogout();
            }
        });
    }

    public void onLogout() {
        // Posted through postViewTask because OkHttp calls back on a background thread. Clears the
        // saved account and Global, makes the dialog cancelable again and dismisses it, then,
        // unless already destroyed, starts Login with NEW_TASK and CLEAR_TASK and finishes this
        // screen.
        postViewTask(() -> {
            PreferenceUtils.removeString("account");
            Global.clear();
            if (dialog != null) {
                dialog.setCancelable(true);
                dialog.dismiss();
            }
            if (!isDestroy()) {
                startActivity(new Intent(Mine.this, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
    }
}
