/*
 * Stand-in for the host platform: a list's view. Its rows are the entity's records that meet the list
 * plug-ins' setFilter, the tree filter of the current node (the host's own, id or parent equal to the
 * node, unless a plug-in cancels it) and buildTreeListFilter, and F7's filters; only approved ones
 * unless the parameter says otherwise. Host-side acts: select, open or search tree nodes, click the
 * tree toolbar.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends kd.bos.mvc.form.FormView implements IListView {
    private final List<QFilter> customFilters = new ArrayList<>();
    private TreeListView treeListView;
    private boolean hostTree;
    private List<DynamicObject> rows = new ArrayList<>();
    private int refreshes;

    public ListView(ListShowParameter parameter, MainEntityType meta, IFormView parentView, List<QFilter> customFilters) {
        super(parameter, meta, parentView);
        this.customFilters.addAll(customFilters);
    }

    public void setTreeListView(TreeListView treeListView) {
        this.treeListView = treeListView;
    }

    @Override
    public TreeListView getTreeListView() {
        return treeListView;
    }

    public void setHostTree(boolean hostTree) {
        this.hostTree = hostTree;
    }

    public boolean isNeedRefreshTree() {
        return true;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public int getRefreshes() {
        return refreshes;
    }

    private List<AbstractTreeListPlugin> treePlugins() {
        List<AbstractTreeListPlugin> treePlugins = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof AbstractTreeListPlugin).forEach(p -> treePlugins.add((AbstractTreeListPlugin) p));
        return treePlugins;
    }

    @Override
    public void refresh() {
        refreshes++;
        SetFilterEvent setFilter = new SetFilterEvent(this);
        treePlugins().forEach(p -> p.setFilter(setFilter));
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        filters.addAll(customFilters);
        if (treeListView != null) {
            Object node = treeListView.getTreeModel().getCurrentNodeId();
            BuildTreeListFilterEvent treeFilter = new BuildTreeListFilterEvent(this, node);
            treePlugins().forEach(p -> p.buildTreeListFilter(treeFilter));
            if (!treeFilter.isCancel() && hostTree && node != null && !TreeListModel.HIDDEN_ROOT.equals(node)) {
                filters.add(new QFilter("id", "=", Long.parseLong(node.toString())).or("parent", "=", Long.parseLong(node.toString())));
            }
            filters.addAll(treeFilter.getQFilters());
        }
        if (((ListShowParameter) parameter).isShowApproved()) {
            filters.add(new QFilter("status", "=", "C").or("status", "=", null));
        }
        rows = Store.select(parameter.getFormId(), filters.toArray(new QFilter[0]), setFilter.getOrderBy(), 0);
    }

    /** Host side: the user clicks a tree node. */
    public void selectNode(String nodeId) {
        TreeNode node = treeListView.getTreeModel().getRoot().getTreeNode(nodeId);
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        treeListView.getTreeView().focusNode(node);
        TreeNodeEvent event = new TreeNodeEvent(treeListView.getTreeView(), node == null ? null : node.getParentid(), nodeId);
        treePlugins().forEach(p -> p.treeNodeClick(event));
        refresh();
    }

    /** Host side: the user opens a tree node; gives its children. */
    public List<TreeNode> refreshNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(treeListView.getTreeView(), nodeId);
        treePlugins().forEach(p -> p.refreshNode(event));
        return event.getChildNodes();
    }

    /** Host side: the user clicks a button of the tree toolbar. */
    public void clickTreeToolbar(String key) {
        EventObject event = new EventObject(new Control(key));
        treePlugins().forEach(p -> p.treeToolbarClick(event));
    }

    /** Host side: the user searches the tree. */
    public void searchTree(String text) {
        SearchEnterEvent event = new SearchEnterEvent(treeListView.getTreeView(), text);
        treePlugins().forEach(p -> p.search(event));
    }

    @Override
    protected void doOperation(String operateKey, OperationResult result) {
        if ("new".equals(operateKey)) {
            getShownForms().add(Host.openForm(parameter.getFormId(), null, this));
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
    }
}
