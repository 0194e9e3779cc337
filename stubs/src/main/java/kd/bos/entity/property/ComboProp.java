/* Stand-in for the host platform: a combo field with its items in order. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
