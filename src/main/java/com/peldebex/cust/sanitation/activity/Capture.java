/*
 * Collects up to nine photos and a text description, then submits them as one report. On submit it
 * first fetches the user's sub-company list to get a subId. It then PUTs a hand-built report JSON
 * whose image URLs are derived from a fresh random report id. Only after the report is accepted
 * does it upload each photo, base64-encoded, to its URL. Uploads finish on OkHttp threads; count
 * and uploaded track them so the last one to finish closes the progress dialog. paths is shared by
 * the grid adapter, the picker result and the upload loop.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.FileUtil;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Capture extends BaseActivity implements View.OnClickListener
{
	private static final int    PICK_LOCAL_PICTURE = Global.PICK_LOCAL_PICTURE;
	private static final String TAG                = Capture.class.getSimpleName();
	private              RecyclerView rvPic;
	private              EditText     etDesc;
	private              LinearLayout llTime;
	private              TextView     tvTime;
	private              LinearLayout llPlace;
	private              TextView     tvPlace;
	private              TextView     tvSubmit;
	/**
	 * Local file paths of the chosen photos, in grid order. Entry i is uploaded to image_i of the
	 * report, so the order must not change between report() and upload().
	 */
	private ArrayList<String> paths = new ArrayList<>();
	private PicAdapter adapter;
	private long timestamp;
	/**
	 * Created on the first submit and reused by later submits.
	 */
	private ProgressDialog dialog;
	/**
	 * Number of image uploads finished in the current submit, counting failures and successes
	 * alike. They finish on OkHttp's threads, so it counts atomically.
	 */
	private AtomicInteger count = new AtomicInteger(0);
	/**
	 * Whether the server took at least one image of the current submit.
	 */
	private boolean uploaded;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		ActionBar actionBar = getSupportActionBar();
		Log.i(TAG,"actionBar == null? "+(actionBar == null));
		if(actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			final View customView = getLayoutInflater().inflate(R.layout.action_bar,null,false);
			actionBar.setCustomView(customView,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT));
			TextView tvTitle = customView.findViewById(R.id.tv_title);
			tvTitle.setText(R.string.capture_readily);
			ImageView ivNav = customView.findViewById(R.id.iv_nav);
			ivNav.setOnClickListener(view->{
				// Leaving with photos chosen asks for confirmation first; with none, the screen
				// closes at once.
				if(paths.size() != 0) {
					new AlertDialog.Builder(this)
					.setMessage(R.string.exit_without_upload)
					.setNegativeButton(android.R.string.cancel,(dlg,which)->dlg.dismiss())
					.setPositiveButton(android.R.string.ok,(dlg,which)->{
						dlg.dismiss();
						finish();
					}).show();
				} else finish();
			});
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

		rvPic.setLayoutManager(new GridLayoutManager(this,3));
		adapter = new PicAdapter();
		rvPic.setAdapter(adapter);

		tvSubmit.setOnClickListener(this);
		llTime.setOnClickListener(this);
		llPlace.setOnClickListener(this);

		// The time shown is when the screen opened, in HH:mm:ss; it is not refreshed afterwards.
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		tvTime.setText(sdf.format(System.currentTimeMillis()));
		tvPlace.setText(Global.location);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.tv_submit:
				// Photos are checked before the description, so with neither present only the
				// photo toast appears.
				if(paths.size() == 0) {
					toast(R.string.at_least_one_photo);
					break;
				}
				final String desc = etDesc.getText().toString();
				if(TextUtils.isEmpty(desc)) {
					toast(getString(R.string.input_can_not_be_empty));
					break;
				}
				if(dialog == null) {
					dialog = new ProgressDialog(this);
				}
				dialog.setMessage(getString(R.string.uploading));
				// Kept uncancelable while requests run; dismiss() makes it cancelable again before
				// closing it.
				dialog.setCancelable(false);
				dialog.show();
				// A GET whose query carries the user id and access token. The values are inserted
				// with %s as they are, with no encoding.
				String url = String.format("https://api.cloud-service.example/ci/rel/users/%s/subCompanies/?body={\"accessToken\":\"%s\"}",
						Global.loginInfo.getUserId(),Global.loginInfo.getAccessToken());
				Request request = new Request.Builder().get().url(url).build();
				HttpEngine.getEngine().newCall(request).enqueue(new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						onFailed();
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// A null result means checkResponse rejected the reply. The empty lambda
						// ignores its code argument, and the dialog is simply closed.
						JSONObject jo = HttpEngine.checkResponse(response,code->{
						});
						if(jo == null) {
							dismiss();
						} else {
							// Kept as the subId when "items" is missing or empty; otherwise the
							// first item's "subId" replaces it, unless that item has no such key.
							String subId = "00000000-0000-0000-0000-000000000000";
							try {
								// Missing "items" falls back to "[]", so it parses to an empty
								// array rather than throwing.
								String items = jo.optString("items","[]");
								JSONArray ja = new JSONArray(items);
								if(ja.length() != 0) {
									subId = ja.getJSONObject(0).optString("subId",subId);
								}
								// This runs on an OkHttp callback thread, so report() and the
								// uploads that follow it start from there.
								report(subId,desc,"notClear");
							} catch (JSONException e) {
								e.printStackTrace();
								toast(R.string.json_parse_error);
								dismiss();
							}
						}
					}
				});
				break;
		}
	}

	/**
	 * The shared path for a failed request: a toast, then the dialog is closed.
	 */
	private void onFailed() {
		toast(R.string.http_request_failed);
		dismiss();
	}

	private void dismiss() {
		// Callers run on OkHttp threads, so the dialog work is handed to postViewTask rather than
		// done directly.
		postViewTask(()->{
			if(dialog != null) {
				dialog.setCancelable(true);
				dialog.dismiss();
			}
		});
	}

	private void report(String subId,String desc,String type) {
		// A fresh random id per submit. It names both the report URL and every image URL, so a
		// retry creates a new report and never overwrites an old one.
		String reportId = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		String url = String.format("https://api.cloud-service.example/ci/report/reports/%s",reportId);
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
		// Marks where the report object starts, so the debug log below can print from this point
		// onward.
		int reportStart = sb.length();
		sb.append("\"report\":{");
		sb.append("\"userId\":\"").append(Global.loginInfo.getUserId()).append("\",");
		sb.append("\"subId\":\"").append(subId).append("\",");
		sb.append("\"jobId\":\"").append("00000000-0000-0000-0000-000000000000").append("\",");
		// One timestamp, now, fills createUtc, lastUpdateUtc, adviceUtc and resultUtc, so all four
		// are equal.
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
		// 用户输入需转义后再拼进JSON
		sb.append("\"desc\":").append(JSONObject.quote(desc)).append(",");
		sb.append("\"images\":[");
		final ArrayList<String> urls = new ArrayList<>();
		// One URL per chosen photo, numbered from 0. With three photos the array lists image_0,
		// image_1 and image_2, and the same list is passed to upload().
		for(int i = 0;i < paths.size();i++) {
			String imageUrl = String.format("https://api.cloud-service.example/ci/rsc/reports/%s/image_%d",reportId,i);
			urls.add(imageUrl);
			sb.append("\"").append(imageUrl).append("\"");
			// A comma goes between entries but not after the last one; a single photo yields
			// ["…/image_0"].
			if(i != paths.size() - 1) sb.append(",");
		}
		sb.append("],");
		// Global.lng and Global.lat are appended as bare JSON numbers, without quotes.
		sb.append("\"lng\":").append(Global.lng).append(",");
		sb.append("\"lat\":").append(Global.lat).append(",");
		sb.append("\"locType\":\"").append(Global.locateType).append("\",");
		sb.append("\"resultUtc\":").append(now).append(",");
		sb.append("\"prop\":{}");
		// Closes the "report" object and then the outer object.
		sb.append("}}");
		// Sends the hand-built string with HttpEngine's JSON media type; the string itself is not
		// re-checked as JSON.
		RequestBody body = FormBody.create(HttpEngine.JSON,sb.toString());
		// 日志中不输出accessToken
		if(DEBUG) Log.i(TAG,"请求体: " + sb.substring(reportStart));
		Request request = new Request.Builder().url(url).put(body).build();
		HttpEngine.getEngine().newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				onFailed();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject result = HttpEngine.checkResponse(response, null);
				if(result == null) {
					dismiss();
					Log.e(TAG,"Report出错!");
				} else {
					// Images are uploaded only after the report PUT succeeds; if it fails, the
					// dialog just closes and the photos stay on screen.
					upload(urls);
				}
			}
		});
	}

	// When all total uploads have finished, the dialog is closed, a toast is shown and the
	// screen finishes; if none got through, it stays with the photos for another try.
	private void count(int total) {
		// incrementAndGet returns the new value, so exactly one finisher sees it equal total, even
		// when several finish at once. With total 3, only the third callback or read error to
		// finish runs this block.
		if(count.incrementAndGet() == total) {
			dismiss();
			if(!uploaded) {
				toast(R.string.operation_failure);
				return;
			}
			toast(getString(R.string.upload_finish));
			finish();
		}
	}

	/**
	 * For each URL index i, reads paths.get(i) fully into memory, finds its MIME type and PUTs it
	 * as base64 JSON. Every URL ends in exactly one count() call, from onFailure, onResponse or
	 * the IOException catch, so count always reaches urls.size().
	 */
	private void upload(ArrayList<String> urls) {
		// Reset on each upload round, so a retry after "operation failure" counts from zero again.
		count.set(0);
		uploaded = false;
		for(int i = 0;i < urls.size();i++) {
			try(FileInputStream fis = new FileInputStream(paths.get(i))) {
				String path = paths.get(i);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding reads just the image header and allocates no pixels, which
				// is enough to fill outMimeType. If the file is not a decodable image, outMimeType
				// stays null and "null" is written as the mime.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path,options);
				final String type = options.outMimeType;

				// Copies the file in 8 KB chunks until read() returns -1 at end of file.
				byte[] buf = new byte[8192];
				int len;
				while((len = fis.read(buf)) != -1) {
					bos.write(buf,0,len);
				}
				if(DEBUG) Log.i(TAG,"图片占用字节大小: " + bos.size());
				// NO_WRAP leaves out line breaks. Base64 output uses only characters that need no
				// escaping in a JSON string, so it can be inserted directly.
				String base64 = Base64.encodeToString(bos.toByteArray(),Base64.NO_WRAP);
				if(DEBUG) Log.i(TAG,"转换成字符串大小: " + base64.length());
				StringBuilder sb = new StringBuilder("{");
				sb.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
				sb.append("\"meta\":{");
				sb.append("\"mime\":\"").append(type).append("\"");
				sb.append("},");
				sb.append("\"data\":\"").append(base64).append("\",");
				sb.append("\"encoding\":\"base64\",");
				sb.append("\"json\":").append(true);
				sb.append("}");
				RequestBody body = RequestBody.create(HttpEngine.JSON,sb.toString());
				Request request = new Request.Builder().put(body).url(urls.get(i)).build();
				HttpEngine.getEngine().newCall(request).enqueue(new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						// A failed request still counts toward the total, so the dialog is closed
						// even when every upload fails.
						count(urls.size());
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						JSONObject result = HttpEngine.checkResponse(response, code -> {});
						if(result != null) {
							Log.i(TAG,"上传成功！");
							// Written from OkHttp callback threads and read in count() once the
							// last upload finishes.
							uploaded = true;
						} else {
							Log.e(TAG,"上传失败!");
						}
						count(urls.size());
					}
				});
				// fis is closed by try-with-resources; only the in-memory stream is closed by
				// hand.
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable photo counts as a failed upload, so the submit still ends.
				count(urls.size());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		switch (requestCode)
		{
			case PICK_LOCAL_PICTURE:
				if (data != null)
				{
					Uri imageURI = data.getData();
					// The content URI from the picker is turned into a file path. A null path,
					// such as one that cannot be resolved, is dropped without adding a cell.
					final String path = FileUtil.getUriPath(getApplicationContext(), imageURI);
					if(path != null) {
						paths.add(path);
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				super.onActivityResult(requestCode,resultCode,data);
		}
	}

	private class VH extends RecyclerView.ViewHolder
	{
		ImageView ivContent;
		ImageView ivDelete;
		public VH(View itemView)
		{
			super(itemView);
			ivContent = itemView.findViewById(R.id.iv_content);
			ivDelete = itemView.findViewById(R.id.iv_delete);
		}
	}

	/**
	 * Grid of the chosen photos. While fewer than nine are chosen, an extra "add" tile sits in the
	 * last cell and opens the system picker.
	 */
	private class PicAdapter extends RecyclerView.Adapter<VH>
	{
		@Override
		public VH onCreateViewHolder(ViewGroup parent,int viewType)
		{
			return new VH(getLayoutInflater().inflate(R.layout.item_pic,parent,false));
		}

		@Override
		public void onBindViewHolder(VH holder,int position)
		{
			// With 2 photos, getItemCount is 3 and position 2 becomes the add tile. With 9 photos,
			// no position matches and every cell shows a photo.
			if(paths.size() < 9 && position == getItemCount() - 1) {
				holder.ivDelete.setVisibility(View.GONE);
				holder.itemView.setOnClickListener(v->{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(intent, PICK_LOCAL_PICTURE);
				});
				// The add tile shows the pic_add drawable in place of a photo.
				Picasso.with(getApplicationContext()).load(R.drawable.pic_add).into(holder.ivContent);
			} else {
				holder.ivDelete.setVisibility(View.VISIBLE);
				final String path = paths.get(position);
				Log.i(TAG,"try to load "+path);
				Picasso.with(getApplicationContext()).load("file://"+path).into(holder.ivContent);
				holder.ivDelete.setOnClickListener(v->{
					// The position is looked up by path when the icon is clicked, because the
					// bound position may be out of date after earlier removals. With a duplicated
					// path, indexOf and remove both act on its first occurrence.
					int pos = paths.indexOf(path);
					paths.remove(path);
					notifyItemRemoved(pos);
					// Going from 9 photos to 8 brings the add tile back as the last cell.
					if(paths.size() == 8) notifyItemInserted(8);
				});
				// Views are recycled, so a photo cell that once was the add tile would otherwise
				// still open the picker.
				holder.itemView.setOnClickListener(null);
			}
		}

		@Override
		public int getItemCount()
		{
			// For example, 5 photos give 6 cells (one add tile) and 9 photos give 9 cells.
			return paths.size() < 9 ? paths.size()+1 : paths.size();
		}
	}
}
