/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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

    private static long viewId(String viewNumber) {
        List<DynamicObject> views = Store.query("bos_org_viewschema", "id", new QFilter[] {new QFilter("number", "=", viewNumber)}, null, 1);
        return views.isEmpty() ? 0L : views.get(0).getLong("id");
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
}
