package com.peldebex.cust.sanitation.frags;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.activity.About;
import com.peldebex.cust.sanitation.activity.BaseActivity;
import com.peldebex.cust.sanitation.activity.Login;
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

/**
 * Profile tab that shows the logged-in user and offers About and logout.
 */
public class Mine extends BaseFrag implements View.OnClickListener {
    private static final String TAG = Mine.class.getSimpleName();
    private View root;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvAccount;
    private LinearLayout llFeedback;
    private LinearLayout llAccessibility;
    private LinearLayout llAbout;
    private TextView tvLogout;
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.frag_mine, container, false);
            ivAvatar = root.findViewById(R.id.iv_avatar);
            tvName = root.findViewById(R.id.tv_name);
            tvAccount = root.findViewById(R.id.tv_account);
            llFeedback = root.findViewById(R.id.ll_feedback);
            llAccessibility = root.findViewById(R.id.ll_accessibility);
            llAbout = root.findViewById(R.id.ll_about);
            tvLogout = root.findViewById(R.id.tv_logout);

            llAbout.setOnClickListener(this);
            tvLogout.setOnClickListener(this);

            // Runs only on first inflation and reads Global.loginInfo, so login info must be set
            // before this view is first created. Later changes to it are not shown.
            Picasso.with(getContext())
                    .load(Global.makeUrl(Global.loginInfo.getUserInfo().getAvatar()))
                    .transform(new CircleTransformation())
                    .into(ivAvatar);
            tvName.setText(Global.loginInfo.getUserInfo().getName());
            tvAccount.setText(Global.loginInfo.getUserInfo().getPhone());
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_about:
                startActivity(new Intent(getContext(), About.class));
                break;

            case R.id.tv_logout:
                // Logout is confirmed first, and only the OK button calls logout().
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.sure_to_logout)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            logout();
                        })
                        .show();
                break;
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then sends a DELETE to the session URL with the
     * access token in both the path and the JSON body. Success and failure both lead to onLogout,
     * so the local session is cleared even when the server cannot be reached.
     */
    private void logout() {
        // The dialog is created once and reused if logout runs again.
        if (dialog == null) {
            dialog = new ProgressDialog(getContext());
        }

        dialog.setMessage(getString(R.string.logging_out));
        dialog.setCancelable(false);
        dialog.show();

        String url = String.format("https://api.vendor.example/ci/user/users/%s/sessions/%s",
                Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());

        // The access token is masked so it never reaches the log
        if (BaseActivity.DEBUG) Log.i(TAG, "退出登录地址: " + String.format(
                "https://api.vendor.example/ci/user/users/%s/sessions/%s",
                Global.loginInfo.getUserId(), "***"));

        RequestBody body;
        body = RequestBody.create(HttpEngine.JSON,
                "{\"accessToken\": \"" + Global.loginInfo.getAccessToken() + "\"}");

        HttpEngine.getEngine().newCall(new Request.Builder()
                .url(url)
                .delete(body)
                .build())
                .enqueue(new Callback() {

                    // A network failure still ends the local session.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        onLogout();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response status is not checked, so any reply counts as logged out.
                        onLogout();
                    }
                });
    }

    /**
     * OkHttp runs enqueue callbacks off the main thread, so the UI work goes through postTask. It
     * clears the saved account and Global before going to Login.
     */
    public void onLogout() {
        postTask(() -> {
            PreferenceUtils.removeString("account");
            Global.clear();

            if (dialog != null) {
                dialog.setCancelable(true);
                dialog.dismiss();
            }

            // Navigation is skipped when the host activity is already destroyed, because starting
            // Login and calling finish() would act on a dead activity.
            if (!((BaseActivity) getActivity()).isDestroy()) {
                startActivity(new Intent(getContext(), Login.class));
                getActivity().finish();
            }
        });
    }
}
