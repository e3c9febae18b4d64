/*
 * Opens the detail list or a lookup list through the base class, then compares tree(lv), the
 * string form of the tree model's root, and the listed row ids against the seed data. In a tree
 * string, the children follow their node in brackets, so "0[501[502, 503], 504]" puts 502 and 503
 * under 501. The create org cached under createOrg decides which categories the tree holds, and
 * the filter panel can change it.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.host.Forms;

/** The tree list: tree for the create org, the list by node kind, the create org switched in the filter panel, the F7. */
class AssistantTreeListTest extends AssistantFormTestBase {

    @Test
    void treeOfTheCreateOrgFiltersTheListByNode() {
        ListView lv = openList(DETAIL);
        // org 100 is not in view 17, so category 15 stays out
        assertEquals("myroot[cloud_83[11, 12], cloud_84[13, 14]]", tree(lv));
        // The create org is cached as a string and taken from the context org 100.
        assertEquals("100", lv.getPageCache().get("createOrg"));
        // On open, the view holds no visibility value for the transfer button.
        assertNull(lv.getVisible().get("tborgchange"));
        // The cloud node lists the rows of all its categories: 501 to 505, 601 and 602.
        act(() -> Forms.expandNode(lv, null, "cloud_83"));
        node(lv, "cloud_83");
        assertEquals(Arrays.asList(501L, 502L, 503L, 504L, 505L, 601L, 602L), rows(lv));
        // CU share ("6"): own and superior orgs' data; private ("7"): own data only
        node(lv, "11");
        assertEquals(Arrays.asList(501L, 502L, 503L, 504L), rows(lv));
        node(lv, "12");
        assertEquals(Arrays.asList(602L), rows(lv));
        // The categories under cloud_84 show no rows for org 100.
        node(lv, "cloud_84");
        assertEquals(Arrays.asList(), rows(lv));
        // Clicking row 503 moves the tree's current node to its category, 11.
        act(() -> Forms.rowClick(lv, 503L));
        assertEquals("11", lv.getTreeListView().getTreeModel().getCurrentNodeId());
    }

    @Test
    void anotherCreateOrgRebuildsTheTree() {
        ListView lv = openList(DETAIL);
        // Builds what the filter panel would send: one custom filter on createorg.id with value
        // 200, and 200 as the selected main org.
        Map<String, Object> values = new HashMap<>();
        Map<String, Object> createOrg = new HashMap<>();
        createOrg.put("FieldName", Arrays.asList("createorg.id"));
        createOrg.put("Value", Arrays.asList(200L));
        values.put("customfilter", Arrays.asList(createOrg));
        act(() -> Forms.filterSearch(lv, values, Arrays.asList(200L)));
        assertEquals("200", lv.getPageCache().get("createOrg"));
        // With org 200, category 15 joins cloud_84, and the panel reports 200 and 100000 as the
        // selected main orgs.
        assertEquals("myroot[cloud_83[11, 12], cloud_84[13, 14, 15]]", tree(lv));
        assertEquals(Arrays.asList(200L, 100000L), ((FilterContainer) lv.getControl("filtercontainerap")).getSelectedMainOrgIds());
    }

    private static ListView lookupOfCategory11() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(DETAIL);
        // Lookup mode, with use org 100 and category 11 passed in prop_assistant_type_id.
        p.setLookUp(true);
        p.setUseOrgId(100L);
        p.setCustomParam("prop_assistant_type_id", "11");
        return (ListView) open(p);
    }

    @Test
    void lookupShowsTheCategoryRecordsAsATree() {
        ListView lv = lookupOfCategory11();
        assertEquals("0[501[502, 503], 504]", tree(lv));
        assertEquals(Arrays.asList(501L, 502L, 503L, 504L), rows(lv));
        // Clicking 501 narrows the rows to 501 and its children.
        node(lv, "501");
        assertEquals(Arrays.asList(501L, 502L, 503L), rows(lv));

        ListShowParameter none = new ListShowParameter();
        none.setBillFormId(DETAIL);
        none.setLookUp(true);
        ListView all = (ListView) open(none);
        // With no category, the lookup opens as bos_listf7 and its tree is only the root 0.
        assertEquals("bos_listf7", all.getFormShowParameter().getFormId());
        assertTrue(tree(all).equals("0"));
    }

    @Test
    void lookupLoadsTheThirdLevelOnClick() {
        saveA11Under502();
        ListView lv = lookupOfCategory11();
        // Clicking 502 adds 506 under it in the tree, and the list shows 502 with 506.
        node(lv, "502");
        assertEquals("0[501[502[506], 503], 504]", tree(lv));
        assertEquals(Arrays.asList(502L, 506L), rows(lv));
    }
}
