/*
 * Tests OpenFormAction, which turns knowledge text into form entries and links.
 * parse_knowledge_content splits each chunk on pipes into a FormParamDTO: name, intention,
 * questions, description, app id, form id, a seventh field, title and remark. It drops chunks with
 * too few fields or an empty title, and chunks the current user may not open. filter_result
 * narrows the entries and spare menus to a menu count, and create_form_link and auto_open_form
 * build one link per slot from the parsed JSON. forms builds n entries named 表单1 to 表单n.
 */
package kd.hros.hraic.gptplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.hros.hraic.HostTestSupport;
import kd.hros.hraic.gpt.form.FormParamDTO;

/**
 * User 2 holds permission item 47156aff000000ac on wtss/wtabm_vaapplyself only.
 */
public class OpenFormActionTest extends HostTestSupport {

    private static final String CHUNKS = "[{\"chunk\":\"休假申请|申请休假|怎么请假|自助请假|wtss|wtabm_vaapplyself|edit|打开休假申请|\"},"
            + "{\"chunk\":\"休假查询|查看休假|假期|查询|wtss|wtabm_vaapplyself|view|查看休假|备注\"},"
            + "{\"chunk\":\"员工档案|查看档案|档案|档案|hspm|hspm_ermanfile|edit|打开员工档案|备注\"},"
            + "{\"chunk\":\"缺标题|意图|问题|描述|hspm|hspm_ermanfile|edit||备注\"},"
            + "{\"chunk\":\"字段不足|意图|问题\"}]";

    private final OpenFormAction action = new OpenFormAction();

    private static String forms(int n) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            json.append(i > 1 ? "," : "").append(JSON.toJSONString(new FormParamDTO("表单" + i, "", "", "", "form" + i, null, "app", "标题" + i, false, "")));
        }
        return json.append("]").toString();
    }

    private static java.util.List<String> formNames(String json) {
        return JSON.parseArray(json, FormParamDTO.class).stream().map(FormParamDTO::getFormName).collect(Collectors.toList());
    }

    @Test
    public void parseKeepsTheChunksTheUserMayOpenInOrder() {
        // Three of the five chunks are kept, in order: the fourth has an empty title and the fifth
        // has only three fields.
        assertEquals(Arrays.asList("休假申请", "休假查询", "员工档案"),
                formNames(action.invokeAction("parse_knowledge_content", params("knowledge_content", CHUNKS)).get("bill_form_json")));

        // User 2 holds one permission item on the leave form, so only the first chunk survives;
        // the view chunk on the same form is dropped too.
        asUser(2L);
        String json = action.invokeAction("parse_knowledge_content", params("knowledge_content", CHUNKS)).get("bill_form_json");
        FormParamDTO form = JSON.parseArray(json, FormParamDTO.class).get(0);
        assertEquals(Arrays.asList("休假申请"), formNames(json));
        // The empty remark at the end of the chunk comes back as an empty string.
        assertEquals(Arrays.asList("申请休假", "怎么请假", "自助请假", "wtss", "wtabm_vaapplyself", "打开休假申请", ""),
                Arrays.asList(form.getIntention(), form.getQuestions(), form.getDescription(), form.getAppId(), form.getBillFormId(), form.getTitle(), form.getRemark()));
    }

    @Test
    public void filterResultPrefersAnExactNameThenCutsToTheMenuCount() {
        // A form_name equal to an entry's name keeps that entry alone, within a menu_count of 1.
        Map<String, String> exact = action.invokeAction("filter_result", params("bill_form_in", forms(4), "form_name", "表单3", "menu_count", "1"));
        assertEquals(Arrays.asList("表单3"), formNames(exact.get("bill_form_json")));

        // A menu_count that is not a number, or is 0, gives three of the four forms.
        assertEquals(3, formNames(action.invokeAction("filter_result", params("bill_form_in", forms(4), "menu_count", "abc")).get("bill_form_json")).size());
        assertEquals(3, formNames(action.invokeAction("filter_result", params("bill_form_in", forms(4), "menu_count", "0")).get("bill_form_json")).size());

        // Slots are shared: with three slots and one form, the menus fill the other two slots from
        // the start of menu_in.
        Map<String, String> withMenus = action.invokeAction("filter_result", params("bill_form_in", forms(1),
                "menu_count", "3", "menu_in", "[{\"m\":1},{\"m\":2},{\"m\":3},{\"m\":4}]"));
        assertEquals(1, formNames(withMenus.get("bill_form_json")).size());
        assertEquals("[{\"m\":1},{\"m\":2}]", withMenus.get("filter_menu_json"));
        // Three forms use all three slots, so the menu list comes back empty.
        assertEquals("forms fill every slot", "[]", action.invokeAction("filter_result", params("bill_form_in", forms(3),
                "menu_count", "3", "menu_in", "[{\"m\":1}]")).get("filter_menu_json"));
    }

    @Test
    public void linksFillEverySlotWithPlaceholdersAfterTheLastForm() {
        String parsed = action.invokeAction("parse_knowledge_content", params("knowledge_content", CHUNKS)).get("bill_form_json");

        // Four slots with three parsed forms give four links, and the spare one is a placeholder
        // ending in &hide=true.
        Map<String, String> links = action.invokeAction("create_form_link", params("bill_form_json", parsed, "menu_count", "4"));
        assertEquals(4, links.size());
        // Each link carries gaiParams with source key HRAIC and the form and app ids, followed by
        // open=false and the title.
        assertTrue(links.get("form_link1").contains("gaiParams={\"sourceKey\":\"HRAIC\",\"billFormId\":\"wtabm_vaapplyself\",\"appId\":\"wtss\"}&open=false&title=打开休假申请"));
        assertTrue(links.get("form_link3").contains("billFormId\":\"hspm_ermanfile"));
        assertTrue(links.get("form_link4").endsWith("&hide=true"));

        // auto_open_form builds the same links with open=true, one per slot.
        Map<String, String> opened = action.invokeAction("auto_open_form", params("bill_form_json", parsed, "menu_count", "2"));
        assertEquals(2, opened.size());
        assertTrue(opened.get("form_link2").contains("&open=true&title=查看休假"));
    }
}
