/*
 * Shows a tree of sub-companies, their departments and, under each department, the jobs or job
 * tasks the user works with. request chooses a path by role. Admins fetch the company's jobs into
 * Global.jobList, then the sub-company and department lists, and initAdmin copies those into local
 * lists. Other users fetch Global.commInfo. Both paths end in initData, which rebuilds nodeList,
 * creates the tree adapter once and stops the spinner. onResume fetches the latest job history so
 * that isExecuting can label the running task. Tapping a leaf opens Route with the job, and the
 * task if there is one, as JSON.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldebex.cust.sanitation.adapter.CompanyHolder;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.JobHistory;
import com.peldebex.cust.sanitation.entity.JobTask;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.widget.RecyclerView;
import com.peldebex.cust.sanitation.widget.tree.Node;
import com.peldebex.cust.sanitation.widget.tree.TreeRecyclerAdapter;
import com.peldebex.custom.sanitation.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的项目
 */
public class MyProject extends CommAction {
    private static final String TAG = MyProject.class.getSimpleName();

    /**
     * Flat list of tree nodes. Each node has an id and a parent id, and "-1" marks a top-level
     * node. initData rebuilds it on every call.
     */
    private List<Node> nodeList = new ArrayList<>();
    private RecyclerView rvJob;
    private Adapter adapter;

    private HttpEngine engine = HttpEngine.getEngine();
    private SwipeRefreshLayout srl;
    /**
     * Latest job history. It is null until getLatestJob succeeds, and isExecuting reads it.
     */
    private JobHistory jobHistory = null;

