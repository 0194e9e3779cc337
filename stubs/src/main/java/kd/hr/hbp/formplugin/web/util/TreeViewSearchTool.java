/*
 * Stand-in for the host platform: searches a tree view's nodes for a text, focuses the first node (in
 * pre-order) whose text contains it and leaves its id in the page cache under the tree view's key +
 * "searchNode", or a blank there when none matches.
 */
package kd.hr.hbp.formplugin.web.util;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class TreeViewSearchTool {
    public static void search(String text, TreeView treeView, IPageCache pageCache) {
        TreeNode found = find(treeView.getTreeModel().getRoot(), text == null ? "" : text);
        if (found != null) {
            treeView.focusNode(found);
        }
        pageCache.put(treeView.getKey() + "searchNode", found == null ? "" : found.getId());
    }

    private static TreeNode find(TreeNode node, String text) {
        if (node == null) {
            return null;
        }
        if (node.getText() != null && node.getText().contains(text)) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
