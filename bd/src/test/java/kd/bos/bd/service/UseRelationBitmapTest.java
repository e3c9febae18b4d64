/*
 * Drives BaseDataCommonService on the flat entity bd_x and the tree entity bd_t. It checks config
 * lookups, and how new, submitted and deleted data change each org's bit indexes. It also checks
 * what strategy changes, management-org moves and control-unit changes do to those bits, how use
 * ranges and multi-org filters are queried, and the org hierarchy map. Bits are written through
 * setBits or setBitsQuietly, and results are read back with bits() as ordered maps.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Config lookups, recording and deleting use relations, strategy and management-org changes, use range. */
class UseRelationBitmapTest extends BdServiceTestBase {

    /**
     * JUnit makes a new test instance per test by default, so each test gets its own service.
     */
    private final BaseDataCommonService service = new BaseDataCommonService();

    @Test
    void configLookups() {
        assertTrue(BaseDataCommonService.isTreeType("bd_t"));
        assertFalse(BaseDataCommonService.isTreeType("bd_x"));
        // bd_t uses "!" as its long-number delimiter, and an unknown entity falls back to ".".
        assertEquals("!", BaseDataCommonService.getLongNumberDLM("bd_t"));
        assertEquals(".", BaseDataCommonService.getLongNumberDLM("no_such_entity"));
        assertTrue(BaseDataCommonService.isSyncData("bd_x"));
        assertFalse(BaseDataCommonService.isSyncData("bd_t"));
        assertTrue(TreeBaseDataCommonService.isAssignUnDetail("bd_t"));
        assertFalse(TreeBaseDataCommonService.isAssignUnDetail("bd_x"));
        assertFalse(BaseDataCommonService.isOtherMasterIdType("bd_x"));
        assertFalse(BaseDataCommonService.checkIsMaterialInfo(load("bd_x", 501)));
        // The control view's CUs for bd_x are 100, 200 and 400, and asking for bos_org throws
        // KDBizException.
        assertEquals(Arrays.asList(100L, 200L, 400L), BaseDataCommonService.getCtrlViewCuOrgs("bd_x"));
        assertThrows(KDBizException.class, () -> BaseDataCommonService.getCtrlViewCuOrgs("bos_org"));
    }

    @Test
    void newDataIsRecordedForCreatorAndCuShareForSubordinateCus() throws Exception {
        // Creator 100 records 11 and 12, while index 12 also reaches the subordinate CUs 200 and
        // 400. Org 300, not a CU, gets none.
        service.handleNewCtrlData(new DynamicObject[] {load("bd_x", 501), load("bd_x", 502), load("bd_x", 503)});
        assertEquals("[11, 12]", bits("bd_x", 100L).get(100L).toString());
        assertEquals("[12]", bits("bd_x", 200L).get(200L).toString());
        assertEquals("[12]", bits("bd_x", 400L).get(400L).toString());
        assertEquals("[]", bits("bd_x", 300L).get(300L).toString());
        // An empty array is accepted without an exception.
        service.handleNewCtrlData(new DynamicObject[0]);
    }

    @Test
    void unauditedCuShareDataStaysWithItsCreator() throws Exception {
        // With 502 seeded at status "A", submitting it leaves 12 only with its creator 100.
        seed("{\"bd_x\": [{\"id\": 502, \"status\": \"A\"}]}");
        service.handleSubmitNewCtrlData(new DynamicObject[] {load("bd_x", 502)});
        assertEquals("[12]", bits("bd_x", 100L).get(100L).toString());
        assertEquals("[]", bits("bd_x", 200L).get(200L).toString());
    }

