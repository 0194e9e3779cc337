/*
 * Tests query_filter_options, which takes a JSON array of filters in filter_options_needed. It
 * answers with data, a JSON object keyed by each filterKey that holds candidate options, plus
 * currentOrg. The option source depends on filterFieldType: admin orgs by keywords or by structure
 * number, history base data in its current version only, enum values, string values, orgs, and
 * plain base data capped at twenty and limited to permitted data. options asserts success before
 * parsing data, so every case also checks that the call succeeded.
 */
package kd.hros.hraic.formplugin.web.gpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hros.hraic.HostTestSupport;

/**
 * Seed admin orgs 集团 10, 华东大区 11, 华南大区 12, 上海分部 13 (user 2 may see 11 and 13); job levels
 * P5 (current 31, old version 32) and P7 33.
 */
public class ReportFilterOptionsGPTActionTest extends HostTestSupport {

    private final ReportFilterOptionsGPTAction action = new ReportFilterOptionsGPTAction();

    private JSONObject options(String filters) {
        Map<String, String> result = action.invokeAction("query_filter_options", params("filter_options_needed", filters));
        assertEquals("true", result.get("success"));
        return JSON.parseObject(result.get("data"));
    }

    private static List<String> values(JSONArray options, String key) {
        return options.stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
    }

    @Test
    public void optionsForEachFilterType() {
        // Each entry takes one branch. The two org keywords match orgs 11 and 12, and P5 gives
        // only current version 31, not 32. The enum lists names, the string field lists values,
        // and the org keyword yields ORG-BR. An adminorg entry with no keyword is skipped and gets
        // no key.
        JSONObject data = options("[{\"filterKey\":\"org\",\"filterFieldType\":\"adminorg\",\"keywords\":[\"华东\",\"G0103\"]},"
                + "{\"filterKey\":\"job\",\"filterFieldType\":\"hisbasedata\",\"filterBDField\":\"hbjm_joblevelhr\",\"keyword\":\"P5\"},"
                + "{\"filterKey\":\"x.gender\",\"filterFieldType\":\"enum\",\"filterBDField\":\"hrpi_person\"},"
                + "{\"filterKey\":\"hrpi_person.gender\",\"filterFieldType\":\"string\"},"
                + "{\"filterKey\":\"co\",\"filterFieldType\":\"org\",\"keywords\":[\"分公司\"]},"
                + "{\"filterKey\":\"skipped\",\"filterFieldType\":\"adminorg\"}]");

        assertEquals(Arrays.asList("11", "12"), values(data.getJSONArray("org"), "id"));
        assertEquals(Arrays.asList("31"), values(data.getJSONArray("job"), "id"));
        assertEquals(Arrays.asList("男", "女"), values(data.getJSONArray("x.gender"), "name"));
        assertEquals(Arrays.asList("1", "2"), values(data.getJSONArray("hrpi_person.gender"), "value"));
        assertEquals(Arrays.asList("ORG-BR"), values(data.getJSONArray("co"), "number"));
        assertFalse(data.containsKey("skipped"));

        // Under the structlongnumber key, keyword 01!02 matches by structure number and returns
        // orgs 11 and 13.
        JSONObject byNumber = options("[{\"filterKey\":\"haos_adminorghrf7.true.structlongnumber\",\"filterFieldType\":\"adminorg\",\"keyword\":\"01!02\"}]");
        assertEquals(Arrays.asList("11", "13"), values(byNumber.getJSONArray("haos_adminorghrf7.true.structlongnumber"), "id"));
    }

    @Test
    public void wildcardsInKeywordsAreTakenLiterally() {
        // % and _ in keywords match themselves: _ finds only BC_3 through its number, and 0%合
        // finds it only through the name 100%合规.
        add("hbss_bizcategory", "id", 3, "number", "BC_3", "name", "100%合规");

        JSONObject data = options("[{\"filterKey\":\"a\",\"filterFieldType\":\"basedata\",\"filterBDField\":\"hbss_bizcategory\",\"keyword\":\"_\"},"
                + "{\"filterKey\":\"b\",\"filterFieldType\":\"basedata\",\"filterBDField\":\"hbss_bizcategory\",\"keyword\":\"0%合\"}]");

        assertEquals(Arrays.asList("BC_3"), values(data.getJSONArray("a"), "number"));
        assertEquals(Arrays.asList("BC_3"), values(data.getJSONArray("b"), "number"));
    }

    @Test
    public void baseDataIsCutToTwentyAndKeptToThePermittedData() {
        // Twenty-five categories are added, so the unfiltered list goes past the cap of twenty.
        for (int i = 10; i < 35; i++) {
            add("hbss_bizcategory", "number", "BX" + i, "name", "类别" + i);
        }
        assertEquals(20, options("[{\"filterKey\":\"a\",\"filterFieldType\":\"basedata\",\"filterBDField\":\"hbss_bizcategory\"}]").getJSONArray("a").size());

        asUser(2L);
        // For user 2, admin-org base data is limited to orgs 11 and 13.
        JSONObject data = options("[{\"filterKey\":\"o\",\"filterFieldType\":\"basedata\",\"filterBDField\":\"haos_adminorghrf7\"}]");
        assertEquals(Arrays.asList("11", "13"), values(data.getJSONArray("o"), "id"));
        // An empty filter array still returns currentOrg as id, number and name.
        Map<String, String> result = action.invokeAction("query_filter_options", params("filter_options_needed", "[]"));
        JSONObject currentOrg = JSON.parseObject(result.get("currentOrg"));
        assertEquals(Arrays.asList("100", "ORG-HQ", "总部"), Arrays.asList(currentOrg.getString("id"), currentOrg.getString("number"), currentOrg.getString("name")));
    }
}
