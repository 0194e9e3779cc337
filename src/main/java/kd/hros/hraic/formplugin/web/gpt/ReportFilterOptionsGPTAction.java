/*
 * Answers an assistant action that takes a JSON list of report filter descriptions and returns the
 * values a user can pick for each filter. invokeAction reads each item's key, field type, base
 * data entity and keywords, and resolveOptions routes the item by type. Some types run a database
 * query over an entity: admin orgs, orgs, base data, multi-version base data or administrative
 * divisions. Others read a combo field's items from entity metadata. Query paths add keyword LIKE
 * conditions, plus the current user's data permission for base data, and map rows into
 * id/number/name maps, while combo items become value/name maps. The results are gathered per
 * filter key into one JSON string, next to the current request organization's id, number and name.
 */
package kd.hros.hraic.formplugin.web.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hros.hraic.util.ObjectUtils;

/**
 * Holds no instance fields; all working state lives in method locals, and each call reads the user
 * and organization from the current RequestContext.
 */
public class ReportFilterOptionsGPTAction implements IGPTAction {

    private static final Log LOGGER = LogFactory.getLog(ReportFilterOptionsGPTAction.class);

    /**
     * Only this action name is handled; any other action gets an empty result map with no success
     * key at all.
     */
    private static final String ACTION_QUERY_FILTER_OPTIONS = "query_filter_options";
    /**
     * Key of the params entry holding the JSON array; each element is an object with filterKey,
     * filterFieldType, an optional filterBDField and either keywords or keyword.
     */
    private static final String PARAM_FILTER_OPTIONS_NEEDED = "filter_options_needed";
    /**
     * Keys of the returned map; every value is a string, so success is the text true or false, and
     * data and currentOrg hold serialized JSON.
     */
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_MESSAGE = "message";
    private static final String RESULT_DATA = "data";
    private static final String RESULT_CURRENT_ORG = "currentOrg";

    /**
     * Admin org entity queried for the adminorg type; bos_org serves both the org type and the
     * current organization lookup.
     */
    private static final String ENTITY_ADMIN_ORG = "haos_adminorghrf7";
    private static final String ENTITY_BOS_ORG = "bos_org";

    /** 默认最大查询条数 */
    private static final int MAX_QUERY_LIMIT = 1000;
    /** 基础资料查询结果最大返回数量 */
    private static final int MAX_BASEDATA_RESULT_LIMIT = 20;

