/*
 * Runs one assistant action that queries a report through the remote workbench service and returns
 * the rows as a JSON string inside a string-to-string map. invokeAction builds the query step by
 * step: the field list, filters parsed from the caller's filter JSON, extra permission filters for
 * required multi-select filters, sort fields, admin org scope and a row limit all go into one
 * WorkBenchQueryInfo. That same object goes to getReportCount and then, unless only a count is
 * wanted, to getReportInfo, so both calls see identical conditions. The report config JSON in the
 * params is re-parsed by each helper that needs it, while getWorkBenchConfigInfo is called
 * remotely only to find default fields and the admin org field. The class keeps no per-request
 * fields, so calls share nothing but constants.
 */
package kd.hros.hraic.formplugin.web.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.workbench.model.WorkBenchAdminOrgInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchCfgResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchConfigInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchCountResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchDataResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchDimFieldInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchFilterInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchIdxFieldInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchQueryInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchSortInfo;
import kd.hros.hraic.util.ObjectUtils;

/**
 * 智能助手 - 报表数据查询 Action
 * <p>
 * 通过 IGPTAction 接口直接调用报表服务(IHRPTMCWorkBenchService.getReportInfo)，
 * 获取报表数据并以 JSON 格式返回给智能助手。
 * </p>
 */
public class ReportDataQueryGPTAction implements IGPTAction {

    private static final Log LOGGER = LogFactory.getLog(ReportDataQueryGPTAction.class);

    /**
     * invokeAction handles only this action name; any other name gets an empty map with no success
     * key.
     */
    private static final String ACTION_QUERY_REPORT_DATA = "act_query_report_data";
    /**
     * Keys read from the incoming parameter map; every value arrives as a string, including JSON
     * arrays and objects.
     */
    private static final String PARAM_REPORT_ID = "report_id";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_FILTERS = "filters";
    private static final String PARAM_SORT_FIELDS = "sort_fields";
    private static final String PARAM_ONLY_COUNT = "only_count";
    private static final String PARAM_ADMIN_ORG_INFO = "admin_org_info";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_REPORT_CONFIG = "report_config";
    /**
     * Keys of the returned map; all values are strings, so booleans and counts are written as
     * text.
     */
    private static final String RESULT_DATA = "data";
    private static final String RESULT_TOTAL_COUNT = "total_count";
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_MESSAGE = "message";

    /**
     * All three remote calls use the same cloud, app and service and differ only in the method
     * name below.
     */
    private static final String MSERVICE_CLOUD = "hrmp";
    private static final String MSERVICE_APP = "hrptmc";
    private static final String MSERVICE_NAME = "IHRPTMCWorkBenchService";
    private static final String DATA_METHOD = "getReportInfo";
    private static final String COUNT_METHOD = "getReportCount";
    private static final String CONFIG_METHOD = "getWorkBenchConfigInfo";
    /**
     * Caps both the row limit sent to the report service and the number of permitted ids loaded
     * per supplement filter.
     */
    private static final int MAX_LIMIT = 1000;

    /**
     * Every helper's output feeds buildQueryInfo, and the resulting object is sent unchanged to
     * the count call and then the data call, so total_count and the rows are computed with the
     * same filters, org scope and sorting. Every failure path sets data to "[]" so callers can
     * always parse it as an array.
     */
    @Override
    public Map<String, String> invokeAction(String pActionName, Map<String, String> pParam) {
        // The whole parameter map is logged, including the raw filter and config JSON.
        LOGGER.info("ReportDataQueryGPTAction begin, action:{}, params:{}", pActionName, pParam);
        Map<String, String> resultMap = new HashMap<>(4);
        if (!ACTION_QUERY_REPORT_DATA.equals(pActionName)) {
            return resultMap;
        }
        // A report id that resolves to 0 is treated as missing, and the method returns before any
        // remote call or config parsing.
        long reportId = ObjectUtils.getLongValOfObject(pParam.get(PARAM_REPORT_ID));
        if (reportId == 0) {
            resultMap.put(RESULT_SUCCESS, "false");
            resultMap.put(RESULT_MESSAGE, "report_id is required.");
            resultMap.put(RESULT_DATA, "[]");
            return resultMap;
        }
        try {
            // 1. 解析字段列表（未传入时自动获取全部字段）
            List<String> fieldNumbers = resolveFieldNumbers(reportId, pParam.get(PARAM_FIELDS));
            // The list is empty only when the fields param gave no non-blank names and the config
            // fallback found no dimension or index keys.
            if (fieldNumbers.isEmpty()) {
                resultMap.put(RESULT_SUCCESS, "false");
                resultMap.put(RESULT_MESSAGE,
                        "No fields available for this report. Please check report configuration.");
                resultMap.put(RESULT_DATA, "[]");
                return resultMap;
            }
            // 2. 解析筛选条件
            List<QFilter> filters = parseQFilters(pParam.get(PARAM_FILTERS),
                    pParam.get(PARAM_REPORT_CONFIG));
            // 3. 自动补充mustSelect筛选项（GPT未指定时自动用户权限补充）
            filters = supplementMustSelectFilters(filters, pParam.get(PARAM_REPORT_CONFIG));
            // 4. 解析排序字段：原样透传，岗位级别（hbjm_joblevelhr）.name 自动替换为 .joblevelseq
            List<WorkBenchSortInfo> sortFields =
                    parseSortFields(pParam.get(PARAM_SORT_FIELDS), pParam.get(PARAM_REPORT_CONFIG));
            // 5. 解析行政组织信息（字段信息优先使用 GPT 传入；为空时从报表配置自动解析）
            WorkBenchAdminOrgInfo adminOrgInfo =
                    parseAdminOrgInfo(reportId, pParam.get(PARAM_ADMIN_ORG_INFO));
            // 6. 分页参数
            int queryLimit = resolveQueryLimit(pParam.get(PARAM_COUNT));
            // 7. 构建查询信息并执行数据查询
            WorkBenchQueryInfo queryInfo =
                    buildQueryInfo(reportId, fieldNumbers, filters, sortFields, adminOrgInfo, queryLimit);
            // Only the literal "true", in any case, selects count-only mode; values like "1" or
            // "yes" still fetch rows.
            boolean onlyCount = "true".equalsIgnoreCase(pParam.get(PARAM_ONLY_COUNT));

            // 8. 查询总数（使用统一 filters，与数据查询一致）
            long totalCount = queryTotalCount(queryInfo);
            // total_count is written in both modes and is -1 whenever the count call failed,
            // because queryTotalCount never throws.
            resultMap.put(RESULT_TOTAL_COUNT, String.valueOf(totalCount));
            // 9. 判断是否仅返回总数
            if (onlyCount) {
                // Success here only shows whether the count call worked: a count of 0 is still
                // "true", only the -1 sentinel gives "false".
                resultMap.put(RESULT_SUCCESS, totalCount >= 0 ? "true" : "false");
                resultMap.put(RESULT_DATA, "[]");
                return resultMap;
            }
            // The elapsed time is used only for the log line below.
            long invokeStart = System.currentTimeMillis();
            Object result = DispatchServiceHelper.invokeBizService(
                    MSERVICE_CLOUD, MSERVICE_APP, MSERVICE_NAME, DATA_METHOD, new Object[] {queryInfo});
            long invokeElapsed = System.currentTimeMillis() - invokeStart;
            LOGGER.info("invokeBizService getReportInfo cost:{}ms, reportId:{}", invokeElapsed, reportId);

            // A null result or any other type is reported as a failure rather than cast.
            if (result instanceof WorkBenchDataResultInfo) {
                WorkBenchDataResultInfo dataResult = (WorkBenchDataResultInfo)result;
                if (dataResult.isSuccess()) {
                    resultMap.put(RESULT_SUCCESS, "true");
                    // The payload of getData is serialized as-is with SerializationUtils, so its
                    // JSON shape is whatever the report service returns.
                    resultMap.put(RESULT_DATA, SerializationUtils.toJsonString(dataResult.getData()));
                } else {
                    resultMap.put(RESULT_SUCCESS, "false");
                    resultMap.put(RESULT_MESSAGE, dataResult.getMessage());
                    resultMap.put(RESULT_DATA, "[]");
                }
            } else {
                resultMap.put(RESULT_SUCCESS, "false");
                resultMap.put(RESULT_MESSAGE, "unexpected result type");
                resultMap.put(RESULT_DATA, "[]");
            }
            LOGGER.info("ReportDataQueryGPTAction end, reportId:{}", reportId);
        } catch (Exception e) {
            // The caller receives the map filled with failure values.
            LOGGER.error("ReportDataQueryGPTAction error", e);
            resultMap.put(RESULT_SUCCESS, "false");
            resultMap.put(RESULT_MESSAGE, e.getMessage());
            resultMap.put(RESULT_DATA, "[]");
        }
        return resultMap;
    }

