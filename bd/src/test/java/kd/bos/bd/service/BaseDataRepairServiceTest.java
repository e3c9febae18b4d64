/*
 * Tests BaseDataRepairService on the old model. Metadata and seed come from bd-repair-seed.json,
 * and the tests write rows straight into the data, _U use, Exc and UseReg tables. cust seeds
 * bd_rcust rows from short strings and insert writes raw positional rows. table and rows turn
 * query results into space-joined strings sorted by their first two columns, which the assertions
 * compare.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.host.Host;
import kd.host.Meta;

/**
 * The repairs on the old model: orgs 1 > 10 > 20 and 1 > 30, all control units of view 16; bd_rcust
 * (table t_bd_rcust with t_bd_rcust_U, t_bd_rcustExc, t_bd_rcustUseReg) and the tree bd_rtree.
 */
class BaseDataRepairServiceTest {

    private static final String E = "bd_rcust";

    private final BaseDataRepairService service = new BaseDataRepairService();

    @BeforeEach
    void seed() throws Exception {
        JSONObject data;
        try (InputStream in = getClass().getResourceAsStream("/bd-repair-seed.json")) {
            // The '\A' delimiter makes the scanner return the whole resource as one string.
            data = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        Meta.register(data.getJSONObject("entities"));
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 1}"));
        Host.seed(data.getJSONObject("seed"));
    }

    @Test
    void dataRepairFixesMasterIdsOwnUseRangesAndDuplicates() {
        // Row 1 has masterid 0; rows 2 and 3 share master 2, created by orgs 10 and 20.
        cust("1 0 10", "2 2 10", "3 2 20");
        // Org 20 holds 2 through org 10 as well as its own 3 of the same master, a duplicate.
        insert("t_bd_rcust_U", "2 10 10", "2 10 20", "3 20 20");
        insert("t_bd_rcustExc", "10 1 10");
        insert("t_bd_rcustUseReg", "20 2 10 1");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BD_CTRL_CACHE", new DistributeCacheHAPolicy());
        // The use-range flag is cached so the test can check that the repair removes it.
        cache.put(BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + E, "true");
        assertTrue(service.checkHasDuplicateData(E));

        assertTrue(service.dataRepair(E));

        // Row 1 gets master 1 and its own use row, org 20 keeps only its own 3, Exc and UseReg are
        // emptied and the cache key is gone.
        assertEquals("[1 1 10, 2 2 10, 3 2 20]", table("select fid, fmasterid, fcreateorgid from t_bd_rcust").toString());
        assertEquals("[1 10 10, 2 10 10, 3 20 20]", table("select * from t_bd_rcust_U").toString());
        assertTrue(table("select * from t_bd_rcustExc").isEmpty());
        assertTrue(table("select * from t_bd_rcustUseReg").isEmpty());
        assertFalse(cache.contains(BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange() + E));
        assertFalse(service.checkHasDuplicateData(E));
    }

    @Test
    void dataRepairOfAnEntityWithoutMasterIdDoesNothing() {
        // bos_org has no master id, so the repair reports false.
        assertFalse(service.dataRepair("bos_org"));
    }

    @Test
    void duplicatesOfOneCreateOrgKeepTheLargestEnabledRow() {
        // Masters 4 {4, 5} and 6 {6, 7} are all created by org 10 and used by 30; row 7 is
        // disabled. Master 4 keeps the larger 5, and master 6 keeps 6 because 7 is disabled.
        cust("4 4 10", "5 4 10", "6 6 10", "7 6 10 1 0");
        insert("t_bd_rcust_U", "4 10 30", "5 10 30", "6 10 30", "7 10 30");

        service.repairDupUseRang(E, Collections.singletonList(30L), null);

        assertEquals("[5 10 30, 6 10 30]", table("select * from t_bd_rcust_U").toString());
        // Each dropped row is recorded in Exc as 'use org, id, create org'.
        assertEquals("[30 4 10, 30 7 10]", table("select * from t_bd_rcustExc").toString());
    }

