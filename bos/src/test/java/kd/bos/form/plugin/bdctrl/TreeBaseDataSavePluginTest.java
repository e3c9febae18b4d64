/*
 * Tests saving the tree base-data entity bd_ctrltree through the host's save helper, above all
 * where a new child goes when its parent is controlled by another organisation. Each test submits
 * rows as JSON with a parent, creating organisation and using organisation. It then reads back the
 * operation result's messages and success ids, the stored rows, the t_bd_ctrltreeExc table or the
 * recorded business event. Two tests seed extra rows before saving, and the last also registers
 * NoChildUnder700 as a control plug-in, so that parent 700 refuses children.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.host.Registry;
import kd.host.Store;

/**
 * Tree save on bd_ctrltree: leaf "01" of 1001 (100) with 2002's copy 150, "02" shared by 1001 ("6"), "03" of 1001
 * assigned to 4004, "04" of 1001 visible to nobody else.
 */
class TreeBaseDataSavePluginTest extends BdCtrlTestBase {

    /** Objects to a first child under 700 (seeded by the one test that registers it). */
    public static class NoChildUnder700 implements IBaseDataCtrlPlugin {
        @Override
        public Map<Long, String> checkBeforeAddSubData(String entity, List<Long> dataIds) {
            // Returns a map from parent id to its refusal message; an empty map means no
            // objection, and 700 is the only parent ever refused.
            Map<Long, String> result = new HashMap<>();
            if (dataIds.contains(700L)) {
                result.put(700L, "量具已被引用。");
            }
            return result;
        }
    }

    @Test
    void childGoesUnderTheCopyTheUseOrgSeesAndTheLeafChangeIsAnnounced() {
        // Org 2002 sees parent 100 through its own copy 150, so the child is stored under 150, 150
        // stops being a leaf, and one host_bizevent row names 150 as the changed data.
        OperationResult result = save("bd_ctrltree", "[{\"number\": \"0101\", \"parent\": 100, \"createorg\": 2002, \"useorg\": 2002}]");

        assertTrue(result.isSuccess(), result.toString());
        Map<String, Object> child = row("bd_ctrltree", (Long) result.getSuccessPkIds().get(0));
        assertEquals(150L, child.get("parent"));
        assertEquals(false, row("bd_ctrltree", 150).get("isleaf"));
        assertEquals("{\"entity\":\"bd_ctrltree\",\"dataIds\":[150]}",
            Store.load("host_bizevent", null, null, -1).get(0).getString("source"));
    }

    @Test
    void sharedParentMustHaveTheUseOrgAsCreator() {
        // Parent 200 is shared under strategy "6" with creator 1001, while the child's creator is
        // 2002, so the save fails with exactly one message.
        OperationResult result = save("bd_ctrltree", "[{\"number\": \"0201\", \"parent\": 200, \"createorg\": 2002, \"useorg\": 2002}]");

        assertEquals(Collections.singletonList("“共享” 型策略下，所有层级的创建组织必须相同。"), messages(result));
    }

    @Test
    void parentPersonalizedInAnotherOrgTakesNoChild() {
        // Parent 100 already has org 2002's copy 150, so creator 4004 adding under 100 is refused
        // with a message naming number 01.
        OperationResult result = save("bd_ctrltree", "[{\"number\": \"0102\", \"parent\": 100, \"createorg\": 4004, \"useorg\": 4004}]");

        assertEquals(Collections.singletonList("01在组织：“华东”存在下级资料或个性化记录，不允许添加下级资料。"), messages(result));
    }

    @Test
    void parentTheUseOrgCannotSeeIsRefused() {
        // Parent 400 is visible to no org but its creator 1001, so creator 4004 may not add under
        // it.
        OperationResult result = save("bd_ctrltree", "[{\"number\": \"0401\", \"parent\": 400, \"createorg\": 4004, \"useorg\": 4004}]");

        assertEquals(Collections.singletonList("创建组织无权使用录入的上级资料，禁止给该上级资料添加下级。"), messages(result));
    }

