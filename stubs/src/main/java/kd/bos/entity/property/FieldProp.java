/*
 * Stand-in for the host platform: a field of an entity with its type (text, int, boolean, date,
 * basedata, mulbasedata, combo) and, for a reference, the referenced entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private DynamicObjectType rowType;

    public FieldProp(String name, String type, String refEntity) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isMulti() {
        return "mulbasedata".equals(type);
    }

    /** The type of a multi-select row: fbasedataid referencing the field's entity. */
    public DynamicObjectType getRowType() {
        if (rowType == null) {
            rowType = new DynamicObjectType(name);
            rowType.getProperties().put("fbasedataid", new FieldProp("fbasedataid", "basedata", refEntity));
        }
        return rowType;
    }
}