    @Test
    void groupWithTwoRowsOfOneCreateOrgKeepsOneRowAndRecordsEachOtherWithItsCreateOrg() {
        // rows are read in the order 26, 21, 20: the two rows of org 1 are not neighbours
        cust("20 20 1", "21 20 10 1 0", "26 20 1 1 0");
        // Master 20: 20 (org 1, enabled), 21 (org 10, disabled) and 26 (org 1, disabled), all used
        // by 30.
        insert("t_bd_rcust_U", "20 1 30", "21 10 30", "26 1 30");

        service.repairDupUseRang(E, Collections.singletonList(30L), null);

        assertEquals("[20 1 30]", table("select * from t_bd_rcust_U").toString());
        assertEquals("[30 21 10, 30 26 1]", table("select * from t_bd_rcustExc").toString());
    }

    @Test
    void duplicatesOfDifferentCreateOrgsKeepTheUseOrgsOwnOrItsNearestSuperiors() {
        // Master 8 has 8 by org 1 and 9 by org 10, both used by 20. Org 10 is the nearer superior
        // of 20, so 9 is expected to stay.
        cust("2 2 10", "3 2 20", "8 8 1", "9 8 10");
        insert("t_bd_rcust_U", "2 10 20", "3 20 20", "8 1 20", "9 10 20");

        // Limited to use org 20 and 8L, this call leaves master 2's rows as they were.
        service.repairDupUseRang(E, Collections.singletonList(20L), Collections.singletonList(8L));
        assertEquals("[2 10 20, 3 20 20, 9 10 20]", table("select * from t_bd_rcust_U").toString());

        // This overload takes the route and table names and null limits; it removes 20's copy of 2
        // in favour of its own 3 and writes nothing to Exc.
        service.repairDupUseRang(E, DBRoute.of("bd"), "t_bd_rcust", "t_bd_rcustExc", "t_bd_rcust_U", null, null);
        assertEquals("[3 20 20, 9 10 20]", table("select * from t_bd_rcust_U").toString());
        assertTrue(table("select * from t_bd_rcustExc").isEmpty());
    }

    @Test
    void excTableIsBackFilledFromAssignmentsTheOrgAlsoCreated() {
        // 10 by org 10 and 11 by org 30 share master 10. The UseReg row records that 10 was
        // assigned to 30, so 30 has an assignment it also created.
        cust("10 10 10", "11 10 30");
        insert("t_bd_rcust_U", "10 10 30", "11 30 30");
        insert("t_bd_rcustUseReg", "30 10 10 1");
        assertEquals("[30 10 10]", rows(service.getUnInsertExcHistory(E, Collections.singletonList(30L))).toString());

        // Back-filling Exc also drops the assigned use row, so only 30's own 11 stays in _U.
        service.fixExcTable(E, Collections.emptyList());

        assertEquals("[30 10 10]", table("select * from t_bd_rcustExc").toString());
        assertEquals("[11 30 30]", table("select * from t_bd_rcust_U").toString());
        assertTrue(service.getUnInsertExcHistory(E, Collections.singletonList(30L)).isEmpty());
    }

    @Test
    void treeChildIsMovedUnderItsOrgsCopyOfTheParent() {
        // 100 by org 10 and 101 by org 20 share master 100; child 200 by org 20 hangs under 100.
        Host.seed(JSON.parseObject("{\"bd_rtree\": [{\"id\": 100, \"createorg\": 10, \"masterid\": 100, \"ctrlstrategy\": \"2\", \"isleaf\": false},"
            + " {\"id\": 101, \"createorg\": 20, \"masterid\": 100, \"ctrlstrategy\": \"2\", \"isleaf\": false},"
            + " {\"id\": 200, \"parent\": 100, \"createorg\": 20, \"masterid\": 200, \"ctrlstrategy\": \"2\", \"isleaf\": true}]}"));

        service.fixTreeBasedataLeaf("bd_rtree");

        // 200 moves under 101, which is expected to become a non-leaf while 100 is expected to
        // become a leaf.
        assertEquals("[100 0 1, 101 0 0, 200 101 1]", table("select fid, fparentid, fisleaf from t_bd_rtree").toString());
    }

