/*
 * Calls the save operation on bd_ctrl directly through BdCtrlTestBase.save, with rows given as
 * JSON and option variables as name-value pairs, then checks the result messages and stored rows.
 * The option variables isPersonalizeData and useOrgID choose between a page save and a
 * personalized save. A personalized save writes a copy for the use org and puts the copy's id in
 * the option variable dataId. The cases cover a new master, the control-unit and number checks,
 * syncing a renamed master to its copy, locked fields, and refusals for another org's data, for
 * data already personalized and for strategies that do not allow personalizing.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Host;
import kd.host.Store;

/** BaseDataSavePlugin on bd_ctrl's save (master id named masterid, filled by the host): master 1 (1001, free assign "2") with its copy 2 (2002); default rules lock number and name. */
class BaseDataSavePluginTest extends BdCtrlTestBase {

    @Test
    void newDataIsItsOwnMasterAndKeepsItsSourceOrg() {
        // For a new row, id equals masterid, srccreateorg and org take create org 1001, and
        // ctrlstrategy is stored as 1.
        OperationResult result = save("bd_ctrl", "[{\"number\": \"B01\", \"name\": \"铜\", \"createorg\": 1001, \"useorg\": 1001}]");

        assertTrue(result.isSuccess(), result.toString());
        Map<String, Object> row = row("bd_ctrl", (Long) result.getSuccessPkIds().get(0));
        assertEquals(row.get("id"), row.get("masterid"));
        assertEquals(1001L, row.get("srccreateorg"));
        assertEquals(1001L, row.get("org"));
        assertEquals("1", row.get("ctrlstrategy"));
    }

    @Test
    void createOrgMustBeAControlUnit() {
        // Org 3003 is not a control unit in the seeded view, so the save fails with exactly one
        // message.
        OperationResult result = save("bd_ctrl", "[{\"number\": \"C01\", \"createorg\": 3003, \"useorg\": 3003}]");

        assertEquals(Collections.singletonList("新增数据失败，创建组织不是组织视图上的管控单元。"), messages(result));
    }

    @Test
    void numberTakenInTheUseOrgIsRefused() {
        // Number A01 is already taken in use org 2002, so the save is refused with one message.
        OperationResult result = save("bd_ctrl", "[{\"number\": \"A01\", \"createorg\": 2002, \"useorg\": 2002}]");

        assertEquals(Collections.singletonList("组织“华东”下存在相同编码“A01”的数据，不允许保存。"), messages(result));
    }

    @Test
    void renamedMasterIsSyncedToItsCopies() {
        // A page save of master 1 by its own org 1001, with isPersonalizeData 0; the new name
        // reaches copy 2.
        OperationResult result = save("bd_ctrl", "[{\"id\": 1, \"name\": \"钢材\", \"useorg\": 1001}]", "isPersonalizeData", "0", "useOrgID", "1001");

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("钢材", row("bd_ctrl", 2).get("name"));
    }

    @Test
    void pageSaveOfAnotherOrgsDataIsRefused() {
        // Copy 2 belongs to 2002, so a page save by 1001 is refused and the stored name stays.
        OperationResult result = save("bd_ctrl", "[{\"id\": 2, \"name\": \"华东钢\", \"useorg\": 2002}]", "isPersonalizeData", "0", "useOrgID", "1001");

        assertEquals(Collections.singletonList("不能修改非本组织创建的数据。"), messages(result));
        assertEquals("钢", row("bd_ctrl", 2).get("name"));
    }

    @Test
    void lockedFieldMayChangeOnTheMasterButNotOnACopy() {
        // Number is a locked field, yet master 1 may change it; copy 2 may not.
        assertTrue(save("bd_ctrl", "[{\"id\": 1, \"number\": \"A02\", \"useorg\": 1001}]").isSuccess());

        OperationResult copy = save("bd_ctrl", "[{\"id\": 2, \"number\": \"A03\", \"useorg\": 2002}]");

        assertEquals(Collections.singletonList("[number]不允许修改"), messages(copy));
    }

    @Test
    void personalizedSaveCreatesTheOrgsCopyAndLogsIt() {
        // The option is built here and not in save, so the test can read dataId back from the same
        // option after the operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isPersonalizeData", "1");
        option.setVariableValue("useOrgID", "4004");
        DynamicObject master = Host.object("bd_ctrl", com.alibaba.fastjson.JSON.parseObject("{\"id\": 1, \"name\": \"钢-华南\", \"useorg\": 4004}"));

        OperationResult result = OperationServiceHelper.executeOperate("save", "bd_ctrl", new DynamicObject[] {master}, option);

        assertTrue(result.isSuccess(), result.toString());
        long copyId = Long.parseLong(option.getVariableValue("dataId"));
        Map<String, Object> copy = row("bd_ctrl", copyId);
        // The copy gets create org 4004, masterid 1 and the new name; master 1 keeps its name, and
        // the first log row records the personalization.
        assertEquals(Arrays.asList(4004L, 1L, "钢-华南"), Arrays.asList(copy.get("createorg"), copy.get("masterid"), copy.get("name")));
        assertEquals("钢", row("bd_ctrl", 1).get("name"));
        List<DynamicObject> logs = Store.load("host_bdctrllog", null, null, -1);
        assertEquals("A01:个性化成功。", logs.get(0).getString("description"));
    }

    @Test
    void dataPersonalizedMeanwhileIsRefused() {
        // Master 1 already has copy 2 for org 2002, so personalizing again from 2002 is refused.
        OperationResult result = save("bd_ctrl", "[{\"id\": 1, \"name\": \"钢-华东\", \"useorg\": 2002}]", "isPersonalizeData", "1", "useOrgID", "2002");

        assertEquals(Collections.singletonList("该数据已被其他用户个性化，请刷新列表。"), messages(result));
    }

    @Test
    void sharedAndPrivateDataAreNotPersonalized() {
        // Adds rows 5 and 7, each its own master, to the seed for this test only.
        Host.seed(com.alibaba.fastjson.JSON.parseObject("{\"bd_ctrl\": ["
            + "{\"id\": 5, \"number\": \"S01\", \"createorg\": 1001, \"ctrlstrategy\": \"5\", \"masterid\": 5},"
            + "{\"id\": 7, \"number\": \"P01\", \"createorg\": 1001, \"ctrlstrategy\": \"7\", \"masterid\": 7}]}"));

        OperationResult shared = save("bd_ctrl", "[{\"id\": 5, \"name\": \"x\", \"useorg\": 4004}]", "isPersonalizeData", "1", "useOrgID", "4004");
        OperationResult own = save("bd_ctrl", "[{\"id\": 7, \"name\": \"x\", \"useorg\": 4004}]", "isPersonalizeData", "1", "useOrgID", "4004");

        assertEquals(Collections.singletonList("“共享型”策略不允许个性化。"), messages(shared));
        assertEquals(Collections.singletonList("“私有型”策略不允许个性化。"), messages(own));
        // Neither refusal writes a row with create org 4004.
        assertFalse(Store.exists("bd_ctrl", new QFilter[] {new QFilter("createorg", "=", 4004L)}));
    }
}
