/*
 * Builds a tree from a flat list of nodes and shows the visible part as rows. build links nodes by
 * pId, walks them depth-first into mAllNodes while setting level, expansion and icon, then
 * filterVisible derives mNodes. Binding indents each row by its level and makes a tap toggle that
 * node. update rebuilds the tree and keeps the expansion of known ids.
 */
package com.peldebex.cust.sanitation.widget.tree;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.peldebex.cust.sanitation.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a tree of nodes as a list. A row with children folds and unfolds when tapped; subclasses
 * bind each row and may replace the click of leaf rows.
 */
public abstract class TreeRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected RecyclerView mTree;
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * The rows shown: nodes whose ancestors are all expanded, in tree order.
     */
    protected List<Node> mNodes = new ArrayList<>();
    /**
     * Every node in depth-first order. Roots and siblings keep the order they had in the input
     * list.
     */
    private List<Node> mAllNodes = new ArrayList<>();
    /**
     * Nodes above this depth start expanded; with 1, roots are expanded but their children are
     * not.
     */
    private int defaultExpandLevel;
    private int iconExpand;
    private int iconNoExpand;

    public TreeRecyclerAdapter(RecyclerView mTree, Context context, List<Node> datas, int defaultExpandLevel,
                               int iconExpand, int iconNoExpand) {
        this.mTree = mTree;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.defaultExpandLevel = defaultExpandLevel;
        this.iconExpand = iconExpand;
        this.iconNoExpand = iconNoExpand;
        build(datas);
    }

    public abstract void onBindViewHolder(Node node, VH holder, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Node node = mNodes.get(position);
        // Only the left padding changes, 16 dp per level, so a level-2 row gets 32 dp.
        holder.itemView.setPadding(UiUtils.dp2px(16 * node.getLevel()), holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());
        // The click is set on every bind. The subclass binding runs afterwards and can replace it,
        // for example for leaves, where toggle does nothing.
        holder.itemView.setOnClickListener(v -> toggle(node));
        onBindViewHolder(node, holder, position);
    }

    @Override
    public int getItemCount() {
        return mNodes.size();
    }

    /**
     * Rebuilds the tree from nodes, keeping the folding of nodes already shown.
     */
    public void update(List<Node> nodes) {
        build(nodes);
        // The visible list is replaced as a whole, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    private void toggle(Node node) {
        if (node.isLeaf()) {
            return;
        }
        node.setExpanded(!node.isExpanded());
        node.setIcon(node.isExpanded() ? iconExpand : iconNoExpand);
        filterVisible();
        notifyDataSetChanged();
    }

    private void build(List<Node> datas) {
        // Expansion from the previous tree, keyed by id, so ids seen before keep their fold and
        // new ids get the default.
        HashMap<Object, Boolean> expanded = new HashMap<>();
        for (Node node : mAllNodes) {
            expanded.put(node.getId(), node.isExpanded());
        }
        List<Node> nodes = new ArrayList<>(datas);
        HashMap<Object, Node> byId = new HashMap<>();
        for (Node node : nodes) {
            // Links from an earlier build are cleared, so nodes passed again are not attached
            // twice.
            node.getChildren().clear();
            node.setParent(null);
            // When ids repeat, children attach to the first node with that id. Later nodes with
            // the same id still become nodes in the tree.
            if (!byId.containsKey(node.getId())) {
                byId.put(node.getId(), node);
            }
        }
        List<Node> roots = new ArrayList<>();
        for (Node node : nodes) {
            Node parent = byId.get(node.getpId());
            // A pId that matches no node, or that matches the node's own id, makes the node a
            // root.
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                node.setParent(parent);
                parent.getChildren().add(node);
            }
        }
        mAllNodes = new ArrayList<>();
        for (Node root : roots) {
            addTree(root, 0, expanded);
        }
        filterVisible();
    }

    private void addTree(Node node, int level, HashMap<Object, Boolean> expanded) {
        node.setLevel(level);
        Boolean was = expanded.get(node.getId());
        // With defaultExpandLevel 1 and no earlier state, a level-0 node is expanded and a level-1
        // node is not.
        node.setExpanded(was != null ? was : level < defaultExpandLevel);
        // Leaves get -1, and folded parents get iconNoExpand.
        node.setIcon(node.isLeaf() ? -1 : (node.isExpanded() ? iconExpand : iconNoExpand));
        mAllNodes.add(node);
        for (Object child : node.getChildren()) {
            addTree((Node) child, level + 1, expanded);
        }
    }

    private void filterVisible() {
        mNodes = new ArrayList<>();
        for (Node node : mAllNodes) {
            Node parent = node.getParent();
            boolean visible = true;
            // Walks up the ancestors and stops at the first collapsed one; roots have no parent
            // and are always shown.
            while (parent != null && visible) {
                visible = parent.isExpanded();
                parent = parent.getParent();
            }
            if (visible) {
                mNodes.add(node);
            }
        }
    }
}
