/*
 * Runs a page for reporting a vehicle for repair. The form holds up to nine photos, a description
 * and the chosen vehicle, plus a clock and location label refreshed every three seconds.
 * Submitting validates the form, shows a blocking progress dialog and PUTs a maintenance record
 * whose image list names one resource URL per photo under a fresh UUID. Only after the server
 * accepts that record does upload() send each photo as base64 JSON to its own URL. The paths list
 * is shared by the grid adapter, the record builder and the uploader, and work from OkHttp
 * callbacks reaches the views through the main-looper handler.
 */
package com.peldebex.cust.sanitation.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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

import com.peldebex.cust.sanitation.activity.PickVehicle;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.constant.PassHelper;
import com.peldebex.cust.sanitation.entity.Vehicle;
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

import org.json.JSONObject;

/**
 * Implements the Page contract through getRoot and onDestroy, and listens for clicks on the
 * vehicle row and the submit button.
 */
public class RepairRequest implements Page, View.OnClickListener {
	private static final String TAG = RepairRequest.class.getSimpleName();
	private final Context ctx;
	private final View root;

	private RecyclerView rvPic;
	private EditText etDesc;
	private LinearLayout llCar;
	private TextView tvCar;
	private LinearLayout llTime;
	private TextView tvTime;
	private LinearLayout llPlace;
	private TextView tvPlace;
	private TextView tvSubmit;

	private ProgressDialog dialog;
	/**
	 * Local file paths of the chosen photos, in display order; index i here becomes image_i in
	 * report and is read back by index in upload.
	 */
	private ArrayList<String> paths = new ArrayList<>();
	private final SimpleDateFormat sdf;
	private Vehicle vehicle;
	/**
	 * Bound to the main looper, so the clock loop, dialog dismissal and reset all run on the UI
	 * thread even when network callbacks trigger them.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private PicAdapter adapter = new PicAdapter();

	public RepairRequest(Context ctx, ViewGroup container) {
		this.ctx = ctx;
		root = LayoutInflater.from(ctx).inflate(R.layout.page_request_repair, container, false);

		rvPic = root.findViewById(R.id.rv_pic);
		etDesc = root.findViewById(R.id.et_desc);
		llCar = root.findViewById(R.id.ll_car);
		tvCar = root.findViewById(R.id.tv_car);
		llTime = root.findViewById(R.id.ll_time);
		tvTime = root.findViewById(R.id.tv_time);

		llPlace = root.findViewById(R.id.ll_place);
		tvPlace = root.findViewById(R.id.tv_place);
		tvSubmit = root.findViewById(R.id.tv_submit);

		// Time of day only, for example 14:05:09.
		sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

		// The first refresh comes after three seconds, so until then the time and place labels
		// keep their layout text; the runnable reposts itself, so the loop lasts until onDestroy
		// clears the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTimeAndPlace();
				handler.postDelayed(this, 3000);
			}
		}, 3000);

		rvPic.setAdapter(adapter);
		rvPic.setLayoutManager(new GridLayoutManager(ctx, 3));

		llCar.setOnClickListener(this);
		tvSubmit.setOnClickListener(this);

	}

	/**
	 * Global.location is read on every tick, so the place label follows whatever value is stored
	 * there at that moment.
	 */
	private void updateTimeAndPlace() {
		tvTime.setText(sdf.format(System.currentTimeMillis()));
		tvPlace.setText(Global.location);
	}

	@NonNull
	@Override
	public View getRoot() {
		return root;
	}

	@Override
	public void onDestroy() {
		// A null token removes every pending callback and message, which stops the clock loop and
		// drops any queued dismiss or reset.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Passing null clears the field but leaves the previous license text on screen.
	 */
	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
		if (vehicle != null) {
			tvCar.setText(vehicle.license);
		}
	}

