/*
 * Tests act_query_report_data, which runs report 900 over its seeded rows using the config that
 * act_get_report_config returns. query fetches that config, passes it with report_id, and sets
 * fields to the person name unless the caller gives fields, so every case can read rows by
 * hrpi_person.name. The result carries data rows, total_count and success. filters, sort_fields
 * and admin_org_info narrow or order the rows, and when the caller gives no org filter, the
 * must-select admin-org filter is filled from the user's permitted orgs.
 */
package kd.hros.hraic.formplugin.web.gpt;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hros.hraic.HostTestSupport;

/**
 * Seed rows of report 900: 张三 (org 11, P7 seq 7, entry 2021-05-10), 李四 (org 12, P5 seq 5, entry
 * 2023-03-01), 王五 (org 13, P5 seq 5, entry 2023-08-15). User 2 may see orgs 11 and 13.
 */
public class ReportDataQueryGPTActionTest extends HostTestSupport {

    private final ReportDataQueryGPTAction action = new ReportDataQueryGPTAction();

    private Map<String, String> query(String... extra) {
        String config = new ReportConfigSearchGPTAction().invokeAction("act_get_report_config", params("rptManageId", "900")).get("data");
        Map<String, String> params = params(extra);
        params.put("report_id", "900");
        params.put("report_config", config);
        // putIfAbsent lets a case replace fields, as rowsAndCountOfTheReport does with a blank
        // list.
        params.putIfAbsent("fields", "hrpi_person.name");
        return action.invokeAction("act_query_report_data", params);
    }

    private static List<String> names(Map<String, String> result) {
        return JSON.parseArray(result.get("data"), JSONObject.class).stream().map(row -> row.getString("hrpi_person.name")).collect(Collectors.toList());
    }

    @Test
    public void rowsAndCountOfTheReport() {
        // A fields value of only a space and a comma counts as no fields, so each row has all six
        // dimension and index keys.
        Map<String, String> result = query("fields", " , ");
        assertEquals("3", result.get("total_count"));
        assertEquals("true", result.get("success"));
        assertEquals("without fields every dimension and index comes back", 6, JSON.parseArray(result.get("data"), JSONObject.class).get(0).size());

        // count caps the rows returned, but total_count still reports all three.
        Map<String, String> limited = query("count", "1");
        assertEquals("3", limited.get("total_count"));
        assertEquals(1, names(limited).size());

        // Uppercase TRUE still turns on only_count: no rows, but the full count.
        Map<String, String> countOnly = query("only_count", "TRUE");
        assertEquals("[]", countOnly.get("data"));
        assertEquals("3", countOnly.get("total_count"));
    }

    @Test
    public void dateFiltersTakeDateStringsAndBothBounds() {
        // The array mixes a filter object with a filter held as a JSON string; one date bound
        // carries a time part, and both bounds apply together, leaving only the org 12 row.
        Map<String, String> result = query("filters", "[{\"fieldName\":\"hrpi_empentrel.entrydate\",\"operator\":\">=\",\"value\":\"2022-01-01\"},"
                + "\"{\\\"fieldName\\\":\\\"hrpi_empentrel.entrydate\\\",\\\"operator\\\":\\\"<=\\\",\\\"value\\\":\\\"2023-06-30 00:00:00\\\"}\"]");

        assertEquals(Arrays.asList("李四"), names(result));
        // A single filter object outside an array is also accepted; in with ["13"] keeps the org
        // 13 row.
        assertEquals(Arrays.asList("王五"), names(query("filters",
                "{\"fieldName\":\"hrpi_empposorgrel.adminorg.id\",\"operator\":\"in\",\"value\":[\"13\"]}")));
    }

    @Test
    public void mustSelectFiltersAreSupplementedFromTheUsersPermittedData() {
        assertEquals(3, names(query()).size());

        // User 2 sees orgs 11 and 13, so the filled-in must-select filter drops the org 12 row.
        asUser(2L);
        assertEquals(Arrays.asList("张三", "王五"), names(query()));
        // An explicit org filter from the caller replaces the filled-in one, so the org 12 row
        // comes back.
        assertEquals("the caller's own org filter wins", Arrays.asList("李四"), names(query("filters",
                "[{\"fieldName\":\"hrpi_empposorgrel.adminorg.id\",\"operator\":\"=\",\"value\":\"12\"}]")));

        // User 4 holds only a function grant on report management and no permitted org, so the
        // count is zero.
        add("bos_user", "id", 4, "name", "无权用户");
        add("perm_funcgrant", "user", 4L, "app", "hrptmc", "form", "hrptmc_reportmanage", "permitem", "47150e89000000ac");
        asUser(4L);
        assertEquals("0", query().get("total_count"));
    }

    @Test
    public void malformedInputGivesAFailureResult() {
        // Truncated filter JSON gives success false and an empty array; a malformed admin_org_info
        // likewise gives no rows.
        Map<String, String> result = query("filters", "[{\"fieldName\":");

        assertEquals("false", result.get("success"));
        assertEquals("[]", result.get("data"));
        assertEquals("[]", query("admin_org_info", "{adminOrgIds").get("data"));
    }

    @Test
    public void aJobLevelNameSortUsesTheJobLevelSequence() {
        // The new row's job level has sequence 9, above P7's 7, although by name text A sorts
        // before P.
        add("hrptmc_reportrow", "rptmanage", 900L, "hrpi_person", JSON.parseObject("{\"name\":\"赵六\"}"), "hrpi_empposorgrel",
                JSON.parseObject("{\"adminorg\":{\"id\":11,\"boid\":11},\"joblevel\":{\"name\":\"A级专家\",\"joblevelseq\":9}}"));

        // A descending sort on the job-level name follows joblevelseq, so the sequence-9 row
        // leads, ahead of the P7 row with sequence 7.
        Map<String, String> result = query("sort_fields", "[{\"field\":\"hrpi_empposorgrel.joblevel.name\",\"direction\":\"desc\"}]");

        assertEquals("赵六", names(result).get(0));
        assertEquals("张三", names(result).get(1));
    }

    @Test
    public void theAdminOrgScopeFindsItsFieldInTheConfig() {
        // admin_org_info limits rows by org id: [12, 0] keeps the org 12 row, and [0] alone leaves
        // all three, so zero entries are ignored.
        assertEquals(Arrays.asList("李四"), names(query("admin_org_info", "{\"adminOrgIds\":[12, 0]}")));
        assertEquals(3, names(query("admin_org_info", "{\"adminOrgIds\":[0]}")).size());
    }
}