    /**
     * Local copies of the Global lists. The getSubCompany, getDepartment and getJob lookups search
     * these.
     */
    private ArrayList<SubCompany> subList = new ArrayList<>();
    private ArrayList<Department> departList = new ArrayList<>();
    private ArrayList<JobTask> jobTasks = new ArrayList<>();
    private List<Job> jobList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_project);
        rvJob = findViewById(R.id.rv_job);
        srl = findViewById(R.id.srl);

        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(true);
            request();
        });

        // Builds the tree at once from whatever the Global lists already hold. This also creates
        // the adapter before the network answers.
        initData();
        request();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the executing label is current after returning from another
        // screen.
        getLatestJob();
    }

    /**
     * 获取最近的作业记录，用于判断任务是否正在执行
     */
    private void getLatestJob() {
        engine.getLatestJob(result -> {
            if (result == null) {
                if (DEBUG) {
                    Log.e(TAG, "请求最近作业信息失败!");
                }
            } else {
                JSONArray histories = result.optJSONArray("jobHistories");
                if (DEBUG) {
                    Log.d(TAG, "最近任务: " + histories);
                }
                if (histories != null && histories.length() != 0) {
                    // Only the first history entry is used. The adapter is then redrawn so that
                    // each row checks isExecuting again.
                    JSONObject object = histories.optJSONObject(0);
                    if (object != null) {
                        jobHistory = HttpEngine.fromJson(object.toString(), JobHistory.class);
                        postViewTask(() -> {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
    }

    public boolean isExecuting(JobTask task) {
        // True only while the history has a taskId and end is 0, and all five ids match the task.
        // If end is nonzero, the result is false even when the ids match.
        return jobHistory != null && jobHistory.taskId != null && jobHistory.end == 0 &&
                task.companyId.equals(jobHistory.companyId) &&
                task.subId.equals(jobHistory.subId) &&
                task.departId.equals(jobHistory.departId) &&
                task.jobId.equals(jobHistory.jobId) &&
                task.taskId.equals(jobHistory.taskId);
    }

    private void request() {
        // initData checks Global.isAdmin again to choose which lists it builds from, so both
        // checks must agree.
        if (Global.isAdmin()) {
            requestAdmin();
        } else {
            requestDriver();
        }
    }

    /**
     * 请求企业的任务列表
     */
    private void requestAdmin() {
        final String companyId = Global.loginInfo.getUserInfo().getCompanyId();
        String url = String.format(Locale.getDefault(),
                "https://api.sanitation.example/ci/job/companies/%s/jobs?body={\"accessToken\":\"%s\"}",
                companyId, Global.token());
        if (DEBUG) {
            // 日志中隐藏访问令牌
            Log.d(TAG, "请求管理员作业信息: " + url.replace(
                    "\"accessToken\":\"" + Global.token() + "\"", "\"accessToken\":\"***\""));
        }

        engine.newCall(new Request.Builder().get().url(url).build())
                .enqueue(new HttpEngine.SimpleCallback(true) {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        super.onFailure(call, e);
                        // Failures go through onResponse(null), so network errors and bad answers
                        // both just stop the spinner.
                        onResponse(null);
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        if (result == null) {
                            // The tree stays as it was; only the spinner stops.
                            postViewTask(() -> srl.setRefreshing(false));
                            Log.d(TAG, "请求公司作业信息失败!");
                        } else {
                            JSONArray jobs = result.optJSONArray("jobs");
                            if (jobs == null || jobs.length() == 0) {
                                // A missing or empty jobs array clears the shared list, so the
                                // rebuilt tree has no job rows.
                                Global.jobList.clear();
                            } else {
                                Global.jobList = HttpEngine.parseList(jobs, Job.class);
                                if (DEBUG) {
                                    Log.i(TAG, "管理员作业信息: " + Global.jobList.toString());
                                }
                            }
                            // The tree is built once with the current Global sub-company and
                            // department lists. After listAllSubs and then listAllDeparts call
                            // back, it is built again. Neither callback's result value is checked.
                            initAdmin();
                            engine.listAllSubs(companyId, b ->
                                    engine.listAllDeparts(companyId, b1 -> initAdmin()));
                        }

                    }
                });

    }

    private void initAdmin() {
        // Copies and rebuild run through postViewTask, because initData is @MainThread and this is
        // reached from network callbacks.
        postViewTask(() -> {
            addAll(departList, Global.departList);
            addAll(subList, Global.subList);
            initData();
        });
    }

    /**
     * 获取与用户角色相关的任务
     */
    private void requestDriver() {
        engine.requestCommInfo(true, true, success -> {
            // On success the tree is rebuilt from Global.commInfo. On failure only the spinner
            // stops and the old tree stays.
            if (success) {
                postViewTask(this::initData);
            } else {
                postViewTask(() -> srl.setRefreshing(false));
            }
        });
    }

    /**
     * 为指定作业请求车牌
     *
     * @param jobTask 作业任务
     */
    private void requestLicense(JobTask jobTask) {
        // The vehicle is stored on the task, and the whole adapter is redrawn so the licence
        // appears. initData calls this once for each task it adds.
        engine.requestVehicle(jobTask.pId, vehicle -> {
            jobTask.vehicle = vehicle;
            postViewTask(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        });
    }

    private <T> void addAll(List<T> target, List<T> src) {
        // Replaces target's contents with src. If either is null nothing changes, and the old
        // contents remain.
        if (target != null && src != null) {
            target.clear();
            target.addAll(src);
        }
    }

    @MainThread
    private void initData() {
        nodeList.clear();

        Node<String, Object> dNode; // 部门结点
        Node<String, Object> subNode; // 子公司结点

        if (!Global.isAdmin()) {
            if (Global.commInfo != null) {
                // If commInfo is null, the local lists keep what they held before.
                addAll(jobTasks, Global.commInfo.jobTasks);
                addAll(departList, Global.commInfo.departments);
                addAll(subList, Global.commInfo.subCompanies);
                addAll(jobList, Global.commInfo.jobs);
            }

            for (JobTask jobTask : jobTasks) {
                SubCompany sub = getSubCompany(jobTask.subId, jobTask.companyId);
                Department department = getDepartment(jobTask.departId, jobTask.subId, jobTask.companyId);
                // A task whose department is not in departList gets no row. It is only logged.
                if (department == null) {
                    Log.w(TAG, "无效作业： " + jobTask.toString());
                    continue;
                }
                if (sub != null) {
                    // Each sub-company is a root node, and contains keeps one node per sub-company
                    // as Node.equals judges them. The department then hangs under its subId. With
                    // no matching sub-company, the department becomes a root itself.
                    subNode = new Node<>(sub.subId, "-1", sub.name, sub);
                    if (!nodeList.contains(subNode)) {
                        nodeList.add(subNode);
                    }
                    dNode = new Node<>(department.departId, department.subId, department.name, department);

                } else {
                    dNode = new Node<>(department.departId, "-1", department.name, department);
                }

                if (!nodeList.contains(dNode)) {
                    nodeList.add(dNode);
                }

                // Leaf node. Its id is jobId and its parent is departId, and it is added without a
                // contains check, so every task gets its own row.
                nodeList.add(new Node(jobTask.jobId, jobTask.departId, jobTask.name, jobTask));

                requestLicense(jobTask);
            }

            if (DEBUG) {
                Log.i(TAG, "用户的有效列表: " + nodeList);
            }
        } else {
            SubCompany sub;
            Department department;
            // The admin branch reads Global.jobList directly. It builds the same structure with
            // Job leaves and requests no vehicles.
            for (Job job : Global.jobList) {
                sub = getSubCompany(job.subId, job.companyId);
                department = getDepartment(job.departId, job.subId, job.companyId);
                if (department == null) {
                    Log.w(TAG, "无效作业： " + job.toString());
                    continue;
                }
                if (sub != null) {
                    subNode = new Node<>(sub.subId, "-1", sub.name, sub);
                    if (!nodeList.contains(subNode)) {
                        nodeList.add(subNode);
                    }
                    dNode = new Node<>(department.departId, department.subId, department.name, department);

                } else {
                    dNode = new Node<>(department.departId, "-1", department.name, department);
                }

                if (!nodeList.contains(dNode)) {
                    nodeList.add(dNode);
                }
                nodeList.add(new Node(job.jobId, job.departId, job.name, job));
            }
        }

        // The adapter is created on the first call only. Later calls pass the new nodes through
        // update.
        if (adapter == null) {
            adapter = new Adapter(rvJob, this, nodeList, 30, R.drawable.arrow_down, R.drawable.arrow_right);
            rvJob.setLayoutManager(new LinearLayoutManager(this));
            rvJob.setAdapter(adapter);
        }

        // Every node is marked checked before the adapter is updated.
        for (Node node : nodeList) {
            node.setChecked(true);
        }

        adapter.update(nodeList);
        srl.setRefreshing(false);
    }

    /**
     * 获取指定部门记录
     *
     * @param departId 部门ID
     * @param subId    子公司ID
     * @param companyId 公司ID
     * @return 部门记录
     */
    private Department getDepartment(String departId, String subId, String companyId) {
        // Builds a probe with the three ids and finds an equal record with indexOf. The stored
        // instance is returned, or null if none matches.
        Department department = new Department();
        department.companyId = companyId;
        department.subId = subId;
        department.departId = departId;

        int index = departList.indexOf(department);
        return index == -1 ? null : departList.get(index);
    }

    /**
     * 获取指定子公司记录
     *
     * @param subId     子公司ID
     * @param companyId 公司ID
     * @return 子公司记录
     */
    @Nullable
    private SubCompany getSubCompany(String subId, String companyId) {
        // Same lookup as getDepartment, keyed on subId and companyId only.
        SubCompany subCompany = new SubCompany();
        subCompany.subId = subId;
        subCompany.companyId = companyId;

        int index = subList.indexOf(subCompany);
        return index == -1 ? null : subList.get(index);
    }

    private void onError(String msg) {
        toast(msg);
    }

    @NonNull
    @Override
    public String getTitleText() {
        return getString(R.string.my_projects);
    }

    private class Adapter extends TreeRecyclerAdapter<android.support.v7.widget.RecyclerView.ViewHolder> {
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        public Adapter(RecyclerView tree, Context context, List<Node> datas, int defaultExpandLevel, int iconExpand, int iconNoExpand) {
            super(tree, context, datas, defaultExpandLevel, iconExpand, iconNoExpand);
        }

        @Override
        public void onBindViewHolder(Node node, android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            // Sub-company and department rows share CompanyHolder, which shows the node's expand
            // icon and name.
            if (node.bean instanceof SubCompany || node.bean instanceof Department) {
                CompanyHolder companyHolder = (CompanyHolder) holder;
                companyHolder.ivArrow.setImageResource(node.getIcon());
                companyHolder.tvName.setText(node.getName());
            } else {
                JobTaskHolder jobHolder = (JobTaskHolder) holder;
                final JobTask task;
                final Job job;
                if (node.bean instanceof JobTask) {
                    task = (JobTask) node.bean;
                    jobHolder.tvExecuting.setVisibility(isExecuting(task) ? View.VISIBLE : View.GONE);

                    job = getJob(task);
                    // Shows "job-task" when the parent job is found, for example job "A" and task
                    // "B" give "A-B". Otherwise only the task name is shown.
                    jobHolder.tvName.setText((job == null ? "" : job.name + "-") + task.name);

                    final String date;
                    final String start;
                    final String end;

                    // A startUtc below 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms is shown without a
                    // date. Larger values get a "(yyyy-MM-dd)" date.
                    if (task.startUtc < 3 * 24 * 60 * 60 * 1000) {
                        date = null;
                    } else {
                        date = String.format(Locale.getDefault(), "(%s)", dateFormat.format(task.startUtc));
                    }

                    start = timeFormat.format(task.startUtc);
                    end = timeFormat.format(task.endUtc);

                    jobHolder.tvDate.setText(date);
                    jobHolder.tvTime.setText(String.format(Locale.getDefault(), "(%s-%s)", start, end));

                    Vehicle vehicle = task.vehicle;
                    if (vehicle != null) {
                        jobHolder.tvLicense.setText(vehicle.license);
                    } else {
                        jobHolder.tvLicense.setText(null);
                    }

                    // Visibility is reset on every bind because holders are recycled between task
                    // rows and job rows, and job rows hide these views.
                    jobHolder.tvDate.setVisibility(View.VISIBLE);
                    jobHolder.tvLicense.setVisibility(View.VISIBLE);
                    jobHolder.tvTime.setVisibility(View.VISIBLE);

                } else {
                    task = null;
                    job = (Job) node.bean;
                    jobHolder.tvName.setText(job.name);
                    jobHolder.tvDate.setVisibility(View.GONE);
                    jobHolder.tvLicense.setVisibility(View.GONE);
                    jobHolder.tvTime.setVisibility(View.GONE);
                    jobHolder.tvExecuting.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(v -> {
                    // A task whose job is not in jobList cannot open Route. The user sees a toast
                    // instead.
                    if (job == null) {
                        toast("获取作业信息失败，请稍后重试!", true);
                    } else {
                        Intent intent = new Intent(MyProject.this, Route.class);
                        intent.putExtra("job", HttpEngine.toJson(job));
                        if (task != null) {
                            intent.putExtra("task", HttpEngine.toJson(task));
                        }
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(MyProject.this);
            android.support.v7.widget.RecyclerView.ViewHolder holder;
            switch (viewType) {
                // Types 0 and 1 use the same CompanyHolder layout. Everything else gets the
                // job/task layout.
                case 0:
                case 1:
                    holder = new CompanyHolder(inflater.inflate(
                            CompanyHolder.layout(), parent, false));
                    break;
                default:
                    holder = new JobTaskHolder(inflater.inflate(
                            R.layout.item_job_task, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            Object bean = mNodes.get(position).bean;
            // Sub-company maps to 0 and department to 1. Any other bean maps to 2.
            return bean instanceof SubCompany ? 0 : (bean instanceof Department ? 1 : 2);
        }
    }

    private Job getJob(JobTask task) {
        // Probe with the four ids, matched with indexOf against the local jobList. It returns null
        // when no job matches.
        Job job = new Job();
        job.companyId = task.companyId;
        job.subId = task.subId;
        job.departId = task.departId;
        job.jobId = task.jobId;

        int index = jobList.indexOf(job);
        return index < 0 ? null : jobList.get(index);
    }

    private class JobTaskHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvDate;
        TextView tvLicense;
        TextView tvTime;
        TextView tvExecuting;

        public JobTaskHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvLicense = itemView.findViewById(R.id.tv_license);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvExecuting = itemView.findViewById(R.id.tv_executing);
        }
    }
}
