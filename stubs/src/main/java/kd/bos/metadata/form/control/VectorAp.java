/* Stand-in for the host platform: the metadata of an icon control: key and foreground colour. */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

public class VectorAp {
    private String key;
    private String foreColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("fc", foreColor);
        return control;
    }
}
