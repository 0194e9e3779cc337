/*
 * Stand-in for the host platform: opens a form or a list by form id as the host does. The plug-ins
 * named in the entity's metadata are created and handed the view, then the host's events fire in its
 * order: registerListener, afterCreateNewData (new record), beforeBindData, afterBindData; for a tree
 * list registerListener, initializeTree (the host's own tree of an entity with a parent, when no plug-in
 * set a root), setFilter,
 * buildTreeListFilter, afterBindData.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class Host {
    private Host() {
    }

    public static FormView open(FormShowParameter parameter, IFormView parent) {
        if (parameter instanceof ListShowParameter) {
            return openList((ListShowParameter) parameter, parent, Collections.emptyList());
        }
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(parameter.getFormId());
        FormView view = new FormView(parameter, meta, parent);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : Store.get(parameter.getFormId(), pk);
        if (pk != null && stored == null) {
            throw new IllegalArgumentException("no " + parameter.getFormId() + " record " + pk);
        }
        view.setModel(new FormModel(view, stored == null ? Store.create(parameter.getFormId()) : stored.copy()));
        addPlugins(view, meta == null ? new ArrayList<>() : meta.getFormPlugins());
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(event));
        if (stored == null) {
            view.getPlugins().forEach(p -> p.afterCreateNewData(event));
        }
        view.getPlugins().forEach(p -> p.beforeBindData(event));
        view.getPlugins().forEach(p -> p.afterBindData(event));
        return view;
    }

    /** Opens a record's form: a new record when pk is null, else the stored one in edit status. */
    public static FormView openForm(String formId, Object pk, IFormView parent) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, parent);
    }

    public static ListView openList(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return openList(parameter, null, Collections.emptyList());
    }

    public static ListView openList(ListShowParameter parameter, IFormView parent, List<QFilter> customFilters) {
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(parameter.getFormId());
        ListView view = new ListView(parameter, meta, parent, customFilters);
        addPlugins(view, meta == null ? new ArrayList<>() : meta.getListPlugins());
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(p -> p.registerListener(event));
        if (view.getPlugins().stream().anyMatch(p -> p instanceof AbstractTreeListPlugin)) {
            TreeListView tree = new TreeListView(view, parameter.getFormId());
            view.setTreeListView(tree);
            view.getPlugins().stream().filter(p -> p instanceof AbstractTreeListPlugin)
                    .forEach(p -> ((AbstractTreeListPlugin) p).initializeTree(event));
            if (tree.getTreeModel().getRoot() == null && meta.getProperties().containsKey("parent")) {
                tree.getTreeModel().buildHostTree();
                view.setHostTree(true);
            }
        }
        view.refresh();
        view.getPlugins().forEach(p -> p.afterBindData(event));
        return view;
    }

    private static void addPlugins(FormView view, List<String> classNames) {
        for (String className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }
}
