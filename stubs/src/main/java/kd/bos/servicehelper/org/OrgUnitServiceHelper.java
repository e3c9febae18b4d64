/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.host.Store;

/** Orgs and views over bos_org and bos_org_structure (one row per org and view, with its parent in that view). */
public class OrgUnitServiceHelper {
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        List<Long> orgs = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("view", "=", viewId));
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", true));
        }
        for (DynamicObject row : Store.query("bos_org_structure", "org", filters.toArray(new QFilter[0]), "longnumber", -1)) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /** The orgs below the given ones in the view, at every level. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!level.isEmpty()) {
            QFilter[] filters = {new QFilter("view", "=", viewId), new QFilter("parent", "in", level)};
            level = new ArrayList<>();
            for (DynamicObject row : Store.query("bos_org_structure", "org", filters, null, -1)) {
                if (result.add(row.getLong("org"))) {
                    level.add(row.getLong("org"));
                }
            }
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(Long.valueOf(viewId), orgIds, includeSelf);
    }

    /** Org long numbers are joined with "." (as the org structure rows keep them). */
    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation(".");
    }

    /** The orgs below the param's org in the view of that number, as nodes with their children. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        DynamicObject view = null;
        for (DynamicObject row : Store.load("bos_org_viewschema", new QFilter[] {new QFilter("number", "=", param.getOrgViewNumber())}, null, 1)) {
            view = row;
        }
        List<TreeNode> nodes = new ArrayList<>();
        if (view == null) {
            return nodes;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("view", "=", view.getPkValue()));
        if (!param.isIncludeDisable()) {
            filters.add(new QFilter("enable", "=", true));
        }
        if (!param.isIncludeFreeze()) {
            filters.add(new QFilter("isfreeze", "=", false));
        }
        java.util.Map<Long, List<DynamicObject>> byParent = new java.util.HashMap<>();
        for (DynamicObject row : Store.query("bos_org_structure", "org, parent, org.name", filters.toArray(new QFilter[0]), "longnumber", -1)) {
            byParent.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
        }
        addChildren(param.getId(), byParent, nodes, new java.util.HashSet<>());
        return nodes;
    }

    private static void addChildren(long parentId, java.util.Map<Long, List<DynamicObject>> byParent, List<TreeNode> into, Set<Long> seen) {
        for (DynamicObject row : byParent.getOrDefault(parentId, new ArrayList<>())) {
            long orgId = row.getLong("org");
            if (!seen.add(orgId)) {
                continue;
            }
            TreeNode node = new TreeNode(String.valueOf(parentId), String.valueOf(orgId), row.getString("org.name"));
            List<TreeNode> children = new ArrayList<>();
            addChildren(orgId, byParent, children, seen);
            children.forEach(node::addChild);
            into.add(node);
        }
    }
}
