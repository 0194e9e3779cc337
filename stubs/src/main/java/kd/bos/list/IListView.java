/* Stand-in for the host platform: a list as its plug-ins see it. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ITreeListView getTreeListView();

    void refresh();
}
