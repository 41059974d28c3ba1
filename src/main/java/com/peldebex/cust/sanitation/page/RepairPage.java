/*
 * A pull-to-refresh list of repair records for one status tab. The page listens for REPAIR_GET
 * events on EventBus. Each event stops the spinner, and a MaintainInfo payload is copied, filtered
 * by the tab's type and given to the adapter on the main thread. A swipe asks the hosting
 * RepairManage activity to request data again; any other host just stops the spinner. The adapter
 * shows each record's time, vehicle license, first photo and status label, and a tap opens
 * RepairDetail for that position.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.cust.sanitation.activity.RepairManage;
import com.peldebex.cust.sanitation.constant.EventBus;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.dialog.RepairDetail;
import com.peldebex.cust.sanitation.entity.Maintain;
import com.peldebex.cust.sanitation.entity.MaintainInfo;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.widget.RecyclerView;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RepairPage extends RefreshRecycler {
    /**
     * Tab types: REPAIRED, like any value other than ALL, REPORTED and REPAIRING, goes to the
     * default branch of update.
     */
    public static final int ALL = -1;
    public static final int REPORTED = 0;
    public static final int REPAIRING = 1;
    public static final int REPAIRED = 2;

    private MaintainAdapter adapter;
    private int type;
    /**
     * Every event stops the spinner, even one whose payload is not a MaintainInfo.
     */
    private EventBus.Listener listener = (event, object) -> {
        postViewTask(() -> srl.setRefreshing(false));
        if (object instanceof MaintainInfo) {
            update((MaintainInfo) object);
        }
    };

    public RepairPage(Context ctx, ViewGroup container, int type) {
        super(ctx, container);
        adapter = new MaintainAdapter(ctx);
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
        // Registration happens here and is undone only in onDestroy, so a page that is never
        // destroyed keeps getting events.
        EventBus.register(EventBus.REPAIR_GET, listener);
        this.type = type;
        srl.setOnRefreshListener(() -> {
            // Only a RepairManage host can reload; otherwise the spinner is turned off at once.
            if (ctx instanceof RepairManage) {
                srl.setRefreshing(true);
                ((RepairManage) ctx).request();
            } else {
                srl.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(EventBus.REPAIR_GET, listener);
        super.onDestroy();
    }

    public void update(MaintainInfo object) {
        postViewTask(() -> {
            // filter replaces maintains on the object it is given, so it works on the result of
            // copy() and not on the event's object.
            MaintainInfo info = object.copy();
            // For example, a REPAIRING tab keeps only "processing" records, and a REPAIRED tab
            // keeps all that are neither "report" nor "processing".
            switch (type) {
                case ALL:
                    adapter.update(info);
                    break;
                case REPORTED:
                    adapter.update(filter(info, "report"));
                    break;
                case REPAIRING:
                    adapter.update(filter(info, "processing"));
                    break;
                default:
                    adapter.update(filter(info, null));
                    break;
            }
        });
    }

    /** Keeps entries with the given status; a null status keeps those neither reported nor in progress. */
    private MaintainInfo filter(MaintainInfo info, String status) {
        ArrayList<Maintain> maintains = new ArrayList<>();
        // The status match ignores case but does not trim spaces.
        for (Maintain maintain : info.maintains) {
            if (status == null) {
                if (!"report".equalsIgnoreCase(maintain.status)
                        && !"processing".equalsIgnoreCase(maintain.status)) {
                    maintains.add(maintain);
                }
            } else if (status.equalsIgnoreCase(maintain.status)) {
                maintains.add(maintain);
            }
        }
        // The filtered list replaces the old one on the same object, and that object is returned.
        info.maintains = maintains;
        return info;
    }

    /**
     * Keeps each row's child views so they are looked up once per row, not on every bind.
     */
    private static class VH extends RecyclerView.ViewHolder {
        TextView tvSubmitTime;
        ImageView ivPicture;
        TextView tvVehicle;
        TextView tvContent;
        TextView tvState;
        TextView tvDetail;

        public VH(View itemView) {
            super(itemView);
            tvSubmitTime = itemView.findViewById(R.id.tv_submit_time);
            ivPicture = itemView.findViewById(R.id.iv_picture);
            tvVehicle = itemView.findViewById(R.id.tv_vehicle);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvState = itemView.findViewById(R.id.tv_state);
            tvDetail = itemView.findViewById(R.id.tv_detail);
        }
    }

    public static class MaintainAdapter extends RecyclerView.Adapter<VH> {

        private final LayoutInflater inflater;
        private final Context ctx;
        /**
         * Holds an empty record set until the first non-null update.
         */
        private MaintainInfo info = new MaintainInfo();
        /**
         * Times are shown as year-month-day hour:minute in the default locale.
         */
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        MaintainAdapter(Context ctx) {
            this.ctx = ctx;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(inflater.inflate(R.layout.item_repair, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Position indexes into the maintains list of the info currently held.
            Maintain maintain = info.maintains.get(position);
            holder.tvSubmitTime.setText(format.format(maintain.createUtc));
            // Vehicles are looked up by the record's pId.
            Vehicle vehicle = info.vehMap.get(maintain.pId);
            // Rows are recycled, so a record without a vehicle or a photo clears the previous one's.
            holder.tvVehicle.setText(vehicle != null ? vehicle.license : "");
            holder.tvContent.setText(maintain.desc);
            if (maintain.images != null && !maintain.images.isEmpty()) {
                // Only the first image of a record is loaded.
                Picasso.with(ctx).load(Global.makeUrl(maintain.images.get(0))).into(holder.ivPicture);
            } else {
                Picasso.with(ctx).cancelRequest(holder.ivPicture);
                holder.ivPicture.setImageDrawable(null);
            }
            holder.tvState.setText(getStatus(maintain.status));
            // The listener captures the info and position held at bind time; update replaces info
            // and rebinds every row, so taps follow the newest data.
            View.OnClickListener oc = v -> new RepairDetail(ctx).show(info, position);
            holder.tvDetail.setOnClickListener(oc);
            holder.itemView.setOnClickListener(oc);
        }

        private int getStatus(String status) {
            int id;
            // Matching is exact after trimming: "report" shows pending, "processing" shows
            // repairing, and any other value, or none, shows finished.
            switch (status == null ? "" : status.trim()) {
                case "report":
                    id = R.string.pending;
                    break;
                case "processing":
                    id = R.string.repairing;
                    break;
                default:
                    id = R.string.finished;
                    break;
            }
            return id;
        }

        @Override
        public int getItemCount() {
            return info.maintains.size();
        }

        public void update(MaintainInfo info) {
            // A null argument keeps the current data, but the list is still redrawn.
            if (info != null) {
                this.info = info;
            }
            notifyDataSetChanged();
        }
    }
}
