/*
 * Stand-in for the host platform: the report workbench service (IHRPTMCWorkBenchService) over the
 * store. Reports are hrptmc_reportmanage records {name, config: {filter, dimensionList, indexList}};
 * their rows are hrptmc_reportrow records {rptmanage, "<field number>": value, ...}.
 */
package kd.hr.hrptmc.business;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.workbench.model.WorkBenchAdminOrgInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchCfgResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchConfigInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchCountResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchDataResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchQueryInfo;

public class HRPTMCWorkBenchService {
    public WorkBenchCfgResultInfo getWorkBenchConfigInfo(long rptManageId, long userId) {
        WorkBenchCfgResultInfo result = new WorkBenchCfgResultInfo();
        DynamicObject report = Store.get("hrptmc_reportmanage", rptManageId);
        if (report == null) {
            result.setMessage("report " + rptManageId + " not found");
            return result;
        }
        Object config = report.get("config");
        WorkBenchConfigInfo info = config == null ? new WorkBenchConfigInfo()
                : JSON.parseObject(JSON.toJSONString(config), WorkBenchConfigInfo.class);
        info.setName(new LocaleString(report.getString("name")));
        result.setSuccess(true);
        result.setData(info);
        return result;
    }

    public Map<Long, WorkBenchCfgResultInfo> getBatchReportConfig(List<Long> rptManageIds) {
        Map<Long, WorkBenchCfgResultInfo> results = new LinkedHashMap<>();
        rptManageIds.forEach(id -> results.put(id, getWorkBenchConfigInfo(id, 0L)));
        return results;
    }

    public WorkBenchCountResultInfo getReportCount(WorkBenchQueryInfo queryInfo) {
        WorkBenchCountResultInfo result = new WorkBenchCountResultInfo();
        List<DynamicObject> rows = rows(queryInfo, null);
        result.setSuccess(rows != null);
        result.setCount(rows == null ? 0 : rows.size());
        return result;
    }

    public WorkBenchDataResultInfo getReportInfo(WorkBenchQueryInfo queryInfo) {
        WorkBenchDataResultInfo result = new WorkBenchDataResultInfo();
        String orderBy = queryInfo.getSortFields() == null ? null : queryInfo.getSortFields().stream()
                .map(sort -> sort.getFieldNumber() + " " + sort.getSortOrder()).collect(Collectors.joining(","));
        List<DynamicObject> rows = rows(queryInfo, orderBy);
        if (rows == null) {
            result.setMessage("report " + queryInfo.getRptManageId() + " not found");
            return result;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : rows.stream().skip(queryInfo.getStart()).limit(queryInfo.getLimit()).collect(Collectors.toList())) {
            Map<String, Object> item = new LinkedHashMap<>();
            queryInfo.getFieldNumbers().forEach(field -> item.put(field, row.get(field)));
            data.add(item);
        }
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    /** The report's rows meeting the query's filters and org scope, in the order given; null for an unknown report. */
    private List<DynamicObject> rows(WorkBenchQueryInfo queryInfo, String orderBy) {
        if (Store.get("hrptmc_reportmanage", queryInfo.getRptManageId()) == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("rptmanage", "=", queryInfo.getRptManageId()));
        if (queryInfo.getFilters() != null) {
            filters.addAll(queryInfo.getFilters());
        }
        WorkBenchAdminOrgInfo orgs = queryInfo.getAdminOrgInfo();
        if (orgs != null) {
            String field = orgs.getAdminOrgFieldAlias() != null ? orgs.getAdminOrgFieldAlias() : orgs.getAdminOrgFieldFullPath();
            filters.add(new QFilter(field, "in", orgs.getAdminOrgIds()));
        }
        return Store.select("hrptmc_reportrow", filters.toArray(new QFilter[0]), orderBy, 0);
    }
}
