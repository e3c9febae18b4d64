/*
 * Tests the transfer of management on bos_org_change_page for assistant-data details and
 * categories. Each test opens the page with the custom parameters that detailPage or groupPage
 * build, picks targetorg and clicks save. Where a confirmation appears, the test answers it.
 * Outcomes are read from stored create orgs, notifications, confirmations, return data and closed
 * state. The seeded org tree 100000 > 100 > {110 > 111, 120 > 121} decides whether a target counts
 * as superior, subordinate or same level.
 */
package kd.bos.designer.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.designer.DesignerFormTestBase;
import kd.bos.mvc.base.BaseView;
import kd.host.Forms;

/** Transfer of management on bos_org_change_page, opened with the parameters the tree list and the category form set. */
class OrgPermChangeTest extends DesignerFormTestBase {
    /**
     * Entity of the categories; details use DETAIL from the base class.
     */
    private static final String GROUP = "bos_assistantdatagroup";

    /** As the tree list opens it for selected details (allIds only for a CU-share category). */
    private static BaseView detailPage(BaseView list, String groupId, long createOrg, String ids, String allIds) {
        // ids and allIds are JSON arrays spliced into the string, for example "[501]" and "[501,
        // 502]". A null allIds leaves the key out.
        return open("bos_org_change_page", list, null, "{\"groupId\": \"" + groupId + "\", \"createOrg\": " + createOrg + ", \"ids\": " + ids
            + (allIds == null ? "" : ", \"allIds\": " + allIds) + ", \"entityId\": \"bos_assistantdata_detail\"}");
    }

    /** As the category form opens it for its category. */
    private static BaseView groupPage(BaseView groupForm, long groupId, long createOrg) {
        // The category's own id is both groupId and the only entry of ids, and fromAssistantGroup
        // is sent as the string true.
        return open("bos_org_change_page", groupForm, null, "{\"groupId\": \"" + groupId + "\", \"createOrg\": " + createOrg + ", \"ids\": [" + groupId
            + "], \"entityId\": \"bos_assistantdatagroup\", \"fromAssistantGroup\": \"true\"}");
    }

    private static String confirmation(BaseView view) {
        // Reads the latest confirmation, which is the one raised by the test's last save.
        return view.getConfirmations().get(view.getConfirmations().size() - 1).getMessage();
    }

    @Test
    void cuShareDetailsMoveWithTheirWholeHierarchyAfterTheConfirmation() {
        BaseView list = openList("500");
        BaseView page = detailPage(list, "500", 100, "[501]", "[501, 502]");
        // From create org 100 the lookup lists its subordinates 110, 111, 120 and 121 in this
        // order, and neither 100 nor 100000.
        List<Object> choices = Forms.lookup(page, "targetorg").stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList());
        assertEquals(Arrays.asList(110L, 111L, 120L, 121L), choices);

        set(page, "targetorg", 110L);
        click(page, "save");
        assertTrue(confirmation(page).startsWith("转让目标组织“华东”是原创建组织“总部”的下级"), confirmation(page));
        // Yes completes the transfer: 501 and 502, both in allIds, move to 110, while 503 keeps
        // 100.
        answer(page, "Yes");

