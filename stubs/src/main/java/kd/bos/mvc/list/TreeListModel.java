/*
 * Stand-in for the host platform: the tree model of a tree list. Without a root set by a plug-in, the
 * host's tree is the entity's records by parent under a hidden root; children are read in the order
 * held in the query parameters ("order").
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    public static final String HIDDEN_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final String entity;
    private final Map<String, Object> queryParas = new LinkedHashMap<>();
    private TreeNode root;
    private Object currentNodeId;
    private boolean rootVisible = true;

    public TreeListModel(String entity) {
        this.entity = entity;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The records under the node as tree nodes, with their own subtrees when deep. */
    public List<TreeNode> queryChildren(String nodeId, boolean deep) {
        Object parent = HIDDEN_ROOT.equals(nodeId) ? null : Long.parseLong(nodeId);
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject record : Store.select(entity, new QFilter[]{new QFilter("parent", "=", parent)},
                (String) queryParas.get("order"), 0)) {
            TreeNode child = new TreeNode(nodeId, record.getString("id"), record.getString("name"));
            if (deep) {
                List<TreeNode> below = queryChildren(child.getId(), true);
                child.setChildren(below.isEmpty() ? null : below);
                child.setLeaf(below.isEmpty());
            }
            children.add(child);
        }
        return children;
    }

    /** The host's tree of the entity under the hidden root. */
    public void buildHostTree() {
        root = new TreeNode("", HIDDEN_ROOT, entity);
        root.setChildren(queryChildren(HIDDEN_ROOT, true));
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public void setRootVisable(boolean visible) {
        this.rootVisible = visible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }
}
