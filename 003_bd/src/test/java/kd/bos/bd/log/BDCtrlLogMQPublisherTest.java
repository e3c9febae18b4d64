package kd.bos.bd.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.enums.BDCtrlOperateType;
import kd.bos.bd.log.mq.BDCtrlLogMQPublisher;
import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.bd.log.pojo.BDCtrlLogDataEntry;
import kd.bos.bd.log.pojo.BDCtrlLogFailCause;
import kd.bos.bd.log.pojo.BDCtrlLogOrgEntry;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.host.Host;

class BDCtrlLogMQPublisherTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 7, \"orgId\": 1}"));
    }

    @Test
    void publishedLogIsStoredAsBdLogWithItsEntries() {
        BDCtrlLogFailCause cause = new BDCtrlLogFailCause("C001", "客户1", 12L, "O12", "组织12", "x");
        BDCtrlLogOrgEntry ok = new BDCtrlLogOrgEntry(11L, "O11", "组织11", "1", null, null);
        BDCtrlLogOrgEntry failed = new BDCtrlLogOrgEntry(12L, "O12", "组织12", "0", "1条失败", Collections.singletonList(cause));
        BDCtrlLogDataEntry data = new BDCtrlLogDataEntry("C001", "客户1", 1L, "O1", "组织1", 0L, null, null, "1", "0", null);
        String number = CodeRuleServiceHelper.getNumber("bd_log", BusinessDataServiceHelper.newDynamicObject("bd_log"), "1");
        BDCtrlLog log = new BDCtrlLog(number, BDCtrlOperateType.ASSIGN.getId(), BDCtrlOperateType.ASSIGN.getNumber(),
                BDCtrlOperateSource.AUTO_ASSIGN.getValue(), 1001L, BDCtrlOperateType.ASSIGN.getDescription(), "bd_customer", "客户",
                1L, "O1", "组织1", new Date(), 7L, "张三", "U7", null, new Date(), false,
                Collections.singletonList(data), Arrays.asList(ok, failed), "10.0.0.1", "web");

        BDCtrlLogMQPublisher.publish("bd_customer", Collections.singletonList(log));

        List<Map<String, Object>> rows = Host.rows("bd_log");
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals("BD_LOG-000001", row.get("number"));
        assertEquals("assign", row.get("optypenumber"));
        assertEquals("3", row.get("operatesource"));
        assertEquals(1001L, row.get("operatesourceid"));
        assertEquals(7L, row.get("operator"));
        assertEquals("C001", ((List<Map<String, Object>>) row.get("dataentry")).get(0).get("datanumber"));
        List<Map<String, Object>> orgs = (List<Map<String, Object>>) row.get("orgentry");
        assertEquals(Arrays.asList(11L, 12L), Arrays.asList(orgs.get(0).get("org"), orgs.get(1).get("org")));
        assertEquals("1条失败", orgs.get(1).get("detail"));
        Map<String, Object> storedCause = ((List<Map<String, Object>>) row.get("causeentry")).get(0);
        assertEquals(12L, storedCause.get("causeorg"));
        assertEquals("x", storedCause.get("cause"));
    }

    @Test
    void unknownOrMissingStrategyStillHasADescription() {
        assertEquals("", CtrlStrategyEnum.getEnum(null).getDescription());
        assertEquals("自由分配", CtrlStrategyEnum.getEnum("2").getDescription());
    }
}
