/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.host.Meta;
import kd.host.Store;

/**
 * Base-data control helpers. The control view of an entity is the one its control strategy row
 * (bd_bddefctrlstrtgy) names; the use-range filter is the project's BaseDataOrgUseRangService.
 */
public class BaseDataServiceHelper {
    private static final String USE_RANGE_SERVICE = "kd.bos.bd.service.BaseDataOrgUseRangService";
    private static final String ASSIGN_SERVICE = "kd.bos.bd.service.AssignService";

    /** The org view (bos_org_viewschema) that controls the entity, or null. */
    public static DynamicObject getCtrlview(String entityId) {
        if (Meta.get("bd_bddefctrlstrtgy") == null) {
            return null;
        }
        List<DynamicObject> rows = Store.load("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entityId)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0).getDynamicObject("ctrlview");
    }

    /** The property that holds the master id (the metadata's "masterid"), or null. */
    public static String getMasterIdPropName(String entityId) {
        MainEntityType type = Meta.get(entityId);
        return type == null ? null : type.getMasterIdPropName();
    }

    /** The column of the master id property, or null. */
    public static String getMasterIdFieldName(String entityId) {
        String prop = getMasterIdPropName(entityId);
        if (prop == null) {
            return null;
        }
        IDataEntityProperty p = Meta.get(entityId).getProperties().get(prop);
        return p == null ? null : p.getAlias();
    }

    /** True when the entity keeps no org copies of its data (it has no master id). */
    public static boolean isNoneCustomEntity(String entityId) {
        return getMasterIdPropName(entityId) == null;
    }

    /** The "visible to org" filter, from the project's use-range service. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        try {
            Object service = Class.forName(USE_RANGE_SERVICE).getConstructor(String.class).newInstance(entityId);
            return (QFilter) service.getClass().getMethod("getBaseDataFilter", Long.class).invoke(service, orgId);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Assigns the data to the use orgs, through the project's AssignService; the caller has checked
     * the request already, so the service does not check it again.
     */
    public static BaseDataResponse assign(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        try {
            Object service = Class.forName(ASSIGN_SERVICE).getConstructor(String.class).newInstance(entityId);
            return (BaseDataResponse) service.getClass().getMethod("assign", Long.class, String.class, Set.class, Set.class, boolean.class)
                .invoke(service, assignOrgId, appId, dataIds, orgIds, false);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
