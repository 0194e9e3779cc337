/*
 * Stand-in for the host platform: the start. It plays the host once through every job: loads a seed
 * file (default example/data.json), opens each of the project's lists and forms as a user would and
 * calls each assistant action once, printing what the host shows.
 */
package kd.bos.host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hros.hraic.formplugin.web.gpt.AssignmentQueryGPTAction;
import kd.hros.hraic.formplugin.web.gpt.ReportConfigSearchGPTAction;
import kd.hros.hraic.formplugin.web.gpt.ReportDataQueryGPTAction;
import kd.hros.hraic.formplugin.web.gpt.ReportFilterOptionsGPTAction;
import kd.hros.hraic.gptplugin.web.OpenFormAction;
import kd.hros.hraic.gptplugin.web.WTCGPTBillAction;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Store.loadFile(args.length > 0 ? args[0] : "example/data.json");
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);

        ListView categories = Host.openList("hraic_klcategory");
        print("1 category list", "rows " + names(categories) + ", current node " + categories.getTreeListView().getTreeModel().getCurrentNodeId()
                + ", expanded " + categories.getTreeListView().getTreeView().getExpanded() + ", btnnew visible " + categories.getVisible("btnnew"));
        categories.selectNode("1011");
        print("1 category list", "node 1011 selected: rows " + names(categories) + "; new: " + categories.invokeOperation("new").isSuccess());

        FormView category = Host.openForm("hraic_klcategory", 1011L, null);
        print("2 category form", "parent enabled " + category.getEnabled("parent") + ", admin org candidates " + names(category.f7("adminorgs")));
        category.getModel().setValue("adminorgs", Collections.singletonList(12L));
        print("2 category form", "remove 华东大区, still used by 考勤制度 (上海分部): " + category.getNotifications() + ", orgs now "
                + category.getModel().getDataEntity().getDynamicObjectCollection("adminorgs").stream().map(r -> r.getString("fbasedataid.name")).collect(Collectors.toList()));

        ListView knowledge = Host.openList("hraic_knowledge");
        print("3 knowledge tree", tree(knowledge.getTreeListView().getTreeModel().getRoot()) + ", rows " + names(knowledge));
        knowledge.selectNode("2001");
        print("3 knowledge tree", "node 请假规则 selected: rows " + names(knowledge) + ", tblnew enabled " + knowledge.getEnabled("tblnew"));
        knowledge.clickTreeToolbar("btnnew");
        FormView subcategory = knowledge.getShownForms().get(0);
        print("4 subcategory form", "new record: parent " + subcategory.getModel().getDataEntity().getString("parent.name")
                + ", level " + subcategory.getModel().getValue("level"));
        subcategory.getModel().setValue("name", "病假");
        subcategory.invokeOperation("save");
        subcategory.close();
        print("4 subcategory form", "saved and closed: " + tree(knowledge.getTreeListView().getTreeModel().getRoot()));

        knowledge.selectNode("2002");
        knowledge.invokeOperation("new");
        FormView record = knowledge.getShownForms().get(1);
        print("5 knowledge form", "new record: subcategory " + record.getModel().getDataEntity().getString("klsubcategory.name")
                + ", scene " + record.getModel().getDataEntity().getString("brmscene.name") + ", index method " + record.getModel().getValue("indexmethod")
                + " (enabled " + record.getEnabled("indexmethod") + ")");
        record.getModel().setValue("name", "病假工资计算");
        ((RuleCondition) record.getControl("ruleconditionap")).setValueAndUpdateControl("{\"condition\":\"工龄>=1\"}");
        record.invokeOperation("save");
        AttachmentPanel panel = record.getControl("attachmentpanelap");
        UploadEvent pdf = panel.upload(new Object[]{file("规则.pdf")});
        UploadEvent exe = panel.upload(new Object[]{file("工具.exe")});
        print("5 knowledge form", "saved, list rows " + names(knowledge) + "; upload pdf cancelled " + pdf.isCancel() + "; upload exe: " + exe.getCancelMsg());

        FormView parameter = Host.openForm("hraic_appparameter", 6001L, null);
        print("6 app parameter form", "embedding models offered " + names(parameter.f7("embeddingmodel")));

        String chunks = "[{\"chunk\":\"休假申请|申请休假|怎么请假|员工自助请假|wtss|wtabm_vaapplyself|view|打开休假申请|自助休假\"},"
                + "{\"chunk\":\"员工档案|查看档案|档案在哪|人员档案|hspm|hspm_ermanfile|edit|打开员工档案|\"}]";
        Map<String, String> parsed = call(new OpenFormAction(), "parse_knowledge_content", "knowledge_content", chunks);
        call(new OpenFormAction(), "create_form_link", "bill_form_json", parsed.get("bill_form_json"), "menu_count", "3");
        call(new WTCGPTBillAction(), "act_wtc_vacation", "legal", "true");
        call(new WTCGPTBillAction(), "act_wtc_vacation_type", "applytype", "年假");
        call(new AssignmentQueryGPTAction(), "act_query_assignment", "names", "张三, 李四");

        ReportConfigSearchGPTAction search = new ReportConfigSearchGPTAction();
        Map<String, String> found = call(search, "act_search_report_config", "input", "员工花名册 入职日期", "size", "3");
        for (int wait = 0; wait < 50 && "0".equals(found.get("count")); wait++) {
            Thread.sleep(100);
            found = search.invokeAction("act_search_report_config", params("input", "员工花名册 入职日期", "size", "3"));
        }
        print("10 act_search_report_config (after sync)", found.toString());
        Map<String, String> config = call(search, "act_get_report_config", "rptManageId", "900");
        call(new ReportDataQueryGPTAction(), "act_query_report_data", "report_id", "900", "report_config", config.get("data"),
                "fields", "hrpi_person.name,hrpi_empposorgrel.joblevel.name", "filters",
                "[{\"fieldName\":\"hrpi_empentrel.entrydate\",\"operator\":\">=\",\"value\":\"2022-01-01\"}]",
                "sort_fields", "[{\"fieldNumber\":\"hrpi_empposorgrel.joblevel.name\",\"sortOrder\":\"desc\"}]");
        call(new ReportFilterOptionsGPTAction(), "query_filter_options", "filter_options_needed",
                "[{\"filterKey\":\"hrpi_empposorgrel.adminorg\",\"filterFieldType\":\"adminorg\",\"keywords\":[\"华东\"]},"
                        + "{\"filterKey\":\"hrpi_person.gender\",\"filterFieldType\":\"enum\",\"filterBDField\":\"hrpi_person\"}]");
    }

    private static Map<String, String> call(IGPTAction action, String name, String... keyValues) {
        Map<String, String> result = action.invokeAction(name, params(keyValues));
        print(name, String.valueOf(result));
        return result;
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static Map<String, Object> file(String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("url", "/upload/" + name);
        file.put("name", name);
        return file;
    }

    private static String names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList()).toString();
    }

    private static String tree(TreeNode node) {
        return node == null ? "" : node.getText() + (node.getChildren() == null ? ""
                : node.getChildren().stream().map(Example::tree).collect(Collectors.joining(", ", "(", ")")));
    }

    private static void print(String title, String text) {
        System.out.println("[" + title + "] " + text);
    }

}
