/*
 * Form helpers: setting a field without raising its change event, and reading the items of a combo
 * field from entity metadata as value to caption, in their order.
 */
package kd.hros.hraic.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class ControlUtils {

    private ControlUtils() {
    }

    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
    }

    public static Map<String, String> getComboPropValues(String entityNumber, String propName) {
        Map<String, String> values = new LinkedHashMap<>();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty property = entityType == null ? null : entityType.getProperties().get(propName);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                values.put(item.getValue(), item.getName() == null ? null : item.getName().getLocaleValue());
            }
        }
        return values;
    }
}
