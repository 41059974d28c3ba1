/*
 * Builds an expandable contact tree of sub companies, departments and users from a ContactList
 * reply and shows it through a TreeRecyclerAdapter, with radio buttons for picking one node when
 * opened in pick mode. The constructor reads the pick flag and a passed Post, installs an empty
 * adapter and starts request(); pull-to-refresh runs request() again. request() parses on the io
 * thread into the shared maps, onNext turns each sub company into nodes in nodeList on the main
 * thread, and onComplete hands the finished list to the adapter. The picked node is held in the
 * adapter, and user taps go to an OnItemClickListener set from outside.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.peldebex.cust.sanitation.adapter.CompanyHolder;
import com.peldebex.cust.sanitation.adapter.UserHolder;
import com.peldebex.cust.sanitation.api.ContactList;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.constant.PassHelper;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.image.CircleTransformation;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.cust.sanitation.widget.tree.Node;
import com.peldebex.cust.sanitation.widget.tree.TreeRecyclerAdapter;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Contact extends RefreshRecycler {
    private static final String TAG = Contact.class.getSimpleName();
    /**
     * True only when the intent carries "pick" as true; it makes every row show a radio button and
     * lets the adapter record one choice.
     */
    private boolean pick = false;

    private HttpEngine engine = HttpEngine.getEngine();
    /**
     * Keyed by subId; cleared and refilled in the io stage of each reply whose check passes.
     */
    private HashMap<String, SubCompany> subMap = new HashMap<>();
    /**
     * Keyed by departId, filled from every sub company's departs in the same pass as subMap.
     */
    private HashMap<String, Department> departMap = new HashMap<>();
    // Filled on the io thread while onNext reads it on the main thread.
    private Map<String, LoginInfo.UserInfo> userMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Flat node list whose parent ids describe the tree, with "-1" for a sub company; handed to
     * the adapter only in onComplete.
     */
    private ArrayList<Node> nodeList = new ArrayList<>();
    private Adapter adapter;
    /**
     * Stays null unless pick mode is on and PassHelper holds a Post.
     */
    private Post post = null;


    public Contact(Context ctx, ViewGroup container, Intent intent) {
        super(ctx, container);
        if (intent != null) {
            pick = intent.getBooleanExtra("pick", false);
            if (pick) {
                // Anything other than a Post from PassHelper is ignored, leaving post null.
                Object obj = PassHelper.get();
                if (obj instanceof Post) {
                    post = (Post) obj;
                }
            }
        }
        recycler.setLayoutManager(new LinearLayoutManager(ctx));
        // Starts with no nodes and expand level 0; the real nodes arrive through update() after
        // the first load completes.
        adapter = new Adapter(recycler, ctx, new ArrayList<>(), 0, pick);
        recycler.setAdapter(adapter);
        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(true);
            request();
        });
        request();
    }

    /**
     * Parsing runs on the io scheduler and fills the maps, then each sub company is emitted on the
     * main thread to build nodes. A reply replaces the sub companies and departments, users are
     * kept by id across refreshes, and each load rebuilds nodeList, where addNode drops nodes
     * already present.
     */
    private void request() {
        // Cleared on the calling thread before the call starts, so addNode only drops duplicates
        // within this one load.
        nodeList.clear();
        engine.create(ContactList.class, true).get(Global.userId(), Global.token()).subscribeOn(Schedulers.io()).flatMap(data -> {
            // When the check fails json is null and the maps are left as they were, so the
            // previous reply's sub companies are emitted and the tree is rebuilt from them.
            JSONObject json = HttpEngine.checkResult(data, true, null);
            if (json != null) {
                JSONObject company = json.optJSONObject("company");
                ArrayList<LoginInfo.UserInfo> users = HttpEngine.parseList(company.optJSONArray("users"), LoginInfo.UserInfo.class);
                ArrayList<SubCompany> subs = HttpEngine.parseList(company.optJSONArray("subs"), SubCompany.class);
                subMap.clear();
                departMap.clear();
                for (LoginInfo.UserInfo userInfo : users) {
                    userMap.put(userInfo.getUserId(), userInfo);
                }
                for (SubCompany subCompany : subs) {
                    subMap.put(subCompany.subId, subCompany);
                    for (Department department : subCompany.departs) {
                        departMap.put(department.departId, department);
                    }
                }
            }
            // Each sub company becomes one onNext; an empty map completes at once and the adapter
            // is given an empty tree.
            return Observable.fromIterable(subMap.values());
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SubCompany>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SubCompany subCompany) {
                String subId = subCompany.subId;
                // The parent id "-1" marks this node as a root of the tree.
                Node subNode = new Node<>(subId, "-1", subCompany.name, subCompany);
                addNode(subNode);
                // Users not in any department are attached directly to the sub company
                ArrayList<String> users = new ArrayList<>(subCompany.users);
                for (Department department : subCompany.departs) {
                    String departId = department.departId;
                    Node departNode = new Node<>(departId, subId, department.name, department);
                    addNode(departNode);
                    ArrayList<String> dpUsers = new ArrayList<>(department.users);
                    for (String userId : dpUsers) {
                        users.remove(userId);
                        LoginInfo.UserInfo info = userMap.get(userId);
                        // An id with no UserInfo in userMap gets no node.
                        if (info != null) {
                            Node userNode = new Node<>(info.getUserId(), departId, info.getName(), info);
                            addNode(userNode);
                        }
                    }
                }
                for (String userId : users) {
                    LoginInfo.UserInfo info = userMap.get(userId);
                    if (info != null) {
                        Node userNode = new Node<>(info.getUserId(), subId, info.getName(), info);
                        addNode(userNode);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // onError ends the stream without onComplete, so the adapter keeps the tree it had
                // and only the spinner is stopped.
                UiUtils.toast("请求失败!");
                e.printStackTrace();
                srl.setRefreshing(false);
            }

            @Override
            public void onComplete() {
                // Runs once after the last sub company, so the adapter receives the whole tree in
                // one update.
                initRecycler();
            }
        });
    }

    private void addNode(Node node) {
        // Relies on Node's equals to spot a node already in the list.
        if (!nodeList.contains(node)) {
            nodeList.add(node);
        }
    }

    private void initRecycler() {
        if (adapter != null) {
            // Passes the complete list and stops the refresh spinner started by the pull.
            adapter.update(nodeList);
            srl.setRefreshing(false);
        }
    }


    /**
     * Binds sub company, department and company rows to CompanyHolder and users to UserHolder, and
     * keeps the single picked node across rebinds.
     */
    private class Adapter extends TreeRecyclerAdapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final boolean pick;
        /**
         * Null means nothing is picked, so id.equals(pickId) is false for every row and no radio
         * starts checked.
         */
        private String pickId = null;
        private String pickName = "";
        private String pickType = "";

        public Adapter(RecyclerView mTree, Context context, List<Node> datas, int defaultExpandLevel, boolean pick) {
            super(mTree, context, datas, defaultExpandLevel, R.drawable.arrow_down, R.drawable.arrow_right);
            inflater = LayoutInflater.from(context);
            this.pick = pick;
        }

        public String getPickId() {
            return pickId;
        }

        @Override
        public void onBindViewHolder(Node node, RecyclerView.ViewHolder holder, int position) {
            // The same three bean types map to view types 0 to 2, which all create a
            // CompanyHolder.
            if (node.bean instanceof Company || node.bean instanceof SubCompany || node.bean instanceof Department) {
                CompanyHolder companyHolder = (CompanyHolder) holder;
                int icon = node.getIcon();
                // On -1 (a leaf) the layout's arrow is shown, not the recycled row's.
                if (icon != -1) {
                    companyHolder.ivArrow.setImageResource(icon);
                } else {
                    companyHolder.ivArrow.setImageResource(R.drawable.arrow_right);
                }
                companyHolder.tvName.setText(node.getName());
                // A container node's id is cast to String to match pickId.
                setRadio((String) node.getId(), companyHolder.rb, node);
            } else {
                // Every bean that is not one of the three container types is treated as a user.
                LoginInfo.UserInfo info = (LoginInfo.UserInfo) node.bean;
                UserHolder userHolder = (UserHolder) holder;
                userHolder.tvName.setText(info.getName());
                userHolder.tvRole.setText(Global.getRoleName(info.getRoleId()));
                // makeUrl gives "" for a user without an avatar, which Picasso refuses with an
                // exception; a null path cancels the recycled row's load and shows the layout's
                // picture.
                String url = Global.makeUrl(info.getAvatar());
                if (!TextUtils.isEmpty(url)) {
                    Picasso.with(UiUtils.appContext()).load(url).transform(new CircleTransformation()).into(userHolder.ivAvatar);
                } else {
                    Picasso.with(UiUtils.appContext()).load((String) null).placeholder(R.drawable.mine).into(userHolder.ivAvatar);
                }
                userHolder.tvPhone.setText(info.getPhone());
                setRadio(info.getUserId(), userHolder.rb, node);
                // The listener is read at click time, so one set after binding still receives the
                // tap.
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onUserClick(info);
                    }
                });
            }
        }

        private void setRadio(String id, RadioButton rb, Node node) {
            // Hidden with GONE outside pick mode so the row takes no space for it.
            rb.setVisibility(pick ? View.VISIBLE : View.GONE);
            // Detach the old listener so restoring the checked state does not trigger it
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            });
            // The checked state comes from pickId, not from the recycled RadioButton, so only the
            // picked node's row is checked.
            rb.setChecked(id.equals(pickId));
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    pickId = id;
                    pickName = node.getName();
                    // Company maps to "company", SubCompany to "subCompany", Department to
                    // "department", anything else to "user".
                    pickType = node.bean instanceof Company ? "company" : (node.bean instanceof SubCompany ? "subCompany" : node.bean instanceof Department ? "department" : "user");
                    // A full redraw lets the previously picked row rebind with its radio cleared,
                    // since only one id matches pickId.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Types 0 to 2 share the company layout; any other type gets the user layout.
            switch (viewType) {
                case 0:
                case 1:
                case 2:
                    holder = new CompanyHolder(inflater.inflate(CompanyHolder.layout(), parent, false));
                    break;
                default:
                    holder = new UserHolder(inflater.inflate(UserHolder.layout(), parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the bean from the base adapter's mNodes at this position, matching the types
            // handled in onCreateViewHolder.
            Object bean = mNodes.get(position).bean;
            return bean instanceof Company ? 0 : (bean instanceof SubCompany ? 1 : bean instanceof Department ? 2 : 3);
        }

        public String getPickName() {
            return pickName;
        }

        public String getPickType() {
            return pickType;
        }
    }

    /**
     * Receives taps on user rows only; container rows set no click listener here.
     */
    public interface OnItemClickListener {
        void onUserClick(LoginInfo.UserInfo user);
    }

    private OnItemClickListener listener = null;

    /**
     * May be called after construction since each click reads the field anew.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