    /**
     * 解析筛选条件 JSON 字符串为 QFilter 列表
     * <p>
     * GPT 传入格式示例：
     * [{"fieldName":"hrpi_person.employee.employeestatus","operator":"in","value":["B","C","D"]}]
     * </p>
     *
     * @param filtersJson JSON 字符串
     * @param reportConfigJson 报表配置JSON
     * @return QFilter 列表，未传入筛选条件时返回空列表
     */
    private List<QFilter> parseQFilters(String filtersJson, String reportConfigJson) {
        // The list must stay mutable because supplementMustSelectFilters appends to the list this
        // method returns.
        List<QFilter> filters = new ArrayList<>(10);
        if (ObjectUtils.isEmpty(filtersJson)) {
            return filters;
        }
        // 从报表配置JSON中提取日期类型筛选字段的filterKey集合
        Set<String> dateFilterKeys = buildDateFilterKeys(reportConfigJson);
        String trimmed = filtersJson.trim();
        JSONArray filterArray;
        // 兼容单个对象和数组两种格式
        if (trimmed.startsWith("{")) {
            filterArray = new JSONArray();
            filterArray.add(JSON.parseObject(trimmed));
        } else {
            filterArray = JSON.parseArray(trimmed);
        }
        for (int idx = 0; idx < filterArray.size(); idx++) {
            JSONObject filterObj;
            Object element = filterArray.get(idx);
            // An element may itself be a JSON string holding a filter object and is parsed a
            // second time; numbers, nulls or nested arrays are skipped.
            if (element instanceof String) {
                filterObj = JSON.parseObject((String)element);
            } else if (element instanceof JSONObject) {
                filterObj = (JSONObject)element;
            } else {
                // 其他格式，跳过
                continue;
            }
            String fieldName = filterObj.getString("fieldName");
            String operator = filterObj.getString("operator");
            Object value = filterObj.get("value");
            // Entries missing fieldName or operator are dropped silently; a missing value is kept
            // as null and still becomes a QFilter.
            if (ObjectUtils.isEmpty(fieldName) || ObjectUtils.isEmpty(operator)) {
                continue;
            }
            // 针对 in/not_in 操作符，将 JSONArray 转为 List<Object>
            if (("in".equalsIgnoreCase(operator) || "not_in".equalsIgnoreCase(operator))
                    && value instanceof JSONArray) {
                JSONArray jsonArr = (JSONArray)value;
                value = jsonArr.toJavaList(Object.class);
            }
            // 对日期类型筛选字段，将字符串值转换为Date对象
            if ((value instanceof String) && dateFilterKeys.contains(fieldName)) {
                String strVal = (String)value;
                try {
                    Date parsedDate = HRDateTimeUtils.parseDate(strVal);
                    if (parsedDate != null) {
                        value = parsedDate;
                    } else {
                        LOGGER.info("parseQFilters, date parse failed for value: {}", strVal);
                    }
                } catch (Exception ex) {
                    LOGGER.error("parseQFilters, date parse exception for value: {}", strVal, ex);
                }
            }
            // 对 .id / .boid 字段的数字字符串值转换为 long 类型
            if ((value instanceof String) && (fieldName.endsWith(".id") || fieldName.endsWith(".boid"))) {
                String strVal = (String)value;
                if (strVal.matches("\\d+")) {
                    value = Long.parseLong(strVal);
                }
            }
            // 值列表全部为数字字符串时转为 long（适用于 .id / .boid 字段）
            if ((value instanceof List) && (fieldName.endsWith(".id") || fieldName.endsWith(".boid"))) {
                List<?> listVal = (List<?>)value;
                boolean allNumericStr = !listVal.isEmpty()
                        && listVal.stream().allMatch(item -> item instanceof String && ((String)item).matches("\\d+"));
                if (allNumericStr) {
                    value = listVal.stream().map(item -> Long.parseLong((String)item)).collect(Collectors.toList());
                }
            }
            LOGGER.info("parseQFilters, field:{}, operator:{}, valueType:{}, isDateKey:{}", fieldName, operator,
                    value == null ? "null" : value.getClass().getSimpleName(), dateFilterKeys.contains(fieldName));
            // The operator text is passed to QFilter verbatim; no mapping or validation happens in
            // this class.
            QFilter qFilter = new QFilter(fieldName, operator, value);
            filters.add(qFilter);
        }
        LOGGER.info("parseQFilters, parsed {} filters before merge.", filters.size());
        // 合并同字段的日期类型QFilter
        filters = mergeDateFieldFilters(filters, dateFilterKeys);
        LOGGER.info("parseQFilters, final {} filters after merge.", filters.size());
        return filters;
    }

