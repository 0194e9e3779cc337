/*
 * Serves two AI actions over report configurations. The search action sends free text to a vector
 * store, sorts the returned report chunks by rank, and keeps only reports the current user may
 * open through a published menu. It then replaces each kept chunk's text with the full
 * configuration from the hrmp service and optionally trims the list to size. The get action
 * returns one report's configuration as JSON after the same permission check. Both paths share
 * queryPermittedReportIds for access and the getBatchReportConfig call for data; a missing vector
 * collection triggers an asynchronous sync instead.
 */
package kd.hros.hraic.formplugin.web.gpt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.workbench.model.WorkBenchCfgResultInfo;
import kd.hr.hbp.common.workbench.model.WorkBenchConfigInfo;
import kd.hros.hraic.business.service.ReportConfigSyncService;
import kd.hros.hraic.business.service.ReportConfigVectorService;
import kd.hros.hraic.util.ObjectUtils;

/**
 * GPT Skill: 自然语言搜索报表配置（向量检索）
 *
 * <p>Action: act_search_report_config
 * <p>Params: input (自然语言输入), topK (返回数量上限，可选，默认10)
 * <p>Returns: data (JSON数组，按相似度排序，已按权限过滤), count
 *
 * <p>流程：
 * <ol>
 *   <li>自然语言输入 -> 向量检索 Top-K 个报表 ID</li>
 *   <li>对检索到的结果做菜单权限过滤</li>
 *   <li>返回过滤后的有序结果集</li>
 * </ol>
 *
 * <p>EN: AI skill that searches report configs by natural language via vector search.
 * <p>JA: 自然言語で報表設定を検索するAIスキル（ベクトル検索）。
 */
public class ReportConfigSearchGPTAction implements IGPTAction {

    private static final Log LOGGER = LogFactory.getLog(ReportConfigSearchGPTAction.class);

    private static final String ACTION_SEARCH_REPORT = "act_search_report_config";

    private static final String PARAM_INPUT = "input";
    private static final String RESULT_DATA = "data";
    private static final String RESULT_COUNT = "count";
    private static final String RESULT_MESSAGE = "message";
    private static final String PARAM_TOP_K = "topK";
    /** 返回结果数量 */
    private static final String PARAM_SIZE = "size";
    /**
     * Number of candidates requested from the vector store when topK is absent, unparsable or not
     * positive.
     */
    private static final int DEFAULT_TOP_K = 10;

    /** Action: 查询报表配置 */
    private static final String ACTION_GET_REPORT_CONFIG = "act_get_report_config";

    /** 参数：报表管理ID */
    private static final String PARAM_RPT_MANAGE_ID = "rptManageId";

