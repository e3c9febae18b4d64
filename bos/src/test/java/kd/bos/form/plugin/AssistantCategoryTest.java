/*
 * Tests assistant-data categories as handled from the list's category tree and on the category
 * form alone. Tree tests select a node, press a tree toolbar button and check notifications,
 * confirmations, shown forms and the rendered tree. Form tests check which controls are enabled,
 * what btnorgchange opens, and how import treats new and existing rows. Stored rows and delete
 * logs are read from the host's tables.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Forms;
import kd.host.Host;

/** Categories from the tree (add, edit, delete) and the category form on its own (locks, transfer, import). */
class AssistantCategoryTest extends AssistantFormTestBase {

    @Test
    void addUnderACloudSavesAndRefreshesTheTree() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        act(() -> Forms.treeToolbarClick(lv, "btnnew"));
        // Node 11 is not a cloud node, so adding under it gives a tip instead of a form.
        assertEquals("tip: 请在云节点下新增分类。", last(lv.getNotifications()));
        node(lv, "cloud_83");
        act(() -> Forms.treeToolbarClick(lv, "btnnew"));
        BaseView form = shownView(lv);
        // The new form receives the cloud node id as a parameter, the list's create org 100, and
        // cloud 83 from cloud_83.
        assertEquals("cloud_83", form.getFormShowParameter().getCustomParam("id"));
        assertEquals(100L, form.getModel().getDataEntity().getLong("createorg.id"));
        assertEquals(83L, form.getModel().getDataEntity().getLong("fbizcloudid.id"));
        act(() -> {
            Forms.setValue(form, "number", "G09");
            Forms.setValue(form, "name", "款式");
            Forms.setValue(form, "ctrlview", 17L);
            Forms.click(form, "btnsave", "save");
        });
        // Create org 100 is not in view 17, so the first save fails; with view 16 the second save
        // succeeds.
        assertEquals("error: 创建组织不在控制视图内，保存失败。", last(form.getNotifications()));
        act(() -> {
            Forms.setValue(form, "ctrlview", 16L);
            Forms.click(form, "btnsave", "save");
        });
        assertTrue(form.isClosed());
        // The closed form returns the cloud node, and the new category appears last under
        // cloud_83.
        assertEquals("cloud_83", form.getReturnData());
        Object newId = form.getModel().getDataEntity().getPkValue();
        assertEquals("myroot[cloud_83[11, 12, " + newId + "], cloud_84[13, 14]]", tree(lv));
    }

    @Test
    void anotherOrgsCategoryOpensReadOnly() {
        ListView lv = openList(DETAIL);
        node(lv, "cloud_83");
        act(() -> Forms.treeToolbarClick(lv, "btnedit"));
        // Cloud nodes cannot be edited. Category 12 opens in view status with save and transfer
        // disabled.
        assertEquals("tip: 不允许编辑云节点。", last(lv.getNotifications()));
        node(lv, "12");
        act(() -> Forms.treeToolbarClick(lv, "btnedit"));
        BaseView form = shownView(lv);
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
        assertEquals(Boolean.FALSE, form.getEnable().get("btnsave"));
        assertEquals(Boolean.FALSE, form.getEnable().get("btnorgchange"));
    }

    @Test
    void deleteIsRefusedWithDataAndLogsAfterTheConfirmation() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        act(() -> Forms.treeToolbarClick(lv, "btndel"));
        // Category 11 holds details, so delete is refused; empty category 14 first asks for
        // confirmation.
        assertEquals("tip: 该类别下存在辅助资料，不允许删除。", last(lv.getNotifications()));
        node(lv, "14");
        act(() -> Forms.treeToolbarClick(lv, "btndel"));
        assertEquals("您确认删除辅助资料类别“空类别”？", lv.getConfirmations().get(0).getMessage());
        // After Yes, row 14 is gone, one log line names its number G04, and node 14 leaves the
        // tree.
        answerYes(lv);
        assertTrue(Host.rows(GROUP).stream().noneMatch(r -> Long.valueOf(14L).equals(r.get("id"))));
        List<Map<String, Object>> logs = Host.rows("host_bdctrllog");
        assertEquals(1, logs.size());
        assertEquals("编码G04，删除成功", logs.get(0).get("description"));
        assertEquals("myroot[cloud_83[11, 12], cloud_84[13]]", tree(lv));
    }

    @Test
    void editAndDeleteWithoutACreateOrgAskForOne() {
        ListView lv = openList(DETAIL);
        node(lv, "14");
        // An empty createOrg in the page cache makes both edit and delete stop with the same tip,
        // opening no form and no confirmation.
        lv.getPageCache().put("createOrg", "");
        act(() -> Forms.treeToolbarClick(lv, "btnedit"));
        act(() -> Forms.treeToolbarClick(lv, "btndel"));
        assertEquals(Arrays.asList("tip: 请先选择有效的业务组织。", "tip: 请先选择有效的业务组织。"), lv.getNotifications());
        assertTrue(lv.getShownForms().isEmpty() && lv.getConfirmations().isEmpty());
    }

    @Test
    void batchDeleteLogsEachCategory() {
        // One delete of 14 and 15 writes one log line per category, in the order G04, G05.
        OperationServiceHelper.executeOperate("delete", GROUP, new Object[] {14L, 15L}, OperateOption.create());
        List<Object> logged = new ArrayList<>();
        Host.rows("host_bdctrllog").forEach(r -> logged.add(r.get("description")));
        assertEquals(Arrays.asList("编码G04，删除成功", "编码G05，删除成功"), logged);
    }

    @Test
    void categoryFormLocksByDataAndViewAndOpensTheTransfer() {
        BaseView withData = openGroup(11L, "100");
        // Category 11 has details, so view and strategy are disabled.
        assertEquals(Boolean.FALSE, withData.getEnable().get("ctrlview"));
        assertEquals(Boolean.FALSE, withData.getEnable().get("ctrlstrategy"));
        // the root org of view 16 is 100000, not the create org
        assertEquals(Boolean.FALSE, withData.getEnable().get("isgroupcontrol"));
        act(() -> Forms.click(withData, "btnorgchange", null));
        FormShowParameter change = shown(withData);
        assertEquals("bos_org_change_page", change.getFormId());
        // The transfer page gets the category as groupId and as the only id, with
        // fromAssistantGroup set.
        assertEquals("{groupId=11, createOrg=100, ids=[11], entityId=bos_assistantdatagroup, fromAssistantGroup=true}",
            change.getCustomParams().toString());

        BaseView groupControlled = openGroup(13L, "100000");
        // Category 13, opened with org 100000, has group control enabled; while it is ticked,
        // transfer is refused with a tip and no form is shown.
        assertEquals(Boolean.TRUE, groupControlled.getEnable().get("isgroupcontrol"));
        act(() -> Forms.click(groupControlled, "btnorgchange", null));
        assertEquals("tip: “集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。", last(groupControlled.getNotifications()));
        assertTrue(groupControlled.getShownForms().isEmpty());
    }

    @Test
    void importChecksNewAndUpdatedRows() {
        BaseView form = openGroup(null, "100");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : JSON.parseArray("[{number: 'G06', name: 'Colors', createorg: {id: 100000}, ctrlview: {number: '16'}, isgroupcontrol: true},"
            + "{number: 'G07', createorg: {id: 100}}, {number: 'G08', name: '渠道', createorg: {id: 100}, ctrlview: {number: '17'}},"
            + "{number: 'G01', name: '颜色', createorg: {id: 200}}, {number: 'G01', name: '颜色', ctrlstrategy: '7'},"
            + "{number: 'G10', name: '品牌', createorg: {number: '100000'}, ctrlview: {number: '16'}, isgroupcontrol: true},"
            + "{number: 'G03', name: '币别类型', isgroupcontrol: false}]")) {
            rows.add(JSON.parseObject(row.toString()));
        }
        List<String> results = new ArrayList<>();
        act(() -> results.addAll(Forms.importRows(form, rows)));
        assertTrue(results.get(0).startsWith("row 1: saved "));
        // Row 1 saves a new category. Rows 2 to 5 fail on a missing name, view 17, a changed
        // create org for G01, and a strategy change on G01, which has details.
        assertEquals(Arrays.asList("row 2: ”名称“不能为空。", "row 3: 创建组织“”不在视图“17”中，不允许新增辅助资料类别。",
            "row 4: 不能通过引入修改辅助资料分类的创建组织，请在列表界面通过“管理权转让”变更。", "row 5: “颜色”分类下有辅助资料明细，不允许变更控制策略。"),
            results.subList(1, 5));
        // the group control of the view's root org, given by number, and of a stored category in its stored view
        assertTrue(results.get(5).startsWith("row 6: saved ") && results.get(6).equals("row 7: saved 13"), results.toString());
        // G06 is stored with group control on, and G03, updated by row 7 as id 13, with it off.
        assertTrue(Host.rows(GROUP).stream().anyMatch(r -> "G06".equals(r.get("number")) && Boolean.TRUE.equals(r.get("isgroupcontrol"))));
        assertTrue(Host.rows(GROUP).stream().anyMatch(r -> "G03".equals(r.get("number")) && Boolean.FALSE.equals(r.get("isgroupcontrol"))));
    }
}
