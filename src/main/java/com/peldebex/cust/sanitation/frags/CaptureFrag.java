/*
 * Lets the user attach up to nine photos, type a description and submit them as a report.
 * Submitting runs three chained asynchronous steps on OkHttp callbacks: a GET for the user's
 * sub-companies picks the first subId, then a PUT creates the report under a fresh random id and
 * lists one image URL per photo. Only after that succeeds is each photo PUT, base64-encoded, to
 * its URL. The shared count and uploaded fields track that last batch, and the progress dialog
 * stays up until every photo has been counted. Photos arrive through onActivityResult into paths,
 * which the grid adapter renders.
 */
package com.peldebex.cust.sanitation.frags;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.FileUtil;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureFrag extends BaseFrag implements View.OnClickListener {
    private static final String TAG = CaptureFrag.class.getSimpleName();
    /**
     * Inflated once and then reused, so onCreateView hands back the same view tree and the form
     * keeps its photos and text when the view is recreated.
     */
    private View root;
    private RecyclerView rvPic;
    /**
     * Local file paths of the chosen photos in display order; index i is uploaded to image_i of
     * the report, so the order must stay the same between report and upload.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private PicAdapter adapter;
    private EditText etDesc;
    private LinearLayout llTime, llPlace;
    private TextView tvTime, tvPlace, tvSubmit;
    private ProgressDialog dialog;
    /**
     * File the camera was last asked to write into; it is set here before the camera starts, and
     * onActivityResult reads it back for TAKE_PICTURE.
     */
    private String path;
    /**
     * Uploads finished in the current submit. They finish on OkHttp's threads, so it counts
     * atomically.
     */
    private AtomicInteger count = new AtomicInteger(0);
    /**
     * Whether the server took at least one photo of the current submit.
     */
    private boolean uploaded;
    private long timestamp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached root skips reinflation; the inflater and container go unused and
        // the views found earlier stay bound.
        if (root != null) return root;
        root = inflater.inflate(R.layout.activity_capture, container, false);
        rvPic = root.findViewById(R.id.rv_pic);
        etDesc = root.findViewById(R.id.et_desc);
        llTime = root.findViewById(R.id.ll_time);
        tvTime = root.findViewById(R.id.tv_time);
        llPlace = root.findViewById(R.id.ll_place);
        tvPlace = root.findViewById(R.id.tv_place);
        tvSubmit = root.findViewById(R.id.tv_submit);
        rvPic.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvPic.setAdapter(adapter = new PicAdapter());
        tvSubmit.setOnClickListener(this);
        llTime.setOnClickListener(this);
        llPlace.setOnClickListener(this);
       return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Shows the wall-clock time once per resume; it is not refreshed while the fragment stays
        // visible.
        tvTime.setText(sdf.format(System.currentTimeMillis()));
        tvPlace.setText(Global.location);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // Both checks run before the dialog is shown, so a rejected submit leaves no
                // dialog behind.
                if (paths.size() == 0) {
                    UiUtils.toast(R.string.at_least_one_photo);
                    break;
                }
                final String desc = etDesc.getText().toString();
                if (TextUtils.isEmpty(desc)) {
                    UiUtils.toast(getString(R.string.input_can_not_be_empty));
                    break;
                }
                // The dialog is created once and reused for later submits; setCancelable(false)
                // stops the user closing it while the chain runs, and dismiss() turns cancelling
                // back on.
                if (dialog == null) {
                    dialog = new ProgressDialog(getContext());
                }
                dialog.setMessage(getString(R.string.uploading));
                dialog.setCancelable(false);
                dialog.show();
                // First step of the chain: look up the user's sub-companies so the report can be
                // filed against one of them.
                String url = "https://api.example/ci/rel/users/%s/subCompanies/?body={\"accessToken\":\"%s\"}";
                url = String.format(url, Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
                HttpEngine.getEngine().newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        onFailed();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // On a null result the chain stops here and only the dialog is closed.
                        JSONObject jo = HttpEngine.checkResponse(response, rspCode -> {});
                        if (jo == null) {
                            dismiss();
                        } else {
                            String subId = "00000000-0000-0000-0000-000000000000";
                            try {
                                // optString turns an items array into its text, which is then
                                // parsed again; a missing items key yields "[]", which leaves the
                                // default subId in place.
                                String items = jo.optString("items", "[]");
                                JSONArray ja =  new JSONArray(items);
                                if (ja.length() != 0) {
                                    // Only the first sub-company is used; if it has no subId, the
                                    // default set above stays.
                                    subId = ja.getJSONObject(0).optString("subId", subId);
                                }
                                // 先上传描述信息、时间、地址、类型
                                report(subId, desc, "notClear");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                UiUtils.toast(R.string.json_parse_error);
                                dismiss();
                            }
                        }
                    }
                });
                break;

            default: break;
        }
    }

    /**
     * Shared failure path for the lookup and report calls: a toast, then the dialog closes. Photo
     * uploads do not use it; they count their failures instead.
     */
    private void onFailed() {
        UiUtils.toast(R.string.http_request_failed);
        dismiss();
    }

    private void dismiss() {
        // Posted through postViewTask because the callbacks arrive off the main thread and the
        // dialog must be touched on it; once the view is destroyed, the dismissal is dropped.
        postViewTask(() -> {
            if (dialog != null) {
                dialog.setCancelable(true);
                dialog.dismiss();
            }
        });
    }

    /**
     * 上传描述信息、时间、地址、类型，成功后上传图片
     * @param type 上报类型
     */
    private void report(String subId, String desc, String type) {
        // A fresh random id per report names both the report URL and its image URLs, so each
        // submit creates a new report.
        String reportId = UUID.randomUUID().toString();
        // One timestamp is reused for the create, update, advice and result times, so they match
        // exactly.
        long now = System.currentTimeMillis();
        String url = String.format("https://api.example/ci/report/reports/%s", reportId);
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
        sb.append("\"report\":{");
        sb.append("\"userId\":\"").append(Global.loginInfo.getUserId()).append("\",");
        sb.append("\"subId\":\"").append(subId).append("\",");
        sb.append("\"jobId\":\"").append("00000000-0000-0000-0000-000000000000").append("\",");
        sb.append("\"createUtc\":").append(now).append(",");
        sb.append("\"lastUpdateUtc\":").append(now).append(",");
        sb.append("\"adviceUtc\":").append(now).append(",");
        sb.append("\"title\":\"").append("这里不太干净").append("\",");
        sb.append("\"processorId\":\"").append("00000000-0000-0000-0000-000000000000").append("\",");
        sb.append("\"advice\":\"").append("aa").append("\",");
        sb.append("\"workerId\":\"").append("00000000-0000-0000-0000-000000000000").append("\",");
        sb.append("\"workerResult\":\"").append("aa").append("\",");
        sb.append("\"type\":\"").append(type).append("\",");
        sb.append("\"status\":\"").append("report").append("\",");
        // 用户输入需转义后再拼入JSON
        sb.append("\"desc\":").append(JSONObject.quote(desc)).append(",");
        sb.append("\"images\":[");
        // urls is handed to upload(), so each photo goes to the same URL the report lists.
        ArrayList<String> urls = new ArrayList<>();
        // One image URL per photo, numbered from zero; for example, two photos give image_0 and
        // image_1 with one comma between them and none after the last. paths is never empty here,
        // because submit checks for that.
        for (int i = 0; i < paths.size(); i++) {
            String u = String.format(Locale.getDefault(), "https://api.example/ci/rsc/reports/%s/image_%d", reportId, i);
            urls.add(u);
            sb.append("\"").append(u).append("\"");
            if (i != paths.size() - 1) sb.append(",");
        }
        sb.append("],");
        sb.append("\"lng\":").append(Global.lng).append(",");
        sb.append("\"lat\":").append(Global.lat).append(",");
        sb.append("\"locType\":\"").append(Global.locateType).append("\",");
        sb.append("\"resultUtc\":").append(now).append(",");
        sb.append("\"prop\":{}");
        sb.append("}}");
        RequestBody body = RequestBody.create(HttpEngine.JSON, sb.toString());
        HttpEngine.getEngine().newCall(new Request.Builder().url(url).put(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Photos are sent only after the report is accepted; a rejected report closes the
                // dialog and sends none.
                JSONObject result = HttpEngine.checkResponse(response, null);
                if (result == null) {
                    dismiss();
                    Log.e(TAG, "Report出错!");
                    return;
                }
                upload(urls);
            }
        });
    }

    /**
     * Called once per URL, from any thread. incrementAndGet lets only the last caller see the
     * total; for example, with three photos the third completion returns 3 and finishes the batch.
     */
    private void count(int total) {
        // total is urls.size(), which equals paths.size() at report time, and paths is not
        // cleared until this point.
        if (count.incrementAndGet() == total) {
            dismiss();
            // With no photo taken, the form keeps them for another try.
            if (!uploaded) {
                UiUtils.toast(R.string.operation_failure);
                return;
            }
            UiUtils.toast(getString(R.string.upload_finish));
            // Reset runs on the main thread and is skipped if the view is gone.
            postViewTask(this::reset);
        }
    }

    /**
     * Every URL is counted toward completion whether its upload succeeds or fails, or its photo
     * cannot be read. The form resets only after the last one, and only if a photo got through.
     */
    private void upload(ArrayList<String> urls) {
        // Both fields are shared across submits, so they restart for each batch.
        count.set(0);
        uploaded = false;
        for (int i = 0; i < urls.size(); i++) {
            // Opening the stream first means a missing file throws into the catch, which counts
            // that photo as done.
            try (FileInputStream fis = new FileInputStream(paths.get(i))) {
                String path = paths.get(i);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Decoding only the bounds reads the image header for its MIME type without
                // loading the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                String type = options.outMimeType;

                byte[] buf = new byte[8192];
                int len;
                // Copies the whole file into memory in 8 KB chunks before encoding.
                while ((len = fis.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                // NO_WRAP keeps line breaks out of the base64 text, which sits raw inside a JSON
                // string.
                String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                StringBuilder sb = new StringBuilder("{");
                sb.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
                sb.append("\"meta\":{");
                sb.append("\"mime\":\"").append(type).append("\"");
                sb.append("},");
                sb.append("\"data\":\"").append(base64).append("\",");
                sb.append("\"encoding\":\"base64\",");
                sb.append("\"json\":").append(true);
                sb.append("}");
                RequestBody body = RequestBody.create(HttpEngine.JSON, sb.toString());
                // Each photo goes to the URL at the same index; the callbacks may finish in any
                // order, and each one counts exactly once.
                HttpEngine.getEngine().newCall(new Request.Builder().put(body).url(urls.get(i)).build()).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        count(urls.size());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        JSONObject result = HttpEngine.checkResponse(response, code -> {});
                        if (result != null) {
                            Log.i(TAG, "上传成功！");
                            // One success anywhere in the batch is enough for count() to report it
                            // as done and reset the form.
                            uploaded = true;
                        } else {
                            Log.e(TAG, "上传失败!");
                        }
                        count(urls.size());
                    }
                });
                // Closing a ByteArrayOutputStream has no effect; the request body already holds
                // the encoded text.
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable photo counts as a failed upload, so the batch still ends.
                count(urls.size());
            }
        }
    }

    /**
     * Clears the photos and text and redraws the grid, which then shows only the add tile; it
     * touches views, so it must run on the main thread.
     */
    public void reset() {
        paths.clear();
        etDesc.setText("");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Global.PICK_LOCAL_PICTURE || requestCode == Global.TAKE_PICTURE) {
            // Any result that is not OK, including a cancelled picker or camera, shows the failure
            // toast.
            if (resultCode != Activity.RESULT_OK) {
                UiUtils.toast(R.string.operation_failure);
            } else {
                String path;
                if (requestCode == Global.PICK_LOCAL_PICTURE) { // pick image
                    // A pick that returns no data ends here silently, without the failure toast.
                    if (data == null) return;
                    Uri imageURI = data.getData();
                    // FileUtil resolves the content URI to a file path; a null path adds nothing
                    // to the grid.
                    path = FileUtil.getUriPath(getContext(), imageURI);
                } else {  // take photo
                    // The camera result reads the field set when the camera was launched; the
                    // local variable shadows that field.
                    path = this.path;
                }
                if (path != null) {
                    paths.add(path);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Grid of photo cells, followed by one add tile while fewer than nine photos are chosen.
     */
    private class PicAdapter extends RecyclerView.Adapter<VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(getLayoutInflater().inflate(R.layout.item_pic, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // The add tile is the extra last cell; at nine photos there is none, so every cell is
            // a photo.
            if (paths.size() < 9 && position == getItemCount() - 1) {
                holder.ivDelete.setVisibility(View.GONE);
                // Tapping the add tile opens a dialog offering take photo, pick from storage or
                // cancel; its buttons are looked up in the show listener, once the dialog's
                // content exists.
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setView(R.layout.dialog_pick).create();
                    dialog.setOnShowListener(d -> {
                        UiUtils.setFromBottom(dialog, false);
                        Window window = dialog.getWindow();
                        TextView tvTake = window.findViewById(R.id.tv_take);
                        TextView tvPick = window.findViewById(R.id.tv_pick);
                        TextView tvCancel = window.findViewById(R.id.tv_cancel);
                        tvPick.setOnClickListener(view -> {
                            d.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Started from the activity, so the result is delivered to the
                            // activity's onActivityResult.
                            getActivity().startActivityForResult(intent, Global.PICK_LOCAL_PICTURE);
                        });
                        tvTake.setOnClickListener(view -> {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            dialog.dismiss();
                            // Names the output file after the current time in milliseconds under
                            // the external storage root, and keeps it in the field so the result
                            // handler can find it.
                            path = Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".png";
                            File imageFile = new File(path);
                            Uri uri = Uri.fromFile(imageFile);
                            intent.putExtra("orientation", 0);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            getActivity().startActivityForResult(intent, Global.TAKE_PICTURE);
                        });
                        tvCancel.setOnClickListener(view -> d.dismiss());
                    });
                    dialog.show();
                });
                Picasso.with(UiUtils.appContext()).load(R.drawable.pic_add).into(holder.ivContent);
                return;
            }
            holder.ivDelete.setVisibility(View.VISIBLE);
            final String path = paths.get(position);
            Log.i(TAG, "try to load " + path);
            Picasso.with(UiUtils.appContext()).load("file://" + path).into(holder.ivContent);
            // Removes by value, reading the index first for the removal animation; with duplicate
            // paths, indexOf and remove both act on the first match.
            holder.ivDelete.setOnClickListener(v -> {
                int pos = paths.indexOf(path);
                paths.remove(path);
                notifyItemRemoved(pos);
                // Going from 9 photos to 8 brings the add tile back as the last cell.
                if (paths.size() == 8) notifyItemInserted(8);
            });
            // Clears any listener a recycled add-tile holder may still carry, so tapping a photo
            // does nothing.
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            // For example, three photos give four cells with the add tile last, and nine photos
            // give nine cells.
            return paths.size() < 9 ? (paths.size() + 1) : paths.size();
        }
    }

    private class VH extends RecyclerView.ViewHolder {
        ImageView ivContent, ivDelete;
        public VH(View itemView) {
            super(itemView);
            ivContent = itemView.findViewById(R.id.iv_content);
            ivDelete = itemView.findViewById(R.id.iv_delete);
        }
    }
}
