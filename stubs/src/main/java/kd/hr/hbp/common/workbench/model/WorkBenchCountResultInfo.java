/* Stand-in for the host platform: the result of a report count call. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchCountResultInfo {
    private boolean success;
    private String message;
    private long count;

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

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
