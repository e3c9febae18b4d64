/*
 * Runs the base-data assignment import plug-in as the import page does. It puts the target entity
 * in the "basedata" cache, saves an import log row, and feeds the parsed rows through an
 * ImportContext. Setup registers the entities, seeds the data and writes relation bits per org for
 * bd_ix and bd_it. Tests check the logger's totals and per-row messages, that the stored log
 * agrees, and which numbers an org can see afterwards.
 */
package kd.bos.bd.opplugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.host.Host;
import kd.host.Meta;
import kd.host.Store;

/** The Excel import of assignments as the import page starts it: entity id in the cache, rows through the plug-in. */
class BdCtrlBathImportAssignPluginTest {

    @BeforeEach
    void seed() throws Exception {
        JSONObject data;
        try (InputStream in = getClass().getResourceAsStream("/import-assign-seed.json")) {
            data = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        Meta.register(data.getJSONObject("entities"));
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100, \"accountId\": \"t1\"}"));
        Host.seed(data.getJSONObject("seed"));
        // Relation bits keyed by org id for bd_ix: org 100 gets 1,2,3,4,6,7, org 200 gets 5, and
        // org 400 gets 7 and 8. bd_it gets bits only for org 100.
        Map<Long, List<Integer>> bits = new HashMap<>();
        bits.put(100L, Arrays.asList(1, 2, 3, 4, 6, 7));
        bits.put(200L, Arrays.asList(5));
        bits.put(400L, Arrays.asList(7, 8));
        new BaseDataCommonService().saveOrUpdateRelBit(bits, "bd_ix");
        new BaseDataCommonService().saveOrUpdateRelBit(java.util.Collections.singletonMap(100L, Arrays.asList(1, 2, 3)), "bd_it");
    }

    /** Imports "data/assignorg/useorg" rows ("-" leaves a cell empty); returns the logger and checks bos_importlog. */
    private static ImportLogger importRows(String entity, String... rows) throws Throwable {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("basedata").put("bd_assign_import-1", entity);
        DynamicObject log = new DynamicObject(Meta.get("bos_importlog"));
        // The log row is saved first so that it has a primary key, which the ImportContext is
        // built on.
        Store.save(log);
        ImportContext ctx = new ImportContext(String.valueOf(log.getPkValue()));
        JSONArray list = new JSONArray();
        for (String row : rows) {
            // Each row needs three cells, e.g. "A/01/0104" gives data A, assignorg {number:01} and
            // useorg {number:0104}. "-/01/0104" leaves data out.
            String[] cells = row.split("/");
            JSONObject r = new JSONObject();
            if (!"-".equals(cells[0])) {
                r.put("data", cells[0]);
            }
            if (!"-".equals(cells[1])) {
                r.put("assignorg", JSON.parseObject("{\"number\": \"" + cells[1] + "\"}"));
            }
            if (!"-".equals(cells[2])) {
                r.put("useorg", JSON.parseObject("{\"number\": \"" + cells[2] + "\"}"));
            }
            list.add(r);
        }
        // All rows go under the one key "f", and the logger is read back under the same key.
        ctx.getRowsByUrl().put("f", list.toJavaList(JSONObject.class));
        BdCtrlBathImportAssignPlugin plugin = new BdCtrlBathImportAssignPlugin();
        plugin.setContext(ctx, entity);
        plugin.execute();
        ImportLogger logger = ctx.getUrlLoggers().get("f");
        // Only one log row is saved per test, so the first stored row is this import's log. Its
        // total and failed must match the logger.
        Map<String, Object> stored = Host.rows("bos_importlog").get(0);
        assertEquals(logger.getTotal(), stored.get("total"));
        assertEquals(logger.getFailed(), stored.get("failed"));
        return logger;
    }

    private static Map<Integer, String> messages(ImportLogger logger) {
        Map<Integer, String> messages = new TreeMap<>();
        // Sorted by row number, keeping the first message of each row.
        logger.getLogCache().forEach((row, logs) -> messages.put(row, logs.get(0).getMsg()));
        return messages;
    }

    private static List<Object> sees(String entity, long orgId) {
        List<Object> numbers = new java.util.ArrayList<>();
        // Lists the numbers of the entity that the org can see, with no filter.
        new BaseDataCommonService().queryBaseData(entity, orgId, null, "number").forEach(r -> numbers.add(r.get("number")));
        return numbers;
    }

    @Test
    void validRowsAreAssignedAsAnExcelImport() throws Throwable {
        ImportLogger logger = importRows("bd_ix", "A/01/0104", "B/01/0102", "A/01/01");
        assertEquals(3, logger.getTotal());
        assertEquals(1, logger.getFailed());
        // Row 3 assigns A from org 01 to org 01 itself and is the only failure.
        assertEquals("A：不能将自己创建的数据分配给自己。", messages(logger).get(3));
        // After the import, org 400 sees A, which row 1 assigned, next to what it saw before.
        assertEquals(Arrays.asList("A", "G", "K", "M"), sees("bd_ix", 400L));
        assertEquals(Arrays.asList("B", "G", "H"), sees("bd_ix", 200L));
        // The first control log row carries the source this import writes.
        assertEquals("2", Host.rows("bd_log").get(0).get("operatesource"));
    }

    @Test
    void eachRowCheckRefusesItsRow() throws Throwable {
        // Thirteen rows, each failing one check, so messages 1 to 13 line up with the texts below
        // in order.
        ImportLogger logger = importRows("bd_ix", "-/01/0104", "A/-/0104", "A/01/-", "ZZ/01/0104", "E/01/0104", "G/01/0104",
            "A/99/0104", "A/01/77", "H/0102/01", "B2/01/0104", "K/0104/0102", "A/01/010203", "M/0104/0102");
        Map<Integer, String> expected = new TreeMap<>();
        String[] texts = {"基础资料编码为空。", "分配组织编码为空。", "使用组织编码为空。", "ZZ：基础资料编码不存在或者分配组织没有数据的使用权限。",
            "E：未审核的数据不能分配。", "G：“控制策略”为“分配”类型的数据才能分配。", "A：分配组织错误。", "A：使用组织错误。",
            "您没有0102的“分配”操作功能权限。", "B2：个性化的“自由分配”类型数据不能分配。", "K：分配组织不是数据的创建组织，不能分配。",
            "A：分配组织和使用组织必须是基础数据控制视图里的管控单元。", "M：使用组织不是分配组织的下级，不允许分配。"};
        for (int i = 0; i < texts.length; i++) {
            expected.put(i + 1, texts[i]);
        }
        assertEquals(expected, messages(logger));
        assertEquals(13, logger.getFailed());
        // With every row refused, org 400 still sees only G, K and M.
        assertEquals(Arrays.asList("G", "K", "M"), sees("bd_ix", 400L));
    }

    @Test
    void treeDataTakesLeavesOnly() throws Throwable {
        ImportLogger logger = importRows("bd_it", "01/01/0104", "03/01/0104");
        // Only row 1 is reported, for trying to assign a non-leaf tree node.
        assertEquals("{1=01：树形基础资料请分配叶子节点。}", messages(logger).toString());
        assertEquals(Arrays.asList("01", "02", "03"), sees("bd_it", 400L));
    }
}
