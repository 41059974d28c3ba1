/*
 * Shows the account's sub companies, departments and vehicles as an expandable tree and reports
 * the vehicle the user picks. The constructor inflates the layout, attaches the tree adapter and
 * starts request, which runs again on each swipe refresh. request fetches the company on the io
 * thread, caches its vehicles in the vehicles map, asks for missing GPS data per vehicle, and
 * emits the sub companies one at a time to the main thread. There they become nodes in nodeList,
 * which goes to the adapter when the stream completes. The adapter binds rows by bean type, and
 * jump decides whether tapping a vehicle opens WorkDetail or selects it for the OnVehicle
 * listener.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.peldebex.cust.sanitation.activity.WorkDetail;
import com.peldebex.cust.sanitation.adapter.CompanyHolder;
import com.peldebex.cust.sanitation.adapter.VehicleHolder;
import com.peldebex.cust.sanitation.api.ContactableVehicles;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.response.OnVehicle;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.widget.tree.Node;
import com.peldebex.cust.sanitation.widget.tree.TreeRecyclerAdapter;
import com.peldebex.custom.sanitation.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VehiclePage implements Page {
    private static final String TAG = VehiclePage.class.getSimpleName();
    private final Context ctx;
    private final View root;
    private RecyclerView rvVehicle;
    private SwipeRefreshLayout srl;
    private Adapter adapter;
    private Disposable disposable;
    // Filled on the io thread while onNext reads it on the main thread.
    private Map<String, Vehicle> vehicles = Collections.synchronizedMap(new HashMap<>());
    /**
     * Also passed to the adapter's constructor; onNext rebuilds it and onComplete hands it to
     * adapter.update.
     */
    private List<Node> nodeList = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onDestroy; once true, postViewTask drops new tasks, so late GPS replies no longer
     * touch the view.
     */
    private boolean isDestroy = false;
    private OnVehicle onVehicle;
    /**
     * When true, a tap on a vehicle row opens WorkDetail; when false, it checks the row's radio
     * button, which reports the vehicle to onVehicle.
     */
    private boolean jump = true;

    public VehiclePage(Context ctx, @Nullable ViewGroup container) {
        this.ctx = ctx;
        root = LayoutInflater.from(ctx).inflate(R.layout.page_vehicle, container, false);
        srl = root.findViewById(R.id.srl);
        rvVehicle = root.findViewById(R.id.rv_vehicle);

        adapter = new Adapter(rvVehicle, ctx, nodeList, 30);
        rvVehicle.setAdapter(adapter);
        rvVehicle.setLayoutManager(new LinearLayoutManager(ctx));

        // A load's first sub company clears nodeList, so a refresh rebuilds the tree; addNode keeps
        // out nodes the list already contains by Node's equals.
        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(true);
            request();
        });
        request();
    }

    public void setJump(boolean jump) {
        // Only a real change rebinds the rows, since each bound vehicle row captured the old jump
        // value in its click listener.
        if (this.jump != jump) {
            this.jump = jump;
            adapter.notifyDataSetChanged();
        }
    }

    private void request() {
        // The GPS callbacks below may arrive after the page is gone, so they reach the adapter
        // through this weak reference and skip the refresh when it has been cleared.
        WeakReference<Adapter> weak = new WeakReference<>(adapter);

        // JSON body asking for ranks, users, vehicles and recently used entries with GPS info,
        // carrying the current access token.
        String body = "{\"reqGpsInfo\":\"1\",\"requires\":{\"ranks\":true,\"users\":true,\"vehicles\":true,\"recentUsed\":true},\"accessToken\":\"" + Global.token() + "\"}";
        HttpEngine.getEngine().create(ContactableVehicles.class, true)
                .get(body)
                .subscribeOn(Schedulers.io())
                .flatMap(json -> {
                    // A refused reply gives a null result; subs then stays empty, so the stream
                    // emits nothing and goes straight to onComplete.
                    JSONObject result = HttpEngine.checkResult(json, true, null);
                    ArrayList<SubCompany> subs = new ArrayList<>();
                    if (result != null) {
                        JSONObject company = result.optJSONObject("company");
                        if (company != null) {
                            subs = HttpEngine.parseList(company.optJSONArray("subs"), SubCompany.class);
                            ArrayList<Vehicle> vehicles = HttpEngine.parseList(company.optJSONArray("vehicles"), Vehicle.class);
                            for (Vehicle vehicle : vehicles) {
                                // Keyed by pId, so a vehicle listed twice keeps the later entry
                                // and a refresh overwrites entries from the previous load.
                                VehiclePage.this.vehicles.put(vehicle.pId, vehicle);
                                // The fetched info is written into the same Vehicle object the
                                // nodes hold, so a rebind on the main thread is enough to show its
                                // new status colour.
                                if (vehicle.gpsInfo == null) {
                                    HttpEngine.getEngine().requestGpsInfo(vehicle.pId, false, info -> {
                                        vehicle.gpsInfo = info;
                                        postViewTask(() -> {
                                            Adapter adapter = weak.get();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    });
                                }
                            }
                        }
                    }
                    return Observable.fromIterable(subs);// 空处理
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SubCompany>() {
                    // Held per subscription, so each load clears nodeList once, on its first sub
                    // company.
                    private boolean first = true;

                    @Override
                    public void onSubscribe(Disposable d) {
                        // A load still running when a refresh starts is cancelled here.
                        if (disposable != null) {
                            disposable.dispose();
                        }
                        disposable = d;
                    }

                    @Override
                    public void onNext(SubCompany subCompany) {
                        // A reply's first sub company clears the previous nodes, so new beans carry
                        // the new counts and statuses and removed vehicles go; a refused reply
                        // emits none and keeps them.
                        if (first) {
                            first = false;
                            nodeList.clear();
                        }
                        // A copy, so removing department vehicles leaves the bean's own list
                        // intact; for example, vehicles [A, B, C] with one department listing B
                        // leaves [A, C] to hang under the sub company.
                        ArrayList<String> copyList = new ArrayList<>(subCompany.vehicles);
                        String subId = subCompany.subId;
                        // Sub companies take "-1" in the parent position; departments take subId
                        // there and vehicles take departId or subId, which places them under those
                        // nodes.
                        Node sNode = new Node<>(subId, "-1", subCompany.name, subCompany);
                        addNode(sNode);
                        if (subCompany.departs != null) {
                            for (Department depart : subCompany.departs) {
                                String departId = depart.departId;
                                Node dNode = new Node<>(departId, subId, depart.name, depart);
                                addNode(dNode);
                                if (depart.vehicles != null) {
                                    for (String vehicleId : depart.vehicles) {
                                        copyList.remove(vehicleId);
                                        // An id the company payload did not list as a vehicle gets
                                        // no node.
                                        Vehicle vehicle = vehicles.get(vehicleId);
                                        if (vehicle != null) {
                                            Node vNode = new Node<>(vehicleId, departId, vehicle.license, vehicle);
                                            addNode(vNode);
                                        }
                                    }
                                }
                            }
                        }
                        // vehicles not in any department hang directly under the sub company
                        for (String vehicleId : copyList) {
                            Vehicle vehicle = vehicles.get(vehicleId);
                            if (vehicle != null) {
                                Node vNode = new Node<>(vehicleId, subId, vehicle.license, vehicle);
                                addNode(vNode);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Stops the spinner only; nodeList and the adapter keep the last tree.
                        srl.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        srl.setRefreshing(false);
                        // The adapter gets the tree only here, after every sub company has been
                        // added, rather than once per node.
                        adapter.update(nodeList);
                    }
                });

    }

    private void postViewTask(Runnable task) {
        // Tasks posted before onDestroy still run; only those offered afterwards are dropped.
        if (!isDestroy) {
            handler.post(task);
        }
    }

    private void addNode(Node node) {
        // contains compares with Node's equals, so a node equal to one already listed is dropped
        // and the first one kept.
        if (!nodeList.contains(node)) {
            nodeList.add(node);
        }
    }

    @Override
    @NonNull
    public View getRoot() {
        return root;
    }

    @Override
    public void onDestroy() {
        // Set before disposing, so GPS replies still in flight are dropped by postViewTask.
        isDestroy = true;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void setOnCheckedChangeListener(OnVehicle onVehicle) {
        // The listener receives the vehicle each time a vehicle row's radio button becomes
        // checked.
        this.onVehicle = onVehicle;
    }

    /**
     * Tree adapter over nodeList: company-type beans use CompanyHolder rows and vehicles use
     * VehicleHolder rows. pickId holds the id of the vehicle last selected, the only one bound as
     * checked.
     */
    private class Adapter extends TreeRecyclerAdapter<RecyclerView.ViewHolder> {
        private String pickId = "";

        public Adapter(RecyclerView view, Context context, List<Node> datas, int defaultExpandLevel) {
            super(view, context, datas, defaultExpandLevel, R.drawable.arrow_down, R.drawable.arrow_right);
        }

        @Override
        public void onBindViewHolder(Node node, RecyclerView.ViewHolder holder, int position) {
            // This bean check mirrors getItemViewType, so the cast matches the holder
            // onCreateViewHolder built for that type.
            if (node.bean instanceof Company || node.bean instanceof SubCompany || node.bean instanceof Department) {
                CompanyHolder companyHolder = (CompanyHolder) holder;
                int icon = node.getIcon();
                // With -1 (a leaf) the layout's arrow is shown, not the recycled row's.
                if (icon != -1) {
                    companyHolder.ivArrow.setImageResource(icon);
                } else {
                    companyHolder.ivArrow.setImageResource(R.drawable.arrow_right);
                }
                companyHolder.tvName.setText(node.getName());
                if (node.bean instanceof SubCompany) {
                    SubCompany bean = (SubCompany) node.bean;
                    // Shown as online/total; for example, 3 of 10 online gives (3/10).
                    companyHolder.tvState.setText("(" + bean.onlineCount + "/" + bean.total + ")");
                } else if (node.bean instanceof Department) {
                    Department bean = (Department) node.bean;
                    companyHolder.tvState.setText("(" + bean.onlineCount + "/" + bean.total + ")");
                }
            } else {
                Vehicle vehicle = (Vehicle) node.bean;
                VehicleHolder vehicleHolder = (VehicleHolder) holder;
                vehicleHolder.tvLicense.setText(vehicle.license);
                // Green only when gpsStatus equals online, ignoring case; a null status is
                // compared against the literal and so shows as offline.
                vehicleHolder.tvLicense.setTextColor("online".equalsIgnoreCase(vehicle.gpsStatus) ? Color.GREEN : Color.parseColor("#414141"));
                setRadio(vehicle, vehicleHolder.rb);
                // 点击车牌后按车辆查找
                holder.itemView.setOnClickListener(jump ? v -> {
                    Intent intent = new Intent(mContext, WorkDetail.class);
                    intent.putExtra("isVehicle", true);
                    intent.putExtra("vehicleId", vehicle.pId);
                    intent.putExtra("target", vehicle.license);
                    ctx.startActivity(intent);
                } : v -> vehicleHolder.rb.setChecked(true));
            }
        }

        private void setRadio(Vehicle vehicle, RadioButton rb) {
            // The old listener belongs to the vehicle this row showed before; replacing it first
            // keeps the setChecked below from firing it and changing pickId.
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            });
            rb.setChecked(vehicle.pId.equals(pickId));
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // pickId changes on any check change, and the notify rebinds all rows so only the
                // picked vehicle's button stays checked.
                pickId = vehicle.pId;
                if (isChecked && onVehicle != null) {
                    onVehicle.onResponse(vehicle);
                }
                // RecyclerView rejects notifyDataSetChanged while it computes layout, so a change
                // raised during binding is skipped.
                if (!rvVehicle.isComputingLayout()) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case 0:// Company
                case 1:// SubCompany
                case 2:// Department
                    holder = new CompanyHolder(mInflater.inflate(CompanyHolder.layout(), parent, false));
                    break;
                default:
                    // Any type above 2 gets a vehicle row.
                    holder = new VehicleHolder(mInflater.inflate(VehicleHolder.layout(), parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            Object bean = mNodes.get(position).bean;
            // Anything that is not a company, sub company or department gets 3, and
            // onBindViewHolder treats that bean as a Vehicle.
            return bean instanceof Company ? 0 : bean instanceof SubCompany ? 1 : bean instanceof Department ? 2 : 3;
        }
    }
}