	@Override
	public void onClick(View v) {
		// Submit checks run in order: at least one photo, a non-empty description, a chosen
		// vehicle, then a known location; the first failure toasts and returns before any dialog
		// or request.
		switch (v.getId()) {
			case R.id.ll_car:
				PassHelper.set(this);
				ctx.startActivity(new Intent(ctx, PickVehicle.class));
				break;
			case R.id.tv_submit:
				if (paths.size() == 0) {
					UiUtils.toast(R.string.at_least_one_photo);
					return;
				}
				String desc = etDesc.getText().toString();
				if (TextUtils.isEmpty(desc)) {
					UiUtils.toast(UiUtils.getString(R.string.input_can_not_be_empty));
					return;
				}

				if (vehicle == null) {
					UiUtils.toast("请先选择车辆!");
					return;
				}

				if(TextUtils.isEmpty(Global.location)){
					UiUtils.toast("请等待定位完成!");
					return;
				}

				// The dialog is created once and reused; it is made non-cancelable so the user
				// cannot dismiss it mid-upload, and dismiss() makes it cancelable again.
				if (dialog == null) {
					dialog = new ProgressDialog(ctx);
				}
				dialog.setMessage(UiUtils.getString(R.string.uploading));
				dialog.setCancelable(false);
				dialog.show();
				report(Global.subId(),desc,"crash");
				break;
		}
	}

	private void onFailed() {
		UiUtils.toast(R.string.http_request_failed);
		dismiss();
	}


	/**
	 * Posted to the handler because onFailed and the upload callbacks run on OkHttp threads.
	 */
	private void dismiss() {
		handler.post(() -> {
			if (dialog != null) {
				dialog.setCancelable(true);
				dialog.dismiss();
			}
		});
	}

