/* Stand-in for the host platform: a report's config: name, filters, dimensions and indexes. */
package kd.hr.hbp.common.workbench.model;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class WorkBenchConfigInfo {
    private LocaleString name;
    private List<WorkBenchFilterInfo> filter;
    private List<WorkBenchDimFieldInfo> dimensionList;
    private List<WorkBenchIdxFieldInfo> indexList;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<WorkBenchFilterInfo> getFilter() {
        return filter;
    }

    public void setFilter(List<WorkBenchFilterInfo> filter) {
        this.filter = filter;
    }

    public List<WorkBenchDimFieldInfo> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<WorkBenchDimFieldInfo> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<WorkBenchIdxFieldInfo> getIndexList() {
        return indexList;
    }

    public void setIndexList(List<WorkBenchIdxFieldInfo> indexList) {
        this.indexList = indexList;
    }
}
