/*
 * Person management screen backed by a UserPage; started with the pick extra it becomes a user
 * picker with the to_who title in which items do not jump. With multi as well, the picked users
 * are written back to a Post handed over through PassHelper when the back control is pressed.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peldebex.cust.sanitation.constant.PassHelper;
import com.peldebex.cust.sanitation.page.Post;
import com.peldebex.cust.sanitation.page.UserPage;
import com.peldebex.custom.sanitation.R;

/**
 * 用户管理
 */
public class Management extends CommAction {
    private static final String TAG = Management.class.getSimpleName();

    // 选择用户模式
    private boolean pick;
    // 多项选择模式
    private boolean multi;

    private UserPage page;

    private Post post = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Extras and the passed Post are read before super.onCreate, so pick already holds its
        // value during base class creation, including any title lookup it makes.
        Intent intent = getIntent();
        pick = intent.getBooleanExtra("pick", false);
        multi = intent.getBooleanExtra("multi", false);
        if (pick) {
            Object obj = PassHelper.get();
            if (obj instanceof Post) {
                post = (Post) obj;
            }
        }
        super.onCreate(savedInstanceState);

        page = new UserPage(this, null, pick);
        page.setJump(!pick);
        page.setMulti(multi);
        setContentView(page.getRoot());

        // Only pick plus multi with a received Post copies the picked infos; every path finishes
        // the screen.
        llLeft.setOnClickListener(v -> {
            if (pick && multi) {
                if (post != null) {
                    post.setToInfos(page.getPickInfos());
                }
            }
            finish();
        });
    }

    @NonNull
    @Override
    public String getTitleText() {
        return getString(pick ? R.string.to_who : R.string.person_management);
    }

    @Override
    protected void onDestroy() {
        // The page is released before the base class teardown.
        page.onDestroy();

        super.onDestroy();
    }

}
