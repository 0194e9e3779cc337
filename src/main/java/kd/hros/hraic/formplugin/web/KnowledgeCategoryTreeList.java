/*
 * Tree-list behaviour for knowledge categories. Node 1010 is hidden from the list unless the view
 * was opened with QUERY_ROOT, rows are ordered by level, and a selected node is listed together
 * with the nodes beneath it. On first display the tree root is hidden, and node 1010 is selected
 * with its whole subtree expanded. Creating a category is refused when the level check for the
 * selected node fails.
 */
package kd.hros.hraic.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.hros.hraic.business.KlTreeListUtils;
import kd.hros.hraic.business.KnowledgeCategoryService;
import kd.hros.hraic.constants.KnowLedgeCategoryConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 知识库分类树形列表
 */
public class KnowledgeCategoryTreeList extends AbstractTreeListPlugin implements KnowLedgeCategoryConstants {

    @Override
    public void setFilter(SetFilterEvent evt){
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object queryRoot = formShowParameter.getCustomParam("QUERY_ROOT");
        if(!Boolean.TRUE.equals(queryRoot)){
            // Node 1010 is left out of ordinary lists; the edit form's parent picker sets
            // QUERY_ROOT to TRUE so that node can still be chosen as a parent.
            qFilters.add(new QFilter("id","!=",1010L));
        }
        evt.setOrderBy("level asc,createtime desc");
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        super.buildTreeListFilter(evt);

        // This id is the default when no node is selected; both this id and 1010 leave the
        // standard filter unchanged.
        String nodeId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
        ITreeListView treeListView = this.getTreeListView();
        ITreeModel treeModel = treeListView.getTreeModel();
        if (treeModel.getCurrentNodeId() != null) {
            nodeId = treeModel.getCurrentNodeId().toString();
        }
        if (!StringUtils.equalsAny(nodeId, "8609760E-EF83-4775-A9FF-CCDEC7C0B689", "1010")) {
            // For any other node the standard tree filter is cancelled and replaced, and the node
            // id must parse as a long or parseLong throws.
            evt.setCancel(true);
            List<Long> parents = new ArrayList<>(10);
            parents.add(Long.parseLong(nodeId));
            TreeNode treeNode = treeModel.getRoot().getTreeNode(nodeId);
            KlTreeListUtils.getAllChildIds(treeNode, parents);
            // The filter matches rows whose parent is any id in parents, plus the selected row
            // itself. The parents list starts with the selected id and is passed, together with
            // the tree node, to KlTreeListUtils.getAllChildIds.
            QFilter qFilter = new QFilter("parent", "in", parents.toArray());
            qFilter.or("id", "=", Long.parseLong(nodeId));
            evt.addQFilter(qFilter);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        this.getTreeListView().getTreeView().setRootVisible(false);
    }

    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        TreeListModel treeModel = (TreeListModel) this.getTreeListView().getTreeModel();
        // The root is hidden again before every refresh, in the same way as in initializeTree.
        this.getTreeListView().getTreeView().setRootVisible(false);
        // Refreshed nodes sort by level, then index, then newest first; the list order set in
        // setFilter does not include index.
        treeModel.getQueryParas().put("order", "level asc,index asc,createtime desc");
        super.refreshNode(refreshNodeEvent);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // The new, edit and delete toolbar buttons are hidden on every bind.
        this.getView().setVisible(false,"btnnew","btnedit","btndel");

        ITreeListView treeListView = this.getTreeListView();
        if (treeListView == null) {
            return;
        }
        TreeView treeView = treeListView.getTreeView();
        String currentNodeId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
        if (treeListView.getTreeModel().getCurrentNodeId() != null) {
            currentNodeId = treeListView.getTreeModel().getCurrentNodeId().toString();
        }
        // Only when the default id is current is node 1010 looked up among the root's direct
        // children, focused, fully expanded and made current; otherwise only the current node is
        // expanded.
        if (currentNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            TreeNode root = treeListView.getTreeModel().getRoot();
            List<TreeNode> children = root.getChildren();
            if(children ==null){
                return;
            }
            // 自动展开知识库分类分类节点下一级节点
            Optional<TreeNode> first = children.stream().filter(child -> "1010".equals(child.getId())).findFirst();
            if (first.isPresent()) {
                TreeNode treeNode = first.get();
                treeView.focusNode(treeNode);
                // 设置知识库分类根节点展开
                treeView.expand("1010");
                // expand opens only node 1010 itself; expandAll opens every descendant so the
                // whole subtree is visible.
                expandAll(treeNode);
                // 设置知识库分类根节点选中
                treeListView.getTreeModel().setCurrentNodeId("1010");
            }
        } else {
            treeView.expand(currentNodeId);
        }
    }

    /**
     * Recurses depth-first, and a node whose children list is null ends that branch.
     */
    private void expandAll(TreeNode parentTreeNode) {
        List<TreeNode> children = parentTreeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.getTreeListView().getTreeView().expand(child.getId());
                expandAll(child);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ITreeModel treeModel = this.getTreeListView().getTreeModel();
        if (StringUtils.equals(operateKey, "new")) {
            String currentNodeId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
            if (treeModel.getCurrentNodeId() != null) {
                currentNodeId = treeModel.getCurrentNodeId().toString();
            }
            KnowledgeCategoryService categoryService = new KnowledgeCategoryService();
            int maxLevel = 5;
            // The level check uses the selected node, or the default id when nothing is selected,
            // with a maximum of five levels; a false result shows the tip and cancels the
            // operation.
            boolean success = categoryService.levelLimit(currentNodeId, maxLevel);
            if (!success) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可添加五级知识库分类。","KnowledgeCategoryTreeList_1","hros-hraic-formplugin"));
                args.setCancel(true);
            }
        }
    }
}
