/* Stand-in for the host platform: a dimension of a report and its base data entity. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchDimFieldInfo {
    private String dimKey;
    private String dimBDField;

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public String getDimBDField() {
        return dimBDField;
    }

    public void setDimBDField(String dimBDField) {
        this.dimBDField = dimBDField;
    }
}
