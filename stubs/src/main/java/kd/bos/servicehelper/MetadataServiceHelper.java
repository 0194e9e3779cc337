/*
 * Stand-in for the host platform: entity metadata. A definition is read from metadata/<number>.json on
 * the class path, or registered by a seed file (a registered one comes first):
 * {"name", "alias", "formPlugins": [classes], "listPlugins": [classes],
 *  "properties": {"key": "type" | {"type", "entity", "items": {value: caption}}}, "controls": {"key": kind}}.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> REGISTERED = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> SHIPPED = new ConcurrentHashMap<>();

    /**
     * Definitions come from a class-path JSON file or a seed registration, not from the platform's
     * deployed metadata, and an unknown number gives null here.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = REGISTERED.get(number);
        if (type != null) {
            return type;
        }
        return SHIPPED.computeIfAbsent(number, key -> {
            try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                if (in == null) {
                    return null;
                }
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                return parse(JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static void register(JSONObject definition) {
        REGISTERED.put(definition.getString("name"), parse(definition));
    }

    public static void clearRegistered() {
        REGISTERED.clear();
    }

    private static MainEntityType parse(JSONObject def) {
        MainEntityType type = new MainEntityType(def.getString("name"));
        type.setAlias(def.getString("alias"));
        if (def.getJSONArray("formPlugins") != null) {
            type.getFormPlugins().addAll(def.getJSONArray("formPlugins").toJavaList(String.class));
        }
        if (def.getJSONArray("listPlugins") != null) {
            type.getListPlugins().addAll(def.getJSONArray("listPlugins").toJavaList(String.class));
        }
        if (def.getJSONObject("controls") != null) {
            def.getJSONObject("controls").forEach((key, kind) -> type.getControls().put(key, kind.toString()));
        }
        type.getProperties().put("id", new FieldProp("id", "long", null));
        JSONObject props = def.getJSONObject("properties");
        if (props != null) {
            props.forEach((key, spec) -> {
                JSONObject prop = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
                if ("combo".equals(prop.getString("type"))) {
                    ComboProp combo = new ComboProp(key);
                    JSONObject items = prop.getJSONObject("items");
                    if (items != null) {
                        items.forEach((value, caption) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString(String.valueOf(caption)))));
                    }
                    type.getProperties().put(key, combo);
                } else {
                    type.getProperties().put(key, new FieldProp(key, prop.getString("type"), prop.getString("entity")));
                }
            });
        }
        return type;
    }
}
