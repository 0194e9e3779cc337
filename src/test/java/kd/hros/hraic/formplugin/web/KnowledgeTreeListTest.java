/*
 * Exercises the knowledge tree list, whose tree mixes categories (hraic_klcategory) with
 * subcategories (hraic_klsubcategory) under root 1010, while its grid lists knowledge entries.
 * Clicking a node sets the toolbar state, the page-cache key currentnote_type and the grid
 * contents. The tree toolbar buttons open, save, rename or delete subcategories and update the
 * tree in place. Limits are checked for new (eleven children or level ten), for edit and delete on
 * categories, and for delete confirmation, search focus and refreshing a node's children. node
 * reads a node straight from the tree model, so the assertions see the tree as the list holds it
 * after each action.
 */
package kd.hros.hraic.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hros.hraic.HostTestSupport;
import kd.hros.hraic.business.KlTreeListUtils;

/**
 * Seed tree: 1010 知识库分类 > 1011 人事政策 > 1012 考勤制度 > 2001 请假规则 > 2002 年假, and
 * 1010 > 1013 薪酬福利 > 2003 社保公积金; knowledge 3001 under 2002, 3002 under 2003.
 */
public class KnowledgeTreeListTest extends HostTestSupport {

    /**
     * Looks the id up from the model root; it returns null for a node that was deleted or never
     * loaded, which the permission and delete cases rely on.
     */
    private static TreeNode node(ListView list, String id) {
        return list.getTreeListView().getTreeModel().getRoot().getTreeNode(id);
    }

    @Test
    public void theTreeHoldsPermittedCategoriesWithTheirSubcategories() {
        ListView list = Host.openList("hraic_knowledge");

        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertEquals("1010", root.getId());
        // Category node 1011 carries a label whose first entry reads 预置.
        assertEquals("预置", node(list, "1011").getLabelPara().get(0).getText());
        // Subcategories keep their own parent ids: 2002 sits under subcategory 2001, while 2003
        // sits directly under category 1013.
        assertEquals("2001", node(list, "2002").getParentid());
        assertEquals("1013", node(list, "2003").getParentid());
        // Before any click, the grid lists both seeded knowledge entries, 3001 under 2002 and 3002
        // under 2003.
        assertEquals(Arrays.asList("年假天数说明", "社保缴纳比例"), names(list));
    }

    @Test
    public void aDataRuleLimitsTheTreeAndLeaving1010OutGivesNone() {
        // User 2's data rule leaves out category 1013, so its node is missing while the branch
        // down to 2001 stays.
        asUser(2L);
        ListView list = Host.openList("hraic_knowledge");
        assertNull("1013 is not permitted", node(list, "1013"));
        assertEquals("2001", node(list, "2001").getId());

        // User 3 may see only category 1011; without 1010 the tree has no root at all, so getRoot
        // returns null.
        add("perm_datarule", "user", 3, "entity", "hraic_klcategory", "property", "id", "operator", "=", "value", 1011);
        add("bos_user", "id", 3, "name", "无根用户");
        asUser(3L);
        assertNull(Host.openList("hraic_knowledge").getTreeListView().getTreeModel().getRoot());
    }

    @Test
    public void clickingANodeSetsButtonsAndListsKnowledgeBeneathIt() {
        ListView list = Host.openList("hraic_knowledge");

        // On subcategory 2001, tblnew is enabled, btnedit gets font colour #666666,
        // currentnote_type becomes hraic_klsubcategory, and the grid lists knowledge beneath 2001,
        // which it reaches through 2002.
        list.selectNode("2001");
        assertEquals(Boolean.TRUE, list.getEnabled("tblnew"));
        assertEquals("#666666", list.getControlMetadata("btnedit").get("fc"));
        assertEquals("hraic_klsubcategory", list.getPageCache().get("currentnote_type"));
        assertEquals(Collections.singletonList("年假天数说明"), names(list));

        // On category 1012, tblnew is disabled and the buttons get #B2B2B2, yet the grid still
        // lists the knowledge in the subcategories below it.
        list.selectNode("1012");
        assertEquals(Boolean.FALSE, list.getEnabled("tblnew"));
        assertEquals("#B2B2B2", list.getControlMetadata("btndel").get("fc"));
        assertEquals(Collections.singletonList("年假天数说明"), names(list));

        // The empty category is added and the list reopened, so the new node is loaded before it
        // is selected.
        add("hraic_klcategory", "id", 1017, "name", "空分类", "parent", 1013, "level", 3);
        list = Host.openList("hraic_knowledge");
        list.selectNode("1017");
        assertTrue("a category without subcategories lists nothing", names(list).isEmpty());
    }

