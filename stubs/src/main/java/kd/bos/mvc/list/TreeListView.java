/* Stand-in for the host platform: the tree part of a list view: its tree model and tree control. */
package kd.bos.mvc.list;

import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;

public class TreeListView implements ITreeListView {
    private final ListView listView;
    private final TreeListModel treeModel;
    private final TreeView treeView;
    private int treeRefreshes;

    public TreeListView(ListView listView, String entity) {
        this.listView = listView;
        this.treeModel = new TreeListModel(entity);
        this.treeView = new TreeView("treeview", treeModel);
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public void refreshTreeView() {
        // Only counts the call in this stub; the platform reloads the tree shown to the user.
        treeRefreshes++;
    }

    public int getTreeRefreshes() {
        return treeRefreshes;
    }

    @Override
    public void refresh() {
        listView.refresh();
    }
}