    /**
     * Dispatches on the action name: the get action is delegated whole, the search action runs
     * below, and any other name gets an empty map.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        LOGGER.info("ReportConfigSearchGPTAction begin V1, action:{}, params:{}", action, params);
        Map<String, String> result = new HashMap<>(4);

        // 分发处理
        if (ACTION_GET_REPORT_CONFIG.equals(action)) {
            return handleGetReportConfig(params);
        }
        if (!ACTION_SEARCH_REPORT.equals(action)) {
            return result;
        }

        String input = params.get(PARAM_INPUT);
        if (ObjectUtils.isEmpty(input)) {
            LOGGER.info("ReportConfigSearchGPTAction, input is empty.");
            result.put(RESULT_DATA, "[]");
            result.put(RESULT_COUNT, "0");
            return result;
        }

        // 解析 topK 参数（默认10，非正数时取默认值）
        int topK = DEFAULT_TOP_K;
        String topKStr = params.get(PARAM_TOP_K);
        // Worked values: " 5 " gives 5, "-3" or "0" gives 10, and "abc" throws before assigning,
        // so topK keeps 10.
        if (topKStr != null && !topKStr.trim().isEmpty()) {
            try {
                topK = Integer.parseInt(topKStr.trim());
                if (topK <= 0) {
                    topK = DEFAULT_TOP_K;
                }
            } catch (NumberFormatException ex) {
                LOGGER.info("ReportConfigSearchGPTAction, invalid topK:{}, use default:{}", topKStr, DEFAULT_TOP_K);
            }
        }

        // 解析 size 参数（返回结果数量，0 表示不限制，受 topK 约束）
        int size = 0;
        String sizeStr = params.get(PARAM_SIZE);
        if (sizeStr != null && !sizeStr.trim().isEmpty()) {
            try {
                // Here a bad or non-positive size falls back to 0, which later means no cap on the
                // returned list.
                size = Integer.parseInt(sizeStr.trim());
                if (size <= 0) {
                    size = 0;
                }
            } catch (NumberFormatException ex) {
                LOGGER.info("ReportConfigSearchGPTAction, invalid size:{}", sizeStr);
            }
        }

        // 确保 topK >= size（保证有足够的候选结果供权限过滤）
        if (size > topK) {
            topK = size;
        }

        // 解析 embedding 模型 ID
        Long embeddingModelId = ReportConfigSyncService.getInstance().resolveEmbeddingModel();
        // No search is attempted without a resolved embedding model, and this empty result carries
        // no message.
        if (embeddingModelId == null) {
            LOGGER.info("ReportConfigSearchGPTAction, no embedding model configured.");
            result.put(RESULT_DATA, "[]");
            result.put(RESULT_COUNT, "0");
            return result;
        }

        try {
            // 步骤1：用自然语言输入检索向量库，拿到 Top-K 结果
            ReportConfigVectorService vectorService = ReportConfigVectorService.getInstance();
            long searchStartMs = System.currentTimeMillis();
            List<VectorResult> searchResults = vectorService.searchReportConfigs(
                    input, embeddingModelId, topK);
            LOGGER.info("searchReportConfigs cost:{}ms", System.currentTimeMillis() - searchStartMs);

            // 集合不存在，返回空数据，自动触发一次异步同步
            if (searchResults == null) {
                // A null list, unlike an empty one, marks a vector collection that does not exist
                // yet; an asynchronous sync is requested and the call returns at once with a
                // localized retry message.
                LOGGER.info("ReportConfigSearchGPTAction, collection not exists, trigger async sync.");
                ReportConfigSyncService.getInstance().triggerAsyncSync();
                result.put(RESULT_DATA, "[]");
                result.put(RESULT_COUNT, "0");
                result.put(RESULT_MESSAGE,
                        ResManager.loadKDString("报表配置数据尚未同步，已自动触发同步任务，请稍后再试。",
                                "ReportConfigSearchGPTAction_1", "hros-hraic-formplugin"));
                return result;
            }

            // Empty but non-null means the collection exists and nothing matched, which gets a
            // different localized message.
            if (ObjectUtils.isEmpty(searchResults)) {
                LOGGER.info("ReportConfigSearchGPTAction, no search results.");
                result.put(RESULT_DATA, "[]");
                result.put(RESULT_COUNT, "0");
                result.put(RESULT_MESSAGE,
                        ResManager.loadKDString("未找到匹配的报表，请尝试换个关键词再试。",
                                "ReportConfigSearchGPTAction_2", "hros-hraic-formplugin"));
                return result;
            }

            // 按 rank 升序排序
            searchResults.sort(Comparator.comparingInt(VectorResult::getRank));

            // 步骤2：对检索结果做权限过滤（有菜单权限的才返回）
            List<Map<String, Object>> permittedResults = filterByPermission(searchResults);

            // 步骤3：如果指定了 size，受 size 约束；否则受 topK 约束（已在向量检索阶段限制）
            if (size > 0 && permittedResults.size() > size) {
                permittedResults = permittedResults.subList(0, size);
            }

            result.put(RESULT_DATA, JSON.toJSONString(permittedResults));
            result.put(RESULT_COUNT, String.valueOf(permittedResults.size()));
            LOGGER.info("ReportConfigSearchGPTAction end, total:{}, permitted:{}",
                    searchResults.size(), permittedResults.size());

        } catch (Exception ex) {
            // Failures here, including the RuntimeException wrapped by queryPermittedReportIds,
            // end as an empty result with no message key.
            LOGGER.error("ReportConfigSearchGPTAction error", ex);
            result.put(RESULT_DATA, "[]");
            result.put(RESULT_COUNT, "0");
        }

        return result;
    }

    /**
     * 处理 act_get_report_config 分支：根据 rptManageId 查询单条报表配置
     */
    private Map<String, String> handleGetReportConfig(Map<String, String> params) {
        // Each rejection returns an empty data string, an English message and no count key; checks
        // run missing, unparsable, then not positive, so "abc" fails the second and "0" the third.
        Map<String, String> result = new HashMap<>(4);
        String rptManageIdStr = params.get(PARAM_RPT_MANAGE_ID);
        if (ObjectUtils.isEmpty(rptManageIdStr)) {
            result.put(RESULT_DATA, "");
            result.put(RESULT_MESSAGE, "rptManageId is required.");
            return result;
        }

        long rptManageId;
        try {
            rptManageId = Long.parseLong(rptManageIdStr.trim());
        } catch (NumberFormatException ex) {
            result.put(RESULT_DATA, "");
            result.put(RESULT_MESSAGE, "rptManageId must be a valid number.");
            return result;
        }
        if (rptManageId <= 0) {
            result.put(RESULT_DATA, "");
            result.put(RESULT_MESSAGE, "rptManageId must be positive.");
            return result;
        }

        // 内联调用 hrmp 服务获取报表配置（仅限当前用户有权限的已发布报表）
        String configJson = queryPermittedReportIds(Collections.singletonList(rptManageId)).contains(rptManageId)
                ? queryReportConfig(rptManageId) : null;
        // configJson is null both when the user lacks access and when the service call fails, so
        // the caller sees the same message either way; exceptions from the permission query are
        // not caught here and leave invokeAction.
        if (configJson != null) {
            result.put(RESULT_DATA, configJson);
        } else {
            result.put(RESULT_DATA, "");
            result.put(RESULT_MESSAGE, "Failed to get report config for rptManageId: " + rptManageId);
        }
        LOGGER.info("handleGetReportConfig end, rptManageId:{}, hasData:{}", rptManageId, configJson != null);
        return result;
    }