    /**
     * A thrown error anywhere in the loop discards the options already resolved and yields success
     * false, the exception message and data {}. Filters whose resolution returns null are left out
     * of data, while an empty list is kept, so a caller can tell a skipped filter from one with no
     * matches.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        LOGGER.info("ReportFilterOptionsGPTAction begin,V1 action:{}, params:{}", action, params);
        Map<String, String> result = new HashMap<>(4);

        if (!ACTION_QUERY_FILTER_OPTIONS.equals(action)) {
            return result;
        }

        String filterOptionsJson = params.get(PARAM_FILTER_OPTIONS_NEEDED);
        // An absent or empty parameter fails early, without touching metadata or the database.
        if (ObjectUtils.isEmpty(filterOptionsJson)) {
            result.put(RESULT_SUCCESS, "false");
            result.put(RESULT_MESSAGE, "filter_options_needed is required.");
            result.put(RESULT_DATA, "{}");
            return result;
        }

        try {
            JSONArray filterArray = JSON.parseArray(filterOptionsJson);
            // Insertion order keeps the output keys in request order; a repeated filterKey
            // overwrites the earlier options but keeps its first position.
            Map<String, Object> allOptions = new LinkedHashMap<>(filterArray.size());

            for (int i = 0; i < filterArray.size(); i++) {
                JSONObject filterItem = filterArray.getJSONObject(i);
                String filterKey = filterItem.getString("filterKey");
                String filterFieldType = filterItem.getString("filterFieldType");
                String filterBDField = filterItem.getString("filterBDField");
                // Keywords are parsed before the key check, so an item lacking filterKey or
                // filterFieldType is parsed and then silently dropped.
                List<String> keywords = parseKeywords(filterItem);

                if (ObjectUtils.isEmpty(filterKey) || ObjectUtils.isEmpty(filterFieldType)) {
                    continue;
                }

                List<Map<String, String>> options = resolveOptions(filterKey, filterFieldType, filterBDField, keywords);
                if (options != null) {
                    allOptions.put(filterKey, options);
                }
            }

            result.put(RESULT_SUCCESS, "true");
            result.put(RESULT_DATA, JSON.toJSONString(allOptions));
            //返回当前所在组织信息
            result.put(RESULT_CURRENT_ORG, JSON.toJSONString(getCurrentOrgInfo()));
            LOGGER.info("ReportFilterOptionsGPTAction end, resolved {} filters", allOptions.size());
        } catch (Exception ex) {
            LOGGER.error("ReportFilterOptionsGPTAction error", ex);
            result.put(RESULT_SUCCESS, "false");
            // The exception message becomes the returned message and may be null.
            result.put(RESULT_MESSAGE, ex.getMessage());
            result.put(RESULT_DATA, "{}");
        }

        return result;
    }

    /**
     * Null means the filter is skipped and absent from the output, and unknown types also return
     * null. Keyword-less adminorg and org filters are skipped, while basedata, hisbasedata,
     * admindivision and basedataenum query with no keyword condition and return up to the first
     * 1000 rows by number. Only basedata and hisbasedata are trimmed to 20 entries afterwards.
     * Only adminorg, basedata and hisbasedata derive a query field from the filter key.
     */
    private List<Map<String, String>> resolveOptions(String filterKey, String filterFieldType, String filterBDField, List<String> keywords) {
        switch (filterFieldType) {
            case "adminorg":
                //关键词为空时跳过查询
                if (keywords == null || keywords.isEmpty()) {
                    LOGGER.info("resolveOptions skip adminorg, keywords is empty, filterKey:{}", filterKey);
                    return null;
                }
                // For a key like haos_adminorghrf7.true.number the query field is number, so
                // keywords match number only instead of name or number.
                return queryAdminOrgOptions(keywords, extractQueryField(filterKey));
            case "org":
                //关键词为空时跳过查询
                if (keywords == null || keywords.isEmpty()) {
                    LOGGER.info("resolveOptions skip org, keywords is empty, filterKey:{}", filterKey);
                    return null;
                }
                return queryBaseDataOptions(ENTITY_BOS_ORG, keywords, null);
            case "basedata":
                if (ObjectUtils.isEmpty(filterBDField)) {
                    LOGGER.info("resolveOptions skip, filterKey:{}, filterBDField is empty", filterKey);
                    return null;
                }
                return limitResults(queryBaseDataOptions(filterBDField, keywords, extractQueryField(filterKey)), MAX_BASEDATA_RESULT_LIMIT);
            case "hisbasedata":
                if (ObjectUtils.isEmpty(filterBDField)) {
                    LOGGER.info("resolveOptions skip hisbasedata, filterKey:{}, filterBDField is empty", filterKey);
                    return null;
                }
                return limitResults(queryHisBaseDataOptions(filterBDField, keywords, extractQueryField(filterKey)), MAX_BASEDATA_RESULT_LIMIT);
            case "enum":
                // enum reads the combo items of filterBDField's entity, whereas string takes the
                // entity from the filterKey prefix.
                return resolveEnumOptionsByBDField(filterKey, filterBDField);
            case "admindivision":
                // Administrative divisions use a fixed entity, no query field and no 20-entry
                // trim.
                return queryBaseDataOptions("bd_admindivision", keywords, null);
            case "basedataenum":
                if (ObjectUtils.isEmpty(filterBDField)) {
                    LOGGER.info("resolveOptions skip basedataenum, filterKey:{}, filterBDField is empty", filterKey);
                    return null;
                }
                return queryBaseDataOptions(filterBDField, keywords, null);
            case "string":
                return resolveEnumOptions(filterKey);
            default:
                return null;
        }
    }

    // ==================== 查询选项实现 ====================