	private void report(String subId,String desc,String type) {
		UUID fileId = UUID.randomUUID();
		// The one UUID serves as maintainId in the body and as a path segment in both the record
		// URL and every image URL, which ties the photos to this record.
		final String url = String.format("https://api.fleetcare.example/ci/maintain/vehicles/%s/maintains/%s", vehicle.pId, fileId.toString());
		ArrayList<String> urls = new ArrayList<>();
		// Builds the images field; two photos give "images":["…/image_0","…/image_1"], with a
		// comma only between entries.
		StringBuilder sb = new StringBuilder("\"images\":[");
		for (int i=0;i<paths.size(); i++) {
			String imagePath = String.format(Locale.getDefault(), "https://api.fleetcare.example/ci/rsc/maintains/%s/image_%d", fileId.toString(),i);
			urls.add(imagePath);
			sb.append("\"").append(imagePath).append("\"");
			if(i!=paths.size()-1){
				sb.append(",");
			}
		}
		sb.append("]");
		// The body is built by string concatenation; only desc goes through JSONObject.quote,
		// which adds the surrounding quotes and escapes quotes and newlines in the user's text.
		String json = "{\n" +
				"    \"accessToken\": \"" + Global.token() + "\",\n" +
				"    \"maintain\": {\n" +
				"      \"maintainId\": \"" + fileId.toString() + "\",\n" +
				"      \"reporterId\": \"" + Global.loginInfo.userId + "\",\n" +
				"      \"userId\": \"" + Global.loginInfo.userId + "\",\n" +
				"      \"companyId\": \"" + Global.loginInfo.userInfo.companyId + "\",\n" +
				"      \"subId\": \"" + subId + "\",\n" +
				"      \"departId\": \"" + Global.departId() + "\",\n" +
				"      \"repairCompanyId\": \"00000000-0000-0000-0000-000000000000\",\n" +
				"      \"repairSubId\": \"00000000-0000-0000-0000-000000000000\",\n" +
				"      \"type\": \""+type+"\",\n" +
				"      \"detailType\": \" \",\n" +
				"      \"license\": \"" + vehicle.license + "\",\n" +
				"      \"licType\": \"" + vehicle.licType + "\",\n" +
				"      \"status\": \"report\",\n" +
				"      \"title\": \"--\",\n" +
				"      \"desc\": "+JSONObject.quote(desc)+",\n"+
				sb.toString()+","+
				"      \"repairDesc\": \" \",\n" +
				"      \"repairImages\": [],\n" +
				"      \"repairTime\": 1234,\n" +
				"      \"location\": {\n" +
				"        \"lng\": "+Global.lng+",\n" +
				"        \"lat\": "+Global.lat+",\n" +
				"        \"locType\": \""+Global.locateType+"\"\n" +
				"      },\n" +
				"      \"totalCost\": 0,\n" +
				"      \"paymentTips\": {},\n" +
				"      \"prop\": {}\n" +
				"    }\n" +
				"  }";

		RequestBody body = RequestBody.create(HttpEngine.JSON, json);
		// The PUT is asynchronous, so both callbacks run off the main thread.
		HttpEngine.getEngine().newCall(new Request.Builder().url(url).put(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				onFailed();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// A null result from checkResponse counts as a rejected record: the dialog closes
				// without a toast, and the photos and text stay for another try.
				JSONObject obj = HttpEngine.checkResponse(response, null);
				if (obj == null) {
					dismiss();
					Log.e(TAG, "申请维修出错!");
					return;
				}

				// Photos go up only after the record is accepted; urls was built from paths one to
				// one, so urls index i names paths index i.
				upload(urls);
			}
		});
	}

	/**
	 * Uploads finished in the current batch. They finish on OkHttp's threads, so it counts
	 * atomically.
	 */
	private AtomicInteger count = new AtomicInteger(0);
	/**
	 * Whether the server took at least one photo of the current batch.
	 */
	private boolean uploaded;

	private void count(int total) {
		// Every upload reports here once, whether it succeeds, fails or its photo cannot be
		// read, and the batch finishes when all total have reported. If none got through, the
		// form keeps the photos and text for another try.
		if (count.incrementAndGet() == total) {
			dismiss();
			if (!uploaded) {
				UiUtils.toast(R.string.operation_failure);
				return;
			}
			UiUtils.toast(UiUtils.getString(R.string.upload_finish));
			// reset touches views and the adapter, so it is posted to the main thread.
			postViewTask(() -> reset());
		}
	}

	/**
	 * 上传图片
	 */
	private void upload(ArrayList<String> urls) {
		// Both counters restart for each batch so an earlier submit's results cannot finish this
		// one.
		count.set(0);
		uploaded = false;
		for (int i = 0; i < urls.size(); i++) {
			try (FileInputStream fis = new FileInputStream(paths.get(i))) {
				String absolutePath = paths.get(i);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inJustDecodeBounds reads only the image header, so outMimeType is known without
				// loading the pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(absolutePath, options);
				String mime = options.outMimeType;
				// The raw file bytes are read into memory in 8 KB chunks and sent as stored, not
				// re-encoded from a bitmap.
				byte[] buffer = new byte[8192];
				int len = 0;
				while ((len = fis.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
				// NO_WRAP keeps the base64 text on one line so it sits in the JSON string without
				// line breaks.
				String encoded = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
				StringBuilder builder = new StringBuilder("{");
				builder.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
				builder.append("\"meta\":{");
				builder.append("\"mime\":\"").append(mime).append("\"");
				builder.append("},");
				builder.append("\"data\":\"").append(encoded).append("\",");
				builder.append("\"encoding\":\"base64\",");
				builder.append("\"json\":").append(true);
				builder.append("}");
				RequestBody body = RequestBody.create(HttpEngine.JSON, builder.toString());
				HttpEngine.getEngine().newCall(new Request.Builder().put(body).url(urls.get(i)).build()).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						count(urls.size());
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// checkResponse gets an empty code handler here, so only its null or
						// non-null result decides success.
						JSONObject obj = HttpEngine.checkResponse(response, code -> {

						});
						if (obj != null) {
							Log.i(TAG, "上传成功！");
							uploaded = true;
						} else {
							Log.e(TAG, "上传失败!");
						}
						count(urls.size());
					}
				});

				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable photo counts as a failed upload, so the batch still ends.
				count(urls.size());
			}
		}
	}

	private void postViewTask(Runnable task) {
		handler.post(task);
	}

	/**
	 * Clears photos and description but keeps the vehicle, clock and place.
	 */
	public void reset() {
		paths.clear();
		etDesc.setText("");
		adapter.notifyDataSetChanged();
		UiUtils.toast(R.string.operation_success);
	}

	/**
	 * The hosting activity must forward its results here; only the pick and camera request codes
	 * are handled and others are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult....requestCode: " + requestCode + ", resultCode:" + resultCode);
		if (requestCode == Global.PICK_LOCAL_PICTURE || requestCode == Global.TAKE_PICTURE) {
			// Cancelling the picker or camera also shows the failure toast.
			if (resultCode != Activity.RESULT_OK) {
				UiUtils.toast(R.string.operation_failure);
				return;
			}

			String path = null;
			if (requestCode == Global.PICK_LOCAL_PICTURE) {
				if (data == null) {
					return;
				}
				Uri uri = data.getData();
				// FileUtil.getUriPath turns the content URI into a file path; a null path adds
				// nothing.
				path = FileUtil.getUriPath(ctx, uri);
			} else {
				// The camera was told to write to cameraPath through EXTRA_OUTPUT, so the path
				// comes from the field set at launch, not from data.
				path = cameraPath;
			}

			if (path != null) {
				paths.add(path);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class PicAdapter extends RecyclerView.Adapter<VH> {

		@Override
		public VH onCreateViewHolder(ViewGroup parent, int viewType) {
			return new VH(LayoutInflater.from(ctx).inflate(R.layout.item_pic, parent, false));
		}

		@Override
		public void onBindViewHolder(VH holder, int position) {
			// With fewer than nine photos the last cell is an extra add tile; three photos give
			// four items with the tile at position 3, and at nine the tile disappears, capping the
			// count.
			if (paths.size() < 9 && position == getItemCount() - 1) {
				holder.ivDelete.setVisibility(View.GONE);
				holder.itemView.setOnClickListener(v -> {
					// Bottom sheet with take, pick and cancel actions, wired once the dialog's
					// window exists in the show listener.
					final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(R.layout.dialog_pick).create();
					dialog.setOnShowListener(d -> {
						UiUtils.setFromBottom(dialog, false);
						Window window = dialog.getWindow();
						TextView tvTake = window.findViewById(R.id.tv_take);
						TextView tvPick = window.findViewById(R.id.tv_pick);
						TextView tvCancel = window.findViewById(R.id.tv_cancel);
						tvPick.setOnClickListener(view -> {
							d.dismiss();
							// ctx must be an Activity, since the result returns to it and arrives
							// here through onActivityResult with PICK_LOCAL_PICTURE.
							Intent intent = new Intent();

							/* 开启Pictures画面Type设定为image */

							intent.setAction(Intent.ACTION_GET_CONTENT);
							/* 取得相片后返回本画面 */

							intent.setType("image/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							((Activity) ctx).startActivityForResult(intent, Global.PICK_LOCAL_PICTURE);
						});

						tvTake.setOnClickListener(view -> {
							Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							dialog.dismiss();
							// File name from the current milliseconds under the external storage
							// root; stored in the field so onActivityResult can find the photo.
							cameraPath = Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".png";
							File file = new File(cameraPath);
							Uri uri = Uri.fromFile(file);
							getImageByCamera.putExtra("orientation", 0);
							getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							((Activity) ctx).startActivityForResult(getImageByCamera, Global.TAKE_PICTURE);
						});

						tvCancel.setOnClickListener(view -> d.dismiss());
					});
					dialog.show();
				});
				Picasso.with(UiUtils.appContext()).load(R.drawable.pic_add).into(holder.ivContent);
			} else {
				holder.ivDelete.setVisibility(View.VISIBLE);
				String path = paths.get(position);
				Log.i(TAG, "try to load " + path);
				Picasso.with(UiUtils.appContext()).load("file://" + path).into(holder.ivContent);
				holder.ivDelete.setOnClickListener(v -> {
					// Removes by path, not by the position captured at bind time, so earlier
					// removals that shift positions do not matter; indexOf and remove both act on
					// the first matching entry.
					int pos = paths.indexOf(path);
					paths.remove(path);
					notifyItemRemoved(pos);
					// Going from 9 photos to 8 brings the add tile back as the last cell.
					if (paths.size() == 8) notifyItemInserted(8);
				});
				// A recycled cell may have been the add tile, so its picker click listener is
				// cleared here.
				holder.itemView.setOnClickListener(null);
			}
		}

		@Override
		public int getItemCount() {
			// One more than the photo count while under nine, for the add tile; nine at the cap.
			return paths.size() < 9 ? paths.size() + 1 : paths.size();
		}
	}

	private class VH extends RecyclerView.ViewHolder {
		ImageView ivContent;
		ImageView ivDelete;

		public VH(View itemView) {
			super(itemView);
			ivContent = itemView.findViewById(R.id.iv_content);
			ivDelete = itemView.findViewById(R.id.iv_delete);
		}
	}

	/**
	 * Set only when the camera is launched and read when its result returns.
	 */
	private String cameraPath;
}
