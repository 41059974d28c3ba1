/*
 * A generic tree row that holds an id, a parent id, a name and a bean payload. Level, expansion,
 * icon, parent and children are set through package-private setters by the tree adapter, which
 * rebuilds them on each build. Equality and hashing use only the id, so the adapter can look nodes
 * up by id in hash maps.
 */
package com.peldebex.cust.sanitation.widget.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a tree list. Roots take "-1" as parent id. Nodes are equal when their ids are.
 */
public class Node<K, B> {
    private K id;
    /**
     * The adapter makes a root of any node whose pId matches no node id in the list, whatever that
     * pId is.
     */
    private K pId;
    private String name;
    public B bean;
    private int level;
    private boolean expanded;
    private boolean checked;
    /**
     * -1 until the adapter assigns an icon.
     */
    private int icon = -1;
    private Node parent;
    private List<Node> children = new ArrayList<>();

    public Node(K id, K pId, String name, B bean) {
        this.id = id;
        this.pId = pId;
        this.name = name;
        this.bean = bean;
    }

    public K getId() {
        return id;
    }

    public K getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    /**
     * The arrow for a node with children, -1 for a leaf.
     */
    public int getIcon() {
        return icon;
    }

    void setIcon(int icon) {
        this.icon = icon;
    }

    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Node getParent() {
        return parent;
    }

    void setParent(Node parent) {
        this.parent = parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    /**
     * This depends on the children list, which the adapter fills on each build, so it is only
     * meaningful after a build.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;
        Node other = (Node) o;
        // Two nodes with null ids count as equal.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, like any node with a null id.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Node{id=" + id + ", pId=" + pId + ", name='" + name + "'}";
    }
}