    @Test
    void assignedLeafParentIsPersonalizedForTheUseOrg() {
        // Parent 300 is assigned to 4004 and still a leaf, so the save makes a 4004 copy of it
        // (number 03, masterdataid 300), places the child under the copy, and leaves 300 itself a
        // leaf.
        OperationResult result = save("bd_ctrltree", "[{\"number\": \"0301\", \"parent\": 300, \"createorg\": 4004, \"useorg\": 4004}]");

        assertTrue(result.isSuccess(), result.toString());
        long parent = (Long) row("bd_ctrltree", (Long) result.getSuccessPkIds().get(0)).get("parent");
        Map<String, Object> copy = row("bd_ctrltree", parent);
        assertEquals("03 4004 300", copy.get("number") + " " + copy.get("createorg") + " " + copy.get("masterdataid"));
        assertEquals(true, row("bd_ctrltree", 300).get("isleaf"));
    }

    @Test
    void sharedLeafParentKeepsItsOriginalForTheUseOrgsSubordinates() {
        // Seeds shared leaf 500, created by 2002 and used by 1001 through the t_bd_ctrltree_U row,
        // and 1001's own leaf 600 under strategy "2"; the save then re-parents the existing row
        // 600 under 500 for use org 1001.
        Store.save(kd.host.Host.object("bd_ctrltree", JSON.parseObject(
            "{\"id\": 500, \"number\": \"05\", \"isleaf\": true, \"createorg\": 2002, \"ctrlstrategy\": \"6\", \"masterdataid\": 500}")));
        Store.save(kd.host.Host.object("bd_ctrltree", JSON.parseObject(
            "{\"id\": 600, \"number\": \"06\", \"isleaf\": true, \"createorg\": 1001, \"ctrlstrategy\": \"2\", \"masterdataid\": 600}")));
        kd.host.Host.seed(JSON.parseObject("{\"t_bd_ctrltree_U\": [{\"FDataID\": 500, \"FCreateOrgID\": 2002, \"FUseOrgID\": 1001}]}"));

        OperationResult result = save("bd_ctrltree", "[{\"id\": 600, \"parent\": 500, \"useorg\": 1001}]");

        assertTrue(result.isSuccess(), result.toString());
        // Reads the orgs listed in t_bd_ctrltreeExc for data 500 and creator 2002; exactly [3003]
        // is expected, alongside a new 1001 row with masterdataid 500.
        List<Long> orgs = DB.query(DBRoute.base, "select FUSEORGID from t_bd_ctrltreeExc where FDATAID = ? and FCREATEORGID = ?",
            new Object[] {500L, 2002L}, rs -> {
                List<Long> list = new java.util.ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getLong(1));
                }
                return list;
            });
        assertEquals(Collections.singletonList(3003L), orgs);
        assertTrue(Store.exists("bd_ctrltree", new QFilter[] {new QFilter("masterdataid", "=", 500L), new QFilter("createorg", "=", 1001L)}));
    }

    @Test
    void controlPluginObjectionStopsEveryFirstChildOfTheBatch() {
        // Seeds leaf 700 and registers NoChildUnder700 for bd_ctrltree, so both rows of the batch,
        // each a first child of 700, fail with the plug-in's message behind the save prefix, and
        // no id succeeds.
        Store.save(kd.host.Host.object("bd_ctrltree", JSON.parseObject(
            "{\"id\": 700, \"number\": \"07\", \"isleaf\": true, \"createorg\": 1001, \"ctrlstrategy\": \"2\", \"masterdataid\": 700}")));
        Registry.register(JSON.parseObject("{\"ctrlplugins\": {\"bd_ctrltree\": [\"" + NoChildUnder700.class.getName() + "\"]}}"));

        OperationResult result = save("bd_ctrltree", "[{\"number\": \"0701\", \"parent\": 700, \"createorg\": 1001, \"useorg\": 1001},"
            + " {\"number\": \"0702\", \"parent\": 700, \"createorg\": 1001, \"useorg\": 1001}]");

        assertEquals(Collections.nCopies(2, "保存失败，原因：上级校验失败。量具已被引用。"), messages(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
