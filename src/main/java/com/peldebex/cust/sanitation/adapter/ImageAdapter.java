/*
 * Shows a list of image thumbnails and opens a tapped one full screen. Each path goes through
 * Global.makeUrl and Picasso into an 80dp square ImageView built in code. A tap hands the
 * currently loaded drawable to showPhoto, which reuses one lazily built dialog holding a zoomable
 * PhotoView.
 */
package com.peldebex.cust.sanitation.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<VH> {

    private final Context ctx;
    /**
     * The adapter's own copy of the paths, so later changes to the caller's list do not reach it;
     * a null list leaves it empty.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Built on the first tap that has a drawable and reused after that, together with photoView.
     */
    private AlertDialog photoDialog = null;
    private PhotoView photoView;

    public ImageAdapter(Context ctx, List<String> images) {
        this.ctx = ctx;
        if (images != null) {
            this.images.clear();
            this.images.addAll(images);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is no layout resource here; the ImageView is the whole item, which is what VH
        // expects when it casts itemView.
        ImageView imageView = new ImageView(ctx);
        int px = UiUtils.dp2px(80);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(px, px);
        imageView.setLayoutParams(lp);
        return new VH(imageView);
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        String path = Global.makeUrl(images.get(position));
        // Loading uses the application context rather than ctx.
        Picasso.with(UiUtils.appContext()).load(path).into(holder.imageView);
        // The drawable is read at tap time, so a tap before Picasso has delivered the image opens
        // nothing.
        holder.itemView.setOnClickListener(v -> showPhoto(holder.imageView.getDrawable()));
    }

    @Override
    public int getItemCount() {
        return (images == null) ? 0 : images.size();
    }

    private void showPhoto(final Drawable drawable) {
        if (drawable != null) {
            if (photoDialog == null) {
                photoView = new PhotoView(ctx);
                photoView.setBackgroundColor(0xff000000);
                photoDialog = new AlertDialog.Builder(ctx)
                        .setView(photoView)
                        .create();
                // Window attributes are applied on every show: black, unpadded, nearly opaque and
                // stretched to full size so the photo fills the screen.
                photoDialog.setOnShowListener(d -> {
                    Window window = photoDialog.getWindow();
                    View decorView = window.getDecorView();
                    decorView.setPadding(0, 0, 0, 0);
                    decorView.setBackgroundColor(0xFF000000);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 0.98f;
                    params.gravity = Gravity.BOTTOM;
                    params.y = 0;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    window.setAttributes(params);

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    // Makes the PhotoView fill the dialog content and centers it.
                    photoView.setLayoutParams(lp);
                });
                // Drops the drawable on dismiss so the reused dialog does not keep the last photo.
                photoDialog.setOnDismissListener(d -> photoView.setImageDrawable(null));
            }
            photoView.setImageDrawable(drawable);
            photoDialog.show();
        }
    }
}
