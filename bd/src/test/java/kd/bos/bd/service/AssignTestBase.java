package kd.bos.bd.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Db;
import kd.host.Host;
import kd.host.Meta;

/**
 * Orgs 100 (CU) > 200 (CU) > 300 (not CU), 100 > 400 (CU) in view 16; bd_ax (new model) with auto-assign
 * plan 100 (detail 1001: org 100, filter "name like %客户%", use orgs 200 and 400), bd_ao (old model) with
 * plan 200 (detail 2001, no filter), tree bd_at (new model, org 400 has its own copy 22 of node 2).
 */
abstract class AssignTestBase {

    @BeforeEach
    void seed() throws Exception {
        JSONObject data;
        try (InputStream in = getClass().getResourceAsStream("/assign-seed.json")) {
            data = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        Meta.register(data.getJSONObject("entities"));
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100, \"accountId\": \"t1\"}"));
        Host.seed(data.getJSONObject("seed"));
        BaseDataCommonService service = new BaseDataCommonService();
        service.saveOrUpdateRelBit(java.util.Collections.singletonMap(100L, Arrays.asList(11, 12, 13, 14)), "bd_ax");
        java.util.Map<Long, List<Integer>> tree = new java.util.HashMap<>();
        tree.put(100L, Arrays.asList(1, 2, 3));
        tree.put(400L, Arrays.asList(4));
        service.saveOrUpdateRelBit(tree, "bd_at");
    }

    static void seed(String json) {
        Host.seed(JSON.parseObject(json));
    }

    /** The numbers of the data the org sees (its use range). */
    static List<String> sees(String entity, long orgId) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : new BaseDataCommonService().queryBaseData(entity, orgId, null, "number")) {
            numbers.add(row.getString("number"));
        }
        numbers.sort(null);
        return numbers;
    }

    static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    static void sql(String sql) {
        Db.update(sql, new ArrayList<>());
    }
}
