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

    /** As above; onlyDirectSub keeps only the orgs right below the given ones. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyDirectSub) {
        if (!onlyDirectSub) {
            return getAllSubordinateOrgs(viewId, orgIds, includeSelf);
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        for (DynamicObject row : Store.query("bos_org_structure", "org", new QFilter[] {new QFilter("view", "=", viewId), new QFilter("parent", "in", orgIds)}, null, -1)) {
            result.add(row.getLong("org"));
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(Long.valueOf(viewId), orgIds, includeSelf);
    }

    /** The id of a view given by number (or by id). */
    static Long viewId(String view) {
        for (DynamicObject row : Store.query("bos_org_viewschema", "id", new QFilter[] {new QFilter("number", "=", view)}, null, 1)) {
            return row.getLong("id");
        }
        return view != null && view.matches("\\d+") ? Long.valueOf(view) : 0L;
    }

    /** The org at the top of the base-data view 16 (the org without a parent there), else 100000. */
    public static long getRootOrgId() {
        QFilter[] filters = {new QFilter("view", "=", 16L), new QFilter("parent", "=", 0L)};
        for (DynamicObject row : Store.query("bos_org_structure", "org", filters, "longnumber", 1)) {
            return row.getLong("org");
        }
        return 100000L;
    }

    /** The enabled orgs of a view given by number. */
    public static List<Long> getAllOrg(String viewNumber) {
        return getAllOrgByViewId(viewId(viewNumber), false);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId(viewNumber), orgIds, includeSelf);
    }

    /** The direct superior of an org in a view. */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> result = new ArrayList<>();
        QFilter[] filters = {new QFilter("view", "=", viewId(viewNumber)), new QFilter("org", "=", orgId)};
        for (DynamicObject row : Store.query("bos_org_structure", "parent", filters, null, -1)) {
            if (row.getLong("parent") != 0L && !result.contains(row.getLong("parent"))) {
                result.add(row.getLong("parent"));
            }
        }
        return result;
    }

    /** All orgs above an org in a view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        List<Long> result = new ArrayList<>();
        List<Long> level = getSuperiorOrgs(viewNumber, orgId);
        while (!level.isEmpty() && !result.contains(level.get(0))) {
            result.add(level.get(0));
            level = getSuperiorOrgs(viewNumber, level.get(0));
        }
        return result;
    }

    /** All orgs above each org in a view. */
    public static java.util.Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        java.util.Map<Long, List<Long>> result = new java.util.LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, getAllSuperiorOrgs(viewNumber, orgId));
        }
        return result;
    }

    /** The root node of a view's org tree: {"id": the org without a parent in that view}. */
    public static java.util.Map<String, Object> getTreeRootNodeMapById(kd.bos.org.model.OrgTreeParam param) {
        java.util.Map<String, Object> node = new java.util.LinkedHashMap<>();
        QFilter[] filters = {new QFilter("view", "=", param.getOrgViewId()), new QFilter("parent", "=", 0L)};
        for (DynamicObject row : Store.query("bos_org_structure", "org", filters, "longnumber", 1)) {
            node.put("id", row.getLong("org"));
        }
        return node;
    }

    /** Whether org is a superior of childOrg, at any level, in the view with this number. */
    public static boolean isParentOrg(String viewNumber, Long org, Long childOrg) {
        return superiors(viewId(viewNumber), childOrg).contains(org);
    }

    /** The superiors, at every level, of the given orgs in the view with this number. */
    public static List<Long> getSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        long viewId = viewId(viewNumber);
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            result.addAll(superiors(viewId, orgId));
        }
        return new ArrayList<>(result);
    }

    private static List<Long> superiors(long viewId, Long orgId) {
        List<Long> result = new ArrayList<>();
        Long current = orgId;
        while (current != null && current != 0L) {
            QFilter[] filters = {new QFilter("view", "=", viewId), new QFilter("org", "=", current)};
            List<DynamicObject> rows = Store.query("bos_org_structure", "parent", filters, null, 1);
            current = rows.isEmpty() ? null : rows.get(0).getLong("parent");
            if (current != null && current != 0L) {
                if (result.contains(current)) {
                    break;
                }
                result.add(current);
            }
        }
        return result;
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