    @Test
    void lackingOwnUseRangeCountsUnlessTheOrgSeesTheMasterData() {
        // 12 is created by 30 with no use row, so data is lacking.
        cust("12 12 30");
        assertTrue(service.checkIsLackingOfData(E));

        // 13 of the same master, created by 10, is assigned to 10 and 30, so 30 now sees the
        // master data.
        cust("13 12 10");
        insert("t_bd_rcust_U", "13 10 10", "13 10 30");
        assertFalse(service.checkIsLackingOfData(E));
    }

    @Test
    void sharedDataReachesTheControlUnitsBelowItsCreatorOnThePool() {
        // Row 14 has strategy '6' and is created by org 10.
        cust("14 14 10 6");

        service.repairCushare(E, Collections.singletonList(10L));
        service.repairCushare("bos_org", Collections.singletonList(10L));

        // awaitIdle returns an empty collection once the pool work has finished; org 20, the
        // control unit below 10, then gets 14.
        assertTrue(Host.awaitIdle().isEmpty());
        assertEquals("[14 10 20]", table("select * from t_bd_rcust_U").toString());
    }

    @Test
    void savedOrgGetsTheSharedDataOfItsSuperiors() {
        cust("15 15 1 6");
        // Seeds a business-type row numbered 16 and binds bd_rcust to view 16.
        Host.seed(JSON.parseObject("{\"bos_org_biz\": [{\"fnumber\": \"16\", \"propertyname\": \"\", \"enable\": true, \"visiable\": true}],"
            + " \"bd_basedataview\": [{\"basedata\": \"bd_rcust\", \"ctrlview\": 16}]}"));

        service.orgSaveHandler(Collections.singletonList(30L));

        assertTrue(Host.awaitIdle().isEmpty());
        // Saving org 30 gives 15 from org 1 to 10, 20 and 30.
        assertEquals("[15 1 10, 15 1 20, 15 1 30]", table("select * from t_bd_rcust_U").toString());
    }

    /** Rows "id masterid createorg [ctrlstrategy] [enable 1/0]" of bd_rcust. */
    private static void cust(String... rows) {
        List<JSONObject> list = new ArrayList<>();
        for (String row : rows) {
            // Padding with ' 1 1' defaults the missing strategy and enable: '1 0 10' becomes [1,
            // 0, 10, 1, 1], which is strategy '1' and enabled.
            String[] v = (row + " 1 1").split(" ");
            list.add(JSON.parseObject(String.format("{\"id\": %s, \"masterid\": %s, \"createorg\": %s, \"ctrlstrategy\": \"%s\", \"enable\": %s}",
                v[0], v[1], v[2], v[3], "1".equals(v[4]))));
        }
        JSONObject seed = new JSONObject();
        seed.put(E, list);
        Host.seed(seed);
    }

    private static void insert(String table, String... rows) {
        for (String row : rows) {
            // One '?' per token, so each row string must list every column of the table in order.
            Object[] values = row.split(" ");
            String marks = String.join(", ", Collections.nCopies(values.length, "?"));
            DB.execute(DBRoute.base, "insert into " + table + " values (" + marks + ")", values);
        }
    }

    private static List<String> table(String sql) {
        // 'order by 1, 2' is appended, so the given SQL must not have its own order by.
        return DB.query(DBRoute.base, sql + " order by 1, 2", rs -> {
            List<Object[]> result = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                result.add(row);
            }
            return rows(result);
        });
    }

    private static List<String> rows(List<Object[]> rows) {
        List<String> result = new ArrayList<>();
        for (Object[] row : rows) {
            StringBuilder text = new StringBuilder();
            for (Object v : row) {
                // Values are joined with single spaces and no leading space, and null shows as
                // 'null'.
                text.append(text.length() == 0 ? "" : " ").append(v);
            }
            result.add(text.toString());
        }
        return result;
    }
}
