/*
 * Drives the knowledge form and list through the host: defaults of a new record, when the index
 * method combo is locked, dates cut to the day, the rule condition round trip and the upload
 * checks. corpusMap rewrites the indexmethod_corpus items in the hraic_knowledge metadata and
 * registers it again, which changes the map getIndexmethodEntityMap returns for every form opened
 * afterwards.
 */
package kd.hros.hraic.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hros.hraic.HostTestSupport;

/**
 * Seed index methods: IM01 向量索引 and IM02 全文索引 enabled, IM09 旧版索引 disabled; knowledge 3001
 * uses IM01, 3002 uses IM09.
 */
public class HraicKnowledgeEditTest extends HostTestSupport {

    /** Registers hraic_knowledge with the given indexmethod_corpus items (index method to corpus entity). */
    private static void corpusMap(String items) throws IOException {
        // OrderedField keeps the JSON keys in file order, so the combo items keep the order
        // written in the test.
        JSONObject def = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/main/resources/metadata/hraic_knowledge.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        def.getJSONObject("properties").getJSONObject("indexmethod_corpus").put("items", JSON.parseObject(items, Feature.OrderedField));
        MetadataServiceHelper.register(def);
    }

    /** Opens a new record from the knowledge list with subcategory 2002 年假 selected. */
    private static FormView newFromList(ListView list) {
        // The node is selected before new; the new form then carries that subcategory.
        list.selectNode("2002");
        list.invokeOperation("new");
        return list.getShownForms().get(0);
    }

    private static FormView newRecord() {
        return Host.openForm("hraic_knowledge", null, null);
    }

    private static Map<String, Object> file(String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("url", "/upload/" + name);
        file.put("name", name);
        return file;
    }

    @Test
    public void aNewRecordFromTheListGetsSceneDayAndTheSelectedSubcategory() {
        ListView list = Host.openList("hraic_knowledge");
        FormView form = newFromList(list);

        // A new record from the list gets the scene, today's date without time and the selected
        // subcategory; a form opened directly has no subcategory.
        assertEquals(2093489340138362885L, form.getModel().getDataEntity().getLong("brmscene.id"));
        assertEquals(HRDateTimeUtils.truncateDate(new Date()), form.getModel().getValue("effectivedate"));
        assertEquals(2002L, form.getModel().getDataEntity().getLong("klsubcategory.id"));
        assertNull("opened elsewhere", newRecord().getModel().getValue("klsubcategory"));
    }

    @Test
    public void theDefaultIndexMethodIsLockedWhenNoOtherCorpusIsMapped() throws IOException {
        FormView form = newRecord();
        // IM01 is the default because it is the first enabled method by number; IM09 is disabled
        // and so is missing from the combo's items.
        assertEquals("IM01", form.getModel().getValue("indexmethod"));
        assertEquals(Boolean.FALSE, form.getEnabled("indexmethod"));
        assertEquals(Arrays.asList("IM01", "IM02"), ((ComboEdit) form.getControl("indexmethod")).getComboItems().stream()
                .map(item -> item.getValue()).collect(Collectors.toList()));

        // Mapping IM01 to the platform corpus entity itself still leaves the field locked.
        corpusMap("{\"IM01\": \"hraic_platformcorpus\"}");
        assertEquals(Boolean.FALSE, newRecord().getEnabled("indexmethod"));
    }

    @Test
    public void theIndexMethodStaysOpenWhenAnotherCorpusIsMapped() throws IOException {
        // Both maps name IM02; in each, the default stays IM01 and the field stays enabled.
        for (String items : Arrays.asList("{\"IM01\": \"hraic_platformcorpus\", \"IM02\": \"hraic_platformcorpus\"}", "{\"IM02\": \"hraic_platformcorpus\"}")) {
            corpusMap(items);
            FormView form = newRecord();
            assertEquals("the first method is set", "IM01", form.getModel().getValue("indexmethod"));
            assertEquals(Boolean.TRUE, form.getEnabled("indexmethod"));
        }
    }

