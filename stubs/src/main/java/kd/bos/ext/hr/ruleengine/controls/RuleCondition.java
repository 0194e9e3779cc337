/* Stand-in for the host platform: the rule-condition control: its scene, its condition text and the date handed to it. */
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class RuleCondition extends Control {
    private String scene;
    private String value;
    private String date;

    public RuleCondition(String key) {
        super(key);
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getValue() {
        return value;
    }

    public String getValue(boolean refresh) {
        return value;
    }

    public void setValueAndUpdateControl(String value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
