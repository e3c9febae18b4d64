/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.host.Store;

/**
 * Assistant-data categories (bos_assistantdatagroup): their control strategy and view, and which
 * details of a category an org sees. Global share ("5") shows every detail of the category; CU share
 * ("6") those created by the org or an org above it in the category's view; private ("7") only the
 * org's own.
 */
public class AssistantDataServiceHelper {
    private static final String GROUP = "bos_assistantdatagroup";
    private static final String DEFAULT_VIEW = "16";

    private static DynamicObject group(Long groupId) {
        if (groupId == null) {
            return null;
        }
        List<DynamicObject> rows = Store.query(GROUP, "id,ctrlstrategy,ctrlview.number",
            new QFilter[] {new QFilter("id", "=", groupId)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The category's control strategy, null for an unknown category. */
    public static String getAssistantDataCtrlstrategy(Long groupId) {
        DynamicObject group = group(groupId);
        return group == null ? null : group.getString("ctrlstrategy");
    }

    /** The number of the category's control view, "16" when it has none. */
    public static String getAssistantDataCtrlView(Long groupId) {
        DynamicObject group = group(groupId);
        String view = group == null ? null : group.getString("ctrlview.number");
        return view == null || view.isEmpty() ? DEFAULT_VIEW : view;
    }

    /** The details of the category that the org sees. */
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return getAssistantDataFilter(groupId, Collections.singletonList(orgId));
    }

    /** The details of the category that any of the orgs sees. */
    public static QFilter getAssistantDataFilter(Long groupId, List<Long> orgIds) {
        QFilter filter = new QFilter("group", "=", groupId);
        String strategy = getAssistantDataCtrlstrategy(groupId);
        if ("6".equals(strategy)) {
            String view = getAssistantDataCtrlView(groupId);
            Set<Long> creators = new LinkedHashSet<>(orgIds);
            for (Long orgId : orgIds) {
                creators.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId));
            }
            filter.and(new QFilter("createorg", "in", new ArrayList<>(creators)));
        } else if ("7".equals(strategy)) {
            filter.and(new QFilter("createorg", "in", new ArrayList<>(orgIds)));
        }
        return filter;
    }
}