    @Test
    public void aStoredRecordIsLockedUnlessItsMethodIsNoLongerListed() {
        // Knowledge 3001 uses IM01, which is listed, so its method is locked.
        assertEquals(Boolean.FALSE, Host.openForm("hraic_knowledge", 3001L, null).getEnabled("indexmethod"));

        FormView old = Host.openForm("hraic_knowledge", 3002L, null);
        ComboEdit combo = old.getControl("indexmethod");
        // IM09 is disabled and so not among the offered methods; the stored method still shows as
        // a third item with its own caption, and the field is left open.
        assertEquals("旧版索引", combo.getComboItems().get(2).getCaption().getLocaleValue());
        assertEquals(Boolean.TRUE, old.getEnabled("indexmethod"));
    }

    @Test
    public void datesAreCutToTheDayAndARuleDateGoesToTheRuleControl() {
        FormView form = newRecord();
        Calendar noon = Calendar.getInstance();
        noon.set(2024, Calendar.MAY, 6, 12, 30, 0);

        form.getModel().setValue("effectivedate", noon.getTime());
        // 12:30 on 6 May 2024 is stored as midnight of that day.
        assertEquals(HRDateTimeUtils.truncateDate(noon.getTime()), form.getModel().getValue("effectivedate"));

        // The control's date text follows the ruleDateFormat in the page cache, here yyyy/MM/dd.
        form.getPageCache().put("ruleDateFormat", "yyyy/MM/dd");
        form.getModel().setValue("ruledate", noon.getTime());
        assertEquals("2024/05/06", ((RuleCondition) form.getControl("ruleconditionap")).getDate());
        // ruledate only passes its value on; the field itself is cleared afterwards.
        assertNull(form.getModel().getValue("ruledate"));
    }

    @Test
    public void saveKeepsTheRuleTextAndRefreshesTheList() {
        ListView list = Host.openList("hraic_knowledge");
        FormView form = newFromList(list);
        form.getModel().setValue("name", "年假结转");
        ((RuleCondition) form.getControl("ruleconditionap")).setValueAndUpdateControl("{\"rule\":\"司龄>=1\"}");

        form.invokeOperation("save");

        long id = form.getModel().getDataEntity().getLong("id");
        // The rule JSON is stored unchanged in ruleconditions_tag, and reopening restores it to
        // the control together with the scene id as text.
        assertEquals("{\"rule\":\"司龄>=1\"}", Store.get("hraic_knowledge", id).getString("ruleconditions_tag"));
        // The open list shows the new name without being reopened.
        assertTrue(names(list).contains("年假结转"));
        RuleCondition reopened = Host.openForm("hraic_knowledge", id, null).getControl("ruleconditionap");
        assertEquals("{\"rule\":\"司龄>=1\"}", reopened.getValue());
        assertEquals("2093489340138362885", reopened.getScene());
    }

    @Test
    public void uploadsAreRefusedWithoutFullInfoOrAParserForTheCorpus() throws IOException {
        AttachmentPanel panel = newRecord().getControl("attachmentpanelap");
        // Accepted: full file info and an upper-case extension, so the extension check ignores
        // case.
        assertFalse(panel.upload(new Object[]{file("制度.pdf"), file("说明.TXT")}).isCancel());

        Map<String, Object> noUrl = file("制度.pdf");
        noUrl.remove("url");
        // A missing url alone is enough for this message.
        assertEquals("未获取到完整的文件信息，请检查上传文件并重新上传。", panel.upload(new Object[]{noUrl}).getCancelMsg());
        // A name without an extension is refused, and one bad file refuses a whole batch, the
        // valid pdf included.
        assertEquals("上传文件类型不支持。", panel.upload(new Object[]{file("README")}).getCancelMsg());
        assertEquals("上传文件类型不支持。", panel.upload(new Object[]{file("制度.pdf"), file("工具.exe")}).getCancelMsg());
        UploadEvent empty = panel.upload(new Object[0]);
        // An empty upload is cancelled with no message.
        assertTrue(empty.isCancel());
        assertNull(empty.getCancelMsg());

        corpusMap("{\"IM01\": \"hraic_customcorpus\"}");
        AttachmentPanel mapped = newRecord().getControl("attachmentpanelap");
        // Once IM01, the default method, is mapped to an entity with no parser, even a pdf is
        // refused.
        assertEquals("no parser for an unknown corpus entity", "上传文件类型不支持。", mapped.upload(new Object[]{file("制度.pdf")}).getCancelMsg());
    }
}
