/*
 * Saves assistant-data details through the save operation over the shared seed and checks each
 * row's messages in "pk:message" form. It covers duplicate codes within the batch and against
 * stored rows, private data compared only within its create org, and the bill parameter that lifts
 * the name check. It also covers the delimiter and control-view checks and how the parent
 * reference is rebound or refused.
 */
package kd.bd.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Host;

class AssistantDetailSaveTest extends OperationTestBase {

    private static final String ENTITY = "bos_assistantdata_detail";

    /**
     * Builds one row with group 10 and the strategy as text, e.g. row(21,"A05","甲",100000,"5").
     * Values are pasted in unescaped, so they must not contain quotes.
     */
    private static String row(long id, String number, String name, long org, String strategy) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"group\":10,\"createorg\":" + org
            + ",\"ctrlstrategy\":\"" + strategy + "\"}";
    }

    @Test
    void numbersRepeatedInTheBatchOrTheStoreAreRefused() {
        // A01 appears once in the batch yet row 23 is refused, so the code is also compared with
        // stored rows.
        OperationResult result = run("save", ENTITY, "[" + row(21, "A05", "甲", 100000, "5") + "," + row(22, "A05", "乙", 100000, "5") + ","
            + row(23, "A01", "丙", 100000, "5") + "]");
        // The batch is kept in a hash set, so either of the two A05 rows may be the one reported.
        assertEquals(2, messages(result).size());
        assertTrue(messages(result).contains("23:A01：组织”总部“存在相同编码的数据。"));
        assertTrue(messages(result).stream().anyMatch(m -> m.matches("2[12]:A05：组织”总部“存在相同编码的数据。")));
    }

    @Test
    void privateDataRepeatsOnlyWithinItsCreateOrg() {
        OperationResult result = run("save", ENTITY, "[" + row(21, "P01", "私有", 100000, "7") + "," + row(22, "P01", "私有二", 200, "7") + "]");
        // Same code under strategy "7" in two create orgs: only row 22 is reported, and its
        // message names org 200.
        assertEquals(Collections.singletonList("22:P01：组织”华南公司“存在相同编码的数据。"), messages(result));
    }

    @Test
    void theBillParameterLiftsTheNameCheck() {
        // Without the parameter this single row gets exactly one error. Seeding
        // assistantnamevalidator=true for the entity lets the same row save.
        assertEquals(1, run("save", ENTITY, "[" + row(21, "A06", "大", 100000, "5") + "]").getAllErrorInfo().size());
        seed("{\"host_billparameter\":[{\"formid\":\"" + ENTITY + "\",\"key\":\"assistantnamevalidator\",\"value\":\"true\"}]}");
        assertTrue(run("save", ENTITY, "[" + row(21, "A06", "大", 100000, "5") + "]").isSuccess());
    }

    @Test
    void codeWithTheDelimiterOrCreateOrgOutsideTheViewIsRefused() {
        OperationResult result = run("save", ENTITY, "[" + row(21, "A.07", "甲", 100000, "5") + "," + row(22, "A08", "乙", 300, "5") + "]");
        // Messages come back in row order: the delimiter error for row 21, the control-view error
        // for row 22 with org 300.
        assertEquals(java.util.Arrays.asList("21:编码不能包含“.”。", "22:创建组织不在控制视图内，保存失败。"), messages(result));
    }

    @Test
    void theParentIsReboundToTheStoredCopyOrRefused() {
        DynamicObject child = Host.object(ENTITY, JSON.parseObject(row(21, "A09", "甲", 100000, "5")));
        // The parent is given by number and create org only, with no id.
        child.set("parent", Host.object(ENTITY, JSON.parseObject("{\"number\":\"A01\",\"createorg\":100000}")));
        assertTrue(OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {child}, OperateOption.create()).isSuccess());
        // After the save the parent reference carries primary key 1, so the save replaced it with
        // the stored row.
        assertEquals(1L, child.getDynamicObject("parent").getPkValue());

        String privateChild = "[{\"id\":22,\"number\":\"A10\",\"name\":\"乙\",\"group\":10,\"createorg\":100000,\"ctrlstrategy\":\"7\",\"parent\":4}]";
        // A private parent (id 4) is refused, and the message names org 100000 and the parent's
        // number.
        assertEquals(Collections.singletonList("22:保存失败，组织100000没有上级资料P01的使用权，或者数据不存在。"), messages(run("save", ENTITY, privateChild)));

        String noCreateOrg = "[{\"id\":23,\"number\":\"A11\",\"name\":\"丙\",\"group\":10,\"ctrlstrategy\":\"5\",\"parent\":1}]";
        assertEquals(Collections.singletonList("23:保存失败，创建组织不能为空。"), messages(run("save", ENTITY, noCreateOrg)));
    }
}
