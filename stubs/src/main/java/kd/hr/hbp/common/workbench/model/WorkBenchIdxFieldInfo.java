/* Stand-in for the host platform: an index (measure) of a report. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchIdxFieldInfo {
    private String indexKey;

    public String getIndexKey() {
        return indexKey;
    }

    public void setIndexKey(String indexKey) {
        this.indexKey = indexKey;
    }
}
