/*
 * Sets up the application process at start: image loading, the map SDK, push registration and
 * shared globals. Lifecycle callbacks keep visibleActivity pointing at the activity that is
 * currently resumed. Messages handed to push() wait in a queue until an activity is visible, then
 * go to ReceiveMsg on the main thread. report() uses the same visible activity to open or refresh
 * the Emergency screen.
 */
package com.peldebex.cust.sanitation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.peldebex.cust.sanitation.activity.Emergency;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.dialog.ReceiveMsg;
import com.peldebex.cust.sanitation.entity.Message;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class App extends Application
{
	/**
	 * A weak reference, so this static field does not hold the context strongly.
	 */
	public  static WeakReference<Context> ctx;
	private static final String TAG = App.class.getSimpleName();
	// 这个是这个app的小米appid和appkey
	private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
	/**
	 * Set on every resume and cleared on pause. It is null while no activity is resumed, and both
	 * process() and report() then do nothing.
	 */
	public Activity visibleActivity = null;
	/**
	 * Messages not yet shown. push() and process() only touch it while holding the list's own
	 * monitor.
	 */
	private final ArrayList<Message> messages = new ArrayList<>();
	private Handler handler;
	@Override
	public void onCreate()
	{
		super.onCreate();
		ctx = new WeakReference<>(this);
		// onCreate runs on the main thread, so this Handler posts to the main looper; the dialog
		// posted in process() therefore runs on the UI thread.
		handler = new Handler();
		UiUtils.init(this,handler);
		PreferenceUtils.init(getApplicationContext());
		// Images load through the app's HTTP client, so they follow its server setting too.
		try {
			Picasso.setSingletonInstance(new Picasso.Builder(this)
					.downloader(new OkHttp3Downloader(HttpEngine.getEngine().getClient())).build());
		} catch (IllegalStateException e) {
			// Already set by an earlier start of the application in this process.
		}
		SDKInitializer.initialize(this);
		SDKInitializer.setCoordType(CoordType.BD09LL);
		Global.setApp(this);
		MiPushClient.registerPush(this,APP_ID,APP_KEY);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity activity) {}

			@Override
			public void onActivityResumed(Activity activity) {
				// Resuming also flushes any messages that arrived while no activity was visible.
				visibleActivity = activity;
				process();
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// Cleared only when the pausing activity is the recorded one, so a pause of some
				// other activity leaves the current one in place.
				if(activity == visibleActivity) visibleActivity = null;
			}

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	private void process() {
		// Reads the field once into a local, so a pause on another thread cannot null it between
		// the check and the post. If no activity is visible, the queue is left untouched until the
		// next resume.
		final Activity act = visibleActivity;
		if(act != null) {
			ArrayList<Message> messageList;
			synchronized (messages) {
				// Copying and clearing under one lock means each queued message is handed out
				// exactly once. For example, two messages pushed in the background are both shown
				// in a single ReceiveMsg.show call on the next resume.
				messageList = new ArrayList<>(messages);
				messages.clear();
			}
			handler.post(() -> ReceiveMsg.show(act, messageList));
		}
	}

	public void push(final List<Message> messages) {
		synchronized (this.messages) {
			this.messages.addAll(messages);
		}
		process();
	}

	/**
	 * If the visible screen is already Emergency, it is refreshed in place with "report".
	 * Otherwise Emergency is started with extra "to" = "report". With no visible activity, nothing
	 * happens.
	 */
	public void report() {
		Activity act = visibleActivity;
		if(act != null) {
			if(act instanceof Emergency) {
				((Emergency)act).refresh("report");
			} else {
				Intent intent = new Intent(act,Emergency.class);
				intent.putExtra("to","report");
				act.startActivity(intent);
			}
		}
	}
}