    /**
     * 内联调用 hrmp 服务获取报表配置
     */
    private String queryReportConfig(long rptManageId) {
        // Sends a one-element list to the batch service and reads the entry keyed by the same id;
        // a non-Map reply, a missing, unsuccessful or data-less entry, or any exception yields
        // null.
        try {
            long startMs = System.currentTimeMillis();
            List<Long> rptManageIds = Collections.singletonList(rptManageId);
            Object result = DispatchServiceHelper.invokeBizService(
                    "hrmp",
                    "hrptmc",
                    "IHRPTMCWorkBenchService",
                    "getBatchReportConfig",
                    new Object[]{rptManageIds});
            LOGGER.info("queryReportConfig cost:{}ms, rptManageId:{}",
                    System.currentTimeMillis() - startMs, rptManageId);
            if (!(result instanceof Map)) {
                return null;
            }
            // Unchecked cast to a map keyed by report id; get(rptManageId) boxes the long to a
            // Long to match those keys.
            Map<Long, WorkBenchCfgResultInfo> resultMap = (Map<Long, WorkBenchCfgResultInfo>) result;
            WorkBenchCfgResultInfo cfgResult = resultMap.get(rptManageId);
            if (cfgResult == null || !cfgResult.isSuccess() || cfgResult.getData() == null) {
                LOGGER.info("queryReportConfig failed, rptManageId:{}, success:{}, msg:{}",
                        rptManageId, cfgResult != null ? cfgResult.isSuccess() : "null",
                        cfgResult != null ? cfgResult.getMessage() : "null");
                return null;
            }
            WorkBenchConfigInfo configInfo = cfgResult.getData();
            return JSON.toJSONString(configInfo);
        } catch (Exception ex) {
            LOGGER.error("queryReportConfig failed, rptManageId:{}", rptManageId, ex);
            return null;
        }
    }

    /**
     * 对检索结果做菜单权限过滤，只返回用户有权限访问的报表。
     * 向量检索返回 report_id，直接用它与菜单权限做过滤，无需解析 JSON。
     */
    private List<Map<String, Object>> filterByPermission(List<VectorResult> searchResults) {
        // 步骤1：从 VectorResult 中提取 report_id + content，构建结果集
        List<Map<String, Object>> allResults = new ArrayList<>(searchResults.size());
        // reportIds and allResults grow together in one loop, so both are empty when every chunk
        // is skipped.
        List<Long> reportIds = new ArrayList<>(searchResults.size());
        for (VectorResult vectorResult : searchResults) {
            Chunk chunk = vectorResult.getChunk();
            // Chunks that are null or lack a positive knowledgeId are dropped, since the
            // permission check needs a report id; several chunks with the same id stay as separate
            // entries.
            if (chunk == null) {
                continue;
            }
            // chunk 对象中，取报表id和content
            // 解析 report_id（从 knowledgeId 字段获取）
            long reportId = chunk.getKnowledgeId() != null ? chunk.getKnowledgeId() : 0L;
            if (reportId <= 0) {
                continue;
            }
            String reportName = chunk.getKnowledgeName();
            String content = chunk.getContent();

            Map<String, Object> reportData = new HashMap<>(8);
            reportData.put("report_id", reportId);
            reportData.put("report_name", reportName);
            reportData.put("content", content);
            allResults.add(reportData);
            reportIds.add(reportId);

            LOGGER.info("reportId：{}, vcontent:{}, reportName:{}, rank:{}",
                    reportId, content, reportName, vectorResult.getRank());
        }

        // allResults is empty here, and returning early avoids a menu query with an empty id list.
        if (reportIds.isEmpty()) {
            return allResults;
        }

        // 步骤2：批量查询当前用户有权限的报表 ID 集合
        Set<Long> permittedIds = queryPermittedReportIds(reportIds);
        LOGGER.info("filterByPermission, total:{}, permittedIds:{}", reportIds.size(), permittedIds);

        // 步骤3：过滤，只保留有权限的报表
        List<Map<String, Object>> permittedResults = allResults.stream()
                .filter(reportData -> {
                    long rptId = ObjectUtils.getLongValOfObject(reportData.get("report_id"));
                    return rptId > 0 && permittedIds.contains(rptId);
                })
                .collect(Collectors.toList());

        // 步骤4：对有权限的报表，调用 hrmp 获取完整配置，填充到 content 字段
        if (!permittedResults.isEmpty()) {
            // Only permitted reports are sent to the configuration service, in one batch call.
            List<Long> permittedReportIds = permittedResults.stream()
                    .map(r -> ObjectUtils.getLongValOfObject(r.get("report_id")))
                    .collect(Collectors.toList());
            fillFullConfig(permittedResults, permittedReportIds);
        }

        return permittedResults;
    }

