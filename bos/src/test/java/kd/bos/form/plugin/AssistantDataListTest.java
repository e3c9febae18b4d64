/*
 * Drives the assistant-data detail list through the shared helpers by clicking tree nodes,
 * selecting rows and pressing toolbar items, then checks the notifications, confirmations, shown
 * forms, stored enable flags and listed rows that result. Each test starts from the seed rows that
 * the base class reloads before it, so ids such as 501 to 505 and 602 and nodes such as 11, 12, 13
 * and cloud_83 refer to seeded data. UseOrgProbe fills the static USE_ORGS list when the audit
 * operation runs, and only the first test registers it and reads the list.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.host.Forms;
import kd.host.Host;
import kd.host.Registry;

/** Assistant data in the list: new, read-only open, the org handed on, disable and delete with descendants, transfer, lower-level query. */
class AssistantDataListTest extends AssistantFormTestBase {
    /**
     * Static, so it outlives a single test; entries are added in the order the audits run.
     */
    static final List<String> USE_ORGS = new ArrayList<>();

    /** Records the useOrg option the list hands to an operation. */
    public static class UseOrgProbe extends AbstractOperationServicePlugIn {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            // Reads the operation option's useOrg variable, with null as the default when it is
            // absent, before the operation's transaction begins.
            USE_ORGS.add(getOption().getVariableValue("useOrg", null));
        }
    }

    /**
     * Returns the enable values of the DETAIL rows whose id is among ids, in the store's row order
     * and not in argument order, and skips ids that have no row.
     */
    private static List<Object> enabled(Object... ids) {
        List<Object> wanted = Arrays.asList(ids);
        return Host.rows(DETAIL).stream().filter(r -> wanted.contains(r.get("id"))).map(r -> r.get("enable")).collect(Collectors.toList());
    }

    @Test
    void newNeedsACategoryOutsideGroupControlAndOpensOthersReadOnly() {
        // Registered before the list opens, so the audit at the end of this test passes through
        // the probe.
        Registry.register(JSON.parseObject("{operations: {bos_assistantdata_detail: {audit: ['" + UseOrgProbe.class.getName() + "']}}}"));
        ListView lv = openList(DETAIL);
        // A cloud node is not a category, so new is refused with a tip.
        node(lv, "cloud_83");
        item(lv, "tblnew", "new");
        assertEquals("tip: 新增辅助资料需选中云节点下的具体类别。如需增加类别，请选择左树的“+”新增。", last(lv.getNotifications()));
        // Category 13 refuses new as well, and no form is opened, as the empty shown-forms check
        // confirms.
        node(lv, "13");
        item(lv, "tblnew", "new");
        assertEquals("tip: 新增失败。该类别属于集团管控的资料，辅助资料只能由集团创建。", last(lv.getNotifications()));
        assertTrue(lv.getShownForms().isEmpty());
        // Under category 11, new opens a bill form in ADDNEW status.
        node(lv, "11");
        item(lv, "tblnew", "new");
        assertEquals(OperationStatus.ADDNEW, shown(lv).getStatus());
        // Modify on row 504 still opens that row, but in VIEW status.
        select(lv, 504L);
        item(lv, "tbledit", "modify");
        assertEquals(504L, ((BillShowParameter) shown(lv)).getPkId());
        assertEquals(OperationStatus.VIEW, shown(lv).getStatus());
        item(lv, "tblaudit", "audit");
        // The list handed the context org 100 to the operation, as a string.
        assertEquals(Arrays.asList("100"), USE_ORGS);
    }

    @Test
    void disableAndDeleteTakeTheDescendants() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        // Disable with no selected row only shows a tip.
        item(lv, "tbldisable", null);
        assertEquals("tip: 请选择要执行的数据。", last(lv.getNotifications()));
        // Row 504 is refused with a tip, and no confirmation is asked.
        select(lv, 504L);
        item(lv, "tbldisable", null);
        assertEquals("tip: 当前组织不是辅助资料的创建组织，禁止操作。", last(lv.getNotifications()));
        // Row 501 has descendants, so disable asks first; after a yes, 501, 502 and 503 are
        // disabled while 504 stays enabled.
        select(lv, 501L);
        item(lv, "tbldisable", null);
        assertEquals("存在下级资料，禁用时会将所有下级资料一起禁用，是否继续？", lv.getConfirmations().get(0).getMessage());
        answerYes(lv);
        assertEquals("success: 禁用成功。", last(lv.getNotifications()));
        assertEquals(Arrays.asList(false, false, false, true), enabled(501L, 502L, 503L, 504L));

        // Delete raises the second confirmation, with callback id confirmDelete; a yes removes 501
        // with its descendants and leaves only 504 in the list.
        select(lv, 501L);
        item(lv, "tbldel", null);
        assertEquals("confirmDelete", lv.getConfirmations().get(1).getCallBackId());
        answerYes(lv);
        assertEquals(Arrays.asList(504L), rows(lv));
    }

    @Test
    void disableOnACloudNodeTakesTheDescendantsOfEachCategoryWhenAnySelectedRowHasChildren() {
        ListView lv = openList(DETAIL);
        node(lv, "cloud_83");
        // The selection spans two categories; because 501 has children, the one confirmation
        // covers both, and 602 is disabled along with 501, 502 and 503.
        select(lv, 602L, 501L);
        item(lv, "tbldisable", null);
        assertEquals("存在下级资料，禁用时会将所有下级资料一起禁用，是否继续？", lv.getConfirmations().get(0).getMessage());
        answerYes(lv);
        assertEquals("success: 禁用成功。", last(lv.getNotifications()));
        assertEquals(Arrays.asList(false, false, false, true, false), enabled(501L, 502L, 503L, 504L, 602L));
    }

    @Test
    void aDetailSavedUnderAParentIsDisabledWithItsHierarchy() {
        // Row 506 is created after seeding, through the save operation, so this shows that a row
        // saved later is still disabled together with its parent 502.
        saveA11Under502();
        assertEquals(Arrays.asList(true, true), enabled(502L, 506L));
        ListView lv = openList(DETAIL);
        node(lv, "11");
        select(lv, 502L);
        item(lv, "tbldisable", null);
        answerYes(lv);
        assertEquals(Arrays.asList(false, false), enabled(502L, 506L));
    }

    @Test
    void transferOfSelectedRowsOpensTheChangePage() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        // Rows 502 and 602 sit in different categories, so the transfer is refused with a tip.
        select(lv, 502L, 602L);
        item(lv, "tborgchange", null);
        assertEquals("tip: 同一个类别下的辅助资料才能管理权转让。", last(lv.getNotifications()));
        // CU share: the whole hierarchy under the selected row's top level goes along
        select(lv, 502L);
        item(lv, "tborgchange", null);
        answerYes(lv);
        // After the yes, the change page receives ids [502] and allIds 501 to 503, meaning the
        // whole hierarchy under 501.
        FormShowParameter change = shown(lv);
        assertEquals("bos_org_change_page", change.getFormId());
        assertEquals("{groupId=11, createOrg=100, ids=[502], allIds=[501, 502, 503], entityId=bos_assistantdata_detail}",
            change.getCustomParams().toString());
        // The close callback id tborgchange lets the list handle the page's answer when it closes.
        assertEquals("tborgchange", change.getCloseCallBack().getActionId());

        // Row 602 under category 12 is refused, and the shown-form count stays at the one page
        // opened above.
        node(lv, "12");
        select(lv, 602L);
        item(lv, "tborgchange", null);
        assertEquals("tip: “私有”型数据不支持管理权转让。", last(lv.getNotifications()));
        assertEquals(1, lv.getShownForms().size());
    }

    @Test
    void lowerLevelQueryListsTheSubordinatesData() {
        ListView lv = openList(DETAIL);
        node(lv, "11");
        // The lowerdataquery operation opens a second list, passing groupId and createOrg and
        // hiding its new button.
        act(() -> Forms.operate(lv, "lowerdataquery", "lowerdataquery", null));
        ListView query = (ListView) shownView(lv);
        assertEquals("{groupId=11, createOrg=100}", query.getFormShowParameter().getCustomParams().toString());
        assertEquals(Boolean.FALSE, query.getVisible().get("btnnew"));
        // For category 11 only row 505 is listed and for 12 nothing is; the create-org filter
        // offers orgs 100 and 200.
        assertEquals(Arrays.asList(505L), rows(query));
        node(query, "11");
        assertEquals(Arrays.asList(505L), rows(query));
        node(query, "12");
        assertEquals(Arrays.asList(), rows(query));
        List<Object> orgs = new ArrayList<>();
        for (Map<String, Object> org : Forms.filterLookup(query, "createorg.name")) {
            orgs.add(org.get("id"));
        }
        assertEquals(Arrays.asList(100L, 200L), orgs);

        // Without createOrg in the page cache, the operation returns null, shows a tip and opens
        // no form.
        lv.getPageCache().remove("createOrg");
        int shownBefore = lv.getShownForms().size();
        act(() -> assertNull(Forms.operate(lv, "lowerdataquery", "lowerdataquery", null)));
        assertEquals("tip: 请先选择有效的业务组织。", last(lv.getNotifications()));
        assertEquals(shownBefore, lv.getShownForms().size());
    }
}
