/*
 * Stand-in for the host platform: the data model of a record form. setValue fires propertyChanged on
 * the form's plug-ins, except between beginInit and endInit; a reference may be set by id.
 */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObject dataEntity;
    private int initDepth;

    public FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, value);
        if (initDepth == 0) {
            IDataEntityProperty prop = dataEntity.getDynamicObjectType().getProperties().get(key);
            PropertyChangedArgs args = new PropertyChangedArgs(prop != null ? prop : new FieldProp(key, "text", null),
                    new ChangeData[]{new ChangeData(0, oldValue, dataEntity.get(key))});
            view.getPlugins().forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
