/*
 * Stand-in for the host platform: a record typed by its entity. Values are kept by property name; a
 * path such as "parent.id" navigates through referenced records, maps and multi-select rows (a path
 * that the record holds as a key is read as that key). A reference field may hold the referenced
 * record or its id; an id is looked up in the store when read (a missing record reads as empty). Multi-select fields hold rows with
 * fbasedataid (the record) and fbasedataid_id.
 */
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return resolve(path, values.get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            FieldProp prop = prop(path);
            return prop != null && prop.isMulti() ? new DynamicObjectCollection() : null;
        }
        return navigate(get(path.substring(0, dot)), path.substring(dot + 1));
    }

    /** Reads the rest of a path from a record, a map or the first row of a collection. */
    @SuppressWarnings("unchecked")
    public static Object navigate(Object head, String rest) {
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) head;
            if (map.containsKey(rest)) {
                return map.get(rest);
            }
            int dot = rest.indexOf('.');
            return dot < 0 ? null : navigate(map.get(rest.substring(0, dot)), rest.substring(dot + 1));
        }
        if (head instanceof Collection && !((Collection<?>) head).isEmpty()) {
            return navigate(((Collection<?>) head).iterator().next(), rest);
        }
        return null;
    }

    private FieldProp prop(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        return prop instanceof FieldProp ? (FieldProp) prop : null;
    }

    private Object resolve(String name, Object raw) {
        FieldProp prop = prop(name);
        if (prop != null && prop.getRefEntity() != null && !prop.isMulti() && raw instanceof Number) {
            return Store.get(prop.getRefEntity(), ((Number) raw).longValue());
        }
        return raw;
    }

    /** Sets a value; a reference takes a record or an id, a multi-select field ids, records or rows. */
    public void set(String name, Object value) {
        FieldProp prop = prop(name);
        if (prop != null && prop.isMulti()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    rows.add(item instanceof DynamicObject && ((DynamicObject) item).values.containsKey("fbasedataid_id")
                            ? (DynamicObject) item : row(prop, item));
                }
            }
            value = rows;
        } else if (prop != null && prop.getRefEntity() != null && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(name, value);
    }

    private static DynamicObject row(FieldProp prop, Object item) {
        DynamicObject row = new DynamicObject(prop.getRowType());
        long id = item instanceof DynamicObject ? ((DynamicObject) item).getLong("id") : ((Number) item).longValue();
        row.values.put("fbasedataid", id);
        row.values.put("fbasedataid_id", id);
        return row;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value != null && value.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(value.toString().trim());
        }
        return 0;
    }

    /** A copy whose own values and multi-select rows can change without touching this record. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> copy.values.put(key,
                value instanceof DynamicObjectCollection ? new DynamicObjectCollection((DynamicObjectCollection) value) : value));
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