    /**
     * 合并同字段的日期类型QFilter
     * <p>
     * GPT分两次传入同一日期字段的筛选条件（如 >= start 和 <= end） 需合并为一条QFilter：and(>=,start)&&(<=,end)
     * </p>
     *
     * @param filters 已解析的QFilter列表
     * @param dateFilterKeys 日期类型字段的filterKey集合
     * @return 合并后的QFilter列表
     */
    private List<QFilter> mergeDateFieldFilters(List<QFilter> filters, Set<String> dateFilterKeys) {
        // With no date keys or at most one filter there is nothing to merge, and the same list
        // instance is returned.
        if (dateFilterKeys.isEmpty() || filters.size() <= 1) {
            return filters;
        }
        // 按字段名分组，保存分组顺序（LinkedHashMap）
        Map<String, List<QFilter>> dateFieldGroupMap = new LinkedHashMap<>(4);
        List<QFilter> nonDateFilters = new ArrayList<>(filters.size());
        for (QFilter qFilter : filters) {
            String property = qFilter.getProperty();
            if (dateFilterKeys.contains(property)) {
                // Grouping uses QFilter.getProperty, which is the fieldName passed when the filter
                // was built in parseQFilters.
                dateFieldGroupMap.computeIfAbsent(property, k -> new ArrayList<>(2)).add(qFilter);
            } else {
                nonDateFilters.add(qFilter);
            }
        }
        List<QFilter> result = new ArrayList<>(nonDateFilters.size() + dateFieldGroupMap.size());
        result.addAll(nonDateFilters);
        for (Map.Entry<String, List<QFilter>> entry : dateFieldGroupMap.entrySet()) {
            List<QFilter> dateFilters = entry.getValue();
            if (dateFilters.size() == 1) {
                // 单条无需合并
                result.add(dateFilters.get(0));
            } else {
                // 多条用 and 合并：and(>=,start)&&(<=,end)
                QFilter merged = dateFilters.get(0);
                for (int i = 1; i < dateFilters.size(); i++) {
                    merged = merged.and(dateFilters.get(i));
                }
                result.add(merged);
                LOGGER.info("mergeDateFieldFilters, merged {} QFilters for date field: {}", dateFilters.size(),
                        entry.getKey());
            }
        }
        return result;
    }

