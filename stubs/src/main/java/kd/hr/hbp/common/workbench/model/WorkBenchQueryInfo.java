/* Stand-in for the host platform: a query of report rows: fields, filters, sorting, org scope and page. */
package kd.hr.hbp.common.workbench.model;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class WorkBenchQueryInfo {
    private long rptManageId;
    private int start;
    private int limit;
    private List<String> fieldNumbers;
    private List<QFilter> filters;
    private List<WorkBenchSortInfo> sortFields;
    private WorkBenchAdminOrgInfo adminOrgInfo;
    private String permAppId;

    public long getRptManageId() {
        return rptManageId;
    }

    public void setRptManageId(long rptManageId) {
        this.rptManageId = rptManageId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<String> getFieldNumbers() {
        return fieldNumbers;
    }

    public void setFieldNumbers(List<String> fieldNumbers) {
        this.fieldNumbers = fieldNumbers;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<WorkBenchSortInfo> getSortFields() {
        return sortFields;
    }

    public void setSortFields(List<WorkBenchSortInfo> sortFields) {
        this.sortFields = sortFields;
    }

    public WorkBenchAdminOrgInfo getAdminOrgInfo() {
        return adminOrgInfo;
    }

    public void setAdminOrgInfo(WorkBenchAdminOrgInfo adminOrgInfo) {
        this.adminOrgInfo = adminOrgInfo;
    }

    public String getPermAppId() {
        return permAppId;
    }

    public void setPermAppId(String permAppId) {
        this.permAppId = permAppId;
    }
}
