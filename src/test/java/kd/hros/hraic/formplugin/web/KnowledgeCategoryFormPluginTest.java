/*
 * Checks the knowledge category form's rules against a two-level seed: the parent field is
 * editable only on a leaf, pickers offer what the parent holds, changing the parent empties orgs
 * and business categories, and removing either is refused while a descendant still uses it, with a
 * notification and the previous value restored.
 */
package kd.hros.hraic.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.host.Host;
import kd.hros.hraic.HostTestSupport;

/**
 * Seed: 1011 人事政策 (orgs 华东 01!02, 华南 01!03; business categories 1, 2) with child 1012 考勤制度
 * (org 上海 01!02!01, business category 2).
 */
public class KnowledgeCategoryFormPluginTest extends HostTestSupport {

    /**
     * Reads the ids of a multi-select field through the fbasedataid_id of each row, in row order.
     */
    private static List<Long> ids(FormView form, String field) {
        return form.getModel().getDataEntity().getDynamicObjectCollection(field).stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    public void parentIsEditableOnlyOnALeaf() {
        // 1011 has child 1012, so its parent is locked; 1012 has none.
        assertEquals(Boolean.FALSE, Host.openForm("hraic_klcategory", 1011L, null).getEnabled("parent"));
        assertEquals(Boolean.TRUE, Host.openForm("hraic_klcategory", 1012L, null).getEnabled("parent"));
    }

    @Test
    public void pickersOfferWhatTheParentHolds() {
        FormView child = Host.openForm("hraic_klcategory", 1012L, null);

        // The child is offered the parent's two orgs and 上海分部, whose 01!02!01 lies under 华东's
        // 01!02; the fourth seed org is not offered.
        assertEquals(Arrays.asList("华东大区", "华南大区", "上海分部"), names(child.f7("adminorgs")));
        assertEquals("without a parent every org is offered", 4, names(Host.openForm("hraic_klcategory", 1010L, null).f7("adminorgs")).size());
        assertEquals(Arrays.asList("入转调离", "考勤休假"), names(child.f7("bizcategorys")));
        assertTrue(names(child.f7("parent")).contains("知识库分类"));
    }

    @Test
    public void changingTheParentEmptiesOrgsAndBusinessCategories() {
        FormView leaf = Host.openForm("hraic_klcategory", 1012L, null);

        // Moving 1012 under 1013 clears both its org and business category selections.
        leaf.getModel().setValue("parent", 1013L);

        assertTrue(ids(leaf, "adminorgs").isEmpty());
        assertTrue(ids(leaf, "bizcategorys").isEmpty());
    }

    @Test
    public void removingAnOrgThatADescendantUsesIsRefused() {
        FormView form = Host.openForm("hraic_klcategory", 1011L, null);

        // Keeping only 12 drops 11, 华东大区, which 1012's 上海分部 sits under, so the change is refused
        // and the list is restored to 11, 12.
        form.getModel().setValue("adminorgs", Collections.singletonList(12L));
        assertEquals(Collections.singletonList("行政组织“华东大区”正在被下级知识库分类引用，不允许删除。"), form.getNotifications());
        assertEquals(Arrays.asList(11L, 12L), ids(form, "adminorgs"));

        form.getModel().setValue("adminorgs", Arrays.asList(11L));
        // Dropping 12, 华南大区, under which no descendant's org lies, goes through without a new
        // notification.
        assertEquals("the next change is checked again and accepted", Collections.singletonList(11L), ids(form, "adminorgs"));
        assertEquals(1, form.getNotifications().size());
    }

    @Test
    public void removingAnOrgStillCoveredByAKeptOneOrAddingOneIsAccepted() {
        FormView form = Host.openForm("hraic_klcategory", 1011L, null);
        add("haos_adminorghrf7", "id", 14, "boid", 14, "number", "G010202", "name", "杭州分部", "structlongnumber", "01!02!02", "status", "C");
        add("hraic_klcategory", "id", 1014, "name", "加班制度", "parent", 1011L, "level", 3, "isleaf", true, "adminorgs", Arrays.asList(14L));

        // First 10 is added, then 11 is dropped; with 10 kept the drop is accepted even though
        // 上海分部 and the added 杭州分部 lie under 01!02.
        form.getModel().setValue("adminorgs", Arrays.asList(11L, 12L, 10L));
        form.getModel().setValue("adminorgs", Arrays.asList(10L, 12L));

        assertEquals(Arrays.asList(10L, 12L), ids(form, "adminorgs"));
        assertTrue(form.getNotifications().isEmpty());
    }

    @Test
    public void removingABusinessCategoryIsRefusedOnlyWhenADescendantUsesIt() {
        FormView form = Host.openForm("hraic_klcategory", 1011L, null);

        form.getModel().setValue("bizcategorys", Collections.singletonList(1L));
        // Keeping only 1 drops 2, 考勤休假, which 1012 uses, so it is refused; dropping 1, 入转调离, is
        // then accepted.
        assertEquals(Collections.singletonList("业务分类“考勤休假”正在被下级知识库分类引用，不允许删除。"), form.getNotifications());
        assertEquals(Arrays.asList(1L, 2L), ids(form, "bizcategorys"));

        form.getModel().setValue("bizcategorys", Collections.singletonList(2L));
        assertEquals(Collections.singletonList(2L), ids(form, "bizcategorys"));
        assertEquals(1, form.getNotifications().size());

        add("hraic_klcategory", "id", 1015, "name", "福利制度", "parent", 1011L, "level", 3, "isleaf", false);
        add("hraic_klcategory", "id", 1016, "name", "补充医疗", "parent", 1015L, "level", 4, "isleaf", true, "bizcategorys", Arrays.asList(1L));
        // With grandchild 1016 using 1 under 1015, which lists none, 1 is added back and then
        // dropped; the drop is refused, so the check looks past direct children.
        form.getModel().setValue("bizcategorys", Arrays.asList(2L, 1L));
        form.getModel().setValue("bizcategorys", Collections.singletonList(2L));
        assertEquals("a use below a child without it counts", Arrays.asList(2L, 1L), ids(form, "bizcategorys"));
    }
}