    /**
     * 从报表配置JSON中提取日期类型筛选字段的filterKey集合
     * <p>
     * 解析 filter / filterList 数组，找出 filterType="date" 的项 返回其 filterKey 值集合
     * </p>
     *
     * @param reportConfigJson 报表配置JSON
     * @return 日期类型字段的filterKey集合，解析失败返回空集合
     */
    private Set<String> buildDateFilterKeys(String reportConfigJson) {
        // Insertion order is kept only for readable logging; callers use the set solely for
        // contains checks.
        Set<String> dateKeys = new LinkedHashSet<>(4);
        if (ObjectUtils.isEmpty(reportConfigJson)) {
            return dateKeys;
        }
        try {
            JSONObject configObj = JSON.parseObject(reportConfigJson);
            // 兼容多种路径：filter, filterList, content.filter, content.filterList
            JSONArray filterList = configObj.getJSONArray("filter");
            if (filterList == null) {
                filterList = configObj.getJSONArray("filterList");
            }
            if (filterList == null) {
                JSONObject contentObj = configObj.getJSONObject("content");
                if (contentObj != null) {
                    filterList = contentObj.getJSONArray("filter");
                    if (filterList == null) {
                        filterList = contentObj.getJSONArray("filterList");
                    }
                }
            }
            if (filterList == null) {
                return dateKeys;
            }
            for (int i = 0; i < filterList.size(); i++) {
                JSONObject filterItem = filterList.getJSONObject(i);
                if (filterItem != null) {
                    String filterType = filterItem.getString("filterType");
                    // The match is case-sensitive, so a filterType of "Date" is not treated as a
                    // date field.
                    if ("date".equals(filterType)) {
                        String filterKey = filterItem.getString("filterKey");
                        if (!ObjectUtils.isEmpty(filterKey)) {
                            dateKeys.add(filterKey);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse error is only logged, and keys collected before the error are still
            // returned.
            LOGGER.info("buildDateFilterKeys parse error: {}", ex.getMessage());
        }
        LOGGER.info("buildDateFilterKeys result, dateKeys:{}, configJsonLength:{}", dateKeys,
                reportConfigJson == null ? 0 : reportConfigJson.length());
        return dateKeys;
    }

    /**
     * 解析 count 参数，确定实际查询条数。 - count 未传或 &lt;= 0 时：默认 1000 - count &gt; 0 时：取 count 与 1000 的较小值
     *
     * @param countParam GPT 传入的 count 参数
     * @return 实际查询条数
     */
    private int resolveQueryLimit(String countParam) {
        // Examples: missing gives 1000, a value resolving to 0 or -3 gives 1000, "50" gives 50,
        // and "5000" is capped to 1000.
        if (ObjectUtils.isEmpty(countParam)) {
            return MAX_LIMIT;
        }
        int count = ObjectUtils.getIntValOfObject(countParam);
        if (count <= 0) {
            return MAX_LIMIT;
        }
        return Math.min(count, MAX_LIMIT);
    }

    /**
     * 解析排序字段 JSON 为 WorkBenchSortInfo 列表 - 字段名原样透传 - 岗位级别（hbjm_joblevelhr）的 .name 需替换为 .joblevelseq
     * 格式示例：[{"fieldNumber":"hrpi_empposorgrel.job.jobcode","sortOrder":"asc"}, {"fieldNumber":"hrpi_person.employee.personnum","sortOrder":"desc"}]
     */
    private List<WorkBenchSortInfo> parseSortFields(String sortFieldsJson, String reportConfigJson) {
        // Null rather than an empty list signals "no sorting"; buildQueryInfo passes that null
        // straight into the query.
        if (ObjectUtils.isEmpty(sortFieldsJson)) {
            return null;
        }
        // 从配置中构建 fieldNumber -> BDFieldNumber 的映射（用于判断 hbjm_joblevelhr）
        Map<String, String> fieldBDFieldMap = buildFieldBDFieldMap(reportConfigJson);
        try {
            JSONArray arr = JSON.parseArray(sortFieldsJson);
            List<WorkBenchSortInfo> sortList = new ArrayList<>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj;
                Object element = arr.get(i);
                // As with filters, an element may be a nested JSON string and is parsed again;
                // other element types are skipped.
                if (element instanceof String) {
                    obj = JSON.parseObject((String)element);
                } else if (element instanceof JSONObject) {
                    obj = (JSONObject)element;
                } else {
                    continue;
                }
                String fieldNumber = obj.getString("fieldNumber");
                if (ObjectUtils.isEmpty(fieldNumber)) {
                    // "field" and "direction" are accepted as alternate keys when fieldNumber or
                    // sortOrder are blank.
                    fieldNumber = obj.getString("field");
                }
                String sortOrder = obj.getString("sortOrder");
                if (ObjectUtils.isEmpty(sortOrder)) {
                    sortOrder = obj.getString("direction");
                }
                if (!ObjectUtils.isEmpty(fieldNumber)) {
                    // 岗位级别 .name → .joblevelseq
                    fieldNumber = adjustJobLevelSortField(fieldNumber, fieldBDFieldMap);
                    // The sort order is not checked; anything non-blank is passed through, and a
                    // blank order defaults to "asc".
                    sortList.add(new WorkBenchSortInfo(fieldNumber, ObjectUtils.isEmpty(sortOrder) ? "asc" : sortOrder));
                }
            }
            return sortList.isEmpty() ? null : sortList;
        } catch (Exception e) {
            LOGGER.error("parseSortFields parse error, input:{}", sortFieldsJson, e);
            return null;
        }
    }

    /**
     * 岗位级别排序自动替换 hbjm_joblevelhr 的 .name 排序时自动转为 .joblevelseq
     */
    private String adjustJobLevelSortField(String fieldNumber, Map<String, String> fieldBDFieldMap) {
        // 仅处理 .name 结尾的字段
        if (!fieldNumber.endsWith(".name")) {
            // Only names ending in ".name" can be rewritten; every other sort field is returned
            // unchanged.
            return fieldNumber;
        }
        // 查找该字段对应的 BDFieldNumber
        String bdField = fieldBDFieldMap.get(fieldNumber);
        // The exact key is tried first, then the key without ".name", because a dimension may be
        // registered on the base path, e.g. "x.joblevel" for the sort field "x.joblevel.name".
        if (bdField == null) {
            // 去掉 .name 后再查找
            String baseKey = fieldNumber.substring(0, fieldNumber.lastIndexOf('.'));
            bdField = fieldBDFieldMap.get(baseKey);
        }
        if ("hbjm_joblevelhr".equals(bdField)) {
            // Everything up to the last dot is kept, so "x.joblevel.name" becomes
            // "x.joblevel.joblevelseq" when the mapped base data is hbjm_joblevelhr.
            String adjusted = fieldNumber.substring(0, fieldNumber.lastIndexOf('.')) + ".joblevelseq";
            LOGGER.info("adjustJobLevelSortField, replaced {} -> {}", fieldNumber, adjusted);
            return adjusted;
        }
        return fieldNumber;
    }

    /**
     * 从报表配置JSON中构建 fieldNumber(filterKey/dimKey) -> BDFieldNumber 的映射。 用于在排序时判断该字段关联的基础资料类型。
     *
     * @param reportConfigJson 报表配置JSON
     * @return fieldNumber -> BDFieldNumber 映射
     */
    private Map<String, String> buildFieldBDFieldMap(String reportConfigJson) {
        // Filter keys map to filterBDField and dimension keys to dimBDField; dimensions are
        // written second, so a key present in both keeps the dimension's value.
        Map<String, String> map = new HashMap<>(16);
        if (ObjectUtils.isEmpty(reportConfigJson)) {
            return map;
        }
        try {
            JSONObject configObj = JSON.parseObject(reportConfigJson);
            // 处理筛选字段
            JSONArray filterList = parseFilterListFromConfig(reportConfigJson);
            if (filterList != null) {
                for (int i = 0; i < filterList.size(); i++) {
                    JSONObject item = filterList.getJSONObject(i);
                    if (item != null) {
                        String filterKey = item.getString("filterKey");
                        String filterBDField = item.getString("filterBDField");
                        if (!ObjectUtils.isEmpty(filterKey) && !ObjectUtils.isEmpty(filterBDField)) {
                            map.put(filterKey, filterBDField);
                        }
                    }
                }
            }
            // 处理维度字段
            JSONArray dimList = configObj.getJSONArray("dimensionList");
            // dimensionList is read from the top level first, then from content, mirroring the
            // filter lookup.
            if (dimList == null) {
                JSONObject contentObj = configObj.getJSONObject("content");
                if (contentObj != null) {
                    dimList = contentObj.getJSONArray("dimensionList");
                }
            }
            if (dimList != null) {
                for (int i = 0; i < dimList.size(); i++) {
                    JSONObject item = dimList.getJSONObject(i);
                    if (item != null) {
                        String dimKey = item.getString("dimKey");
                        String dimBDField = item.getString("dimBDField");
                        if (!ObjectUtils.isEmpty(dimKey) && !ObjectUtils.isEmpty(dimBDField)) {
                            map.put(dimKey, dimBDField);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A parse error leaves whatever entries were added before it; sorting then simply
            // skips the job-level rewrite for missing keys.
            LOGGER.info("buildFieldBDFieldMap parse error: {}", ex.getMessage());
        }
        return map;
    }

    /**
     * 解析行政组织信息 JSON 为 WorkBenchAdminOrgInfo 对象 格式示例：{"adminOrgIds":[100001,100002],"adminOrgFieldAlias":"fieldAlias","adminOrgFieldFullPath":"entity.field"}
     * <p>
     * 当 GPT 未传入行政组织字段别名或完整路径时，自动从报表配置中解析。
     * </p>
     *
     * @param reportId 报表ID，用于解析行政组织字段
     * @param adminOrgInfoJson GPT 传入的 JSON 字符串
     * @return WorkBenchAdminOrgInfo 对象，无有效组织ID时返回 null
     */
    private WorkBenchAdminOrgInfo parseAdminOrgInfo(long reportId, String adminOrgInfoJson) {
        // Null is returned for blank input, a null parse result, a missing or empty id array, or
        // ids that are all null or not positive; invalid JSON is not caught here and reaches
        // invokeAction's catch.
        if (ObjectUtils.isEmpty(adminOrgInfoJson)) {
            return null;
        }
        JSONObject orgObj = JSON.parseObject(adminOrgInfoJson.trim());
        if (orgObj == null) {
            return null;
        }
        JSONArray idsArray = orgObj.getJSONArray("adminOrgIds");
        if (idsArray == null || idsArray.isEmpty()) {
            return null;
        }
        List<Long> adminOrgIds = new ArrayList<>(idsArray.size());
        // Non-positive and null ids are dropped, so [100001, 0, -2] keeps only 100001.
        for (int i = 0; i < idsArray.size(); i++) {
            Long orgId = idsArray.getLong(i);
            if (orgId != null && orgId > 0) {
                adminOrgIds.add(orgId);
            }
        }
        if (adminOrgIds.isEmpty()) {
            return null;
        }
        WorkBenchAdminOrgInfo adminOrgInfo = new WorkBenchAdminOrgInfo();
        adminOrgInfo.setAdminOrgIds(adminOrgIds);
        // 优先使用 GPT 传入的行政组织字段信息
        String fieldAlias = orgObj.getString("adminOrgFieldAlias");
        String fieldFullPath = orgObj.getString("adminOrgFieldFullPath");
        // 如果 GPT 未传入，尝试从报表配置中自动解析
        if (ObjectUtils.isEmpty(fieldAlias) || ObjectUtils.isEmpty(fieldFullPath)) {
            // This makes a remote getWorkBenchConfigInfo call, separate from the one
            // fetchAllFieldNumbers may make for the same report.
            String[] autoResolved = resolveAdminOrgFieldFromConfig(reportId);
            if (autoResolved != null) {
                fieldAlias = autoResolved[0];
                fieldFullPath = autoResolved[1];
            }
        }
        // When neither source supplies a value, the setters are skipped and the org info carries
        // only the ids.
        if (!ObjectUtils.isEmpty(fieldAlias)) {
            adminOrgInfo.setAdminOrgFieldAlias(fieldAlias);
        }
        if (!ObjectUtils.isEmpty(fieldFullPath)) {
            adminOrgInfo.setAdminOrgFieldFullPath(fieldFullPath);
        }
        // The architecture id is optional and set only when positive.
        Long archId = orgObj.getLong("admOrgArchitectureId");
        if (archId != null && archId > 0) {
            adminOrgInfo.setAdmOrgArchitectureId(archId);
        }
        LOGGER.info("parseAdminOrgInfo, adminOrgIds:{}, fieldAlias:{}, fieldFullPath:{}", adminOrgIds, fieldAlias,
                fieldFullPath);
        return adminOrgInfo;
    }

    /**
     * 从报表配置中自动解析行政组织字段信息 调用 getWorkBenchConfigInfo 获取配置，遍历 filter 列表找到 filterFieldType="adminorg" 的项 返回
     * [filterKey, filterFullKey]，未找到返回 null
     *
     * @param reportId 报表ID
     * @return [filterKey, filterFullKey] 或 null
     */
    private String[] resolveAdminOrgFieldFromConfig(long reportId) {
        // Any failure, whether a wrong result type, an unsuccessful result, no filter list or an
        // exception, returns null, so parseAdminOrgInfo falls back to the caller's values.
        try {
            Object cfgResult = DispatchServiceHelper.invokeBizService(MSERVICE_CLOUD, MSERVICE_APP, MSERVICE_NAME,
                    CONFIG_METHOD, new Object[] {reportId, 0L});
            if (!(cfgResult instanceof WorkBenchCfgResultInfo)) {
                return null;
            }
            WorkBenchCfgResultInfo cfgResultInfo = (WorkBenchCfgResultInfo)cfgResult;
            if (!cfgResultInfo.isSuccess() || cfgResultInfo.getData() == null) {
                return null;
            }
            WorkBenchConfigInfo configInfo = cfgResultInfo.getData();
            List<WorkBenchFilterInfo> filterList = configInfo.getFilter();
            if (filterList == null) {
                return null;
            }
            for (WorkBenchFilterInfo filter : filterList) {
                // The first filter of type "adminorg" with a non-blank key wins; later admin org
                // filters are ignored.
                if ("adminorg".equals(filter.getFilterFieldType())) {
                    String filterKey = filter.getFilterKey();
                    String filterFullKey = filter.getFilterFullKey();
                    if (!ObjectUtils.isEmpty(filterKey)) {
                        LOGGER.info("resolveAdminOrgFieldFromConfig, reportId:{}, filterKey:{}, filterFullKey:{}",
                                reportId, filterKey, filterFullKey);
                        // When the full key is blank the short key is also used as the full path,
                        // so both array slots are always non-empty.
                        return new String[] {filterKey,
                                ObjectUtils.isEmpty(filterFullKey) ? filterKey : filterFullKey};
                    }
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.error("resolveAdminOrgFieldFromConfig failed, reportId:{}", reportId, e);
            return null;
        }
    }

    /**
     * 构建工作台查询信息对象
     *
     * @param reportId 报表ID
     * @param fieldNumbers 字段编码列表
     * @param filters 筛选条件列表
     * @param sortFields 排序字段列表
     * @param adminOrgInfo 行政组织信息
     * @param limit 查询条数
     * @return 构建好的 WorkBenchQueryInfo
     */
    private WorkBenchQueryInfo buildQueryInfo(long reportId, List<String> fieldNumbers, List<QFilter> filters,
            List<WorkBenchSortInfo> sortFields, WorkBenchAdminOrgInfo adminOrgInfo, int limit) {
        // Start is always 0, so only the first page of up to limit rows is requested.
        WorkBenchQueryInfo queryInfo = new WorkBenchQueryInfo();
        queryInfo.setRptManageId(reportId);
        queryInfo.setStart(0);
        queryInfo.setLimit(limit);
        queryInfo.setFieldNumbers(fieldNumbers);
        queryInfo.setFilters(filters);
        queryInfo.setSortFields(sortFields);
        // Without admin org ids the query carries no org restriction from this class.
        if (adminOrgInfo != null) {
            queryInfo.setAdminOrgInfo(adminOrgInfo);
        }
        // 已发布的报表，permAppId 取 hrptmc_publishmenu.menuapp
        autoSetPublishedPermAppId(queryInfo);
        return queryInfo;
    }

    /**
     * 解析字段列表 优先使用 GPT 传入的 fields 参数 GPT传入空或未传入时，自动获取全部字段（兜底）
     *
     * @param reportId 报表ID
     * @param fieldsParam GPT传入的fields参数（逗号分隔字符串）
     * @return 字段编码列表
     */
    private List<String> resolveFieldNumbers(long reportId, String fieldsParam) {
        // The param is split on commas, trimmed, and blanks dropped, so " a, ,b " gives [a, b];
        // duplicates are kept.
        if (!ObjectUtils.isEmpty(fieldsParam)) {
            String[] fieldArr = fieldsParam.split(",");
            List<String> fieldNumbers = new ArrayList<>(fieldArr.length);
            for (String field : fieldArr) {
                String trimmed = field.trim();
                if (!trimmed.isEmpty()) {
                    fieldNumbers.add(trimmed);
                }
            }
            // A param of only commas or spaces yields no names and falls through to the config
            // fallback.
            if (!fieldNumbers.isEmpty()) {
                LOGGER.info("resolveFieldNumbers from param, reportId:{}, fields:{}", reportId, fieldNumbers);
                return fieldNumbers;
            }
        }
        // GPT未传入字段（兜底）：自动获取全部字段
        return fetchAllFieldNumbers(reportId);
    }

    /**
     * 获取报表的所有字段编码（兜底方案） 使用维度字段 + 指标字段
     *
     * @param reportId 报表ID
     * @return 字段编码列表
     */
    private List<String> fetchAllFieldNumbers(long reportId) {
        // Unlike resolveAdminOrgFieldFromConfig, an exception from this remote call is not caught
        // and reaches invokeAction's catch.
        LOGGER.info("fetchAllFieldNumbers, auto-fetching config for reportId:{}", reportId);
        Object cfgResult = DispatchServiceHelper.invokeBizService(MSERVICE_CLOUD, MSERVICE_APP, MSERVICE_NAME,
                CONFIG_METHOD, new Object[] {reportId, 0L});
        // A wrong result type or an unsuccessful config returns an empty list, which invokeAction
        // reports as "No fields available".
        if (!(cfgResult instanceof WorkBenchCfgResultInfo)) {
            LOGGER.info("fetchAllFieldNumbers, unexpected config result type for reportId:{}", reportId);
            return new ArrayList<>(0);
        }
        WorkBenchCfgResultInfo cfgResultInfo = (WorkBenchCfgResultInfo)cfgResult;
        if (!cfgResultInfo.isSuccess() || cfgResultInfo.getData() == null) {
            LOGGER.info("fetchAllFieldNumbers, config query failed for reportId:{}, msg:{}", reportId,
                    cfgResultInfo.getMessage());
            return new ArrayList<>(0);
        }
        WorkBenchConfigInfo configInfo = cfgResultInfo.getData();
        // 使用维度字段和指标字段合并
        List<String> fieldNumbers = new ArrayList<>(20);
        if (configInfo.getDimensionList() != null) {
            for (WorkBenchDimFieldInfo dim : configInfo.getDimensionList()) {
                if (!ObjectUtils.isEmpty(dim.getDimKey())) {
                    fieldNumbers.add(dim.getDimKey());
                }
            }
        }
        if (configInfo.getIndexList() != null) {
            for (WorkBenchIdxFieldInfo idx : configInfo.getIndexList()) {
                if (!ObjectUtils.isEmpty(idx.getIndexKey())) {
                    fieldNumbers.add(idx.getIndexKey());
                }
            }
        }
        LOGGER.info("fetchAllFieldNumbers, reportId:{}, resolved {} fields:{}", reportId, fieldNumbers.size(),
                fieldNumbers);
        return fieldNumbers;
    }

    /**
     * 查询报表总数（使用统一的 filters），与数据查询保持一致。 调用 getReportCount 接口，与 getReportInfo 使用相同的 WorkBenchQueryInfo。
     *
     * @param queryInfo 查询信息对象
     * @return 总数，查询失败返回 -1
     */
    private long queryTotalCount(WorkBenchQueryInfo queryInfo) {
        // The -1 sentinel covers a wrong result type, an unsuccessful result and any exception, so
        // this method never throws.
        try {
            long countStart = System.currentTimeMillis();
            Object countResult = DispatchServiceHelper.invokeBizService(MSERVICE_CLOUD, MSERVICE_APP, MSERVICE_NAME,
                    COUNT_METHOD, new Object[] {queryInfo});
            long countElapsed = System.currentTimeMillis() - countStart;
            LOGGER.info("queryTotalCount cost:{}ms, reportId:{}", countElapsed, queryInfo.getRptManageId());
            if (!(countResult instanceof WorkBenchCountResultInfo)) {
                return -1L;
            }
            WorkBenchCountResultInfo countInfo = (WorkBenchCountResultInfo)countResult;
            if (!countInfo.isSuccess()) {
                return -1L;
            }
            return countInfo.getCount();
        } catch (Exception e) {
            LOGGER.error("queryTotalCount failed, reportId:{}", queryInfo.getRptManageId(), e);
            return -1L;
        }
    }

    /**
     * 自动补充mustSelect筛选项 对GPT未指定的必填且多选的筛选字段，自动补充当前用户有权限的数据范围。
     *
     * @param filters GPT传入的筛选条件
     * @param reportConfigJson 报表配置JSON
     * @return 补充后的筛选条件列表
     */
    private List<QFilter> supplementMustSelectFilters(List<QFilter> filters, String reportConfigJson) {
        // The passed list is changed in place and returned; without a config nothing is added.
        if (ObjectUtils.isEmpty(reportConfigJson)) {
            return filters;
        }
        try {
            JSONArray filterList = parseFilterListFromConfig(reportConfigJson);
            if (filterList == null || filterList.isEmpty()) {
                return filters;
            }
            // 收集已覆盖的字段名
            Set<String> coveredFields = new LinkedHashSet<>(filters.size());
            for (QFilter qf : filters) {
                String prop = qf.getProperty();
                if (!ObjectUtils.isEmpty(prop)) {
                    coveredFields.add(prop);
                }
            }
            // The user id and super-user flag are read once and reused for every supplement built
            // below.
            long userId = RequestContext.get().getCurrUserId();
            boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
            // 遍历筛选字段，找未覆盖的mustSelect + baseDataMul项
            for (int i = 0; i < filterList.size(); i++) {
                JSONObject filterItem = filterList.getJSONObject(i);
                if (filterItem == null) {
                    continue;
                }
                // getBooleanValue yields false for a missing key, so an item needs both flags
                // explicitly true to be supplemented.
                boolean mustSelect = filterItem.getBooleanValue("filterMustSelect");
                boolean baseDataMul = filterItem.getBooleanValue("baseDataMul");
                if (!mustSelect || !baseDataMul) {
                    continue;
                }
                String filterKey = filterItem.getString("filterKey");
                // A field the caller already filtered on, directly or via .id, .boid or a
                // sub-path, is never overridden.
                if (ObjectUtils.isEmpty(filterKey) || isFilterCovered(filterKey, coveredFields)) {
                    continue;
                }
                String filterFieldType = filterItem.getString("filterFieldType");
                String filterBDField = filterItem.getString("filterBDField");
                // The type is required because buildSupplementFilter switches on it; the base data
                // entity may still be blank for some types.
                if (ObjectUtils.isEmpty(filterFieldType)) {
                    continue;
                }
                QFilter supplementFilter =
                        buildSupplementFilter(filterKey, filterFieldType, filterBDField, isSuperUser, userId);
                if (supplementFilter != null) {
                    filters.add(supplementFilter);
                    LOGGER.info("supplementMustSelectFilters, auto added filter for mustSelect field:{}, type:{}",
                            filterKey, filterFieldType);
                }
            }
        } catch (Exception ex) {
            // Filters added before an exception stay in the list because it is mutated in place;
            // only the remaining items are skipped.
            LOGGER.error("supplementMustSelectFilters failed", ex);
        }
        return filters;
    }

    /**
     * 从报表配置JSON中解析筛选字段列表
     *
     * @param reportConfigJson 报表配置JSON
     * @return 筛选字段JSONArray，未找到返回null
     */
    private JSONArray parseFilterListFromConfig(String reportConfigJson) {
        // Invalid JSON throws from here; every caller wraps this call in its own try block.
        JSONObject configObj = JSON.parseObject(reportConfigJson);
        // The path order filter, filterList, content.filter, content.filterList matches
        // buildDateFilterKeys.
        JSONArray filterList = configObj.getJSONArray("filter");
        if (filterList == null) {
            filterList = configObj.getJSONArray("filterList");
        }
        if (filterList == null) {
            JSONObject contentObj = configObj.getJSONObject("content");
            if (contentObj != null) {
                filterList = contentObj.getJSONArray("filter");
                if (filterList == null) {
                    filterList = contentObj.getJSONArray("filterList");
                }
            }
        }
        return filterList;
    }

    /**
     * 检查filterKey是否已被QFilter覆盖
     */
    private boolean isFilterCovered(String filterKey, Set<String> coveredFields) {
        // Example for "e.dept.name": covered by "e.dept.name", its .id or .boid, or any
        // "e.dept.name." sub-path.
        if (coveredFields.contains(filterKey)) {
            return true;
        }
        if (coveredFields.contains(filterKey + ".id")) {
            return true;
        }
        if (coveredFields.contains(filterKey + ".boid")) {
            return true;
        }
        // 检查是否已有该字段的子字段筛选
        for (String covered : coveredFields) {
            // Any deeper path counts, so a filter on "e.dept.number" covers the config key
            // "e.dept" as well.
            if (covered.startsWith(filterKey + ".")) {
                return true;
            }
        }
        // filterKey是.name/.number时，从baseKey推导.id/.boid
        if (filterKey.endsWith(".name") || filterKey.endsWith(".number")) {
            String baseKey = filterKey.substring(0, filterKey.lastIndexOf('.'));
            if (coveredFields.contains(baseKey)) {
                return true;
            }
            if (coveredFields.contains(baseKey + ".id")) {
                return true;
            }
            if (coveredFields.contains(baseKey + ".boid")) {
                return true;
            }
            for (String covered : coveredFields) {
                if (covered.startsWith(baseKey + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按筛选字段类型构建补充筛选条件
     */
    private QFilter buildSupplementFilter(String filterKey, String filterFieldType, String filterBDField,
            boolean isSuperUser, long userId) {
        // filterFieldType must be non-null here; the caller skips blank types before calling.
        switch (filterFieldType) {
            case "enum":
                return buildEnumSupplementFilter(filterKey, filterBDField);
            // Admin org and historical base data filter on .boid, the other types on .id, passed
            // as the last argument.
            case "adminorg":
                return buildBaseDataSupplementFilter(filterKey, "haos_adminorghrf7", isSuperUser, userId, true);
            case "hisbasedata":
                // Types without a fixed entity need filterBDField; without it no supplement is
                // added.
                if (ObjectUtils.isEmpty(filterBDField)) {
                    return null;
                }
                return buildBaseDataSupplementFilter(filterKey, filterBDField, isSuperUser, userId, true);
            case "org":
                return buildBaseDataSupplementFilter(filterKey, "bos_org", isSuperUser, userId, false);
            case "basedata":
            case "basedataenum":
                if (ObjectUtils.isEmpty(filterBDField)) {
                    return null;
                }
                return buildBaseDataSupplementFilter(filterKey, filterBDField, isSuperUser, userId, false);
            case "admindivision":
                return buildBaseDataSupplementFilter(filterKey, "bd_admindivision", isSuperUser, userId, false);
            // Unknown types return null, and the caller then adds nothing for that field.
            default:
                return null;
        }
    }

    /**
     * 构建枚举类型补充筛选（全部枚举值）
     */
    private QFilter buildEnumSupplementFilter(String filterKey, String filterBDField) {
        try {
            String entityNumber;
            String fieldName;
            // With a base data entity, only the last segment of the key is used as the property,
            // e.g. "a.b.status" gives "status".
            if (!ObjectUtils.isEmpty(filterBDField)) {
                entityNumber = filterBDField;
                fieldName = filterKey.contains(".") ? filterKey.substring(filterKey.lastIndexOf('.') + 1) : filterKey;
            } else {
                // Without it the entity is the first segment and the property the last, so
                // "hrpi_person.employee.employeestatus" gives entity "hrpi_person" and property
                // "employeestatus"; a key without a dot cannot be split and gives null.
                if (!filterKey.contains(".")) {
                    return null;
                }
                int firstDotIdx = filterKey.indexOf('.');
                entityNumber = filterKey.substring(0, firstDotIdx);
                String fieldPath = filterKey.substring(firstDotIdx + 1);
                fieldName = fieldPath.contains(".")
                        ? fieldPath.substring(fieldPath.lastIndexOf('.') + 1)
                        : fieldPath;
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            if (dataEntityType == null) {
                return null;
            }
            IDataEntityProperty property = dataEntityType.getProperties().get(fieldName);
            // Only combo properties have a fixed value set, so any other property type yields no
            // supplement.
            if (!(property instanceof ComboProp)) {
                return null;
            }
            ComboProp comboProp = (ComboProp)property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (comboItems == null || comboItems.isEmpty()) {
                return null;
            }
            List<String> allValues = new ArrayList<>(comboItems.size());
            for (ValueMapItem item : comboItems) {
                allValues.add(item.getValue());
            }
            LOGGER.info("buildEnumSupplementFilter, filterKey:{}, values size:{}", filterKey, allValues.size());
            // The filter lists every defined combo value, so it keeps all rows whose value is one
            // of the defined options.
            return new QFilter(filterKey, "in", allValues);
        } catch (Exception ex) {
            LOGGER.error("buildEnumSupplementFilter failed, filterKey:{}", filterKey, ex);
            return null;
        }
    }

    /**
     * 构建基础资料/行政组织补充筛选（使用当前用户有权限的数据范围）
     *
     * @param useBoid true=使用.boid字段，false=使用.id字段
     */
    private QFilter buildBaseDataSupplementFilter(String filterKey, String entityNumber, boolean isSuperUser,
            long userId, boolean useBoid) {
        try {
            // The suffix follows the caller's useBoid flag, and resolveIdField then swaps any
            // ".name"/".number" ending for it.
            String idSuffix = useBoid ? ".boid" : ".id";
            String idField = resolveIdField(filterKey, idSuffix);
            if (isSuperUser) {
                LOGGER.info("buildBaseDataSupplementFilter, superUser, filterKey:{}, idField:{}", filterKey,
                        idField);
                // A super user gets a condition id > 0 instead of a concrete id list, so no
                // permission lookup or entity query runs.
                return new QFilter(idField, ">", 0L);
            }
            QFilter permFilter = PermissionServiceHelper.getDataPermission(userId, entityNumber, entityNumber);
            if (permFilter == null) {
                LOGGER.info("buildBaseDataSupplementFilter, no permission, filterKey:{}, entity:{}", filterKey,
                        entityNumber);
                // With no permission filter, or no permitted rows below, the result is an id = 0
                // condition rather than no filter at all.
                return new QFilter(idField, "=", 0L);
            }
            DynamicObjectCollection permittedData =
                    QueryServiceHelper.query(entityNumber, "id", new QFilter[] {permFilter}, null, MAX_LIMIT);
            if (permittedData == null || permittedData.isEmpty()) {
                LOGGER.info("buildBaseDataSupplementFilter, permitted data empty, filterKey:{}", filterKey);
                return new QFilter(idField, "=", 0L);
            }
            List<Long> permittedIds = new ArrayList<>(permittedData.size());
            for (DynamicObject dy : permittedData) {
                permittedIds.add(dy.getLong("id"));
            }
            LOGGER.info("buildBaseDataSupplementFilter, filterKey:{}, entity:{}, idField:{}, permitted size:{}",
                    filterKey, entityNumber, idField, permittedIds.size());
            return new QFilter(idField, "in", permittedIds);
        } catch (Exception ex) {
            LOGGER.error("buildBaseDataSupplementFilter failed, filterKey:{}, entity:{}", filterKey, entityNumber,
                    ex);
            // On any error the same id = 0 condition is returned, derived the same way as the
            // normal id field.
            String fallbackField = resolveIdField(filterKey, useBoid ? ".boid" : ".id");
            return new QFilter(fallbackField, "=", 0L);
        }
    }

    /**
     * 从filterKey推导正确的ID字段 filterKey为.name/.number时，需转换为baseKey+idSuffix
     */
    private String resolveIdField(String filterKey, String idSuffix) {
        // Examples: "a.dept.name" with ".id" gives "a.dept.id", while "a.dept" with ".boid" gives
        // "a.dept.boid".
        if (filterKey.endsWith(".name") || filterKey.endsWith(".number")) {
            int lastDotIdx = filterKey.lastIndexOf('.');
            return filterKey.substring(0, lastDotIdx) + idSuffix;
        }
        return filterKey + idSuffix;
    }

    /**
     * 自动设置已发布报表的 permAppId 从 hrptmc_publishmenu 查询 menuapp，多个 menuapp 去重后用逗号拼接传入。
     *
     * @param queryInfo 查询信息对象（会直接修改）
     */
    private void autoSetPublishedPermAppId(WorkBenchQueryInfo queryInfo) {
        // A non-positive report id skips the lookup and leaves permAppId unset.
        long rptManageId = queryInfo.getRptManageId();
        if (rptManageId <= 0) {
            return;
        }
        HRBaseServiceHelper rptHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject rptDy =
                rptHelper.queryOne("publishstatus,publishrptstatus,publishworkstatus", rptManageId);
        if (rptDy == null) {
            return;
        }
        // The report is treated as published when any of the three status columns equals this
        // value; otherwise permAppId stays unset.
        String publishedFlag = "A";
        boolean published = publishedFlag.equals(rptDy.getString("publishstatus"))
                || publishedFlag.equals(rptDy.getString("publishrptstatus"))
                || publishedFlag.equals(rptDy.getString("publishworkstatus"));
        if (!published) {
            return;
        }
        HRBaseServiceHelper menuHelper = new HRBaseServiceHelper("hrptmc_publishmenu");
        // Menu rows are matched on their reportmanage reference to this report id.
        QFilter[] qFilters = new QFilter[] {new QFilter("reportmanage", "=", rptManageId)};
        DynamicObject[] menuDys = menuHelper.query("menuapp", qFilters);
        if (menuDys == null || menuDys.length == 0) {
            return;
        }
        // 去重后用逗号拼接
        Set<String> appIdSet = new LinkedHashSet<>(menuDys.length);
        // Values are trimmed before deduplication, and blanks are skipped.
        for (DynamicObject menuDy : menuDys) {
            String appId = menuDy.getString("menuapp");
            if (appId != null && !appId.trim().isEmpty()) {
                appIdSet.add(appId.trim());
            }
        }
        if (!appIdSet.isEmpty()) {
            // Insertion order is kept, so menu apps "x", " x ", "y" join to "x,y".
            String permAppIds = String.join(",", appIdSet);
            queryInfo.setPermAppId(permAppIds);
            LOGGER.info("autoSetPublishedPermAppId: rptManageId={}, permAppIds={}", rptManageId, permAppIds);
        }
    }

}
