/*
 * Base class for the service tests that builds a fresh in-memory host before each test from the
 * bd-core-seed.json resource, then offers helpers the subclasses share. seed() registers entity
 * metadata, resets the host, sets the user context and loads the fixture rows. The static helpers
 * add more rows, load one object by id, read each organization's stored bit indexes, and write
 * use-relation bits through BaseDataCommonService.
 */
package kd.bos.bd.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Host;
import kd.host.Meta;

/** Orgs 100 (CU) > 200 (CU) > 300 (not CU), 100 > 400 (CU) in view 16; flat bd_x and tree bd_t on the new model. */
abstract class BdServiceTestBase {

    @BeforeEach
    void seed() {
        JSONObject data;
        // The "\\A" delimiter makes next() return the whole resource as one string, so the fixture
        // is parsed in a single call.
        try (InputStream in = getClass().getResourceAsStream("/bd-core-seed.json")) {
            data = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Meta.register(data.getJSONObject("entities"));
        // The fixture rows are seeded only after reset and context, so every test starts from the
        // same rows under user 1, org 100 and account t1.
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100, \"accountId\": \"t1\"}"));
        Host.seed(data.getJSONObject("seed"));
    }

    /**
     * Seeds more rows from a JSON literal on top of the fixture that seed() loaded.
     */
    static void seed(String json) {
        Host.seed(JSON.parseObject(json));
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Each org's stored bit indexes. */
    static Map<Long, List<Integer>> bits(String entity, Long... orgIds) {
        // A TreeMap keeps org ids in ascending order, so toString is stable, as in "{100=[11],
        // 200=[11], 400=[]}".
        Map<Long, List<Integer>> result = new java.util.TreeMap<>();
        BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Arrays.asList(orgIds), entity)
            .forEach((org, rel) -> result.put(org, toList(rel.getBit().toArray())));
        return result;
    }

    static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }

    static void setBits(String entity, String orgToIndexes) throws Exception {
        Map<Long, List<Integer>> rel = new HashMap<>();
        // Keys are org ids as strings and values are index arrays, so "{\"200\": [11, 12]}"
        // becomes 200L -> [11, 12].
        JSON.parseObject(orgToIndexes).forEach((k, v) -> rel.put(Long.valueOf(k), JSON.parseArray(v.toString(), Integer.class)));
        new BaseDataCommonService().saveOrUpdateRelBit(rel, entity);
    }
}
