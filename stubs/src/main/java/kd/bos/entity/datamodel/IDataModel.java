/* Stand-in for the host platform: the data model of a form: its record and its values. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();
}
