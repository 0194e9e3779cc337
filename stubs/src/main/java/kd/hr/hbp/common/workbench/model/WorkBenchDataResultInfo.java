/* Stand-in for the host platform: the result of a report data call: the rows. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchDataResultInfo extends WorkBenchResultInfo {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