    /**
     * 查询行政组织选项
     * 基本条件: 状态=C, 当前版本=1, otclassify=1010
     * 返回的id优先取boid，boid为空时取id
     * keywords非空时加模糊过滤
     */
    private List<Map<String, String>> queryAdminOrgOptions(List<String> keywords, String queryField) {
        LOGGER.info("queryAdminOrgOptions begin, keywords:{}, queryField:{}", keywords, queryField);
        List<Map<String, String>> options = new ArrayList<>(100);
        try {
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("iscurrentversion", "=", "1"));
            filters.add(new QFilter("otclassify", "=", 1010L));

            // 根据queryField决定关键词过滤字段
            QFilter keywordFilter;
            // A derived query field narrows matching to that single field; otherwise each keyword
            // is matched against name or number.
            if (!ObjectUtils.isEmpty(queryField)) {
                keywordFilter = buildKeywordFilter(keywords, queryField);
            } else {
                keywordFilter = buildKeywordFilter(keywords,"name","number");
            }
            if (keywordFilter != null) {
                filters.add(keywordFilter);
            }

            // Rows are ordered by number and capped at 1000, and boid is always selected so it can
            // serve as the returned id.
            DynamicObjectCollection adminOrgCollection = QueryServiceHelper.query(
                    ENTITY_ADMIN_ORG,
                    buildSelectFields("id,number,name,boid", queryField),
                    filters.toArray(new QFilter[0]),
                    "number asc",
                    MAX_QUERY_LIMIT
            );
            if (adminOrgCollection != null) {
                for (DynamicObject dy : adminOrgCollection) {
                    Map<String, String> item = new HashMap<>(4);
                    Object boid = dy.get("boid");
                    // The row id is used only when boid is null.
                    item.put("id", boid != null ? String.valueOf(boid) : String.valueOf(dy.get("id")));
                    item.put("number", dy.getString("number"));
                    Object nameObj = dy.get("name");
                    // A multilingual name yields the current locale's value; any other non-null
                    // value is stringified, and null becomes an empty string.
                    if (nameObj instanceof LocaleString) {
                        item.put("name", ((LocaleString) nameObj).getLocaleValue());
                    } else {
                        item.put("name", nameObj == null ? "" : nameObj.toString());
                    }
                    // With query field id or number this adds nothing, because those keys are
                    // already set; for id that means the boid-derived value stays.
                    putQueryFieldValue(item, dy, queryField);
                    options.add(item);
                }
            }
        } catch (Exception ex) {
            // Any query failure is logged and returns the rows collected so far, possibly none,
            // rather than null, so the filter still appears in the output.
            LOGGER.error("queryAdminOrgOptions failed", ex);
        }
        LOGGER.info("queryAdminOrgOptions end, result size:{}", options.size());
        return options;
    }

    /**
     * 查询普通基础资料选项（如组织、行政区域等）
     * 实体带iscurrentversion和boid字段时转由queryHisBaseDataOptions处理
     * queryField指定了字段时，仅用该字段模糊检索，并将查询加上queryField字段
     */
    private List<Map<String, String>> queryBaseDataOptions(String entityNumber, List<String> keywords, String queryField) {
        LOGGER.info("queryBaseDataOptions, entityNumber:{}, keywords:{}, queryField:{}", entityNumber, keywords, queryField);
        // 先检测实体是否有iscurrentversion和boid字段，如果有则走hisbasedata逻辑
        if (isHisBaseDataEntity(entityNumber)) {
            LOGGER.info("queryBaseDataOptions, entity:{} detected as hisbasedata, delegate to queryHisBaseDataOptions", entityNumber);
            return queryHisBaseDataOptions(entityNumber, keywords, queryField);
        }
        List<Map<String, String>> options = new ArrayList<>(100);
        try {
            List<QFilter> filters = new ArrayList<>(4);

            // 根据queryField决定关键词过滤字段
            QFilter keywordFilter;
            if (!ObjectUtils.isEmpty(queryField)) {
                keywordFilter = buildKeywordFilter(keywords, queryField);
            } else {
                keywordFilter = buildKeywordFilter(keywords,"name","number");
            }
            if (keywordFilter != null) {
                filters.add(keywordFilter);
            }
            // 添加数据权限过滤，获取失败时记录日志并返回空结果
            try {
                // Applies the current user's data permission on the entity; a null permission
                // filter adds no restriction.
                long userId = RequestContext.get().getCurrUserId();
                QFilter permFilter = PermissionServiceHelper.getDataPermission(userId, entityNumber, entityNumber);
                if (permFilter != null) {
                    filters.add(permFilter);
                }
            } catch (Exception permEx) {
                LOGGER.error("queryBaseDataOptions permFilter failed for entity:{}", entityNumber, permEx);
                // If the permission lookup throws, the method returns an empty list without
                // running the query.
                return options;
            }

            // Selects id, number and name, plus the query field when it is not one of these.
            DynamicObjectCollection baseDataCollection = QueryServiceHelper.query(
                    entityNumber,
                    buildSelectFields("id,number,name", queryField),
                    filters.toArray(new QFilter[0]),
                    "number asc",
                    MAX_QUERY_LIMIT
            );
            if (baseDataCollection != null) {
                for (DynamicObject dy : baseDataCollection) {
                    Map<String, String> item = new HashMap<>(4);
                    // Unlike the admin org path, the id here is always the row id.
                    item.put("id", String.valueOf(dy.get("id")));
                    item.put("number", dy.getString("number"));
                    Object nameObj = dy.get("name");
                    if (nameObj instanceof LocaleString) {
                        item.put("name", ((LocaleString) nameObj).getLocaleValue());
                    } else {
                        item.put("name", nameObj == null ? "" : nameObj.toString());
                    }
                    putQueryFieldValue(item, dy, queryField);
                    options.add(item);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("queryBaseDataOptions failed for entity:{}", entityNumber, ex);
        }
        LOGGER.info("queryBaseDataOptions, entityNumber:{}, result size:{}", entityNumber, options.size());
        return options;
    }

    /**
     * 查询多版本基础资料选项
     * 基本条件: 过滤iscurrentversion=1
     * queryField指定了字段时，仅使用该字段模糊检索，查询增加该字段
     * keywords非空时加模糊过滤
     */
    private List<Map<String, String>> queryHisBaseDataOptions(String entityNumber,  List<String> keywords, String queryField) {
        LOGGER.info("queryHisBaseDataOptions, entityNumber:{}, keywords:{}, queryField:{}", entityNumber, keywords, queryField);
        List<Map<String, String>> options = new ArrayList<>(100);
        try {
            List<QFilter> filters = new ArrayList<>(4);
            // Only current-version rows are kept; no status condition is applied on this path.
            filters.add(new QFilter("iscurrentversion", "=", "1"));

            // 根据queryField决定关键词过滤字段
            QFilter keywordFilter;
            if (!ObjectUtils.isEmpty(queryField)) {
                keywordFilter = buildKeywordFilter(keywords, queryField);
            } else {
                keywordFilter = buildKeywordFilter(keywords,"name","number");
            }
            if (keywordFilter != null) {
                filters.add(keywordFilter);
            }
            // 添加数据权限过滤，获取失败时记录日志并返回空结果
            try {
                long userId = RequestContext.get().getCurrUserId();
                QFilter permFilter = PermissionServiceHelper.getDataPermission(userId, entityNumber, entityNumber);
                if (permFilter != null) {
                    filters.add(permFilter);
                }
            } catch (Exception permEx) {
                LOGGER.error("queryHisBaseDataOptions permFilter failed for entity:{}", entityNumber, permEx);
                return options;
            }

            DynamicObjectCollection baseDataCollection = QueryServiceHelper.query(
                    entityNumber,
                    buildSelectFields("id,boid,number,name", queryField),
                    filters.toArray(new QFilter[0]),
                    "number asc",
                    MAX_QUERY_LIMIT
            );
            if (baseDataCollection != null) {
                for (DynamicObject dy : baseDataCollection) {
                    Map<String, String> item = new HashMap<>(4);
                    item.put("id", String.valueOf(dy.get("id")));
                    // boid goes through String.valueOf as is, so a null boid becomes the text
                    // null.
                    item.put("boid", String.valueOf(dy.get("boid")));
                    item.put("number", dy.getString("number"));
                    Object nameObj = dy.get("name");
                    if (nameObj instanceof LocaleString) {
                        item.put("name", ((LocaleString) nameObj).getLocaleValue());
                    } else {
                        item.put("name", nameObj == null ? "" : nameObj.toString());
                    }
                    putQueryFieldValue(item, dy, queryField);
                    options.add(item);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("queryHisBaseDataOptions failed for entity:{}", entityNumber, ex);
        }
        LOGGER.info("queryHisBaseDataOptions, entityNumber:{}, result size:{}", entityNumber, options.size());
        return options;
    }

    /**
     * 通过基础资料实体的下拉字段解析枚举选项
     * 通过filterBDField定位实体，filterKey取最后一个"."后的字段编码，
     * 然后从实体元数据获取字段属性，字段为ComboProp时提取选项 [{value,name}]
     */
    private List<Map<String, String>> resolveEnumOptionsByBDField(String filterKey, String filterBDField) {
        LOGGER.info("resolveEnumOptionsByBDField, filterKey:{}, filterBDField:{}", filterKey, filterBDField);
        if (ObjectUtils.isEmpty(filterBDField)) {
            LOGGER.info("resolveEnumOptionsByBDField skip, filterBDField is empty, filterKey:{}", filterKey);
            return null;
        }
        try {
            // The field is then looked up by name in this entity's own property collection.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(filterBDField);
            if (dataEntityType == null) {
                LOGGER.info("resolveEnumOptionsByBDField, entity not found:{}", filterBDField);
                return null;
            }

            // filterKey取最后一个"."后的字段编码，如 "sbl_dwjs_person.sex" -> "sex"
            String fieldName = filterKey.contains(".")
                    ? filterKey.substring(filterKey.lastIndexOf('.') + 1)
                    : filterKey;

            IDataEntityProperty property = dataEntityType.getProperties().get(fieldName);
            // A missing field, or one that is not a combo, returns null, so the filter is dropped
            // rather than returned empty.
            if (!(property instanceof ComboProp)) {
                LOGGER.info("resolveEnumOptionsByBDField, field is not ComboProp, filterKey:{}, fieldName:{}, filterBDField:{}",
                        filterKey, fieldName, filterBDField);
                return null;
            }

            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            List<Map<String, String>> options = new ArrayList<>(comboItems.size());
            for (ValueMapItem item : comboItems) {
                Map<String, String> option = new HashMap<>(2);
                option.put("value", item.getValue());
                LocaleString name = item.getName();
                // An item without a name falls back to its value.
                option.put("name", name == null ? item.getValue() : name.getLocaleValue());
                options.add(option);
            }
            LOGGER.info("resolveEnumOptionsByBDField, filterKey:{}, result size:{}", filterKey, options.size());
            return options;
        } catch (Exception ex) {
            LOGGER.error("resolveEnumOptionsByBDField failed, filterKey:{}, filterBDField:{}", filterKey, filterBDField, ex);
            // Failures return null, unlike the query paths, so the filter key is left out of the
            // output.
            return null;
        }
    }

    /**
     * 通过字段的下拉选项计算枚举选项
     * 用filterKey中的实体编码获取实体类型，通过字段编码查询到字段属性，获取字段属性对应的枚举选项信息
     * 返回 [{value: "code", name: "顺序编号"}]
     */
    private List<Map<String, String>> resolveEnumOptions(String filterKey) {
        LOGGER.info("resolveEnumOptions, filterKey:{}", filterKey);
        try {
            // 解析字段编码: {实体编码}.{父字段编码}.{..子字段编码}
            // 如 "sbl_dwjs_person.sex" -> 实体: sbl_dwjs_person, 字段: sex
            // 如 "haos_employee.haos_mainjob.joblevel" -> 实体: haos_employee, 父字段: haos_mainjob, 字段: joblevel
            int firstDotIdx = filterKey.indexOf('.');
            // A key with no dot, or one that starts with a dot, has no entity part and is skipped.
            if (firstDotIdx <= 0) {
                LOGGER.info("resolveEnumOptions skip, filterKey format invalid:{}", filterKey);
                return null;
            }

            String entityNumber = filterKey.substring(0, firstDotIdx);
            String fieldPath = filterKey.substring(firstDotIdx + 1);

            // 获取实体元数据
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            if (dataEntityType == null) {
                LOGGER.info("resolveEnumOptions, entity not found:{}", entityNumber);
                return null;
            }

            // fieldPath 可能包含多级 "."，取最后一级作为字段名
            String fieldName = fieldPath.contains(".")
                    ? fieldPath.substring(fieldPath.lastIndexOf('.') + 1)
                    : fieldPath;

            // Intermediate path segments are not used: for haos_employee.haos_mainjob.joblevel,
            // joblevel is looked up directly on haos_employee's properties.
            IDataEntityProperty property = dataEntityType.getProperties().get(fieldName);
            // Unlike the BD-field variant, a non-combo field is dropped without a log line.
            if (!(property instanceof ComboProp)) {
                return null;
            }

            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            List<Map<String, String>> options = new ArrayList<>(comboItems.size());
            for (ValueMapItem item : comboItems) {
                Map<String, String> option = new HashMap<>(2);
                option.put("value", item.getValue());
                LocaleString name = item.getName();
                option.put("name", name == null ? item.getValue() : name.getLocaleValue());
                options.add(option);
            }
            LOGGER.info("resolveEnumOptions, filterKey:{}, result size:{}", filterKey, options.size());
            return options;
        } catch (Exception ex) {
            LOGGER.error("resolveEnumOptions failed for filterKey:{}", filterKey, ex);
            return null;
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 解析filter中的keywords，支持keywords数组（优先）和keyword字符串（兼容）
     */
    private List<String> parseKeywords(JSONObject filterItem) {
        // The keywords array wins whenever it has any element, even if every element is empty;
        // then the result is an empty list and keyword is ignored.
        JSONArray keywordsArray = filterItem.getJSONArray("keywords");
        if (keywordsArray != null && !keywordsArray.isEmpty()) {
            List<String> keywords = new ArrayList<>(keywordsArray.size());
            for (int j = 0; j < keywordsArray.size(); j++) {
                String kw = keywordsArray.getString(j);
                if (!ObjectUtils.isEmpty(kw)) {
                    keywords.add(kw.trim());
                }
            }
            return keywords;
        }
        String keyword = filterItem.getString("keyword");
        if (!ObjectUtils.isEmpty(keyword)) {
            return Collections.singletonList(keyword.trim());
        }
        // Returns an empty list, not null, so callers can test isEmpty alone.
        return Collections.emptyList();
    }

    /**
     * 检测实体是否为多版本基础资料：同时存在iscurrentversion和boid字段
     */
    private boolean isHisBaseDataEntity(String entityNumber) {
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            if (dataEntityType == null) {
                return false;
            }
            // Both properties must exist; either one alone keeps the plain base data path.
            return dataEntityType.getProperties().get("iscurrentversion") != null && dataEntityType.getProperties().get("boid") != null;
        } catch (Exception ex) {
            LOGGER.error("isHisBaseDataEntity check failed for entity:{}", entityNumber, ex);
            // A metadata error falls back to the plain base data path.
            return false;
        }
    }

    /**
     * 构建查询字段
     * queryField不在基础查询字段中时，使用基础查询字段+queryField
     * 当queryField为空时，使用基础查询字段
     */
    private String buildSelectFields(String baseFields, String queryField) {
        if (ObjectUtils.isEmpty(queryField)) {
            return baseFields;
        }
        // 检查queryField是否已在baseFields中
        String[] fields = baseFields.split(",");
        for (String f : fields) {
            if (f.trim().equals(queryField)) {
                return baseFields;
            }
        }
        return baseFields + "," + queryField;
    }

    /**
     * 将queryField的值放入选项Map中，用于返回给GPT
     * 选项Map中已有该字段时跳过
     */
    private void putQueryFieldValue(Map<String, String> item, DynamicObject dy, String queryField) {
        if (ObjectUtils.isEmpty(queryField)) {
            return;
        }
        // 已有字段不需要重复放入
        if (item.containsKey(queryField)) {
            return;
        }
        // The value is read from the row under the same name it was selected with; a missing value
        // becomes an empty string.
        Object val = dy.get(queryField);
        if (val instanceof LocaleString) {
            item.put(queryField, ((LocaleString) val).getLocaleValue());
        } else {
            item.put(queryField, val == null ? "" : val.toString());
        }
    }

    /**
     * 从filterKey中提取查询字段名
     * filterKey至少包含两个"."时，取最后一节
     * 如: haos_adminorghrf7.haos_mainjob.true.startdate -> startdate
     *     haos_adminorghrf7.true.number -> number
     *     haos_adminorghrf7.true.id -> id
     * 否则返回null
     */
    private String extractQueryField(String filterKey) {
        if (ObjectUtils.isEmpty(filterKey)) {
            return null;
        }
        // A key with no dot, or whose last dot is at the start, yields null.
        int lastDotIdx = filterKey.lastIndexOf('.');
        if (lastDotIdx <= 0) {
            return null;
        }
        // 检查最后"."前面是否还有另一个"."，确认至少有两段
        int secondLastDotIdx = filterKey.lastIndexOf('.', lastDotIdx - 1);
        // Example: sbl_dwjs_person.sex has one dot, so secondLastDotIdx is -1 and no query field
        // is used; keywords then match name or number.
        if (secondLastDotIdx < 0) {
            // 只有一个"."，无法确定queryField
            return null;
        }
        return filterKey.substring(lastDotIdx + 1);
    }

    /**
     * 构建关键词过滤条件，多对象用or连接
     * 单字段模糊检索
     */
    private QFilter buildKeywordFilter(List<String> keywords,String field) {
        if (keywords == null || keywords.isEmpty()) {
            return null;
        }
        QFilter combined = null;
        for (String kw : keywords) {
            if (ObjectUtils.isEmpty(kw)) {
                continue;
            }
            // Keywords are or-ed: [ab, cd] gives field like %ab% or field like %cd%, each escaped
            // first.
            String escapedKw = escapeLikeWildcard(kw);
            QFilter kwFilter = new QFilter(field, "like", "%" + escapedKw + "%");
            combined = (combined == null) ? kwFilter : combined.or(kwFilter);
        }
        // Returns null when every keyword is empty, so the caller adds no keyword condition and
        // the query is not narrowed by text.
        return combined;
    }

    /**
     * 构建关键词过滤条件，多对象用or连接
     * 同时检索name和number字段
     */
    private QFilter buildKeywordFilter(List<String> keywords,String nameField, String numberField) {
        if (keywords == null || keywords.isEmpty()) {
            return null;
        }
        QFilter combined = null;
        for (String kw : keywords) {
            if (ObjectUtils.isEmpty(kw)) {
                continue;
            }
            String escapedKw = escapeLikeWildcard(kw);
            QFilter nameFilter = new QFilter(nameField, "like", "%" + escapedKw + "%");
            QFilter numberFilter = new QFilter(numberField, "like", "%" + escapedKw + "%");
            // Each keyword matches name or number: [a, b] gives (name like %a% or number like %a%)
            // or (name like %b% or number like %b%).
            QFilter kwFilter = nameFilter.or(numberFilter);
            combined = (combined == null) ? kwFilter : combined.or(kwFilter);
        }
        return combined;
    }

    /**
     * 对LIKE模糊查询中的通配符进行转义，防止特殊字符被解析为通配符
     * % 和 _ 需要转义，使用 \ 作为转义字符
     */
    private String escapeLikeWildcard(String input) {
        if (input == null) {
            return null;
        }
        // Percent is replaced before underscore, so the input 50%_x becomes 50\%\_x. Backslashes
        // already in the input are left as they are.
        return input.replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 限制查询结果数量，超过最大限制时截取前N条
     */
    private List<Map<String, String>> limitResults(List<Map<String, String>> results, int limit) {
        if (results != null && results.size() > limit) {
            // Returns a subList view of the first limit entries, backed by the query list. For
            // example, 35 rows sorted by number are cut to the first 20. Lists of 20 or fewer, and
            // null, pass through.
            return results.subList(0, limit);
        }
        return results;
    }

    /**
     * 获取当前所在组织(bos_org)的id、name和number信息
     */
    private Map<String, String> getCurrentOrgInfo() {
        Map<String, String> orgInfo = new HashMap<>(4);
        try {
            // The id key is set even when the organization id is zero or negative; then no lookup
            // runs, and number and name are absent.
            long orgId = RequestContext.get().getOrgId();
            orgInfo.put("id", String.valueOf(orgId));
            if (orgId > 0) {
                // Fetches at most one bos_org row with no ordering; if none matches, only id is
                // returned.
                DynamicObjectCollection orgCollection = QueryServiceHelper.query(
                        ENTITY_BOS_ORG,
                        "id,number,name",
                        new QFilter[]{new QFilter("id", "=", orgId)},
                        null,
                        1
                );
                if (orgCollection != null && !orgCollection.isEmpty()) {
                    DynamicObject dy = orgCollection.get(0);
                    orgInfo.put("number", dy.getString("number"));
                    Object nameObj = dy.get("name");
                    if (nameObj instanceof LocaleString) {
                        orgInfo.put("name", ((LocaleString) nameObj).getLocaleValue());
                    } else {
                        orgInfo.put("name", nameObj == null ? "" : nameObj.toString());
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged and whatever was filled so far is returned, so this lookup never
            // affects the success flag.
            LOGGER.error("getCurrentOrgInfo failed", ex);
        }
        return orgInfo;
    }
}
