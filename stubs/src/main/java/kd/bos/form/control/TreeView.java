/* Stand-in for the host platform: the tree control of a tree list: root visibility, focused node and expanded nodes. */
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final ITreeModel treeModel;
    private final TreeState treeState = new TreeState();
    private final Set<String> expanded = new LinkedHashSet<>();
    private boolean rootVisible = true;

    public TreeView(String key, ITreeModel treeModel) {
        super(key);
        this.treeModel = treeModel;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The state of the tree control as the client holds it. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
