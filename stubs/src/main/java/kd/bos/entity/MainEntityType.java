/*
 * Stand-in for the host platform: an entity's metadata read from its JSON definition: the type, the
 * form and list plug-in classes bound to it and the kind of each non-field control on its form.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final List<String> formPlugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public List<String> getFormPlugins() {
        return formPlugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }
}
