package com.peldebex.cust.sanitation.frags;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.page.Contact;
import com.peldebex.cust.sanitation.page.MsgPage;
import com.peldebex.cust.sanitation.page.Page;
import com.peldebex.cust.sanitation.page.Post;
import com.peldebex.cust.sanitation.page.Posted;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;

/**
 * Messages tab: a pager whose set of pages depends on the admin role.
 */
public class Msg extends BaseFrag {
    private View root;
    private ViewPager vpMsg;
    private TabLayout tabs;
    private int unreadCount;
    private Global.OnMsg onMsg;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (root == null) {
            root = inflater.inflate(R.layout.frag_msg, container, false);
            vpMsg = root.findViewById(R.id.vp_msg);
            tabs = root.findViewById(R.id.tabs);
            vpMsg = root.findViewById(R.id.vp_msg);

            vpMsg.setAdapter(new PagerAdapter() {

                @Override
                public int getCount() {
                    // Admins get 0 chat, 1 post, 2 posted, 3 unread and 4 read. Others get 0 chat,
                    // 1 unread and 2 read. instantiateItem, getPageTitle and the unread-tab index
                    // below must follow the same order.
                    return Global.isAdmin() ? 5 : 3;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // The adapter's keys are Page objects rather than Views, so a view matches
                    // through the page's root.
                    return view == ((Page) object).getRoot();
                }

                public Object instantiateItem(ViewGroup container, int position) {

                    Page page;
                    if (position == 0) {
                        page = new Contact(getContext(), container, null);
                        ((Contact) page).setOnItemClickListener((info) -> {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info.phone));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        });
                    } else if (Global.isAdmin() && position <= 2) {
                        if (position == 1) {
                            page = new Post(getContext(), container);
                        } else {
                            page = new Posted(getContext(), container);
                        }
                    } else {
                        // The flag is true only for the last page, which getPageTitle labels read
                        // messages. That is position 4 for admins and position 2 for others.
                        page = new MsgPage(getContext(), container, Global.isAdmin()
                                ? position > 3 : position >= 2);
                        ((MsgPage) page).onResume();
                    }

                    container.addView(page.getRoot());

                    return page;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // The page is destroyed before its root is detached.
                    Page page = (Page) object;
                    page.onDestroy();
                    container.removeView(page.getRoot());
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    String title = "";

                    switch (position) {
                        case 0:
                            title = getString(R.string.chat);
                            break;
                        case 1:
                            title = Global.isAdmin() ? getString(R.string.post_message) : getString(R.string.unread_messages);
                            break;
                        case 2:
                            title = Global.isAdmin() ? getString(R.string.posted_message) : getString(R.string.read_messages);
                            break;
                        case 3:
                            title = getString(R.string.unread_messages);
                            break;
                        case 4:
                            title = getString(R.string.read_messages);
                            break;
                    }

                    return title;
                }
            });

            for (int i = 0; i < vpMsg.getAdapter().getCount(); i++) {
                tabs.addTab(tabs.newTab());
            }

            tabs.setupWithViewPager(vpMsg);
        }

        HttpEngine.getEngine().addOnMsgLoad((messageList, readList, unreadList) -> {
            postViewTask(() -> {

                unreadCount = unreadList.size();
                // The unread tab is index 3 for admins and 1 otherwise, matching getPageTitle.
                TabLayout.Tab tab = tabs.getTabAt(Global.isAdmin() ? 3 : 1);

                if (tab != null) {
                    tab.setText(getString(R.string.unread_messages) + "("
                            + unreadCount + ")");
                }
            });
        });

        Global.onMsgLsnrs.add(onMsg = (m) -> {
            postViewTask(() -> {

                // Each incoming message lowers the count, which stops at zero so the tab never
                // shows a negative number.
                if (unreadCount > 0) {
                    unreadCount--;
                }

                TabLayout.Tab tab = tabs.getTabAt(Global.isAdmin() ? 3 : 1);

                if (tab != null) {
                    tab.setText(getString(R.string.unread_messages) + "("
                            + unreadCount + ")");
                }
            });
        });

        // The argument is Global.msgReqTimes multiplied by 30; for example, 2 gives 60.
        HttpEngine.getEngine().requestMessages(Global.msgReqTimes * 30);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the onMsg listener so it stops updating tabs once the view is gone.
        Global.onMsgLsnrs.remove(onMsg);
        super.onDestroyView();
    }
}
