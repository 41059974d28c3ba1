/*
 * Lists the current user's exception records with the vehicle, model and driver for each, in the
 * swipe-to-refresh list that RefreshRecycler provides. refresh sends two independent requests. One
 * fetches the exceptions, posts their count on EventBus and replaces the adapter's rows. The other
 * fetches vehicle models keyed by id, which supply each row's model name. Binding a row whose
 * exception lacks its vehicle or user info requests that info, stores it on the exception and
 * refreshes just that row, with results reaching the views through postViewTask.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.EventBus;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Exception;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Model;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.widget.RecyclerView;
import com.peldebex.custom.sanitation.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class Warning extends RefreshRecycler {
    private static final String TAG = Warning.class.getSimpleName();

    private Adapter adapter;

    public Warning(Context ctx, ViewGroup container) {
        super(ctx, container);
        adapter = new Adapter(ctx, recycler, null);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(ctx));
        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(true);
            refresh();
        });
        refresh();
    }

    public void refresh() {
        // The user id and the access token are placed into the URL by String.format, the token
        // inside the JSON body query value.
        String url = String.format(Locale.getDefault(), "https://api.service.example/ci/status/users/%s/exceptions/?body={\"accessToken\": \"%s\"}", Global.userId(), Global.token());
        HttpEngine engine = HttpEngine.getEngine();
        engine.newCall(new Request.Builder().url(url).get().build()).enqueue(new HttpEngine.SimpleCallback(true) {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs SimpleCallback's own failure handling first, then stops the spinner; the
                // rows already shown stay.
                super.onFailure(call, e);
                postViewTask(() -> srl.setRefreshing(false));
            }

            @Override
            public void onResponse(JSONObject result) {
                if (result != null) {
                    ArrayList<Exception> exceptions = HttpEngine.parseList(result.optJSONArray("exceptions"), Exception.class);
                    // Publishes the number of exceptions on EventBus under WARNING_GET.
                    EventBus.post(EventBus.WARNING_GET, exceptions.size());
                    // update stops the spinner as well as replacing the rows.
                    postViewTask(() -> Warning.this.update(exceptions));
                } else {
                    // A refused reply keeps the list shown and only ends the refresh.
                    postViewTask(() -> srl.setRefreshing(false));
                }
            }
        });

        // Runs alongside the exception request; a null reply leaves the model names as they were.
        engine.requestModels(false, false, models -> {
            if (models != null) {
                postViewTask(() -> {
                    if (adapter != null) {
                        adapter.update(models);
                    }
                });
            }
        });
    }

    /**
     * Ends the refresh and replaces the rows; it is reached on the main thread through
     * postViewTask.
     */
    private void update(List<Exception> exceptions) {
        srl.setRefreshing(false);
        if (adapter != null) {
            adapter.update(exceptions);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        private final Context ctx;
        private final LayoutInflater inflater;
        private final RecyclerView recycler;
        private final List<Exception> exceptionList;
        /**
         * Maps model id to model, read when binding to show a vehicle's model name; it starts
         * empty, so names stay blank until the models arrive.
         */
        private Map<String, Model> modelMap = new HashMap<>();
        private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        Adapter(Context ctx, RecyclerView recycler, List<Exception> list) {
            this.ctx = ctx;
            inflater = LayoutInflater.from(ctx);
            this.recycler = recycler;
            // The constructor here gets null, which is replaced by a new list the adapter owns.
            exceptionList = list == null ? new ArrayList<>() : list;
        }

        @MainThread
        public void update(List<Exception> exceptions) {
            // Contents are copied into exceptionList rather than adopting the caller's list; a
            // null list leaves the adapter empty.
            exceptionList.clear();
            if (exceptions != null) {
                exceptionList.addAll(exceptions);
            }
            notifyDataSetChanged();
        }

        @MainThread
        public void update(Map<String, Model> modelMap) {
            // A null map keeps the previous models, but the rows are rebound anyway.
            if (modelMap != null) {
                this.modelMap = modelMap;
            }
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(inflater.inflate(R.layout.item_exception, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final Exception exc = exceptionList.get(position);

            holder.tvTime.setText(format.format(exc.utc));
            holder.tvType.setText(exc.getTypeStr());

            Vehicle vehicle = exc.vehicle;
            // Rows are recycled, so what is not known yet is shown empty rather than left from the
            // row bound before.
            if (vehicle != null) {
                holder.tvLicense.setText(vehicle.license);
                Model model = modelMap.get(vehicle.modelId);
                holder.tvVehicle.setText(model != null ? model.name : "");
            } else {
                holder.tvLicense.setText("");
                holder.tvVehicle.setText("");
                // The fetched vehicle is stored on the exception, so later binds of this row show
                // it without another request.
                HttpEngine.getEngine().requestVehicle(exc.pId, v -> postViewTask(() -> {
                    if (v != null) {
                        exc.vehicle = v;
                        // The position is looked up again because a refresh may have replaced the
                        // list in the meantime; -1 means the exception is gone and nothing is
                        // notified. notifyItemChanged is skipped while RecyclerView computes
                        // layout, when it would throw.
                        int index = exceptionList.indexOf(exc);
                        if (!recycler.isComputingLayout() && index >= 0) {
                            notifyItemChanged(index);
                        }
                    }
                }));
            }

            LoginInfo.UserInfo userInfo = exc.userInfo;
            if (userInfo != null) {
                holder.tvName.setText(userInfo.name);
                holder.tvPhone.setText(userInfo.phone);
                holder.ivCall.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + userInfo.phone));
                    // Lets ctx start the dialer even when it is not an Activity; ACTION_DIAL only
                    // fills in the number and does not place the call.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                });
            } else {
                holder.tvName.setText("");
                holder.tvPhone.setText("");
                // Clears the recycled row's listener so a tap cannot dial the number of the row
                // bound before.
                holder.ivCall.setOnClickListener(null);
                // Follows the vehicle lookup above: the result is kept on the exception and only
                // its row is refreshed.
                HttpEngine.getEngine().requestUserInfo(exc.userId, info -> postViewTask(() -> {
                    if (info != null) {
                        exc.userInfo = info;
                        int index = exceptionList.indexOf(exc);
                        if (!recycler.isComputingLayout() && index >= 0) {
                            notifyItemChanged(index);
                        }
                    }
                }));
            }
        }

        @Override
        public int getItemCount() {
            return exceptionList.size();
        }
    }

    private class VH extends RecyclerView.ViewHolder {
        TextView tvTime;
        TextView tvType;
        TextView tvVehicle;
        TextView tvLicense;
        ImageView ivAvatar;
        ImageView ivCall;
        ImageView ivMsg;
        TextView tvName;
        TextView tvPhone;

        public VH(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvType = itemView.findViewById(R.id.tv_type);
            tvVehicle = itemView.findViewById(R.id.tv_vehicle);
            tvLicense = itemView.findViewById(R.id.tv_license);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivCall = itemView.findViewById(R.id.iv_call);
            ivMsg = itemView.findViewById(R.id.iv_msg);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
        }
    }
}
