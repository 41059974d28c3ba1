/*
 * Collects a repair application made of picked pictures, a description and a time chosen in a
 * dialog. onCreate sets up the custom action bar, the views and a three-column picture grid. While
 * fewer than nine paths exist, the grid's last cell is an add tile, and tapping it opens the
 * system content picker. onActivityResult turns the returned Uri into a file path and appends it
 * to the shared paths list, which the adapter reads to build every cell.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.utils.DialogUtils;
import com.peldebex.cust.sanitation.utils.FileUtil;
import com.peldebex.cust.sanitation.utils.TimeUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Repair extends BaseActivity implements View.OnClickListener {

    private static final String TAG = Repair.class.getSimpleName();

    /**
     * Marks picker results as this screen's own; results with any other request code go to the
     * superclass.
     */
    private static final int PICK_LOCAL_PICTURE = 1001;

    private RecyclerView rvPic;
    private EditText etDesc;
    private LinearLayout llTime;
    private TextView tvTime;
    private LinearLayout llPlace;
    private TextView tvPlace;
    private TextView tvSubmit;
    private PicAdapter adapter;

    /**
     * Local file paths of the picked pictures in pick order; grid positions index straight into
     * this list.
     */
    private ArrayList<String> paths = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_repair);

        ActionBar actionBar = getSupportActionBar();
        Log.i(TAG, "actionBar == null? " + (actionBar == null));
        // The custom title and back button are only set up when the theme supplies an action bar.
        if(actionBar != null){
            actionBar.setDisplayShowCustomEnabled(true);
            View customView = getLayoutInflater().inflate(R.layout.action_bar,null,false);
            actionBar.setCustomView(customView, new ActionBar.LayoutParams (ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
            ( (TextView) customView.findViewById(R.id.tv_title)).setText("维修申请");
            ImageView ivNav = customView.findViewById(R.id.iv_nav);
            ivNav.setOnClickListener(v-> finish());
            ivNav.setImageResource(R.drawable.back);
            customView.findViewById(R.id.iv_msg).setVisibility(View.GONE);
        }

        rvPic = findViewById(R.id.rv_pic);
        etDesc = findViewById(R.id.et_desc);
        llTime = findViewById(R.id.ll_time);
        tvTime = findViewById(R.id.tv_time);
        llPlace = findViewById(R.id.ll_place);
        tvPlace = findViewById(R.id.tv_place);
        tvSubmit = findViewById(R.id.tv_submit);

        rvPic.setLayoutManager(new GridLayoutManager (this,3));
        adapter = new PicAdapter();
        rvPic.setAdapter(adapter);

        tvSubmit.setOnClickListener(this);
        llTime.setOnClickListener(this);
        llPlace.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The dialog hands back a time in milliseconds, which is only shown as text and not
            // kept in a field.
            case R.id.ll_time: DialogUtils.showTimeDialog(this,time-> tvTime.setText(TimeUtils.millisecondToString (time)));break;
            case R.id.ll_place:break;
            case R.id.tv_submit:finish();break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null intent adds nothing, and the result code is not checked.
        if(requestCode != PICK_LOCAL_PICTURE){ super.onActivityResult(requestCode, resultCode, data);return;}

        if(data == null) return;
        Uri imageURI = data.getData();
        String path = FileUtil.getUriPath(getApplicationContext(),imageURI);
        // A Uri that resolves to no path adds nothing. The whole grid is refreshed because the add
        // tile disappears when the ninth path arrives.
        if(path != null){paths.add(path);if(adapter!=null){adapter.notifyDataSetChanged();}}
    }

    private class PicAdapter extends RecyclerView.Adapter<VH>{

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH (getLayoutInflater().inflate(R.layout.item_pic, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // The add tile is the extra last cell: with 3 paths there are 4 cells and position 3
            // is the tile. At 9 paths there is no tile, so every position maps to a path.
            if(paths.size() < 9 && position == getItemCount()-1){
                holder.ivDelete.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(v->{
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent,PICK_LOCAL_PICTURE);
                });

                Picasso.with (getApplicationContext()).load(R.drawable.pic_add).into(holder.ivContent);
            }else{
                holder.ivDelete.setVisibility(View.VISIBLE);
                String path = paths.get(position);
                Log.i(TAG,"try to load " + path);
                Picasso.with (getApplicationContext()).load("file://"+path).into(holder.ivContent);
                // Removes by the captured path, not the bound position, so the index is looked up
                // at click time after earlier removals have shifted items.
                // Going from 9 paths to 8 brings the add tile back as the last cell.
                holder.ivDelete.setOnClickListener(v->{int pos = paths.indexOf(path);paths.remove(path);notifyItemRemoved (pos);if(paths.size() == 8){notifyItemInserted(8);}});
                // Clears the picker click this recycled holder may still have from showing the add
                // tile.
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // Adds one cell for the add tile while under nine paths: 0 paths give 1 cell, 8 give
            // 9, and 9 give 9.
            return paths.size() < 9 ? paths.size()+1 : paths.size();
        }
    }

    /**
     * Holds the picture view and the delete button of one grid cell, looked up once per inflated
     * item.
     */
    private class VH extends RecyclerView.ViewHolder{
        ImageView ivContent;
        ImageView ivDelete;
        public VH(View itemView) {
            super(itemView);
            ivContent = itemView.findViewById(R.id.iv_content);
            ivDelete = itemView.findViewById(R.id.iv_delete);
        }
    }
}
