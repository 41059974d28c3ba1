/*
 * Shows the details of one repair record from a MaintainInfo in a reusable dialog. show stores the
 * info and an index, and the show listener then picks the record and resolves its reporter through
 * userMap and its repair company through compMap. The record's status chooses between pending with
 * placeholders, processing, and finished. A call button opens the dialer with the reporter's phone
 * number.
 */
package com.peldebex.cust.sanitation.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.cust.sanitation.adapter.ImageAdapter;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Maintain;
import com.peldebex.cust.sanitation.entity.MaintainInfo;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 上报维修
 */
public class RepairDetail {

    /**
     * The record currently displayed, picked again from info.maintains by position on every show.
     */
    private Maintain maintain;
    private int position;
    private MaintainInfo info;
    private AlertDialog dialog;

    public RepairDetail(Context ctx) {
        dialog = new AlertDialog.Builder(ctx).setView(R.layout.dialog_repair_detail).create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            ImageView ivAvatar = window.findViewById(R.id.iv_avatar);
            TextView tvFrom = window.findViewById(R.id.tv_from);
            TextView tvRole = window.findViewById(R.id.tv_role);
            TextView tvTime = window.findViewById(R.id.tv_time);
            TextView tvContent = window.findViewById(R.id.tv_content);
            RecyclerView rvPicture = window.findViewById(R.id.rv_picture);
            TextView tvRepairer = window.findViewById(R.id.tv_repairer);
            TextView tvFeedback = window.findViewById(R.id.tv_feedback);
            TextView tvPermit = window.findViewById(R.id.tv_permit);
            TextView tvCall = window.findViewById(R.id.tv_call);

            // Close is wired before the null checks, so the dialog can still be closed when the
            // info or the record is missing.
            window.findViewById(R.id.iv_close).setOnClickListener(v -> d.dismiss());

            if (info == null) return;
            // position must be a valid index into maintains; a null entry leaves the views at
            // their layout defaults.
            maintain = info.maintains.get(position);
            if (maintain == null) return;

            LoginInfo.UserInfo userInfo = info.userMap.get(maintain.userId);
            if (userInfo != null) {
                if (!TextUtils.isEmpty(userInfo.avatar)) {
                    Picasso.with(dialog.getContext()).load(Global.makeUrl(userInfo.avatar)).into(ivAvatar);
                }
                // Shown as name(phone).
                tvFrom.setText(userInfo.name + "(" + userInfo.phone + ")");
                tvRole.setText(Global.getRoleName(userInfo.roleId));
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            tvTime.setText(format.format(maintain.createUtc));
            tvContent.setText(maintain.desc);

            // A null image list is replaced with an empty one, so the adapter always gets a list.
            ImageAdapter adapter = new ImageAdapter(ctx, maintain.images != null ? maintain.images : new ArrayList<>());
            rvPicture.setAdapter(adapter);
            rvPicture.setLayoutManager(new GridLayoutManager(ctx, 3));

            // For example, "report" gives "--", "--" and pending; "processing" gives the company
            // name, the feedback and processing; any other status gives finished.
            if ("report".equals(maintain.status)) {
                tvRepairer.setText("--");
                tvFeedback.setText("--");
                tvPermit.setText(R.string.pending);
            } else {
                Company c = info.compMap.get(maintain.repairCompanyId);
                tvRepairer.setText(c == null ? "--" : c.name);
                tvFeedback.setText(maintain.repairDesc);
                if ("processing".equals(maintain.status)) {
                    tvPermit.setText(R.string.processing);
                } else {
                    tvPermit.setText(R.string.finished);
                }
            }

            // Does nothing when no reporter was found. NEW_TASK lets the dial screen start from a
            // non-Activity context, and ACTION_DIAL only fills in the number without placing the
            // call.
            tvCall.setOnClickListener(v -> {
                if (userInfo == null) return;
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + userInfo.phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            });
        });
    }

    /**
     * Both fields are read in the show listener, so calling this again with another index rebuilds
     * the contents for that record.
     */
    public void show(MaintainInfo info, int position) {
        this.position = position;
        this.info = info;
        dialog.show();
    }
}
