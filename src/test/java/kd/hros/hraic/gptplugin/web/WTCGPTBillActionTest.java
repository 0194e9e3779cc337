/*
 * Tests WTCGPTBillAction: act_wtc_vacation returns a bizAction link that opens the self-service
 * leave form, and act_wtc_vacation_type looks up approved leave types by name and returns them in
 * data. Caller params go into the link only when legal is "true". The type lookup is limited to
 * the orgs where the user holds the leave-type permission. leaveTypes reads the number of each
 * type found for 年假.
 */
package kd.hros.hraic.gptplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hros.hraic.HostTestSupport;

/**
 * Seed leave types named 年假: VT01 (org 100), VT02 (org 200), VT04 (not approved); user 2 holds the
 * leave-type permission in org 100 only.
 */
public class WTCGPTBillActionTest extends HostTestSupport {

    private final WTCGPTBillAction action = new WTCGPTBillAction();

    private List<String> leaveTypes() {
        return JSON.parseArray(action.invokeAction("act_wtc_vacation_type", params("applytype", "年假")).get("data"), JSONObject.class)
                .stream().map(type -> type.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void theLeaveLinkCarriesCallerParamsOnlyWhenLegal() {
        // With legal true, days passes through, but appId stays wtss instead of the caller's
        // value.
        String legal = action.invokeAction("act_wtc_vacation", params("legal", "true", "appId", "hack", "days", "2")).get("data");
        assertTrue(legal.contains("\"appId\":\"wtss\""));
        assertTrue(legal.contains("\"days\":\"2\""));
        assertTrue(legal.startsWith("bizAction://currentPage?gaiShow=0") && legal.contains("billFormId\":\"wtabm_vaapplyself"));

        // A legal value other than "true" keeps the caller's params out of the link.
        assertFalse(action.invokeAction("act_wtc_vacation", params("legal", "yes", "days", "2")).get("data").contains("days"));
    }

    @Test
    public void leaveTypesAreLimitedToThePermittedOrgs() {
        // VT04 is not approved, so the admin sees only VT01 and VT02.
        assertEquals(java.util.Arrays.asList("VT01", "VT02"), leaveTypes());

        asUser(2L);
        assertEquals(java.util.Arrays.asList("VT01"), leaveTypes());

        add("bos_user", "id", 4, "name", "无权用户");
        // User 4 has no permitted org and user 99 has no permission at all; both get an empty
        // array.
        asUser(4L);
        assertEquals("no permitted org finds nothing", "[]", action.invokeAction("act_wtc_vacation_type", params("applytype", "年假")).get("data"));

        asUser(99L);
        assertEquals("no permission answer", "[]", action.invokeAction("act_wtc_vacation_type", params("applytype", "年假")).get("data"));
        // A blank applytype gives a result with no data key.
        assertFalse(action.invokeAction("act_wtc_vacation_type", params("applytype", " ")).containsKey("data"));
    }
}
