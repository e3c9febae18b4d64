/*
 * Tests assignment through AssignService and through BaseDataServiceHelper.assign on the
 * AssignTestBase fixture. It checks what each org sees afterwards, the log written, the parents
 * brought along for tree data, per-data failure messages and permission errors.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.host.Host;

/** Assigning base data through AssignService (and the platform helper that hands on to it). */
class AssignServiceTest extends AssignTestBase {

    @Test
    void newModelAddsIndexesAndLogsWithTheThreadSource() {
        // EXCEL_IMPORT set on the thread is expected back as source '2' on the assign log.
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.EXCEL_IMPORT);
        BaseDataResponse response = new AssignService("bd_ax").assign(100L, "basedata", ids(501L), ids(200L, 400L), false);
        assertTrue(response.isSuccess());
        // Org 300 was not a target; it sits under 200 and is not a control unit, and the test
        // expects it to see A.
        assertEquals(Arrays.asList("A"), sees("bd_ax", 300L));
        assertEquals(Arrays.asList("A"), sees("bd_ax", 400L));
        List<Map<String, Object>> logs = Host.rows("bd_log");
        assertEquals("2", logs.get(0).get("operatesource"));
        assertEquals("assign", logs.get(0).get("optypenumber"));
    }

    @Test
    void oldModelWritesUseRowsOnceThroughTheHelper() {
        BaseDataServiceHelper.assign("bd_ao", 100L, "basedata", ids(601L), ids(200L));
        // Assigning the same data twice through the helper must still leave org 300 with one
        // visible O1.
        BaseDataServiceHelper.assign("bd_ao", 100L, "basedata", ids(601L), ids(200L));
        assertEquals(Collections.singletonList("O1"), sees("bd_ao", 300L));
        assertEquals(Collections.emptyList(), sees("bd_ao", 400L));
    }

    @Test
    void treeBringsParentsAndIndividualizesUnderTheOrgsOwnCopy() {
        // Assigning leaf 3 to 200 and 400 is expected to bring parents 01 and 02 along. Org 400
        // already owns copy 22 of node 2, so the leaf's new copy is created by 400 and hangs under
        // 22.
        new AssignService("bd_at").assign(100L, "basedata", ids(3L), ids(200L, 400L), false);
        assertEquals(Arrays.asList("01", "02", "03"), sees("bd_at", 200L));
        List<Map<String, Object>> copies = Host.rows("bd_at");
        Map<String, Object> leafCopy = copies.get(copies.size() - 1);
        assertEquals(400L, leafCopy.get("createorg"));
        assertEquals(22L, leafCopy.get("parent"));
        assertEquals(Arrays.asList("01", "02", "03"), sees("bd_at", 400L));
        // Org 400 must see its own copies, not the original nodes 2 and 3.
        assertFalse(new BaseDataCommonService().queryBaseData("bd_at", 400L, null, "id")
            .stream().anyMatch(r -> r.getLong("id") == 2L || r.getLong("id") == 3L));
    }

    @Test
    void treeDataOfTheAssignStrategyStaysBelowTheAssignOrg() {
        // Node 3 gets strategy '1'. Assigning from 200 to 400, which is not below 200, then fails
        // for that data and org, and 400 keeps only its own 02.
        seed("{\"bd_at\": [{\"id\": 3, \"ctrlstrategy\": \"1\"}]}");
        BaseDataResponse response = new AssignService("bd_at").assign(200L, "basedata", ids(3L), ids(400L), false);
        assertEquals("{3={400=03：使用组织不是分配组织的下级，不允许分配。}}", String.valueOf(response.getResult()));
        assertEquals(Collections.singletonList("02"), sees("bd_at", 400L));
    }

    @Test
    void validatingFirstAssignsOnlyWhatPasses() {
        seed("{\"bd_ax\": [{\"id\": 503, \"masterid\": 0}]}");
        // 503 is given masterid 0 and fails validation. With validation first, only 503 appears in
        // the result and only 501 (A) is assigned.
        BaseDataResponse response = new AssignService("bd_ax").assign(100L, "basedata", ids(501L, 503L), ids(400L), true);
        assertEquals(Collections.singleton(503L), response.getResult().keySet());
        assertEquals(Collections.singletonList("A"), sees("bd_ax", 400L));
        response = new AssignService("bd_ao").assign(400L, "basedata", ids(601L), ids(200L), true);
        // Assigning old-model data from org 400 fails as a whole with the missing
        // function-permission message.
        assertEquals("您没有“旧模型资料”的“分配”操作的功能权限。", response.getErrorMsg());
    }
}
