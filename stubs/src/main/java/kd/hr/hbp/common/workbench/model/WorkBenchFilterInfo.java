/* Stand-in for the host platform: a filter of a report: key, types, base data entity and flags. */
package kd.hr.hbp.common.workbench.model;

public class WorkBenchFilterInfo {
    private String filterKey;
    private String filterType;
    private String filterFieldType;
    private String filterBDField;
    private String filterFullKey;
    private boolean filterMustSelect;
    private boolean baseDataMul;

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterFieldType() {
        return filterFieldType;
    }

    public void setFilterFieldType(String filterFieldType) {
        this.filterFieldType = filterFieldType;
    }

    public String getFilterBDField() {
        return filterBDField;
    }

    public void setFilterBDField(String filterBDField) {
        this.filterBDField = filterBDField;
    }

    public String getFilterFullKey() {
        return filterFullKey;
    }

    public void setFilterFullKey(String filterFullKey) {
        this.filterFullKey = filterFullKey;
    }

    public boolean isFilterMustSelect() {
        return filterMustSelect;
    }

    public void setFilterMustSelect(boolean filterMustSelect) {
        this.filterMustSelect = filterMustSelect;
    }

    public boolean isBaseDataMul() {
        return baseDataMul;
    }

    public void setBaseDataMul(boolean baseDataMul) {
        this.baseDataMul = baseDataMul;
    }
}
