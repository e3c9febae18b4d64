/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.context.RequestContext;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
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
    private static final String COMMON_SERVICE = "kd.bos.bd.service.BaseDataCommonService";
    private static final String MAINTENANCE_SERVICE = "kd.bos.bd.service.BaseDataMaintenanceService";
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

    /** Whether the entity is base data under control (it has a control strategy row, bd_bddefctrlstrtgy); never null. */
    public static Boolean checkBaseDataCtrl(String entityId) {
        return Meta.get(entityId) != null && defaultStrategy(entityId) != null;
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

    /** The id of the entity's control view, as text, or null. */
    public static String getCtrlStgyViewSchema(String entityId) {
        DynamicObject view = getCtrlview(entityId);
        return view == null ? null : String.valueOf(view.getPkValue());
    }


    /**
     * Individualizes the data for the org in its "useorg" (the project's IndividualizeService), then
     * the object takes the org copy's key and identity and is stored as that copy, so its edited
     * values land there. False when the use org is none or the data's own create org.
     */
    public static boolean handleModify(DynamicObject data) {
        String entityId = data.getDataEntityType().getName();
        Object useOrg = data.get("useorg");
        long useOrgId = useOrg instanceof DynamicObject ? data.getLong("useorg.id") : useOrg == null ? 0L : Long.parseLong(useOrg.toString());
        if (useOrgId == 0L || useOrgId == data.getLong("createorg")) {
            return false;
        }
        String masterIdProp = getMasterIdPropName(entityId);
        long masterId = masterIdProp == null ? 0L : data.getLong(masterIdProp);
        Long dataId = data.getLong("id");
        call(INDIVIDUALIZE_SERVICE, entityId, "individualize", new Class<?>[] {Long.class, java.util.Set.class},
            useOrgId, new HashSet<>(Collections.singletonList(dataId)));
        QFilter[] filters = {new QFilter("createorg", "=", useOrgId), new QFilter(masterIdProp, "=", masterId == 0L ? dataId : masterId)};
        List<DynamicObject> copies = Store.load(entityId, filters, null, 1);
        if (copies.isEmpty()) {
            return false;
        }
        DynamicObject copy = copies.get(0);
        for (String prop : new String[] {"id", masterIdProp, "createorg", "org", "sourcedata", "srcindex", "bitindex"}) {
            if (data.containsProperty(prop)) {
                data.set(prop, copy.get(prop));
            }
        }
        Store.save(data);
        return true;
    }

    /**
     * Refreshes what the orgs see of shared data. New model: the project's BaseDataMaintenanceService
     * rebuilds the bitmaps of the data these orgs created (CU-share data reaches the CUs below).
     * Old model: the CU-share ("6") data these orgs created gets use-range rows (table _U) for the
     * enabled control units below them in the control view.
     */
    public static void refreshBaseDataUseRange(String entityId, List<Long> orgIds) {
        if (Boolean.TRUE.equals(callStatic(COMMON_SERVICE, "isNewModel", entityId))) {
            call(MAINTENANCE_SERVICE, entityId, "correctOrgUseData", new Class<?>[] {java.util.Set.class}, new HashSet<>(orgIds));
            return;
        }
        DynamicObject ctrlView = getCtrlview(entityId);
        MainEntityType type = Meta.get(entityId);
        if (ctrlView == null || type == null) {
            return;
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String sql = "insert into " + type.getAlias() + "_U (FDataID, FCreateOrgID, FUseOrgID) select t.fid, t.fcreateorgid, ? from "
            + type.getAlias() + " t where t.fcreateorgid = ? and t.fctrlstrategy = '6' and not exists (select 1 from "
            + type.getAlias() + "_U u where u.FDataID = t.fid and u.FUseOrgID = ?)";
        for (Long orgId : orgIds) {
            List<Long> subs = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), Collections.singletonList(orgId), false);
            if (subs.isEmpty()) {
                continue;
            }
            QFilter[] filters = {new QFilter("view", "=", ctrlView.getPkValue()), new QFilter("org", "in", subs),
                new QFilter("isctrlunit", "=", true), new QFilter("enable", "=", true)};
            for (DynamicObject cu : Store.query("bos_org_structure", "org", filters, null, -1)) {
                DB.execute(route, sql, new Object[] {cu.getLong("org"), orgId, cu.getLong("org")});
            }
        }
    }

    /**
     * Keeps the original of personalized data visible to the given orgs: one exception row per org
     * in the entity's "Exc" table (FUSEORGID, FDATAID, FCREATEORGID) of the old model.
     */
    public static void saveBaseDataExc(DynamicObject data, Long dataId, Long createOrgId, List<Long> useOrgIds) {
        String table = Meta.get(data.getDataEntityType().getName()).getAlias() + "Exc";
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

    private static Object call(String className, String entityId, String method, Class<?>[] types, Object... args) {
        try {
            Object service = Class.forName(className).getConstructor(String.class).newInstance(entityId);
            return service.getClass().getMethod(method, types).invoke(service, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object callStatic(String className, String method, String entityId) {
        try {
            return Class.forName(className).getMethod(method, String.class).invoke(null, entityId);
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
