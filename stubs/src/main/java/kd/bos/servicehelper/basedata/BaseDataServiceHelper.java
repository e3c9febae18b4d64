/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.host.Db;
import kd.host.Meta;
import kd.host.Registry;
import kd.host.Store;

/**
 * Base-data control helpers. The control view of an entity is the one its control strategy row
 * (bd_bddefctrlstrtgy) names; the use-range filter is the project's BaseDataOrgUseRangService.
 */
public class BaseDataServiceHelper {
    private static final String USE_RANGE_SERVICE = "kd.bos.bd.service.BaseDataOrgUseRangService";
    private static final String INDIVIDUALIZE_SERVICE = "kd.bos.bd.service.IndividualizeService";
    /** The permission item "new" (新增). */
    private static final String PERM_NEW = "47156aff000000ac";
    /** Properties a personalized copy keeps as its own when it takes the edited values. */
    private static final List<String> COPY_OWN = java.util.Arrays.asList("id", "createorg", "org", "sourcedata", "srcindex", "bitindex");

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
     * The orgs that may create the entity's data in the app: the enabled control units of its
     * control view (any org when it has none) where the current user holds the "new" permission.
     */
    public static List<Long> getCreateOrgList(String entityId, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> permitted = PermissionServiceHelper.getAllPermOrgs(userId, "DIM_ORG", appId, entityId, PERM_NEW, true).getHasPermOrgs();
        DynamicObject view = getCtrlview(entityId);
        if (view == null) {
            return new ArrayList<>(permitted);
        }
        QFilter[] filters = {new QFilter("view", "=", view.getPkValue()), new QFilter("isctrlunit", "=", true), new QFilter("enable", "=", true)};
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_org_structure", "org.id", filters, "id", -1)) {
            Long org = row.getLong("org.id");
            if (permitted.contains(org) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /**
     * The control strategies the entity allows for data created by the org, as a comma list: the
     * org's strategy row (bd_bdctrlstrtgy), else the entity's default (bd_bddefctrlstrtgy), else "".
     */
    public static String getBdCtrlStrgy(String entityId, String orgId) {
        if (Meta.get("bd_bdctrlstrtgy") != null && orgId != null && orgId.matches("\\d+")) {
            QFilter[] filters = {new QFilter("basedataid", "=", entityId), new QFilter("createorg", "=", Long.valueOf(orgId))};
            List<DynamicObject> rows = Store.load("bd_bdctrlstrtgy", filters, null, 1);
            if (!rows.isEmpty() && rows.get(0).getString("ctrlstrategy") != null && !rows.get(0).getString("ctrlstrategy").isEmpty()) {
                return rows.get(0).getString("ctrlstrategy");
            }
        }
        DynamicObject config = defaultStrategy(entityId);
        return config == null || config.getString("ctrlstrategy") == null ? "" : config.getString("ctrlstrategy");
    }

    /** Whether base-data control is on for the entity (it has a default control strategy). */
    public static Boolean checkBaseDataCtrl(String entityId) {
        return defaultStrategy(entityId) != null;
    }

    /** The id of the entity's control view, as text, or null. */
    public static String getCtrlStgyViewSchema(String entityId) {
        DynamicObject view = getCtrlview(entityId);
        return view == null ? null : String.valueOf(view.getPkValue());
    }

    /**
     * Personalizes the data for its use org (useorg given and not its create org): the project's
     * IndividualizeService makes the org's copy, the copy takes the data's edited values and is
     * saved, and the data becomes the copy (its id and own fields). False when nothing was done.
     */
    public static boolean handleModify(DynamicObject data) {
        String entityId = data.getDataEntityType().getName();
        long useOrg = refId(data, "useorg");
        long createOrg = refId(data, "createorg");
        String masterProp = getMasterIdPropName(entityId);
        if (useOrg == 0L || useOrg == createOrg || masterProp == null) {
            return false;
        }
        try {
            Object service = Class.forName(INDIVIDUALIZE_SERVICE).getConstructor(String.class).newInstance(entityId);
            service.getClass().getMethod("individualize", Long.class, java.util.Set.class)
                .invoke(service, useOrg, Collections.singleton(((Number) data.getPkValue()).longValue()));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        long masterId = refId(data, masterProp);
        QFilter[] filters = {new QFilter(masterProp, "=", masterId == 0L ? data.getPkValue() : masterId), new QFilter("createorg", "=", useOrg)};
        List<DynamicObject> copies = Store.load(entityId, filters, "id", 1);
        if (copies.isEmpty()) {
            return false;
        }
        DynamicObject copy = copies.get(0);
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            String name = p.getName().toLowerCase();
            if (!(p instanceof DynamicCollectionProperty) && !COPY_OWN.contains(name) && !name.equalsIgnoreCase(masterProp)) {
                copy.set(p.getName(), data.get(p.getName()));
            }
        }
        Store.save(copy);
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                data.set(p.getName(), copy.get(p.getName()));
            }
        }
        return true;
    }

    /**
     * Keeps the original of personalized data visible to the given orgs: one exception row per org
     * in the entity's "Exc" table (FUSEORGID, FDATAID, FCREATEORGID) of the old model.
     */
    public static void saveBaseDataExc(DynamicObject data, Long dataId, Long createOrgId, List<Long> useOrgIds) {
        String table = Meta.get(data.getDataEntityType().getName()).getAlias() + "Exc";
        Db.exec("CREATE TABLE IF NOT EXISTS " + table + " (FUSEORGID BIGINT, FDATAID BIGINT, FCREATEORGID BIGINT)");
        for (Long org : useOrgIds) {
            Db.exec("DELETE FROM " + table + " WHERE FUSEORGID = ? AND FDATAID = ?", org, dataId);
            Db.exec("INSERT INTO " + table + " (FUSEORGID, FDATAID, FCREATEORGID) VALUES (?, ?, ?)", org, dataId, createOrgId);
        }
    }

    /** The control plug-in registered for the entity ("ctrlplugins" in plugins.json), or one that finds nothing to object to. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityId) {
        List<IBaseDataCtrlPlugin> plugins = Registry.instances(IBaseDataCtrlPlugin.class, "ctrlplugins", entityId);
        return plugins.isEmpty() ? (entity, dataIds) -> new java.util.HashMap<Long, String>() : plugins.get(0);
    }

    private static DynamicObject defaultStrategy(String entityId) {
        if (Meta.get("bd_bddefctrlstrtgy") == null) {
            return null;
        }
        List<DynamicObject> rows = Store.load("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entityId)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static long refId(DynamicObject data, String prop) {
        if (!data.getDataEntityType().getProperties().containsKey(prop)) {
            return 0L;
        }
        Object v = data.get(prop);
        Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }
}
