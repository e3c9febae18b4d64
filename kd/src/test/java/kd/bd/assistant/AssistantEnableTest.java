/*
 * Runs the enable operation by id on seeded assistant-data details. It checks function permission
 * on the create org, the useOrg option, data rules, and that each parent is enabled first. A
 * refusal of a parent carries over to its children in the same batch. RefuseA01 is registered as
 * an extra validator for one test.
 */
package kd.bd.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Host;
import kd.host.Registry;

class AssistantEnableTest extends OperationTestBase {

    private static final String ENTITY = "bos_assistantdata_detail";

    @Test
    void enablesAWholeBranchWithPermission() {
        // Ids 1, 2 and 3 form one branch, each a parent of the next. After enabling, the deepest
        // row reads back as enabled from the store.
        assertTrue(runIds("enable", ENTITY, new Object[] {1L, 2L, 3L}).isSuccess());
        assertTrue(BusinessDataServiceHelper.loadSingle(3L, ENTITY).getBoolean("enable"));
    }

    @Test
    void aChildOfADetailTheProgramCreatedCanBeEnabled() {
        run("save", ENTITY, "[{\"id\":21,\"number\":\"N01\",\"name\":\"新\",\"group\":10,\"createorg\":100000,\"ctrlstrategy\":\"5\"}]");
        run("save", ENTITY, "[{\"id\":22,\"number\":\"N0101\",\"name\":\"新下级\",\"group\":10,\"createorg\":100000,\"ctrlstrategy\":\"5\",\"parent\":21}]");
        // Row 21 is saved but never enabled, yet enabling only its child 22 gives no messages.
        assertEquals(Collections.emptyList(), messages(runIds("enable", ENTITY, new Object[] {22L})));
    }

    @Test
    void useOrgThatDidNotCreateTheDataCannotEnableIt() {
        // The useOrg option names org 200, which did not create row 1.
        OperationResult result = runIds("enable", ENTITY, new Object[] {1L}, "useOrg", "200");
        assertEquals(Collections.singletonList("1:组织“华南公司”不是辅助资料的创建组织，不能启用。"), messages(result));
    }

    @Test
    void withoutCreateOrgPermissionItIsRefused() {
        // Replaces the context set before each test, so the operation runs as user 2.
        Host.context(JSON.parseObject("{\"userId\": 2}"));
        OperationResult result = runIds("enable", ENTITY, new Object[] {1L});
        assertEquals(Collections.singletonList("1:用户没有创建组织”总部“的”启用“权限。"), messages(result));
    }

    @Test
    void aDataRuleFailureCascadesToTheChildrenInTheBatch() {
        // A data rule denying user 1 on row 1 fails row 1. Rows 2 and 3 then each report their
        // parent as not enabled rather than passing.
        seed("{\"host_datarule\":[{\"user\":1,\"entity\":\"" + ENTITY + "\",\"dataid\":1,\"allow\":false}]}");
        OperationResult result = runIds("enable", ENTITY, new Object[] {1L, 2L, 3L});
        assertEquals(Arrays.asList("1:无辅助资料”启用“的数据规则权限，请联系管理员。", "2:上级资料”A01“未启用，请先启用。",
            "3:上级资料”A0101“未启用，请先启用。"), messages(result));
    }

    @Test
    void aDisabledParentOutsideTheBatchBlocksTheChild() {
        // Row 2's parent is not in the batch and is stored disabled.
        OperationResult result = runIds("enable", ENTITY, new Object[] {2L});
        assertEquals(Collections.singletonList("2:上级资料”A01“未启用，请先启用。"), messages(result));
    }

    /** An earlier check of the host's that refuses A01 when the operation asks for it. */
    public static class RefuseA01 extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                // Adds an error only when the option carries refuseA01 and the row's number is
                // A01; any other row or operation passes untouched.
                if (getOption().containsVariable("refuseA01") && "A01".equals(e.getDataEntity().getString("number"))) {
                    addErrorMessage(e, "A01 refused");
                }
            }
        }
    }

    @Test
    void aParentRefusedByAnEarlierCheckCascadesToItsChildrenInTheBatch() {
        // Attaches RefuseA01 to this entity's enable operation. The unquoted keys are parsed by
        // fastjson's lenient reader.
        Registry.register(JSON.parseObject("{operations: {" + ENTITY + ": {enable: ['" + RefuseA01.class.getName() + "']}}}"));
        OperationResult result = runIds("enable", ENTITY, new Object[] {1L, 2L}, "refuseA01", "true");
        assertEquals(Arrays.asList("1:A01 refused", "2:上级资料”A01“未启用，请先启用。"), messages(result));
    }
}
