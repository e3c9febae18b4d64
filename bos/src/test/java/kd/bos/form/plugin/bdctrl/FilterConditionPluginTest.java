/*
 * Drives the filter-scheme form through the test host. Each test opens it as a child of the
 * auto-assign page for plan 21, with entity bd_customer. It then acts through the name field, the
 * filterGrid condition control, the toolbarap buttons, the treeView scheme tree and the search
 * box. It checks the notifications, the stored bd_filtercondition rows, the focused tree node and
 * the data returned to the opener. The private helpers wrap those controls, so each test reads as
 * a sequence of user steps.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.host.Forms;

/** The filter-scheme form bd_filtercondition over bd_customer's schemes 11 and 12 (12 used by auto-assign plan 21). */
class FilterConditionPluginTest extends BdCtrlTestBase {

    /**
     * Opens the auto-assign page first so that the scheme form has a parent page to hand its
     * choice back to; entityNumber is the entity the form lists schemes for and saves them under.
     */
    private static BaseView openSchemes() {
        BaseView opener = open("bd_autoassign", "{\"pk\": 21}");
        return open("bd_filtercondition", "{\"parent\": \"" + opener.getPageId() + "\", \"params\": {\"entityNumber\": \"bd_customer\"}}");
    }

    private static void grid(BaseView view, String field, String compare, Object value) {
        FilterGrid grid = view.getControl("filterGrid");
        // Replaces every condition of the grid with one row whose value list holds just the given
        // value, as a user entering a single condition would.
        grid.SetValue(Collections.singletonList(new SimpleFilterRow(field, compare, Collections.singletonList(value))));
    }

    private static void click(BaseView view, String key) {
        item(view, "toolbarap", key, null);
    }

    private static String focused(BaseView view) {
        TreeView tree = view.getControl("treeView");
        // Takes only the first selected node id, which the tests compare with scheme ids as
        // strings.
        return tree.getTreeState().getSelectedNodeId().get(0);
    }

    @Test
    void newSchemeIsSavedAndSelected() {
        BaseView view = openSchemes();
        setValue(view, "name", "钢铁客户");
        grid(view, "name", "like", "%钢%");

        click(view, "btn_save");

        assertEquals("success: 保存成功。", lastNotification(view));
        String id = focused(view);
        // Reads the saved row back by the id the tree focused, so the assertions below check both
        // that the scheme was stored for bd_customer with its condition and that the focus points
        // at it.
        kd.bos.dataentity.entity.DynamicObject saved = QueryServiceHelper.queryOne("bd_filtercondition", "name,entityId,filterCondition",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(id))});
        assertEquals("钢铁客户 bd_customer", saved.getString("name") + " " + saved.getString("entityId"));
        assertTrue(saved.getString("filterCondition").contains("%钢%"));
        assertTrue(((TreeView) view.getControl("treeView")).find(id) != null);
    }

    @Test
    void schemeNeedsANameConditionsAndKnownFields() {
        BaseView view = openSchemes();
        // Three saves, each after fixing the previous problem: no name, then a name but no
        // condition, then a condition on a field the entity lacks; each yields one notification,
        // in that order.
        click(view, "btn_save");
        setValue(view, "name", "钢铁客户");
        click(view, "btn_save");
        grid(view, "nosuch", "=", "x");
        click(view, "btn_save");

        assertEquals(Arrays.asList("tip: 请填写方案名称。", "tip: 请添加条件。", "error: 字段“nosuch”不存在。"), view.getNotifications());
        // Still only the two seeded schemes 11 and 12, so none of the three failed saves wrote a
        // row.
        assertEquals(2, QueryServiceHelper.query("bd_filtercondition", "id", null).size());
    }

    @Test
    void schemeInUseIsKeptAndAnotherIsDeletedAfterConfirmation() {
        BaseView view = openSchemes();
        // Scheme 12 is used by plan 21, so its delete is refused at once; scheme 11 is deleted
        // only after the confirmation is answered Yes.
        Forms.act(() -> Forms.clickNode(view, "treeView", "12"));
        click(view, "btn_delete");
        Forms.act(() -> Forms.clickNode(view, "treeView", "11"));
        click(view, "btn_delete");
        Forms.act(() -> Forms.answer(view, "Yes"));

        assertEquals(Arrays.asList("tip: 过滤方案已经被引用，不能删除。", "success: 删除成功。"), view.getNotifications());
        assertEquals(Collections.singletonList(12L), ids());
        // After the delete, focus moves to node "0", not to the remaining scheme 12.
        assertEquals("0", focused(view));
    }

    @Test
    void chosenSchemeGoesBackToTheOpener() {
        BaseView view = openSchemes();
        // The search is expected to focus scheme 11; returning then hands its id back as the
        // filterCondition custom parameter and closes the form.
        Forms.act(() -> Forms.search(view, "searchAp", "华东"));
        click(view, "btn_return");

        assertEquals("11", focused(view));
        assertEquals(Long.valueOf(11L), ((FormShowParameter) view.getReturnData()).<Long>getCustomParam("filterCondition"));
        assertTrue(view.isClosed());
    }

    @Test
    void searchFindsOnlyTheEntitysSchemes() {
        // Seeds a scheme whose name matches the search text but belongs to bd_supplier, so the
        // search must report that no scheme exists rather than find it.
        kd.host.Host.seed(com.alibaba.fastjson.JSON.parseObject(
            "{\"bd_filtercondition\": [{\"id\": 13, \"name\": \"华东供应商\", \"entityId\": \"bd_supplier\", \"filterCondition\": \"{}\"}]}"));
        BaseView view = openSchemes();
        Forms.act(() -> Forms.search(view, "searchAp", "供应商"));

        assertEquals("tip: 方案不存在。", lastNotification(view));
    }

    private static List<Long> ids() {
        List<Long> ids = new java.util.ArrayList<>();
        // Ids of every stored scheme, in query order.
        QueryServiceHelper.query("bd_filtercondition", "id", null).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }
}
