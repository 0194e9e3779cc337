/*
 * Calls act_query_assignment with a comma-separated names string and reads back a JSON array of
 * assignments in data plus a count. Names are trimmed and blanks are dropped, only primary
 * assignments are returned, and the current user's org permission narrows the rows. numbers pulls
 * the number field of each returned assignment, in order.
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
 * Seed: 张三 (primary A001 in org 11, non-primary A003), 李四 (A002 in org 12); user 2 may see org 11.
 */
public class AssignmentQueryGPTActionTest extends HostTestSupport {

    private final AssignmentQueryGPTAction action = new AssignmentQueryGPTAction();

    private List<String> numbers(Map<String, String> result) {
        return JSON.parseArray(result.get("data"), JSONObject.class).stream().map(a -> a.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void primaryAssignmentsOfTheNamedEmployeesWithinThePermission() {
        // The trailing comma and the space are ignored, and the non-primary A003 is left out, so
        // the count is 2.
        Map<String, String> all = action.invokeAction("act_query_assignment", params("names", "张三, 李四,"));
        assertEquals(Arrays.asList("A001", "A002"), numbers(all));
        assertEquals("2", all.get("count"));
        assertEquals("E001", JSON.parseArray(all.get("data"), JSONObject.class).get(0).getString("empnumber"));

        // User 2 may see only org 11, so A002 in org 12 drops out.
        asUser(2L);
        assertEquals(Arrays.asList("A001"), numbers(action.invokeAction("act_query_assignment", params("names", "张三,李四"))));
    }

    @Test
    public void emptyNamesGiveNoAssignments() {
        // An empty string and a string of only a space and a comma both give an empty array and
        // count 0.
        for (String names : Arrays.asList("", " , ")) {
            Map<String, String> result = action.invokeAction("act_query_assignment", params("names", names));
            assertEquals("[]", result.get("data"));
            assertEquals("0", result.get("count"));
        }
    }
}
