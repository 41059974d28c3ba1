/*
 * A base class for screens that share one custom action bar. During onCreate it inflates
 * action_comm into the support action bar, makes the left area finish the screen, and fills the
 * title from getTitleText(). If there is no action bar, the view fields stay null and nothing is
 * wired.
 */
package com.peldebex.cust.sanitation.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.custom.sanitation.R;

public abstract class CommAction extends BaseActivity
{
	private static final String TAG = CommAction.class.getSimpleName();
	/**
	 * Called inside super.onCreate, before the subclass's own onCreate body runs, so it must not
	 * depend on fields that body sets.
	 */
	@NonNull
	public abstract String getTitleText();
	/**
	 * These stay null when getSupportActionBar() returns null.
	 */
	protected LinearLayout llLeft;
	protected ImageView    ivLeft;
	protected TextView     tvLeft;
	protected TextView     tvTitle;
	protected ImageView    ivRight;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBar();
	}

	protected void setActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		Log.i(TAG,"actionBar == null? "+(actionBar == null));
		if(actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			final View customView = getLayoutInflater().inflate(R.layout.action_comm,null,false);
			// Set without explicit layout params, unlike the match-parent params used for the
			// Capture screen's bar.
			actionBar.setCustomView(customView);
			// 返回
			llLeft = customView.findViewById(R.id.ll_left);
			ivLeft = customView.findViewById(R.id.iv_left);
			tvLeft = customView.findViewById(R.id.tv_left);
			// 标题
			tvTitle = customView.findViewById(R.id.tv_title);
			ivRight = customView.findViewById(R.id.iv_right);
			// Only ll_left is handled here. ivRight and tvLeft get no listener in this class.
			View.OnClickListener onClick = v->{
				switch (v.getId())
				{
					case R.id.ll_left :
						finish();
						break;
				}
			};
			llLeft.setOnClickListener(onClick);
			tvTitle.setText(getTitleText());
		}
	}

}
