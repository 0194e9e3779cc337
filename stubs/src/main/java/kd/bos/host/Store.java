/*
 * Stand-in for the host platform: the one in-memory store of records, by entity number and id. It is
 * filled from a JSON seed ({"entities": [definitions], "<entity>": [records]}) or by code, and answers
 * the queries of the service helpers: typed records, or flat rows keyed by the selected paths with one
 * row per multi-select entry when a selected path goes through one.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, DynamicObjectType> BARE_TYPES = new HashMap<>();
    private static long lastId = 1_000_000L;

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
        MetadataServiceHelper.clearRegistered();
    }

    public static void loadFile(String path) throws IOException {
        load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static synchronized void load(String json) {
        JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
        JSONArray entities = seed.getJSONArray("entities");
        if (entities != null) {
            entities.forEach(def -> MetadataServiceHelper.register((JSONObject) def));
        }
        seed.forEach((entity, records) -> {
            if (!"entities".equals(entity)) {
                ((JSONArray) records).forEach(record -> add(entity, (JSONObject) record));
            }
        });
    }

    public static DynamicObjectType typeOf(String entity) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
        return type != null ? type : BARE_TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    /** A new record of the entity, with a new id, not yet saved. */
    public static DynamicObject create(String entity) {
        DynamicObject record = new DynamicObject(typeOf(entity));
        record.set("id", newId());
        return record;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** Adds a record built from the given fields; numbers are longs and dates of date fields are parsed. */
    public static synchronized DynamicObject add(String entity, Map<String, Object> fields) {
        DynamicObject record = create(entity);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            IDataEntityProperty prop = record.getDynamicObjectType().getProperties().get(key);
            if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            } else if (value instanceof String && prop instanceof FieldProp && "date".equals(((FieldProp) prop).getType())) {
                try {
                    value = HRDateTimeUtils.parseDate(value.toString());
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + value, e);
                }
            }
            record.set(key, value);
        }
        return save(record);
    }

    public static synchronized DynamicObject save(DynamicObject record) {
        long id = record.getLong("id");
        lastId = Math.max(lastId, id);
        DATA.computeIfAbsent(record.getDynamicObjectType().getName(), k -> new LinkedHashMap<>()).put(id, record);
        return record;
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Long, DynamicObject> records = DATA.get(entity);
        return records == null ? null : records.get(DynamicObject.toLong(id));
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Long, DynamicObject> records = DATA.get(entity);
        return records != null && records.remove(DynamicObject.toLong(id)) != null;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(DATA.getOrDefault(entity, new LinkedHashMap<>()).values());
    }

    /** Typed records meeting the filters, in the given order ("a asc,b desc"), at most top when positive. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = all(entity).stream().filter(r -> QFilter.testAll(filters, r)).collect(Collectors.toList());
        return limit(sort(found, orderBy), top);
    }

    /** A copy of the record holding its id and the fields that the selected paths start from. */
    public static DynamicObject selected(DynamicObject record, String props) {
        DynamicObject copy = new DynamicObject(record.getDynamicObjectType());
        copy.getValues().put("id", record.getValues().get("id"));
        for (String path : props.split(",")) {
            String head = path.trim().split("\\.")[0];
            if (record.getValues().containsKey(head)) {
                copy.getValues().put(head, record.getValues().get(head));
            }
        }
        return copy;
    }

    /** Flat rows keyed by the selected paths, one per multi-select entry that a selected path goes through. */
    public static DynamicObjectCollection selectRows(String entity, String props, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        for (String path : props.split(",")) {
            if (!path.trim().isEmpty() && !paths.contains(path.trim())) {
                paths.add(path.trim());
            }
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            List<DynamicObject> expanded = new ArrayList<>();
            expanded.add(record);
            for (String multi : multiFields(record, paths)) {
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject view : expanded) {
                    DynamicObjectCollection rows = view.getDynamicObjectCollection(multi);
                    if (rows.isEmpty()) {
                        next.add(view);
                    }
                    for (DynamicObject row : rows) {
                        DynamicObject one = view.copy();
                        one.getValues().put(multi, new DynamicObjectCollection(java.util.Collections.singletonList(row)));
                        next.add(one);
                    }
                }
                expanded = next;
            }
            expanded.stream().filter(v -> QFilter.testAll(filters, v)).forEach(views::add);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject view : limit(sort(views, orderBy), top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String path : paths) {
                Object value = view.get(path);
                if (value instanceof DynamicObjectCollection) {
                    value = ((DynamicObjectCollection) value).isEmpty() ? null : ((DynamicObjectCollection) value).get(0).get("fbasedataid_id");
                }
                row.getValues().put(path, value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value);
            }
            result.add(row);
        }
        return result;
    }

    private static List<String> multiFields(DynamicObject record, List<String> paths) {
        List<String> multis = new ArrayList<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            IDataEntityProperty prop = record.getDynamicObjectType().getProperties().get(head);
            if (prop instanceof FieldProp && ((FieldProp) prop).isMulti() && !multis.contains(head)) {
                multis.add(head);
            }
        }
        return multis;
    }

    private static List<DynamicObject> sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return records;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        records.sort(order);
        return records;
    }

    private static <T> List<T> limit(List<T> records, int top) {
        return top > 0 && records.size() > top ? new ArrayList<>(records.subList(0, top)) : records;
    }
}
