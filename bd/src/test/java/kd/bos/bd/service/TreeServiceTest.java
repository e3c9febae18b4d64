/*
 * Exercises TreeBaseDataCommonService on the tree entity bd_t, with use-relation bits set per org
 * before each test. The checks cover finding missing ancestors for an org, collecting descendants,
 * building tree nodes, and finding nodes with visible children. They also cover correcting the
 * hierarchy, which copies a parent node into a lower org and re-parents its children to the copy.
 * The expected values are traced from the class comment's tree and bit layout.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Tree 1 > 2 > {3, 9} and root 7; org 100 sees 1, 2, 3, 7 and org 200 sees its own 9. */
class TreeServiceTest extends BdServiceTestBase {

    private TreeBaseDataCommonService service;

    /**
     * JUnit runs the base class's seed() first, so these bits are written over a freshly seeded
     * host.
     */
    @BeforeEach
    void bits() throws Exception {
        setBits("bd_t", "{\"100\": [1, 2, 3, 7], \"200\": [9]}");
        service = new TreeBaseDataCommonService("bd_t");
    }

    @Test
    void checkTreeDataAssign() {
        // With the flag true, node 3 for org 100 maps to its chain of numbers 01, 0101 and 010101.
        // With false, org 100 gets nothing back for [3, 2], while org 200 gets only node 2.
        assertEquals("{1=01, 2=0101, 3=010101}", service.checkTreeDataAssign(Collections.singletonList(3L), 100L, true).toString());
        assertTrue(service.checkTreeDataAssign(Arrays.asList(3L, 2L), 100L, false).isEmpty());
        assertEquals("{2=0101}", service.checkTreeDataAssign(Arrays.asList(3L, 2L), 200L, false).toString());
    }

    @Test
    void integrityNodeIds() {
        // For node 3 in org 100 the ids run root first as 1, 2, 3, and a root node alone gives an
        // empty list.
        assertEquals(Arrays.asList(1L, 2L, 3L), service.getIntegrityTreeNodeIds(Collections.singletonList(3L), 100L));
        assertTrue(service.getIntegrityTreeNodeIds(Collections.singletonList(1L), 100L).isEmpty());
    }

    @Test
    void childNodesAndForest() {
        // With no filter, the parent 1 yields its three descendants 2, 3 and 9, and an empty
        // parent list yields nothing.
        List<Long> children = service.getChildNodeIdsByParentIds(Collections.singletonList(1L), null, false);
        assertEquals(3, children.size());
        assertTrue(children.containsAll(Arrays.asList(2L, 3L, 9L)));
        assertTrue(service.getChildNodeIdsByParentIds(Collections.emptyList(), null, true).isEmpty());
        // Under node 2 the isleaf filter keeps two nodes.
        assertEquals(2, service.getChildNodesByParentIds(Collections.singletonList(2L), new QFilter("isleaf", "=", true),
            Collections.singletonList("isleaf"), false).size());
        // Ids 2 and 3 build one root, 2, whose single child is 3.
        List<TreeNode> roots = service.buildTreeNodesById(Arrays.asList(2L, 3L));
        assertEquals("[2[3]]", roots.toString());
    }

    @Test
    void nodesWithVisibleChildren() {
        // Of nodes 2 and 3, only node 2 (number 0101) comes back for org 100.
        List<DynamicObject> nodes = new java.util.ArrayList<>(service.getUnLastVisibleNodeByIds(100L, Arrays.asList(2L, 3L), "number"));
        assertEquals(1, nodes.size());
        assertEquals("0101", nodes.get(0).getString("number"));
        assertTrue(service.getUnLastVisibleNodeByIds(100L, Collections.emptyList(), "number").isEmpty());
    }

    @Test
    void correctHierarchyIndividualizesParentForLowerOrg() {
        // After resetting 7 and mapping 2 to itself, node 7 becomes a leaf. Org 200 gets one
        // non-leaf copy of master 2 with srcindex 2, and node 9 is re-parented to that copy. Org
        // 200's bitmap then holds 9 plus the copy's own index.
        service.correctTreeDataHierarchy(100L, Collections.singletonList(7L), Collections.singletonMap(2L, 2L));
        assertTrue(load("bd_t", 7).getBoolean("isleaf"));
        DynamicObject[] copies = BusinessDataServiceHelper.load("bd_t", "id",
            new QFilter[] {new QFilter("createorg", "=", 200L), new QFilter("masterid", "=", 2L)});
        assertEquals(1, copies.length);
        assertFalse(copies[0].getBoolean("isleaf"));
        assertEquals(2, copies[0].getInt("srcindex"));
        assertEquals(copies[0].getPkValue(), load("bd_t", 9).getLong("parent"));
        assertEquals("[9, " + copies[0].getInt("bitindex") + "]", bits("bd_t", 200L).get(200L).toString());
    }

    @Test
    void correctHierarchyFindsEachChildsParentCopyInItsOwnOrUpperOrg() {
        // Nodes 10 (under 1) and 11 (under 2) are created in org 300 with strategy "2", so both
        // need a parent copy somewhere for org 300.
        seed("{\"bd_t\": [{\"id\": 10, \"number\": \"0103\", \"parent\": 1, \"longnumber\": \"01!0103\", \"isleaf\": true, \"createorg\": 300,"
            + " \"ctrlstrategy\": \"2\", \"bitindex\": 10, \"srcindex\": 10, \"sourcedata\": 10, \"masterid\": 10},"
            + " {\"id\": 11, \"number\": \"010103\", \"parent\": 2, \"longnumber\": \"01!0101!010103\", \"isleaf\": true, \"createorg\": 300,"
            + " \"ctrlstrategy\": \"2\", \"bitindex\": 11, \"srcindex\": 11, \"sourcedata\": 11, \"masterid\": 11}]}");
        Map<Long, Long> original2Curr = new HashMap<>();
        original2Curr.put(1L, 1L);
        original2Curr.put(2L, 2L);
        service.correctTreeDataHierarchy(100L, Collections.singletonList(7L), original2Curr);
        // 300's parent 1 is copied in 300 itself, its parent 2 once in 200 for 200's child 9 as well
        assertEquals(copy(300L, 1L), load("bd_t", 10).getLong("parent"));
        assertEquals(copy(200L, 2L), load("bd_t", 11).getLong("parent"));
        assertEquals(copy(200L, 2L), load("bd_t", 9).getLong("parent"));
    }

    /**
     * Asserts that exactly one row of bd_t has this creator org and master id, and returns its
     * primary key.
     */
    private static Object copy(long createOrg, long masterId) {
        DynamicObject[] copies = BusinessDataServiceHelper.load("bd_t", "id",
            new QFilter[] {new QFilter("createorg", "=", createOrg), new QFilter("masterid", "=", masterId)});
        assertEquals(1, copies.length);
        return copies[0].getPkValue();
    }

    @Test
    void noResetLeavesChangesNothing() {
        // With an empty reset list, node 7 keeps isleaf false.
        service.correctTreeDataHierarchy(100L, Collections.emptyList(), Collections.singletonMap(2L, 2L));
        assertFalse(load("bd_t", 7).getBoolean("isleaf"));
    }
}
