package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree (such as a directory's organizational units): its name, id and children. */
public class TreeNode {

    private final String name;
    private final int id;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
