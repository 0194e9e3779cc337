/* Stand-in for the host platform: the result of a report count call. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchCountResultInfo extends WorkBenchResultInfo {
    private long count;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