        assertEquals(110L, createOrg(DETAIL, 501));
        assertEquals(110L, createOrg(DETAIL, 502));
        assertEquals(100L, createOrg(DETAIL, 503));
        assertTrue(list.getNotifications().contains("success: 操作成功。"));
        assertTrue(page.isClosed());
    }

    @Test
    void categoryWithoutCreateOrgOffersNoTarget() {
        // Category 950 is seeded without a create org, and the page then offers no target org.
        kd.host.Host.seed(com.alibaba.fastjson.JSON.parseObject(
            "{\"bos_assistantdatagroup\": [{\"id\": 950, \"number\": \"NOORG\", \"name\": \"无组织\", \"ctrlstrategy\": \"6\", \"ctrlview\": 16}]}"));
        BaseView page = detailPage(openList(null), "950", 100, "[501]", null);
        assertTrue(Forms.lookup(page, "targetorg").isEmpty());
    }

    @Test
    void detailTransferNeedsTargetRowsAndCategory() {
        BaseView list = openList(null);
        BaseView page = detailPage(list, "500", 100, "[501]", null);
        // Each of the three saves lacks one input: no target org, an empty ids list, and a blank
        // groupId. Each gives its own tip, and 501 stays at 100.
        click(page, "save");
        BaseView noRows = detailPage(list, "500", 100, "[]", null);
        set(noRows, "targetorg", 110L);
        click(noRows, "save");
        BaseView noGroup = detailPage(list, "", 100, "[501]", null);
        set(noGroup, "targetorg", 110L);
        click(noGroup, "save");

        assertEquals(Collections.singletonList("tip: 目标创建组织不能为空。"), page.getNotifications());
        assertEquals(Collections.singletonList("tip: 至少选择一条记录。"), noRows.getNotifications());
        assertEquals(Collections.singletonList("tip: 请选择一个分类。"), noGroup.getNotifications());
        assertEquals(100L, createOrg(DETAIL, 501));
    }

    @Test
    void confirmationNamesASuperiorOrSameLevelTarget() {
        BaseView list = openList(null);
        // Seen from create org 110, org 100 is its superior and 120 is a same-level org under 100.
        BaseView up = detailPage(list, "500", 110, "[501]", "[501]");
        set(up, "targetorg", 100L);
        click(up, "save");
        BaseView peer = detailPage(list, "500", 110, "[501]", "[501]");
        set(peer, "targetorg", 120L);
        click(peer, "save");
        // No leaves 501 at 100 and keeps the page open.
        answer(peer, "No");

        assertTrue(confirmation(up).startsWith("转让目标组织“总部”是原创建组织“华东”的上级"), confirmation(up));
        assertTrue(confirmation(peer).startsWith("转让目标组织“华南”是原创建组织“华东”的平级"), confirmation(peer));
        assertEquals(100L, createOrg(DETAIL, 501));
        assertTrue(!peer.isClosed());
    }

    @Test
    void otherStrategiesMoveTheSelectedRowsWithoutConfirmation() {
        // Category 800 is opened without allIds, so only the selected 801 moves to 120, with no
        // confirmation; 802 stays at 100.
        BaseView list = openList("800");
        BaseView page = detailPage(list, "800", 100, "[801]", null);
        set(page, "targetorg", 120L);
        click(page, "save");

        assertTrue(page.getConfirmations().isEmpty());
        assertEquals(120L, createOrg(DETAIL, 801));
        assertEquals(100L, createOrg(DETAIL, 802));
        assertTrue(list.getNotifications().contains("success: 操作成功。"));
    }

    @Test
    void categoryTransferIsRefusedWhileAnotherSubordinateKeepsDetails() {
        BaseView groupForm = open(GROUP, openList(null), 600L, null);
        // Moving category 600 from 110 to 120 fails with a tip, and both the category's create org
        // and its form stay as they were.
        BaseView page = groupPage(groupForm, 600, 110);
        set(page, "targetorg", 120L);
        click(page, "save");

        assertTrue(page.getNotifications().get(0).startsWith("tip: 管理权转让失败。"), page.getNotifications().toString());
        assertEquals(110L, createOrg(GROUP, 600));
        assertTrue(!groupForm.isClosed());
    }

    @Test
    void categoryMovesAloneToASuperiorAndReturnsTheTarget() {
        BaseView list = openList(null);
        BaseView groupForm = open(GROUP, list, 600L, null);
        BaseView page = groupPage(groupForm, 600, 110);
        set(page, "targetorg", 100L);
        // Toward superior 100 only the category moves, and detail 601 keeps 111. The page returns
        // the target under targetOrg and closes the category form too.
        click(page, "save");

        assertEquals(100L, createOrg(GROUP, 600));
        assertEquals(111L, createOrg(DETAIL, 601));
        assertEquals(Collections.singletonMap("targetOrg", 100L), (Map<?, ?>) page.getReturnData());
        assertTrue(groupForm.isClosed() && page.isClosed());
        assertTrue(list.getNotifications().contains("success: 操作成功。"));
    }

    @Test
    void categoryAndItsDetailsMoveToATargetAtTheSameLevel() {
        BaseView groupForm = open(GROUP, openList(null), 700L, null);
        BaseView page = groupPage(groupForm, 700, 110);
        set(page, "targetorg", 120L);
        // Toward same-level 120, the category's detail 701 moves along with it.
        click(page, "save");

        assertEquals(120L, createOrg(GROUP, 700));
        assertEquals(120L, createOrg(DETAIL, 701));
    }
}
