/*
 * Walks the knowledge trees: gathers every node beneath a tree node (or their ids, which are record
 * ids), depth first, appended to the list given.
 */
package kd.hros.hraic.business;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public final class KlTreeListUtils {

    private KlTreeListUtils() {
    }

    public static void getAllChildIds(TreeNode treeNode, List<Long> childIds) {
        if (treeNode == null || treeNode.getChildren() == null) {
            return;
        }
        for (TreeNode child : treeNode.getChildren()) {
            childIds.add(Long.parseLong(child.getId()));
            getAllChildIds(child, childIds);
        }
    }

    public static void getAllChildren(TreeNode treeNode, List<TreeNode> children) {
        if (treeNode == null || treeNode.getChildren() == null) {
            return;
        }
        for (TreeNode child : treeNode.getChildren()) {
            children.add(child);
            getAllChildren(child, children);
        }
    }
}
