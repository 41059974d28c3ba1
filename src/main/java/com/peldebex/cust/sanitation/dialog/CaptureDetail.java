/*
 * Shows a dialog with the details of one capture report: the reporter's avatar, name and role, the
 * time, the description, an image grid and an address looked up from the coordinates. The caller
 * sets the entity with setEntity and then calls show. The show listener fills every view from the
 * entity current at that moment, so one instance can be reused for several entities. Reporter info
 * is used directly when it is already on the entity; otherwise it is fetched through HttpEngine
 * and stored on it, and view updates are posted to the main thread. For an admin and an
 * unprocessed entity, either process button dismisses the dialog, posts the new status to the
 * server and reports the choice to the callback.
 */
package com.peldebex.cust.sanitation.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.peldebex.cust.sanitation.adapter.ImageAdapter;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.CaptureEntity;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.image.CircleTransformation;
import com.peldebex.cust.sanitation.response.OnBooleanResponse;
import com.peldebex.cust.sanitation.response.OnStringResponse;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CaptureDetail {
    private static final String TAG = CaptureDetail.class.getSimpleName();
    private final Context ctx;
    /**
     * Shared by this dialog and used only inside the show listener, which runs on the UI thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private AlertDialog dialog = null;
    private CaptureEntity entity = null;
    /**
     * Bound to the main looper so that network and geocoder callbacks can update views on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * onProcess may be null; when it is set, it gets true if tv_ok was pressed and false if
     * tv_process was pressed.
     */
    public CaptureDetail(Context ctx, OnBooleanResponse onProcess) {
        this.ctx = ctx;
        dialog = new AlertDialog.Builder(ctx).setView(R.layout.dialog_capture_detail).create();
        // Runs on every show and rebuilds the contents, so calling setEntity and then show again
        // displays the new entity; with no entity set, the views keep their layout defaults.
        dialog.setOnShowListener(dialog -> {
            Window window = this.dialog.getWindow();
            if (entity == null || window == null) return;

            ImageView ivAvatar = window.findViewById(R.id.iv_avatar);
            TextView tvName = window.findViewById(R.id.tv_name);
            TextView tvRole = window.findViewById(R.id.tv_role);
            TextView tvLocation = window.findViewById(R.id.tv_location);
            TextView tvTime = window.findViewById(R.id.tv_time);
            RecyclerView rvPicture = window.findViewById(R.id.rv_picture);
            TextView tvContent = window.findViewById(R.id.tv_content);
            TextView tvProcess = window.findViewById(R.id.tv_process);
            TextView tvOk = window.findViewById(R.id.tv_ok);

            window.findViewById(R.id.iv_close).setOnClickListener(v -> dialog.dismiss());
            // The process row is visible only when the user is an admin and the entity is not yet
            // proceeded.
            window.findViewById(R.id.ll_process).setVisibility(Global.isAdmin() && !entity.isProceed() ? View.VISIBLE : View.GONE);

            // Cleared first so that a reused dialog does not show the previous reporter while the
            // new reporter's info is loading.
            ivAvatar.setImageDrawable(null);
            tvName.setText("");
            tvRole.setText("");

            // Weak references let a late runnable do nothing once the dialog or its views are
            // gone, instead of keeping them alive.
            WeakReference<AlertDialog> weakDialog = new WeakReference<>(this.dialog);
            WeakReference<ImageView> weakIv = new WeakReference<>(ivAvatar);
            WeakReference<TextView> weakTvName = new WeakReference<>(tvName);
            WeakReference<TextView> weakTvRole = new WeakReference<>(tvRole);
            // Acts only while the dialog is still showing; the name and role are set only if the
            // avatar view is still reachable, and the avatar is cropped to a circle.
            Runnable runnable = () -> {
                AlertDialog d = weakDialog.get();
                LoginInfo.UserInfo info = entity.userInfo;
                if (info != null && d != null && d.isShowing()) {
                    ImageView imageView = weakIv.get();
                    if (imageView != null) {
                        Picasso.with(UiUtils.appContext())
                                .load(Global.makeUrl(info.getAvatar()))
                                .transform(new CircleTransformation())
                                .into(imageView);

                        TextView tv = weakTvName.get();
                        if (null != tv) {
                            tv.setText(info.getName());
                        }

                        tv = weakTvRole.get();
                        if (null != tv) {
                            tv.setText(Global.getRoleName(info.getRoleId()));
                        }
                    }
                }
            };
            // Cached info is applied at once, on the same pass as the show.
            if (entity.userInfo != null) {
                runnable.run();
            } else {
                // The reply is kept on the entity it was asked for, even if the dialog has been
                // given another one meanwhile.
                CaptureEntity asked = entity;
                // A null reply is dropped, so the header stays cleared.
                HttpEngine.getEngine().requestUserInfo(asked.userId, info -> {
                    if (info != null) {
                        asked.userInfo = info;
                        handler.post(runnable);
                    }
                });
            }
            tvTime.setText(format.format(entity.createUtc));
            tvContent.setText(entity.desc);
            rvPicture.setAdapter(new ImageAdapter(ctx, entity.images));
            // Images are laid out in a grid of three columns.
            rvPicture.setLayoutManager(new GridLayoutManager(ctx, 3));

            // One listener serves both buttons: tv_ok sends the status "clear" and tv_process
            // sends "working" (see post).
            View.OnClickListener click = v -> {
                dialog.dismiss();
                post(v == tvOk);
                if (onProcess != null) onProcess.onResponse(v == tvOk);
            };
            tvProcess.setOnClickListener(click);
            tvOk.setOnClickListener(click);

            WeakReference<TextView> weakLocation = new WeakReference<>(tvLocation);
            // The address arrives asynchronously and is posted to the main thread; it is dropped
            // if the text view has been collected, and on a geocode error the location text is
            // left unchanged.
            latlngToAddress(new LatLng(entity.lat, entity.lng), addr -> handler.post(() -> {
                TextView textView = weakLocation.get();
                if (textView != null) textView.setText(addr);
            }));
        });
    }


    /**
     * The status is set on the entity before the request is sent, so the local entity reflects the
     * choice even if the request fails. The body carries the access token, a fixed worker result
     * text, the status and the current time in milliseconds, and the URL ends with reportId.
     */
    private void post(boolean isClear) {
        entity.status = isClear ? "clear" : "working";
        RequestBody body = RequestBody.create(HttpEngine.JSON,
                "{\n" +
                "    \"accessToken\": \"" + Global.loginInfo.getAccessToken() + "\",\n" +
                "    \"report\": {\n" +
                "      \"workerResult\": \"清理完成.\",\n" +
                "      \"status\": \"" + entity.status + "\",\n" +
                "      \"resultUtc\": " + System.currentTimeMillis() + "\n" +
                "    }\n" +
                "  }");

        String url =  String.format(Locale.getDefault(), "https://api.sanitation.example/ci/report/reports/%s", entity.reportId);
        // Sent asynchronously; a failure shows a request-failed toast, and any response is passed
        // to HttpEngine.checkResponse.
        HttpEngine.getEngine().newCall(new Request.Builder().url(url).post(body).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        UiUtils.toast(R.string.http_request_failed);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        HttpEngine.checkResponse(response, true, null);
                    }
                });
    }

    /**
     * Creates a new GeoCoder for each lookup; onResult, which may be null, is called with the
     * address only when the result is non-null and has NO_ERROR.
     */
    private void latlngToAddress(LatLng latlng, OnStringResponse onResult) {
        GeoCoder geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) return;
                if (onResult != null) onResult.onResponse(result.getAddress());
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                result.getAddress();
            }
        });
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latlng));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Takes effect on the next show; a dialog that is already visible is not refreshed.
     */
    public void setEntity(CaptureEntity entity) {
        this.entity = entity;
    }
}
