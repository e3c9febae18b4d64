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
 * Assistant data by category (bos_assistantdatagroup): the category's control strategy and control
 * view, and the filter of the category's data (bos_assistantdata_detail) that orgs may use. By the
 * category's strategy: "5" global share, all data; "7" private, the data the orgs created; "6" CU
 * share (and any other), the data the orgs or their superiors in the category's control view created.
 */
public class AssistantDataServiceHelper {
    private static final String DEFAULT_VIEW = "16";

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

    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return getAssistantDataFilter(groupId, Collections.singletonList(orgId));
    }

    /** Not restricted to the category itself: callers add the category (or its sub-tree). */
    public static QFilter getAssistantDataFilter(Long groupId, List<Long> orgIds) {
        String strategy = getAssistantDataCtrlstrategy(groupId);
        if ("5".equals(strategy)) {
            return new QFilter("1", "=", 1);
        }
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        if (!"7".equals(strategy)) {
            String view = getAssistantDataCtrlView(groupId);
            for (Long orgId : orgIds) {
                orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId));
            }
        }
        return new QFilter("createorg.id", "in", new ArrayList<>(orgs));
    }

    private static DynamicObject group(Long groupId) {
        if (groupId == null) {
            return null;
        }
        List<DynamicObject> rows = Store.query("bos_assistantdatagroup", "id,ctrlstrategy,ctrlview.number",
            new QFilter[] {new QFilter("id", "=", groupId)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
