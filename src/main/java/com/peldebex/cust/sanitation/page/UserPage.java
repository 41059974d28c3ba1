/*
 * Shows a company's contact tree of sub-companies, their departments and their users in a
 * swipe-to-refresh list, and lets a tap open a user's work detail or pick one or more entries.
 * request fetches the contact list on an io thread, fills lookup maps of users, vehicles,
 * sub-companies and departments, then emits each sub-company to the main thread, where its rows
 * become Nodes in nodeList that are handed to the inner tree adapter on completion. The adapter
 * binds group rows and user rows, and setRadio keeps either a single pick (pickId, pickName,
 * pickType) or a list of PickInfo, as multi decides. The flags jump, pick, multi and onlyUser
 * decide what a tap does and which radios show, and changing them redraws the rows; onDestroy
 * cancels the request and stops queued view tasks.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.peldebex.cust.sanitation.activity.WorkDetail;
import com.peldebex.cust.sanitation.adapter.CompanyHolder;
import com.peldebex.cust.sanitation.adapter.UserHolder;
import com.peldebex.cust.sanitation.api.ContactListNew;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.image.CircleTransformation;
import com.peldebex.cust.sanitation.response.OnUserInfo;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.cust.sanitation.widget.tree.Node;
import com.peldebex.cust.sanitation.widget.tree.TreeRecyclerAdapter;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserPage implements Page {

    private final View root;

    private static final String TAG = UserPage.class.getSimpleName();

    private RecyclerView rvPerson;
    private final Context ctx;
    /**
     * Flat list of every node of the tree, linked by parent id rather than nesting; it is rebuilt
     * on the main thread by each load and passed to the adapter once the load completes.
     */
    private List<Node> nodeList = new ArrayList<>();
    private HashMap<String, SubCompany> subMap = new HashMap<>();
    private HashMap<String, Department> departMap = new HashMap<>();
    // Filled on the io thread while rows read them on the main thread.
    private Map<String, Vehicle> vehicleMap = Collections.synchronizedMap(new HashMap<>());
    private Map<String, LoginInfo.UserInfo> userMap = Collections.synchronizedMap(new HashMap<>());
    private Adapter adapter;
    private Disposable disposable;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once by onDestroy; postViewTask checks it so no redraw is queued for a closed page.
     */
    private boolean isDestroy = false;

    private SwipeRefreshLayout srl;

    /**
     * When true, tapping a user row opens WorkDetail; when false, the tap toggles the row's radio,
     * or does nothing in pick mode.
     */
    private boolean jump = true;
    /**
     * 可以多选!
     */
    private boolean multi = false;

    /**
     * pick is fixed for the adapter's life and decides whether radio buttons are shown at all; the
     * first load starts here, so the list fills without a pull.
     */
    public UserPage(Context ctx, @Nullable ViewGroup container, boolean pick) {
        this.ctx = ctx;
        root = LayoutInflater.from(ctx).inflate(R.layout.page_user, container, false);
        srl = root.findViewById(R.id.srl);
        rvPerson = root.findViewById(R.id.rv_person);
        // The adapter keeps nodeList as its data, and 30 is passed on as the tree's default expand
        // level.
        adapter = new Adapter(rvPerson, ctx, nodeList, 30, pick);
        rvPerson.setAdapter(adapter);
        rvPerson.setLayoutManager(new LinearLayoutManager(ctx));
        // Each pull starts a new request; the spinner is stopped by initRecycler on success or by
        // onError.
        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(true);
            request();
        });
        request();
    }

    /**
     * 设置跳转 or 选择
     *
     * @param jump 是否跳转到司机详情?
     */
    public void setJump(boolean jump) {
        // Only a real change redraws, because the row click listeners are chosen from jump at bind
        // time.
        if (this.jump != jump) {
            this.jump = jump;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the task on the main looper, so setters may be called from any thread; after onDestroy
     * the task is dropped.
     */
    private void postViewTask(Runnable task) {
        if (!isDestroy) {
            handler.post(task);
        }
    }

    private void addNode(Node node) {
        // An id the reply lists twice, or a load overlapping another, would add a node again, so
        // duplicates are dropped according to Node's equals.
        if (!nodeList.contains(node)) {
            nodeList.add(node);
        }
    }

    @Override
    @NonNull
    public View getRoot() {
        return root;
    }

    /**
     * 关闭时回调
     */
    @Override
    public void onDestroy() {
        isDestroy = true;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * 请求服务器信息
     */
    private void request() {
        // Each load builds the tree afresh, so nodes of removed entries and old beans go.
        nodeList.clear();
        // The request body is built by hand: it asks for ranks, users, vehicles and recently used
        // data, and carries the current access token.
        String data = "{\"reqRecentJobs\":\"1\",\"requires\":{\"ranks\":true,\"users\":true,\"vehicles\":true,\"recentUsed\":true},\"accessToken\":\"" + Global.token() + "\"}";
        HttpEngine.getEngine().create(ContactListNew.class, true).get(Global.userId(), data)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<SubCompany>>() {
                    @Override
                    public ObservableSource<SubCompany> apply(String t) throws Exception {
                        // When the result check returns null, no map is touched and the
                        // sub-companies already in subMap are emitted again.
                        JSONObject checkResult = HttpEngine.checkResult(t, true, null);
                        if (checkResult != null) {
                            JSONObject company = checkResult.optJSONObject("company");
                            ArrayList<LoginInfo.UserInfo> infos = HttpEngine.parseList(company.optJSONArray("users"), LoginInfo.UserInfo.class);
                            ArrayList<SubCompany> subs = HttpEngine.parseList(company.optJSONArray("subs"), SubCompany.class);
                            ArrayList<Vehicle> vehicles = HttpEngine.parseList(company.optJSONArray("vehicles"), Vehicle.class);
                            // Sub-company and department maps are rebuilt for each load; vehicles
                            // and users are only overwritten by id.
                            subMap.clear();
                            departMap.clear();
                            for (Vehicle vehicle : vehicles) {
                                vehicleMap.put(vehicle.pId, vehicle);
                            }
                            for (LoginInfo.UserInfo info : infos) {
                                userMap.put(info.getUserId(), info);
                            }
                            for (SubCompany sub : subs) {
                                subMap.put(sub.subId, sub);
                                // Departments are also indexed by id so later code can reach them
                                // without walking their sub-company.
                                for (Department depart : sub.departs) {
                                    departMap.put(depart.departId, depart);
                                }
                            }

                        }
                        // Each sub-company becomes one item, so onNext runs once per sub-company
                        // on the main thread.
                        return Observable.fromIterable(subMap.values());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SubCompany>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroy can cancel the request after the page closes; a load
                        // still running when a refresh starts is cancelled here.
                        if (disposable != null) {
                            disposable.dispose();
                        }
                        disposable = d;
                    }

                    @Override
                    public void onNext(SubCompany value) {
                        String subId = value.subId;
                        Node node = new Node(subId, "-1", value.name, value);
                        addNode(node);
                        // A copy is taken so removing department members does not change the
                        // sub-company's own list.
                        ArrayList<String> copy = new ArrayList<>(value.users);
                        for (Department depart : value.departs) {
                            String departId = depart.departId;
                            Node dNode = new Node(departId, subId, depart.name, depart);
                            addNode(dNode);
                            ArrayList<String> users = new ArrayList<>(depart.users);
                            for (String user : users) {
                                copy.remove(user);
                                LoginInfo.UserInfo info = userMap.get(user);
                                // An id with no parsed user is skipped, so no row is made for it.
                                if (info != null) {
                                    Node uNode = new Node(info.getUserId(), departId, info.getName(), info);
                                    addNode(uNode);
                                }
                            }
                        }
                        for (String user : copy) {
                            LoginInfo.UserInfo info = userMap.get(user);
                            if (info != null) {
                                Node uNode = new Node(info.getUserId(), subId, info.getName(), info);
                                addNode(uNode);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.toast("请求失败!");
                        e.printStackTrace();
                        srl.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        // Hands the whole tree to the adapter only after every sub-company has
                        // been turned into nodes.
                        initRecycler();
                    }
                });
    }

    /**
     * 设置点击时回调
     *
     * @param onInfo 点击回调
     */
    public void setOnCheckedChangeListener(OnUserInfo onInfo) {
        // The listener is called from the single-pick radio, and only when the picked id belongs
        // to a user.
        this.onUserInfo = onInfo;
    }

    /**
     * 设置数据 并刷新
     */
    private void initRecycler() {
        // Updates the adapter with the rebuilt list and ends the refresh spinner.
        if (adapter != null) {
            adapter.update(nodeList);
            srl.setRefreshing(false);
        }
    }

    /**
     * When true, group rows hide their radio so only users can be picked.
     */
    private boolean onlyUser = false;

    /**
     * Redraw is posted because row radio visibility is decided at bind time.
     */
    public void setOnlySelectUser(boolean onlyUser) {
        if (this.onlyUser != onlyUser) {
            this.onlyUser = onlyUser;
            postViewTask(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The three getters return the last single pick; the id is null and name and type are empty
     * until a radio is checked.
     */
    public String getPickId() {
        return adapter.getPickId();
    }

    public String getPickName() {
        return adapter.getPickName();
    }

    public String getPickType() {
        return adapter.getPickType();
    }

    /**
     * Switching mode redraws rows so each binds the listener of the new mode; the multi-pick list
     * itself is kept.
     */
    public void setMulti(boolean multi) {
        if (this.multi != multi) {
            this.multi = multi;
            postViewTask(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees later picks too.
     */
    public ArrayList<PickInfo> getPickInfos() {
        return adapter == null ? null : adapter.getInfos();
    }

    /**
     * Public and also set by setOnCheckedChangeListener; it may stay null, and setRadio checks for
     * that.
     */
    public OnUserInfo onUserInfo = null;

    private class Adapter extends TreeRecyclerAdapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        /**
         * Single-pick state; pickType takes one of "company", "subCompany", "department" or
         * "user".
         */
        private String pickId = null;
        private String pickName = "";
        private String pickType = "";
        private final boolean pick;
        /**
         * Multi-pick state; entries are compared by PickInfo.equals, so an entry rebuilt on a
         * later bind still matches.
         */
        private ArrayList<PickInfo> infos = new ArrayList<>();

        public Adapter(RecyclerView mTree, Context context, List<Node> mDatas, int defaultExpandLevel, boolean pick) {
            super(mTree, context, mDatas, defaultExpandLevel, R.drawable.arrow_down, R.drawable.arrow_right);
            inflater = LayoutInflater.from(context);
            this.pick = pick;
        }

        public String getPickId() {
            return pickId;
        }

        public String getPickName() {
            return pickName;
        }

        public String getPickType() {
            return pickType;
        }

        public ArrayList<PickInfo> getInfos() {
            return infos;
        }

        @Override
        public void onBindViewHolder(final Node node, RecyclerView.ViewHolder holder, int position) {
            Object bean = node.bean;
            if (bean instanceof Company || bean instanceof SubCompany || bean instanceof Department) {
                CompanyHolder ch = (CompanyHolder) holder;
                int icon = node.getIcon();
                if (icon != -1) {
                    ch.ivArrow.setImageResource(icon);
                } else {
                    // A leaf row shows the layout's arrow, not that of the row it was recycled from.
                    ch.ivArrow.setImageResource(R.drawable.arrow_right);
                }
                ch.tvName.setText(node.getName());
                setRadio((String) node.getId(), ch.rb, node, position);
                if (node.bean instanceof SubCompany) {
                    SubCompany sub = (SubCompany) node.bean;
                    // Shows the in-job count over the total, for example 3 of 12 as "(3/12)".
                    ch.tvState.setText("(" + sub.countInJob + "/" + sub.total + ")");
                } else if (node.bean instanceof Department) {
                    Department depart = (Department) node.bean;
                    ch.tvState.setText("(" + depart.countInJob + "/" + depart.total + ")");
                }
                // Set after setRadio, so for group rows this overrides the visibility setRadio
                // gave, hiding the radio when only users may be picked.
                ch.rb.setVisibility(!onlyUser && pick ? View.VISIBLE : View.GONE);
            } else {
                UserHolder uh = (UserHolder) holder;
                LoginInfo.UserInfo info = (LoginInfo.UserInfo) bean;
                uh.tvName.setText(info.getName());
                uh.tvRole.setText(Global.getRoleName(info.getRoleId()));
                // The avatar path is turned into a full url first; a user with no path falls to
                // the placeholder branch.
                String url = Global.makeUrl(info.getAvatar());
                if (!TextUtils.isEmpty(url)) {
                    Picasso.with(UiUtils.appContext()).load(url).transform(new CircleTransformation()).into(uh.ivAvatar);
                } else {
                    // A null path cancels the recycled row's load and shows the layout's picture.
                    Picasso.with(UiUtils.appContext()).load((String) null).placeholder(R.drawable.mine).into(uh.ivAvatar);
                }
                uh.tvPhone.setText(info.getPhone());

                setRadio(info.getUserId(), uh.rb, node, position);

                // With jump on the row opens the user's work detail; otherwise, in pick mode the
                // click listener is cleared and the radio is tapped directly, and outside it a row
                // tap toggles the radio.
                holder.itemView.setOnClickListener(jump ? v -> {
                    Intent intent = new Intent(ctx, WorkDetail.class);
                    intent.putExtra("isVehicle", false);
                    intent.putExtra("userId", info.userId);
                    intent.putExtra("target", info.name + info.phone);
                    ctx.startActivity(intent);
                } : (pick ? null : v -> uh.rb.setChecked(!uh.rb.isChecked())));
                // Shows the license of the vehicle on the user's recent job, looked up by its id
                // in vehicleMap, and blanks the field when either is missing, since the view may
                // be reused.
                if (info.recentJob != null) {
                    Vehicle vehicle = vehicleMap.get(info.recentJob.pId);
                    if (vehicle != null)
                        uh.tvVehicle.setText(vehicle.license);
                    else
                        uh.tvVehicle.setText("");
                } else {
                    uh.tvVehicle.setText("");
                }
            }

        }


        /**
         * Binds one radio in the current mode; shown only when the page was built in pick mode.
         */
        private void setRadio(final String id, final RadioButton rb, final Node node, final int position) {
            rb.setVisibility(pick ? View.VISIBLE : View.GONE);
            if (multi) {

                // A fresh PickInfo is built on every bind; matching relies on equals over id, name
                // and type.
                final PickInfo pickInfo = new PickInfo();
                pickInfo.toId = id;
                pickInfo.toName = node.getName();
                Object bean = node.bean;
                pickInfo.toType = bean instanceof Company ? "company" : (bean instanceof SubCompany ? "subCompany" : (bean instanceof Department ? "department" : "user"));
                // The previous bind's listener is removed before setChecked, so restoring the
                // state of a reused button does not run another row's handler.
                rb.setOnCheckedChangeListener((compoundButton, b) -> {
                });
                rb.setChecked(infos.contains(pickInfo));
                // A click toggles this entry in the list and rebinds only this row to show the new
                // state.
                rb.setOnClickListener(v -> {
                    if (infos.contains(pickInfo)) {
                        infos.remove(pickInfo);
                    } else {
                        infos.add(pickInfo);
                    }
                    notifyItemChanged(position);
                });
            } else {
                // Cleared before setChecked for the same reason as in multi mode; with pickId
                // still null no row is checked.
                rb.setOnCheckedChangeListener((compoundButton, b) -> {
                });
                rb.setChecked(id.equals(pickId));
                rb.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (b) {
                        pickId = id;
                        pickName = node.getName();
                        Object bean = node.bean;
                        pickType = bean instanceof Company ? "company" : (bean instanceof SubCompany ? "subCompany" : (bean instanceof Department ? "department" : "user"));
                        // Redrawing every row unchecks the previous pick; the call is skipped
                        // while the list is computing layout, when RecyclerView rejects such
                        // notifications.
                        if (!rvPerson.isComputingLayout()) {
                            notifyDataSetChanged();
                        }
                        // Only ids found in userMap reach the listener, so picking a group does
                        // not call it.
                        final LoginInfo.UserInfo userInfo = userMap.get(id);
                        if (userInfo != null && onUserInfo != null) {
                            onUserInfo.onResponse(userInfo);
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            // Types 0 to 2 share the group layout; everything else uses the user layout.
            switch (viewType) {
                case 0:
                case 1:
                case 2:
                    vh = new CompanyHolder(inflater.inflate(CompanyHolder.layout(), parent, false));
                    break;
                default:
                    vh = new UserHolder(inflater.inflate(UserHolder.layout(), parent, false));
                    break;
            }

            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            Object bean = mNodes.get(position).bean;
            // Company, sub-company and department map to 0, 1 and 2; any other bean, a user, maps
            // to 3.
            return bean instanceof Company ? 0 : (bean instanceof SubCompany ? 1 : (bean instanceof Department ? 2 : 3));
        }
    }

    /**
     * One picked entry in multi mode; equals and hashCode cover all three fields so list lookups
     * work on copies.
     */
    public static class PickInfo{
        public String toId;
        public String toName;
        public String toType;

        public PickInfo(String toId, String toName, String toType) {
            this.toId = toId;
            this.toName = toName;
            this.toType = toType;
        }

        public PickInfo() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PickInfo pickInfo = (PickInfo) o;

            // Each field is compared with null allowed: two nulls are equal, one null is not.
            if (toId != null ? !toId.equals(pickInfo.toId) : pickInfo.toId != null) return false;
            if (toName != null ? !toName.equals(pickInfo.toName) : pickInfo.toName != null)
                return false;
            return toType != null ? toType.equals(pickInfo.toType) : pickInfo.toType == null;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals with the usual 31 multiplier, so equal
            // objects give equal hashes.
            int result = toId != null ? toId.hashCode() : 0;
            result = 31 * result + (toName != null ? toName.hashCode() : 0);
            result = 31 * result + (toType != null ? toType.hashCode() : 0);
            return result;
        }
    }
}