    /**
     * 调用 hrmp 获取完整报表配置，填充到 results 中的 content 字段。
     */
    private void fillFullConfig(List<Map<String, Object>> results, List<Long> reportIds) {
        // An entry whose config is missing or unsuccessful keeps the chunk's text and name; an
        // exception is logged at info level and swallowed, leaving entries not yet reached with
        // their chunk values.
        try {
            long startMs = System.currentTimeMillis();
            Object result = DispatchServiceHelper.invokeBizService(
                    "hrmp",
                    "hrptmc",
                    "IHRPTMCWorkBenchService",
                    "getBatchReportConfig",
                    new Object[]{reportIds});
            LOGGER.info("invokeBizService getBatchReportConfig cost:{}ms, reportIds:{}",
                    System.currentTimeMillis() - startMs, reportIds);
            if (!(result instanceof Map)) {
                return;
            }
            Map<Long, WorkBenchCfgResultInfo> resultMap = (Map<Long, WorkBenchCfgResultInfo>) result;
            for (Map<String, Object> reportData : results) {
                long rptId = ObjectUtils.getLongValOfObject(reportData.get("report_id"));
                WorkBenchCfgResultInfo cfgResult = resultMap.get(rptId);
                if (cfgResult != null && cfgResult.isSuccess() && cfgResult.getData() != null) {
                    // content becomes the whole configuration as JSON, and report_name the
                    // localized configured name when one is present.
                    reportData.put("content", JSON.toJSONString(cfgResult.getData()));
                    // 同时从配置中获取报表名称
                    WorkBenchConfigInfo configInfo = cfgResult.getData();
                    if (configInfo.getName() != null) {
                        reportData.put("report_name", configInfo.getName().getLocaleValue());
                    }
                }
            }
            LOGGER.info("fillFullConfig done, reportIds:{}", reportIds);
        } catch (Exception ex) {
            LOGGER.info("fillFullConfig failed, msg:{}", ex.getMessage());
        }
    }

    /**
     * 批量查询当前用户有权限访问的报表 ID 集合
     */
    private Set<Long> queryPermittedReportIds(List<Long> reportIds) {
        // The user id and super-user check sit outside the try, so failures there are not wrapped
        // like query failures below.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);

        try {
            //查已发布的菜单
            QFilter rptIdFilter = new QFilter("reportmanage", "in", reportIds);
            DynamicObjectCollection menuDys = QueryServiceHelper.query(
                    "hrptmc_publishmenu",
                    "reportmanage,menuapp",
                    new QFilter[]{rptIdFilter}
            );

            if (isSuperUser) {
                // 超级管理员，直接返回所有已发布的报表 ID
                Set<Long> publishedIds = new HashSet<>(reportIds.size());
                // Super users skip per-app checks and get every published id among those
                // requested.
                for (DynamicObject menuDy : menuDys) {
                    publishedIds.add(menuDy.getLong("reportmanage"));
                }
                LOGGER.info("queryPermittedReportIds superUser, publishedIds:{}", publishedIds);
                return publishedIds;
            }

            // 普通用户：只返回在菜单所属应用有报表查看权限的已发布报表 ID
            Set<Long> publishedIds = new HashSet<>(reportIds.size());
            // A report published under several apps passes if any one app grants the permission
            // item on hrptmc_reportmanage; the set removes duplicate ids.
            for (DynamicObject menuDy : menuDys) {
                if (PermissionServiceHelper.checkPermission(currUserId, menuDy.getString("menuapp"),
                        "hrptmc_reportmanage", "47150e89000000ac")) {
                    publishedIds.add(menuDy.getLong("reportmanage"));
                }
            }
            LOGGER.info("queryPermittedReportIds, publishedIds:{}", publishedIds);
            return publishedIds;

        } catch (Exception ex) {
            // The search path's catch turns this into an empty result, while the get path lets it
            // propagate.
            LOGGER.error("queryPermittedReportIds error", ex);
            throw new RuntimeException("queryPermittedReportIds error", ex);
        }
    }
}
