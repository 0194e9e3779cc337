/*
 * Drives the knowledge-category tree list through the host and checks what a user sees and may do.
 * On open, the root is hidden, node 1010 is current, focused and expanded together with 1011 to
 * 1013, and the new, edit and delete buttons are hidden. The other cases check four things: the
 * QUERY_ROOT custom parameter keeps the 1010 row in the grid, selecting a node lists that node and
 * every category below it, refreshed children come back sorted by level and then by index, and
 * "new" is refused only under a level-five node.
 */
package kd.hros.hraic.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.host.Host;
import kd.hros.hraic.HostTestSupport;

public class KnowledgeCategoryTreeListTest extends HostTestSupport {

    @Test
    public void openingHidesRootAnd1010AndSelectsTheWholeTree() {
        ListView list = Host.openList("hraic_klcategory");

        // The root row 1010 is missing from the grid even though it is the current node;
        // queryRootKeeps1010AmongTheRows shows QUERY_ROOT bringing it back.
        assertEquals(Arrays.asList("薪酬福利", "人事政策", "考勤制度"), names(list));
        assertFalse(list.getTreeListView().getTreeView().isRootVisible());
        assertEquals("1010", list.getTreeListView().getTreeModel().getCurrentNodeId());
        assertEquals("1010", list.getTreeListView().getTreeView().getTreeState().getFocusNodeId());
        assertTrue(list.getTreeListView().getTreeView().getExpanded().containsAll(Arrays.asList("1010", "1011", "1012", "1013")));
        for (String button : Arrays.asList("btnnew", "btnedit", "btndel")) {
            assertEquals(Boolean.FALSE, list.getVisible(button));
        }
    }

    @Test
    public void queryRootKeeps1010AmongTheRows() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hraic_klcategory");
        parameter.setCustomParam("QUERY_ROOT", Boolean.TRUE);

        assertTrue(names(Host.openList(parameter, null, Collections.emptyList())).contains("知识库分类"));
    }

    @Test
    public void aSelectedNodeListsItselfAndEveryCategoryBeneath() {
        // Row 1014 hangs under 1012 at level 4, two levels below 1011, so selecting 1011 shows
        // that the listing reaches more than one level down.
        add("hraic_klcategory", "id", 1014, "name", "调休", "parent", 1012, "level", 4);
        ListView list = Host.openList("hraic_klcategory");

        list.selectNode("1011");

        // Selecting 1011 lists 1011 itself, its child 1012 and 1012's new child 1014; sibling 1013
        // and the root stay out.
        assertEquals(Arrays.asList("人事政策", "考勤制度", "调休"), names(list));
        list.selectNode("1013");
        assertEquals(Collections.singletonList("薪酬福利"), names(list));
    }

    @Test
    public void refreshedChildrenAreOrderedByLevelThenIndex() {
        // The index-2 row is inserted before the index-1 row, so the expected order cannot come
        // from insertion order.
        add("hraic_klcategory", "id", 1015, "name", "第二", "parent", 1013, "level", 3, "index", 2);
        add("hraic_klcategory", "id", 1016, "name", "第一", "parent", 1013, "level", 3, "index", 1);
        ListView list = Host.openList("hraic_klcategory");

        List<String> children = list.refreshNode("1013").stream().map(node -> node.getText()).collect(Collectors.toList());

        assertEquals(Arrays.asList("第一", "第二"), children);
    }

    @Test
    public void newIsRefusedBelowTheFifthLevelOnly() {
        add("hraic_klcategory", "id", 1020, "name", "四级", "parent", 1012, "level", 4);
        add("hraic_klcategory", "id", 1021, "name", "五级", "parent", 1020, "level", 5);
        ListView list = Host.openList("hraic_klcategory");
        // Clearing the current node covers "new" with nothing selected, which must still succeed.
        list.getTreeListView().getTreeModel().setCurrentNodeId(null);
        assertTrue("nothing selected", list.invokeOperation("new").isSuccess());

        list.selectNode("1020");
        // At 1020 (level 4) a child would be level 5, which is allowed and raises no notification.
        assertTrue(list.invokeOperation("new").isSuccess());
        assertTrue(list.getNotifications().isEmpty());

        // Under the level-5 node 1021, "new" fails and exactly one notification names the
        // five-level limit.
        list.selectNode("1021");
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals(Collections.singletonList("最多可添加五级知识库分类。"), list.getNotifications());
    }
}
