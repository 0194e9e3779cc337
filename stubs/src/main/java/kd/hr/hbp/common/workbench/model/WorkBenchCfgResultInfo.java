/* Stand-in for the host platform: the result of a report config call. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchCfgResultInfo extends WorkBenchResultInfo {
    private WorkBenchConfigInfo data;

    public WorkBenchConfigInfo getData() {
        return data;
    }

    public void setData(WorkBenchConfigInfo data) {
        this.data = data;
    }
}
