package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree (such as a directory's organizational units): its name, id and children. A walk through the tree
 * takes each node's children in turn (getNextChildNode; hasNextChild says whether one is left).
 */
public class TreeNode {

    private final String name;
    private final int id;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode parent;
    private int nextChild;

    public TreeNode(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public void addChild(TreeNode child) {
        children.add(child);
        child.parent = this;
    }

    /** The node's id, as text. */
    public String getNodeKey() {
        return String.valueOf(id);
    }

    /** The node's name. */
    public Object getNodeValue() {
        return name;
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public ArrayList getChildren() {
        return new ArrayList<>(children);
    }

    /** Whether the walk has a child of this node left to take. */
    public boolean hasNextChild() {
        return nextChild < children.size();
    }

    /** The next child that the walk takes, null when none is left. */
    public TreeNode getNextChildNode() {
        return hasNextChild() ? children.get(nextChild++) : null;
    }
}
