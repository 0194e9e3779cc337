/*
 * Tests the report configuration action: act_search_report_config runs a search over synced report
 * configs, and act_get_report_config returns one report's config JSON. Search depends on a sync
 * run by ReportConfigSyncService. A search before any sync starts that sync and answers with a
 * message, so the cases wait on triggerAsyncSync().get() before searching. Hits include only
 * reports that have a hrptmc_publishmenu row and whose menu app the user is granted, and nothing
 * is searched unless an embedding model is saved in hraic_appparameter. reportIds reads the
 * report_id of each hit, in order.
 */
package kd.hros.hraic.formplugin.web.gpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.host.Store;
import kd.hros.hraic.HostTestSupport;
import kd.hros.hraic.business.service.ReportConfigSyncService;

/**
 * Seed reports: 900 员工花名册 (published), 901 离职率分析 (not published); embedding model 5001 saved.
 */
public class ReportConfigSearchGPTActionTest extends HostTestSupport {

    private final ReportConfigSearchGPTAction action = new ReportConfigSearchGPTAction();

    private List<Long> reportIds(Map<String, String> result) {
        return JSON.parseArray(result.get("data"), JSONObject.class).stream().map(r -> r.getLong("report_id")).collect(Collectors.toList());
    }

    @Test
    public void theFirstSearchStartsTheSyncAndLaterSearchesFindPublishedReports() throws Exception {
        // This menu row publishes 901; 900 is published by the seed data.
        add("hrptmc_publishmenu", "id", 9503, "reportmanage", 901L, "menuapp", "hrptmc");
        Map<String, String> before = action.invokeAction("act_search_report_config", params("input", "离职率"));
        assertEquals("报表配置数据尚未同步，已自动触发同步任务，请稍后再试。", before.get("message"));
        assertEquals("0", before.get("count"));
        // Waiting on the returned future makes the sync finish before the next search.
        ReportConfigSyncService.getInstance().triggerAsyncSync().get();

        // topK 1 keeps only the best hit, which is 901 for a search by its own name.
        Map<String, String> found = action.invokeAction("act_search_report_config", params("input", "离职率分析", "topK", "1"));
        assertEquals(Arrays.asList(901L), reportIds(found));

        // Removing the menu row unpublishes 901, so even a search by its name returns only 900,
        // here with size 5.
        Store.delete("hrptmc_publishmenu", 9503L);
        Map<String, String> published = action.invokeAction("act_search_report_config", params("input", "离职率分析", "size", "5"));
        assertEquals("unpublished reports are left out", Arrays.asList(900L), reportIds(published));
        JSONObject report = JSON.parseArray(published.get("data"), JSONObject.class).get(0);
        assertEquals("员工花名册", report.getString("report_name"));
        // content holds the config JSON as a string; its third filter is the entry-date filter.
        assertEquals("hrpi_empentrel.entrydate", JSON.parseObject(report.getString("content")).getJSONArray("filter").getJSONObject(2).getString("filterKey"));
    }

    @Test
    public void anOrdinaryUserFindsAndReadsOnlyReportsItsMenuAppsGrant() throws Exception {
        ReportConfigSyncService.getInstance().triggerAsyncSync().get();
        // Even after the sync, 901 has no menu row, so fetching it gives the failure message.
        assertEquals("unpublished", "Failed to get report config for rptManageId: 901",
                action.invokeAction("act_get_report_config", params("rptManageId", "901")).get("message"));

        // User 2's menu apps cover report 900, so it can both find and read it.
        asUser(2L);
        assertEquals(Arrays.asList(900L), reportIds(action.invokeAction("act_search_report_config", params("input", "员工花名册"))));
        assertTrue(action.invokeAction("act_get_report_config", params("rptManageId", "900")).get("data").contains("员工花名册"));

        // A user with no grants gets an empty array from search and an empty data string from get,
        // not a message.
        add("bos_user", "id", 4, "name", "无权用户");
        asUser(4L);
        assertEquals("[]", action.invokeAction("act_search_report_config", params("input", "员工花名册")).get("data"));
        assertEquals("", action.invokeAction("act_get_report_config", params("rptManageId", "900")).get("data"));
    }

    @Test
    public void withoutAnEmbeddingModelNothingIsSearched() {
        // Deleting app parameter 6001 removes the embedding model, so search returns an empty
        // array and no message, unlike the not-yet-synced case.
        Store.delete("hraic_appparameter", 6001L);

        Map<String, String> result = action.invokeAction("act_search_report_config", params("input", "花名册"));

        assertEquals("[]", result.get("data"));
        assertEquals(null, result.get("message"));
    }

    @Test
    public void getReportConfigGivesTheConfigOrAMessage() {
        // The id is trimmed before it is parsed.
        JSONObject config = JSON.parseObject(action.invokeAction("act_get_report_config", params("rptManageId", " 900 ")).get("data"));
        // The second filter is the admin-org filter: must-select, multi-select base data on
        // hrpi_empposorgrel.adminorg.
        JSONObject adminOrg = config.getJSONArray("filter").getJSONObject(1);
        assertEquals("员工花名册", config.getJSONObject("name").getString("localeValue"));
        assertTrue(adminOrg.getBooleanValue("filterMustSelect") && adminOrg.getBooleanValue("baseDataMul"));
        assertEquals("hrpi_empposorgrel.adminorg", adminOrg.getString("filterFullKey"));
        assertEquals("hbjm_joblevelhr", config.getJSONArray("dimensionList").getJSONObject(3).getString("dimBDField"));
        assertEquals("hrpi_person.age", config.getJSONArray("indexList").getJSONObject(0).getString("indexKey"));

        // Each validation failure has its own message, checked in turn: missing, not a number, not
        // positive, then an unknown id.
        assertEquals("rptManageId is required.", action.invokeAction("act_get_report_config", params()).get("message"));
        assertEquals("rptManageId must be a valid number.", action.invokeAction("act_get_report_config", params("rptManageId", "x")).get("message"));
        assertEquals("rptManageId must be positive.", action.invokeAction("act_get_report_config", params("rptManageId", "0")).get("message"));
        assertEquals("Failed to get report config for rptManageId: 77", action.invokeAction("act_get_report_config", params("rptManageId", "77")).get("message"));
    }
}
