package com.peldebex.cust.sanitation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.custom.sanitation.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class About extends CommAction
{
	private static final String TAG = About.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ImageView ivIcon = findViewById(R.id.iv_icon);
		TextView  tvProduct = findViewById(R.id.tv_product);
		TextView  tvVersion = findViewById(R.id.tv_version);
		TextView  tvDescription = findViewById(R.id.tv_description);
		LinearLayout llVersion = findViewById(R.id.ll_version);
		TextView  tvVersion2 = findViewById(R.id.tv_version2);
		LinearLayout llWebsite = findViewById(R.id.ll_website);
		TextView  tvWebsite = findViewById(R.id.tv_website);
		TextView  tvBottom = findViewById(R.id.tv_bottom);
		tvVersion.setText("1.0");
		tvVersion2.setText("1.0");
		// The year comes from the device clock each time the screen is created, so the footer
		// changes with the calendar and needs no update.
		String curYear = new SimpleDateFormat("yyyy").format(new Date());
		tvBottom.setText("(C) 版权所有 " + curYear);

		// The row starts GONE. The listener below still opens whatever text tvWebsite holds at
		// click time.
		llWebsite.setVisibility(View.GONE);
		tvWebsite.setText("http://www.baidu.com");

		llWebsite.setOnClickListener(v->{
			jumpTo(tvWebsite.getText().toString());
		});
	}

	@NonNull
	@Override
	public String getTitleText() {
		// Called from CommAction.setActionBar during super.onCreate, so it must not rely on
		// anything this class sets up afterwards.
		return getString(R.string.about_app);
	}

	private void jumpTo(String url) {

		// ACTION_VIEW lets the system pick an app for the URI. startActivity throws
		// ActivityNotFoundException if no app can handle it.
		Uri uri = Uri.parse(url);
		Intent it  = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(it);
	}
}
