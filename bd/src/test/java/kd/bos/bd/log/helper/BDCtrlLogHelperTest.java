/*
 * Tests BDCtrlLogHelper against an in-memory host seeded with the customer entity bd_logcust, two
 * users, three orgs and one org-structure row. Each test calls save methods and reads the rows
 * written to bd_log. It checks the operation source and source id, the generated number, the
 * per-org and cause entries, and the type, org, operator and instruction stored for each kind of
 * control operation. The thread-local source is removed before every test so no source carries
 * over.
 */
package kd.bos.bd.log.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.host.Host;
import kd.host.Meta;

class BDCtrlLogHelperTest {

    @BeforeEach
    void seed() {
        // Reset first, so metadata, context and rows of an earlier test are gone before this test
        // registers and seeds its own.
        Host.reset();
        Meta.register(JSON.parseObject("{\"bd_logcust\": {\"table\": \"t_bd_logcust\", \"kind\": \"basedata\", \"masterid\": \"masterid\", \"caption\": \"客户\","
                + " \"fields\": {\"number\": \"text\", \"name\": \"text\", \"createorg\": \"ref bos_org\", \"masterid\": \"long\", \"ctrlstrategy\": \"text\"}}}"));
        // Current user and org are both 1, which the expected operator and operate-org columns
        // below rely on.
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 1}"));
        // Org 11 sits under org 1 in view 16 with modifier 2; the expected operator 2 of the
        // set-control-unit log matches that modifier.
        Host.seed(JSON.parseObject("{\"bos_user\": [{\"id\": 1, \"number\": \"U001\", \"name\": \"张三\"}, {\"id\": 2, \"number\": \"U002\", \"name\": \"李四\"}],"
                + " \"bos_org\": [{\"id\": 1, \"number\": \"O1\", \"name\": \"总部\"}, {\"id\": 11, \"number\": \"O11\", \"name\": \"华南\"}, {\"id\": 12, \"number\": \"O12\", \"name\": \"华北\"}],"
                + " \"bos_org_viewschema\": [{\"id\": 16, \"number\": \"16\"}],"
                + " \"bos_org_structure\": [{\"id\": 2, \"org\": 11, \"view\": 16, \"parent\": 1, \"modifier\": 2}],"
                + " \"bd_logcust\": [{\"id\": 9001, \"number\": \"C001\", \"name\": \"客户一\", \"createorg\": 1, \"masterid\": 9001, \"ctrlstrategy\": \"1\"}]}"));
        // THREAD_LOCAL holds the operation source map for the current thread.
        BDCtrlLogHelper.THREAD_LOCAL.remove();
    }

    @Test
    void assignLogCarriesTheThreadsSourceAndTheFailuresPerOrg() {
        Map<String, Object> source = new HashMap<>();
        source.put("source", BDCtrlOperateSource.AUTO_ASSIGN.getValue());
        source.put("operateSourceId", 1001L);
        BDCtrlLogHelper.THREAD_LOCAL.set(source);

        // The failure map 9001 -> {12 -> "x"} marks org 12 as failed for data 9001. Org 11 has no
        // entry and is expected as a success.
        BDCtrlLogHelper.saveAssignLog("bd_logcust", 1L, Collections.singletonList(9001L), Arrays.asList(11L, 12L),
                Collections.singletonMap(9001L, Collections.singletonMap(12L, "x")), null);

        Map<String, Object> log = Host.rows("bd_log").get(0);
        // Source and source id come from the thread map, and the log gets the first generated
        // number.
        assertEquals(Arrays.asList("3", 1001L, "BD_LOG-000001"), Arrays.asList(log.get("operatesource"), log.get("operatesourceid"), log.get("number")));
        // Each entry reads 'org issuccess detail': org 11 succeeded with no detail, and org 12
        // failed with the detail '1条失败' (one failed item).
        assertEquals("[11 1 null, 12 0 1条失败]", orgs(log).toString());
        // The cause entry is written for the failed org 12.
        assertEquals(12L, ((List<Map<String, Object>>) log.get("causeentry")).get(0).get("causeorg"));
    }

    @Test
    void assignWithoutSourceIsLoggedAsOther() {
        // Between them the two calls leave exactly one row, and its source is OTHER.
        BDCtrlLogHelper.saveAssignLogNoSource("bd_logcust", 1L, Collections.singletonList(9001L), Collections.singletonList(11L), null, null);
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.EXCEL_IMPORT);
        BDCtrlLogHelper.saveAssignLogNoSource("bd_logcust", 1L, Collections.singletonList(9001L), Collections.singletonList(11L), null, null);

        List<Map<String, Object>> logs = Host.rows("bd_log");
        assertEquals(1, logs.size());
        assertEquals(BDCtrlOperateSource.OTHER.getValue(), logs.get(0).get("operatesource"));
    }

    @Test
    void eachKindIsStoredWithItsTypeAndInstruction() {
        List<Long> data = Collections.singletonList(9001L);
        // One result succeeds for org 11; the other fails for org 12 with the reason '已被引用'
        // (already referenced).
        BDCtrlLogHelper.saveCancelAssignLog("bd_logcust", data, Arrays.asList(11L, 12L), Arrays.asList(
                new CancelAssignResult(true, 9001L, Collections.singletonList(11L), null),
                new CancelAssignResult(false, 9001L, Collections.singletonList(12L), "已被引用")), "取消");
        BDCtrlLogHelper.saveChangeCtrlStrategyLog("bd_logcust", 1L, data, null, new BaseDataResponse(true, null));
        BDCtrlLogHelper.saveChangeManageRightLog("bd_logcust", data, 1L, 11L);
        BDCtrlLogHelper.saveIndividualizeLog("bd_logcust", data, 11L, Collections.singletonMap(9001L, "编码重复"));
        BDCtrlLogHelper.saveSetCtrlUnitLog(16L, Collections.singletonList(11L));
        BDCtrlLogHelper.saveCancelCtrlUnitLog(16L, Collections.singletonList(12L));

        List<String> stored = new ArrayList<>();
        for (Map<String, Object> log : Host.rows("bd_log")) {
            // Condenses each row to 'type operateorg operator instruction' in stored order.
            stored.add(log.get("optypenumber") + " " + log.get("operateorg") + " " + log.get("operator") + " " + log.get("instruction"));
        }
        // Rows follow call order. The individualize log is written under org 11 with no
        // instruction. The manage-right change names the create org going from org 1's name to org
        // 11's name.
        assertEquals(Arrays.asList("unassign 1 1 取消", "bdctrlchange 1 1 从“”变更为“逐级分配”", "orgpermchange 1 1 创建组织从“总部”变更为“华南”",
                "individuation 11 1 null", "setctrlunit 1 2 16", "cancelctrlunit 1 0 16"), stored);
    }

    @Test
    void emptyInputsPublishNothing() {
        // With a source set, every call below still writes nothing: empty data, a null assign org,
        // a cancel whose only result failed, a blank entity id, a null org, and empty data for
        // individualize.
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.AUTO_ASSIGN);
        BDCtrlLogHelper.saveAssignLog("bd_logcust", 1L, Collections.emptyList(), Collections.singletonList(11L), null, null);
        BDCtrlLogHelper.saveAssignLog("bd_logcust", null, Collections.singletonList(9001L), Collections.singletonList(11L), null, null);
        BDCtrlLogHelper.saveCancelAssignLog("bd_logcust", Collections.singletonList(9001L), Collections.singletonList(12L),
                Collections.singletonList(new CancelAssignResult(false, 9001L, Collections.singletonList(12L), "已被引用")), null);
        BDCtrlLogHelper.saveAssignLog(" ", 1L, Collections.singletonList(9001L), Collections.singletonList(11L), null, null);
        BDCtrlLogHelper.saveIndividualizeLog("bd_logcust", Collections.singletonList(9001L), null, Collections.emptyMap());
        BDCtrlLogHelper.saveIndividualizeLog("bd_logcust", Collections.emptyList(), 11L, Collections.emptyMap());

        assertEquals(0, Host.rows("bd_log").size());
    }

    /**
     * Flattens a log's org entries into 'org issuccess detail' strings.
     */
    private static List<String> orgs(Map<String, Object> log) {
        List<String> orgs = new ArrayList<>();
        for (Map<String, Object> org : (List<Map<String, Object>>) log.get("orgentry")) {
            orgs.add(org.get("org") + " " + org.get("issuccess") + " " + org.get("detail"));
        }
        return orgs;
    }
}
