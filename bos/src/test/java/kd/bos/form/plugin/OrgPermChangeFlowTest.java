/*
 * Runs a create-org transfer from start to end: the tree list or the category form opens
 * bos_org_change_page, the test picks a target org and saves, and then it checks the stored
 * createorg values, the closed pages and the opener's notification and refreshed state. target
 * sets targetorg and clicks save in a single step, and createOrg reads an entity's stored create
 * org.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;

/** Transfer of management end to end: bos_org_change_page opened by the tree list and by the category form, its answer back at the opener. */
class OrgPermChangeFlowTest extends AssistantFormTestBase {

    private static void target(BaseView page, long org) {
        act(() -> Forms.setValue(page, "targetorg", org));
        act(() -> Forms.click(page, "save", null));
    }

    private static long createOrg(String entity, long id) {
        // Loads the row afresh through BusinessDataServiceHelper, so it sees the stored value and
        // not a view's model.
        return BusinessDataServiceHelper.loadSingle(id, entity).getLong("createorg.id");
    }

    @Test
    void selectedDetailsMoveWithTheirHierarchyFromTheTreeList() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        select(lv, 502L);
        item(lv, "tborgchange", null);
        answerYes(lv);
        BaseView page = shownView(lv);
        // Saving with no target shows a tip and leaves the page open.
        act(() -> Forms.click(page, "save", null));
        assertEquals("tip: 目标创建组织不能为空。", last(page.getNotifications()));
        // Target 101 plus a yes on the page's confirmation moves 501 to 503, and the list then
        // keeps only 504 for org 100.
        target(page, 101L);
        answerYes(page);

        for (long id : new long[] {501, 502, 503}) {
            assertEquals(101L, createOrg(DETAIL, id));
        }
        assertTrue(page.isClosed());
        assertEquals("success: 操作成功。", last(lv.getNotifications()));
        assertEquals(Arrays.asList(504L), rows(lv));
    }

    @Test
    void categoryMovesFromItsFormWhichTakesTheNewOrg() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        // The tree toolbar's edit opens the form of category 11, and that form's btnorgchange
        // opens the change page.
        act(() -> Forms.treeToolbarClick(lv, "btnedit"));
        BaseView form = shownView(lv);
        act(() -> Forms.click(form, "btnorgchange", null));
        BaseView page = shownView(form);
        // Org 200 is refused with a failure tip and 11 stays with 100; 100000 then succeeds.
        target(page, 200L);
        assertTrue(last(page.getNotifications()).startsWith("tip: 管理权转让失败。"), page.getNotifications().toString());
        assertEquals(100L, createOrg(GROUP, 11));
        target(page, 100000L);

        assertEquals(100000L, createOrg(GROUP, 11));
        // Only the category moves, so detail 501 keeps org 100; the form's model takes the new
        // org, both pages close, and the list's current node returns to myroot.
        assertEquals(100L, createOrg(DETAIL, 501));
        assertEquals(100000L, form.getModel().getDataEntity().getLong("createorg.id"));
        assertTrue(form.isClosed() && page.isClosed());
        assertEquals("success: 操作成功。", last(lv.getNotifications()));
        assertEquals("myroot", lv.getTreeListView().getTreeModel().getCurrentNodeId());
    }
}