    @Test
    void deletingOriginalRowAndOrgCopy() throws Exception {
        setBits("bd_x", "{\"100\": [11, 12], \"200\": [12, 21], \"400\": [12]}");
        // Deleting 601 in org 200 takes 21 out of 200's [12, 21] and adds 11, which gives [11,
        // 12].
        service.deleteData(new DynamicObject[] {load("bd_x", 601)}, "bd_x", 200L);
        assertEquals("[11, 12]", bits("bd_x", 200L).get(200L).toString());
        // Deleting 502 from org 100 removes index 12 from every org that held it.
        service.deleteData(new DynamicObject[] {load("bd_x", 502)}, "bd_x", 100L);
        assertEquals("{100=[11], 200=[11], 400=[]}", bits("bd_x", 100L, 200L, 400L).toString());
        // A blank entity name throws KDBizException.
        assertThrows(KDBizException.class, () -> service.deleteData(new DynamicObject[0], "", 100L));
    }

    @Test
    void deletingCuShareCopyPublishesItsSourceIndexAsAdded() throws Exception {
        // Switches the strategy to asyncrecord and seeds 602 in org 200 with strategy "6",
        // bitindex 22, srcindex 12 and source 502.
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": " + kd.host.Host.rows("bd_bddefctrlstrtgy").get(0).get("id") + ", \"asyncrecord\": true}],"
            + " \"bd_x\": [{\"id\": 602, \"number\": \"B\", \"createorg\": 200, \"ctrlstrategy\": \"6\", \"bitindex\": 22, \"srcindex\": 12,"
            + " \"sourcedata\": 502, \"masterid\": 502, \"status\": \"C\"}]}");
        setBits("bd_x", "{\"200\": [22]}");
        // The queue is static and shared, so it is cleared first so that poll() returns this
        // deletion's record.
        AbstractBaseDataService.SOLIDIFY_QUEUE.clear();
        service.deleteData(new DynamicObject[] {load("bd_x", 602)}, "bd_x", 200L);
        assertEquals("[12]", bits("bd_x", 200L).get(200L).toString());
        // Org 200 drops 22 and regains 12, and the queued record lists both changes.
        assertEquals("[bd_x@200[del[22], add[12]]]", AbstractBaseDataService.SOLIDIFY_QUEUE.poll().toString());
    }

    @Test
    void deleteBitsFromOrgUseRelation() throws Exception {
        setBits("bd_x", "{\"200\": [11, 12]}");
        // Only index 11 is removed from org 200, so [11, 12] becomes [12].
        service.deleteBitFromOrgUseRel("bd_x", Collections.singletonMap(200L, Collections.singletonList(11)));
        assertEquals("[12]", bits("bd_x", 200L).get(200L).toString());
    }

    @Test
    void changeStrategyToAndFromCuShare() {
        setBitsQuietly("{\"100\": [11]}");
        // Strategy "6" spreads 501's index 11 from 100 to 200 and 400, "1" takes it back to 100
        // alone, and "9" throws.
        service.changeStrategyOnNewModel("bd_x", "6", Collections.singletonList(501L));
        assertEquals("{100=[11], 200=[11], 400=[11]}", bits("bd_x", 100L, 200L, 400L).toString());
        service.changeStrategyOnNewModel("bd_x", "1", Collections.singletonList(501L));
        assertEquals("{100=[11], 200=[], 400=[]}", bits("bd_x", 100L, 200L, 400L).toString());
        assertThrows(KDBizException.class, () -> service.changeStrategyOnNewModel("bd_x", "9", Collections.singletonList(501L)));
    }

    @Test
    void changeManagementOrgMovesBits() {
        setBitsQuietly("{\"100\": [11]}");
        DynamicObject org400 = load("bos_org", 400);
        // Moving 501 from org 100 to 400 changes its createorg and moves index 11 from 100 to 400.
        service.changeOrgPermOnNewModel("bd_x", org400, Collections.singletonList(501L), 100L);
        assertEquals(400L, load("bd_x", 501).getLong("createorg"));
        assertEquals("{100=[], 400=[11]}", bits("bd_x", 100L, 400L).toString());
        // A second move whose last argument is already 400 throws KDBizException.
        assertThrows(KDBizException.class,
            () -> service.changeOrgPermOnNewModel("bd_x", org400, Collections.singletonList(501L), 400L));
    }

    @Test
    void orgsThatAreNotControlUnitsKeepOnlyCuShareData() {
        setBitsQuietly("{\"300\": [11, 12], \"200\": [11]}");
        // Org 300 loses 11 and keeps 12, while org 200 keeps [11]. An org id that is not a number
        // throws NumberFormatException.
        service.afterSetCtrlUintHandle("bd_x", Arrays.asList("300", "200"));
        assertEquals("{200=[11], 300=[12]}", bits("bd_x", 200L, 300L).toString());
        assertThrows(NumberFormatException.class, () -> service.afterSetCtrlUintHandle("bd_x", Collections.singletonList("x")));
    }

    @Test
    void useRangeOnNewModelAndOldModel() {
        setBitsQuietly("{\"200\": [21]}");
        // 300 is no CU: it sees what its CU 200 sees, the global "5" data and 200's own "6" data.
        assertEquals(Arrays.asList("A", "C"), numbers(service.queryBaseData("bd_x", 300L, null, "number")));
        // Org 300 resolves to its control unit 200.
        assertEquals(Long.valueOf(200L), service.getSupCtrlUnitIfIsUnCtrlUint("bd_x", 300L));
        assertEquals(Arrays.asList("B", "C"), numbers(service.queryBaseData("bd_x", 100L, null, "number")));
        // Strategy status "0" makes the preset below run on the old model, recording 502 for org
        // 400. Org 400 then sees B and C.
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": " + kd.host.Host.rows("bd_bddefctrlstrtgy").get(0).get("id") + ", \"upgradestatus\": \"0\"}]}");
        new BaseDataAutoUpgradeService().presetCtrlOrgUseRangData("sys", "bd_x", "t_bd_x", new java.util.HashMap<>(
            Collections.singletonMap(502L, 400L)), false);
        assertEquals(Arrays.asList("B", "C"), numbers(service.queryBaseData("bd_x", 400L, null, "number")));
    }

    @Test
    void filterOfSeveralOrgsKeepsOneRowAMasterWhenDuplicatesAreRemoved() {
        setBitsQuietly("{\"100\": [11], \"200\": [21]}");
        // 200 sees 601, its copy of 501, which 100 sees itself
        assertEquals(Arrays.asList(501L, 502L, 503L, 601L), ids(service.getBaseDataFilter("bd_x", Arrays.asList(100L, 200L), false)));
        // With duplicates removed, 601 drops out because its master 501 is already there. Org 200
        // alone keeps 601 beside 503.
        assertEquals(Arrays.asList(501L, 502L, 503L), ids(service.getBaseDataFilter("bd_x", Arrays.asList(100L, 200L), true)));
        assertEquals(Arrays.asList(503L, 601L), ids(service.getBaseDataFilter("bd_x", Arrays.asList(200L), true)));
    }

    private static List<Long> ids(QFilter filter) {
        // Ids are sorted, so comparisons do not depend on query order.
        return QueryServiceHelper.query("bd_x", "id", new QFilter[] {filter}).stream().map(r -> r.getLong("id")).sorted()
            .collect(Collectors.toList());
    }

    @Test
    void childToParentOrgMapKeepsControlUnitsUnderTheTopOrg() {
        // Under top org 100, only 200 maps to 100, and 300 has no entry.
        assertEquals(Collections.singletonMap(200L, 100L), service.getChild2ParentOrgMap(Arrays.asList(200L, 300L), 100L, "bd_x"));
    }

    /**
     * Wraps the checked exception from setBits, so tests without a throws clause can call it.
     */
    private static void setBitsQuietly(String json) {
        try {
            setBits("bd_x", json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        // Numbers are sorted, so the assertions ignore row order.
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }
}
