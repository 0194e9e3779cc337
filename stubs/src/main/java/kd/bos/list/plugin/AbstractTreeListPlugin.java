/*
 * Stand-in for the host platform: the base of tree-list plug-ins, a form plug-in with the list and tree
 * events. Its refreshNode gives the node's children from the store, in the order held in the tree
 * model's query parameters.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractFormPlugin {
    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
        e.setChildNodes(((TreeListModel) getTreeModel()).queryChildren(e.getNodeId().toString(), false));
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void search(SearchEnterEvent e) {
    }
}
