/*
 * Keeps the report-config vector collection in step with the published reports. The embedding model
 * is the one saved on the app parameter form (hraic_appparameter.embeddingmodel). A sync runs in the
 * background: it reads the published reports (hrptmc_publishmenu), gets their configs from the report
 * workbench service and rebuilds the collection with one chunk per report.
 */
package kd.hros.hraic.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.workbench.model.WorkBenchCfgResultInfo;

public class ReportConfigSyncService {

    private static final Log LOGGER = LogFactory.getLog(ReportConfigSyncService.class);

    private static final ReportConfigSyncService INSTANCE = new ReportConfigSyncService();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hraic-report-config-sync");
        thread.setDaemon(true);
        return thread;
    });

    public static ReportConfigSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * The id of the embedding model saved in the app parameters, or null when none is set.
     */
    public Long resolveEmbeddingModel() {
        for (DynamicObject param : new HRBaseServiceHelper("hraic_appparameter").query("embeddingmodel", new QFilter[0])) {
            long modelId = param.getLong("embeddingmodel");
            if (modelId > 0) {
                return modelId;
            }
        }
        return null;
    }

    /**
     * Starts a sync in the background; the future tells when it is done.
     */
    public Future<?> triggerAsyncSync() {
        return executor.submit(this::syncReportConfigs);
    }

    @SuppressWarnings("unchecked")
    private void syncReportConfigs() {
        try {
            Long modelId = resolveEmbeddingModel();
            if (modelId == null) {
                LOGGER.info("syncReportConfigs skipped, no embedding model configured.");
                return;
            }
            Set<Long> reportIds = new LinkedHashSet<>();
            for (DynamicObject menu : QueryServiceHelper.query("hrptmc_publishmenu", "reportmanage", new QFilter[0])) {
                reportIds.add(menu.getLong("reportmanage"));
            }
            Map<Long, WorkBenchCfgResultInfo> configs = (Map<Long, WorkBenchCfgResultInfo>) DispatchServiceHelper.invokeBizService(
                    "hrmp", "hrptmc", "IHRPTMCWorkBenchService", "getBatchReportConfig", new Object[]{new ArrayList<>(reportIds)});
            List<Chunk> chunks = new ArrayList<>(configs.size());
            for (Map.Entry<Long, WorkBenchCfgResultInfo> entry : configs.entrySet()) {
                WorkBenchCfgResultInfo config = entry.getValue();
                if (config == null || !config.isSuccess() || config.getData() == null) {
                    continue;
                }
                String name = config.getData().getName() == null ? "" : config.getData().getName().getLocaleValue();
                Chunk chunk = new Chunk();
                chunk.setKnowledgeId(entry.getKey());
                chunk.setKnowledgeName(name);
                chunk.setContent(name + "\n" + JSON.toJSONString(config.getData()));
                chunks.add(chunk);
            }
            ReportConfigVectorService.getInstance().replaceReportConfigs(chunks, modelId);
            LOGGER.info("syncReportConfigs done, reports:{}", chunks.size());
        } catch (RuntimeException ex) {
            LOGGER.error("syncReportConfigs failed", ex);
            throw ex;
        }
    }
}