    @Test
    public void newSubcategoryIsFilledSavedAndPutInTheTree() {
        ListView list = Host.openList("hraic_knowledge");
        list.selectNode("2002");
        // Under subcategory 2002, btnnew opens a form filled with source false, parent 2002 and
        // level 3.
        list.clickTreeToolbar("btnnew");
        FormView form = list.getShownForms().get(0);

        assertEquals(Boolean.FALSE, form.getModel().getDataEntity().getBoolean("source"));
        assertEquals(2002L, form.getModel().getDataEntity().getLong("parent.id"));
        assertEquals(3, form.getModel().getDataEntity().getInt("level"));
        form.getModel().setValue("name", "年假折算");
        form.invokeOperation("save");
        form.close();

        // After save and close, the new subcategory is the first child of 2002 without the list
        // being reopened.
        List<TreeNode> children = node(list, "2002").getChildren();
        assertEquals("年假折算", children.get(0).getText());

        // Under a category, the form instead gets source true, category 1013 and level 2.
        list.selectNode("1013");
        list.clickTreeToolbar("btnnew");
        FormView underCategory = list.getShownForms().get(1);
        assertEquals(Boolean.TRUE, underCategory.getModel().getDataEntity().getBoolean("source"));
        assertEquals(1013L, underCategory.getModel().getDataEntity().getLong("category.id"));
        assertEquals(2, underCategory.getModel().getDataEntity().getInt("level"));
    }

    @Test
    public void newIsRefusedUnderElevenChildrenOrAtLevelTen() {
        // Eleven extra children put 2003 past the child limit; the loop below builds a chain under
        // 2002 from level 3 to level 10 and leaves parent holding the level-10 node's id.
        for (int i = 0; i < 11; i++) {
            add("hraic_klsubcategory", "name", "子" + i, "source", false, "parent", 2003L, "level", 2);
        }
        long parent = 2002L;
        for (int level = 3; level <= 10; level++) {
            parent = add("hraic_klsubcategory", "name", "层" + level, "source", false, "parent", parent, "level", level).getLong("id");
        }
        ListView list = Host.openList("hraic_knowledge");

        // Both clicks are refused with the same ten-level message and no form opens.
        for (String nodeId : Arrays.asList("2003", String.valueOf(parent))) {
            list.selectNode(nodeId);
            list.clickTreeToolbar("btnnew");
        }
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(Arrays.asList("最多可添加十级知识库分类。", "最多可添加十级知识库分类。"), list.getNotifications());

        // The parent of the level-10 node is at level 9, so a new child there lands at level 10
        // and one form opens.
        list.selectNode(node(list, String.valueOf(parent)).getParentid());
        list.clickTreeToolbar("btnnew");
        assertEquals("a child at level ten is still allowed", 1, list.getShownForms().size());
    }

    @Test
    public void editRenamesASubcategoryAndIsRefusedOnCategories() {
        ListView list = Host.openList("hraic_knowledge");
        // Root category 1010 refuses both edit and delete, with one notification each.
        list.selectNode("1010");
        list.clickTreeToolbar("btnedit");
        list.clickTreeToolbar("btndel");
        assertEquals(Collections.nCopies(2, "知识库分类不可编辑/删除，请联系管理员变更。"), list.getNotifications());

        // A subcategory opens an edit form; after save, the tree node's text changes in place.
        list.selectNode("2003");
        list.clickTreeToolbar("btnedit");
        FormView form = list.getShownForms().get(0);
        form.getModel().setValue("name", "五险一金");
        form.invokeOperation("save");
        form.close();

        assertEquals("五险一金", node(list, "2003").getText());
    }

    @Test
    public void deleteAsksThenRemovesTheNodeAndItsDescendants() {
        ListView list = Host.openList("hraic_knowledge");
        list.selectNode("2001");
        list.clickTreeToolbar("btndel");
        // The confirm text quotes the node name, and answering No leaves 2001 in the tree.
        assertEquals("您确认删除分组\"请假规则\"？", list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.No);
        assertEquals("2001", node(list, "2001").getId());

        list.selectNode("2001");
        list.clickTreeToolbar("btndel");
        // Yes deletes 2001 and its child 2002 from the store and from the tree, then gives one
        // success notification.
        list.answerConfirm(MessageBoxResult.Yes);

        assertNull(Store.get("hraic_klsubcategory", 2001L));
        assertNull(Store.get("hraic_klsubcategory", 2002L));
        assertNull(node(list, "2002"));
        assertEquals(Collections.singletonList("删除成功。"), list.getNotifications());
    }

    @Test
    public void searchFocusesTheFirstMatchOrTellsNothingWasFound() {
        ListView list = Host.openList("hraic_knowledge");

        // Search focuses the first node whose text contains the keyword, here 2003, and records it
        // as a subcategory in the page cache; a miss only adds a notification.
        list.searchTree("社保");
        assertEquals("2003", list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        assertEquals("hraic_klsubcategory", list.getPageCache().get("currentnote_type"));

        list.searchTree("不存在");
        assertEquals(Collections.singletonList("已完成搜索，没有找到搜索项。"), list.getNotifications());
    }

    @Test
    public void refreshingANodeGivesItsChildrenFromTheTree() {
        ListView list = Host.openList("hraic_knowledge");

        // refreshNode returns a node's direct children from the loaded tree; 2002 is a leaf, so
        // its list is empty.
        List<TreeNode> children = list.refreshNode("2001");

        assertEquals("年假", children.get(0).getText());
        assertTrue(list.refreshNode("2002").isEmpty());
        List<Long> ids = new ArrayList<>();
        // getAllChildIds appends every descendant but not the node itself: under 1011 it gives
        // category 1012, then subcategory 2001 and its child 2002.
        KlTreeListUtils.getAllChildIds(node(list, "1011"), ids);
        assertEquals(Arrays.asList(1012L, 2001L, 2002L), ids);
    }
}
