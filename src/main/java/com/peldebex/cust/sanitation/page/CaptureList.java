package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.EventBus;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.dialog.CaptureDetail;
import com.peldebex.cust.sanitation.entity.CaptureEntity;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report list for the current user, or for the selected sub company when an admin has one; pull to
 * refresh reloads and merges the reply into the existing list.
 */
public class CaptureList extends RefreshRecycler {
    private static final String TAG = CaptureList.class.getSimpleName();
    private Context ctx;
    private ArrayList<CaptureEntity> captureEntities = new ArrayList<>();
    private Adapter adapter = new Adapter();
    private CaptureDetail detail;
    private CaptureEntity shown;

    public CaptureList(Context ctx, ViewGroup container) {
        super(ctx, container);
        this.ctx = ctx;
        recycler.setAdapter(adapter);
        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(true);
            refresh();
        });
        refresh();
    }

    /**
     * Admins with a sub company id get that sub company's reports, everyone else gets their own;
     * the reply goes to callback, off the main thread.
     */
    public void refresh() {
        String url;
        if (Global.isAdmin() && (Global.subId() != null)) {
            url = String.format(Locale.getDefault(),
                    "https://api.sanitation.example/ci/report/subCompanies/%s/reports?body={\"accessToken\":\"%s\"}",
                    Global.subId(), Global.token());
        } else {
            url = String.format(Locale.getDefault(),
                    "https://api.sanitation.example/ci/report/users/%s/reports?body={\"accessToken\":\"%s\"}",
                    Global.userId(), Global.token());
        }
        HttpEngine.getEngine().newCall(new Request.Builder().get().url(url).build()).enqueue(callback);

    }

    /**
     * A null list is ignored; otherwise the count of all listed reports is posted to the bus once
     * they are shown.
     */
    private void add(ArrayList<CaptureEntity> entities) {
        if (entities != null) {
            // The merge, the append and its notify run in the same view task, on the thread that
            // binds the rows, so the adapter learns of each size change as it happens and two
            // replies never both append the same report.
            postViewTask(() -> {
                for (CaptureEntity entity : entities) {
                    // Known entries are updated in place, only new ones are appended
                    if (captureEntities.contains(entity)) {
                        captureEntities.get(captureEntities.indexOf(entity)).copy(entity);
                    } else {
                        captureEntities.add(entity);
                    }
                }
                adapter.notifyDataSetChanged();
                EventBus.post(EventBus.REPORT_GET, captureEntities.size());
            });
        }
    }

    /**
     * Called for both failure and success; on success it runs before parsing, so the spinner stops
     * even when nothing is added.
     */
    private void refreshed() {
        postViewTask(() -> srl.setRefreshing(false));
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(ctx).inflate(R.layout.item_capture, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            CaptureEntity report = captureEntities.get(position);
            // Only the first image is loaded as thumbnail, with the token appended as a body query
            // parameter like the list request.
            if (report.images != null && !report.images.isEmpty()) {
                String url = report.images.get(0) + "?body={\"accessToken\":\""
                        + Global.loginInfo.getAccessToken() + "\"}";
                Picasso.with(ctx).load(url).fit().centerCrop().into(holder.ivPicture);
            } else {
                // Rows are recycled, so a report without images clears the previous one's.
                Picasso.with(ctx).cancelRequest(holder.ivPicture);
                holder.ivPicture.setImageDrawable(null);
            }
            holder.tvDesc.setText(report.desc);
            holder.tvDate.setText(sdf.format(report.createUtc));
            holder.tvState.setText(getState(report));

            // User info is fetched once per report; name and role are filled only when the row is
            // bound again after it arrives, and are blank until then. The index is looked up at
            // that time because the list may have grown, and no notify is sent while RecyclerView
            // is computing a layout, where it throws.
            if (report.userInfo == null) {
                holder.tvRole.setText("");
                holder.tvName.setText("");
                HttpEngine.getEngine().requestUserInfo(report.userId, (user) -> {
                    report.userInfo = user;
                    handler.post(() -> {
                        if (!recycler.isComputingLayout()) {
                            notifyItemChanged(captureEntities.indexOf(report));
                        }
                    });
                });
            } else {
                holder.tvRole.setText(Global.getRoleName(report.userInfo.roleId));
                holder.tvName.setText(report.userInfo.name);
            }

            holder.itemView.setOnClickListener((v) -> showDetail(report));
        }

        @Override
        public int getItemCount() {
            return captureEntities.size();
        }
    }

    /**
     * One dialog is created and reused; setEntity switches it to the tapped report, and its
     * callback redraws the row of the report shown last.
     */
    private void showDetail(CaptureEntity report) {
        if (detail == null) {
            detail = new CaptureDetail(ctx, (b) -> adapter.notifyItemChanged(captureEntities.indexOf(shown)));
        }
        shown = report;
        detail.setEntity(report);
        detail.show();
    }

    /**
     * Status is trimmed before matching: "report" gives reported, "accept" or "working" gives
     * processing, any other text gives processed.
     */
    private int getState(CaptureEntity report) {
        int state = R.string.processed;
        switch (report.status.trim()) {
            case "report":
                state = R.string.reported;
                break;
            case "accept":
            case "working":
                state = R.string.processing;
                break;
            default:
                break;
        }
        return state;
    }


    private class VH extends RecyclerView.ViewHolder {
        ImageView ivPicture;
        TextView tvDesc;
        TextView tvState;
        TextView tvName;
        TextView tvRole;
        TextView tvDate;

        public VH(View v) {
            super(v);
            ivPicture = v.findViewById(R.id.iv_picture);
            tvDesc = v.findViewById(R.id.tv_desc);
            tvState = v.findViewById(R.id.tv_state);
            tvName = v.findViewById(R.id.tv_name);
            tvRole = v.findViewById(R.id.tv_role);
            tvDate = v.findViewById(R.id.tv_date);
        }
    }

    /**
     * Shared by every refresh, so a list request can be running while a previous reply is still
     * being parsed.
     */
    private Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            UiUtils.toast(R.string.http_request_failed);
            refreshed();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            refreshed();
            JSONObject result = HttpEngine.checkResponse(response, true, null);
            if (result != null) {
                JSONArray jsonArray = result.optJSONArray("messages");
                if ((jsonArray != null) && (jsonArray.length() != 0)) {
                    // Any parse error drops the whole batch. The entries are merged into the list
                    // by add(), on the main thread.
                    try {
                        ArrayList<CaptureEntity> ents = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ents.add(HttpEngine.fromJson(jsonArray.getString(i), CaptureEntity.class));
                        }
                        add(ents);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {

    }
}
