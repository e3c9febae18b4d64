/*
 * Checks how the new-model decision depends on the tenant's initial version and the whitelist, and
 * what the upgrade leaves behind. That means bit indexes, source data, the per-org bitmaps and the
 * strategy's upgrade and check status. It also covers presetting use ranges on both models,
 * repairing srccreateorg, the blacklist rules for upgradability, and index allocation for a save
 * made after an upgrade. Each test seeds its tenant, whitelist or strategy rows on top of the base
 * fixture before calling the service.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.host.Host;

/** The new-model decision, the upgrade, and the SQL of the upgrade service. */
class NewModelUpgradeTest extends BdServiceTestBase {

    /**
     * Tenant row whose initial version is "6.1", the case that allows the upgrade.
     */
    private static final String NEW_TENANT = tenant("6.1");

    /**
     * Builds the default-params row for the cosmic_initial_version_6 key, so each test can choose
     * the version that isNewModel reads.
     */
    private static String tenant(String initialVersion) {
        return "{\"T_BAS_DEFAULT_PARAMS\": [{\"FID\": 11536202212195552, "
            + "\"FPARAM_KEY\": \"cosmic_initial_version_6\", \"FPARAM_VALUE\": \"" + initialVersion + "\"}]}";
    }

    @Test
    void upgradedEntityIsNewModelAndUnknownFormIsNot() {
        // bd_x is already on the new model in the fixture, and a form with no metadata is not.
        assertTrue(BaseDataCommonService.isNewModel("bd_x"));
        assertFalse(BaseDataCommonService.isNewModel("no_such_form"));
    }

