/* Stand-in for the host platform: the result of a report config call. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchCfgResultInfo {
    private boolean success;
    private String message;
    private WorkBenchConfigInfo data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public WorkBenchConfigInfo getData() {
        return data;
    }

    public void setData(WorkBenchConfigInfo data) {
        this.data = data;
    }
}
