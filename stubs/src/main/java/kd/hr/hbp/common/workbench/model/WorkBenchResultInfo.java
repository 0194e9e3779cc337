/* Stand-in for the host platform: the outcome of a report workbench call, success and message. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchResultInfo {
    private boolean success;
    private String message;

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
}