    @Test
    void newTenantUpgradesWhitelistedEntity() {
        // A new tenant, a whitelist entry and strategy status "0" are all present, so isNewModel
        // runs the upgrade before returning.
        seed(NEW_TENANT);
        seed("{\"T_BD_NEWMODEL_WHITELIST\": [{\"FBASEDATAID\": \"bd_x\"}]}");
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": " + strategyId() + ", \"upgradestatus\": \"0\", \"checkstatus\": false}],"
            + "\"bd_x\": [{\"id\": 701, \"number\": \"N\", \"createorg\": 200, \"ctrlstrategy\": \"1\", \"masterid\": 701}]}");
        assertTrue(BaseDataCommonService.isNewModel("bd_x"));
        // After the upgrade, row 701 holds index 22 and its own id as sourcedata, its creator org
        // 200 has 22 in its bitmap, and the strategy's upgradestatus becomes "2".
        assertEquals(22, load("bd_x", 701).getInt("bitindex"));
        assertEquals(701L, load("bd_x", 701).getLong("sourcedata"));
        assertTrue(bits("bd_x", 200L).get(200L).contains(22));
        assertEquals("2", Host.rows("bd_bddefctrlstrtgy").get(0).get("upgradestatus"));
    }

    @Test
    void oldTenantOnlyMarksChecked() {
        seed(tenant("5.12"));
        seed("{\"T_BD_NEWMODEL_WHITELIST\": [{\"FBASEDATAID\": \"bd_x\"}]}");
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": " + strategyId() + ", \"upgradestatus\": \"0\", \"checkstatus\": false}]}");
        // With version "5.12" the entity stays on the old model, and the strategy is only flagged
        // as checked.
        assertFalse(BaseDataCommonService.isNewModel("bd_x"));
        assertEquals(Boolean.TRUE, Host.rows("bd_bddefctrlstrtgy").get(0).get("checkstatus"));
    }

    @Test
    void unreadableTenantVersionFailsInsteadOfChoosingTheOldModel() {
        seed(tenant("6.0.20240101123"));
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": " + strategyId() + ", \"upgradestatus\": \"0\", \"checkstatus\": false}]}");
        // A version string the check cannot parse throws NumberFormatException rather than
        // returning false.
        assertThrows(NumberFormatException.class, () -> BaseDataCommonService.isNewModel("bd_x"));
    }

    @Test
    void notWhitelistedEntityIsNotUpgraded() {
        // No whitelist row is seeded here, so the upgrade reports false.
        assertFalse(new BaseDataAutoUpgradeService().generateIndexAndFillBit("bd_x"));
    }

    @Test
    void presetOnOldModelInsertsOnlyMissingUseRelations() {
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": " + strategyId() + ", \"upgradestatus\": \"0\"}]}");
        Map<Long, Long> rel = new HashMap<>();
        rel.put(501L, 200L);
        BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
        // The first call gets a copy, so rel keeps its 501 -> 200 entry. After the second call,
        // which gets rel itself, the map is expected to be empty.
        assertTrue(service.presetCtrlOrgUseRangData("sys", "bd_x", "t_bd_x", new HashMap<>(rel), false).isSuccess());
        assertTrue(service.presetCtrlOrgUseRangData("sys", "bd_x", "t_bd_x", rel, false).isSuccess());
        assertTrue(rel.isEmpty());
        // A blank entity name makes the call fail with the error text for a blank entity or table
        // name.
        UpgradeResult blank = service.presetCtrlOrgUseRangData("sys", "", "t_bd_x", rel, false);
        assertFalse(blank.isSuccess());
        assertEquals("实体标识或者受控基础资料表名为空。", blank.getErrorInfo());
    }

    @Test
    void presetOnNewModelCorrectsBitmaps() {
        seed("{\"T_BD_NEWMODEL_WHITELIST\": [{\"FBASEDATAID\": \"bd_x\"}],"
            + "\"bd_x\": [{\"id\": 702, \"createorg\": 400, \"ctrlstrategy\": \"1\", \"masterid\": 702}]}");
        // An empty relation map on a whitelisted entity still gives row 702 index 22, and leaves
        // exactly [22] in the bitmap of its creator org 400.
        assertTrue(new BaseDataAutoUpgradeService().presetCtrlOrgUseRangData("sys", "bd_x", "t_bd_x", new HashMap<>(), false).isSuccess());
        assertEquals(22, load("bd_x", 702).getInt("bitindex"));
        assertEquals("[22]", bits("bd_x", 400L).get(400L).toString());
    }

    @Test
    void repairFillsSourceCreateOrgFromMasterRow() {
        // Both row 601 and row 501 are expected to end with srccreateorg 100.
        assertTrue(new BaseDataAutoUpgradeService().repairNewPropsValue("bd_x"));
        assertEquals(100L, load("bd_x", 601).getLong("srccreateorg"));
        assertEquals(100L, load("bd_x", 501).getLong("srccreateorg"));
    }

    @Test
    void blacklistDecidesUpgradability() {
        // App app9 and the template bd_tpl are blacklisted, while bd_x lives in app basedata of
        // cloud c1, so bd_x stays upgradable until cloud c1 itself is blacklisted.
        seed("{\"T_META_BIZAPP\": [{\"FID\": \"basedata\", \"FBIZCLOUDID\": \"c1\"}],"
            + "\"T_BD_NEWMODE_BLACKLIST\": [{\"FBIZAPPID\": \"app9\"}, {\"FBASEDATAID\": \"bd_tpl\", \"FISTPL\": \"1\"}],"
            + "\"T_META_ENTITYDESIGN\": [{\"FID\": \"tpl1\", \"FNUMBER\": \"bd_tpl\", \"FISTEMPLATE\": \"1\"},"
            + "{\"FID\": \"x1\", \"FNUMBER\": \"bd_x\", \"FBIZAPPID\": \"basedata\", \"FINHERITPATH\": \"base\"}]}");
        assertTrue(BaseDataAutoUpgradeService.isAbleUpgradeModel("bd_x"));
        // A blank entity name is never upgradable.
        assertFalse(BaseDataAutoUpgradeService.isAbleUpgradeModel(" "));
        seed("{\"T_BD_NEWMODE_BLACKLIST\": [{\"FBIZCLOUDID\": \"c1\"}]}");
        assertFalse(BaseDataAutoUpgradeService.isAbleUpgradeModel("bd_x"));
    }

    @Test
    void saveAllocationContinuesFromUpgradeCache() {
        seed(NEW_TENANT);
        seed("{\"T_BD_NEWMODEL_WHITELIST\": [{\"FBASEDATAID\": \"bd_x\"}],"
            + "\"bd_x\": [{\"id\": 703, \"createorg\": 100, \"ctrlstrategy\": \"1\", \"masterid\": 703}]}");
        // The upgrade hands an index to row 703 first, so the fresh object is expected to continue
        // the allocation at 23 for both bitindex and srcindex.
        new BaseDataAutoUpgradeService().generateIndexAndFillBitData("bd_x");
        kd.bos.dataentity.entity.DynamicObject fresh = Host.object("bd_x", com.alibaba.fastjson.JSON.parseObject("{\"number\": \"E\"}"));
        new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(new kd.bos.dataentity.entity.DynamicObject[] {fresh}, "bd_x");
        assertEquals(23, fresh.getInt("bitindex"));
        assertEquals(23, fresh.getInt("srcindex"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {fresh});
        // Saving assigns a non-zero primary key, and the stored row points sourcedata at that same
        // id.
        long id = (Long) fresh.getPkValue();
        assertNotEquals(0L, id);
        assertEquals(id, load("bd_x", id).getLong("sourcedata"));
    }

    /**
     * Reads the id of the fixture's first strategy row, so the seeded strategy fields land on that
     * row's id.
     */
    private static Object strategyId() {
        return Host.rows("bd_bddefctrlstrtgy").get(0).get("id");
    }
}
