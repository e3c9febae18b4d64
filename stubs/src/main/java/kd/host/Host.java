/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/** What the host does for a scenario (and for the tests): context, entities, registrations, seed rows, and reading rows back. */
public final class Host {
    private Host() {
    }

    /** A fresh host: empty database, caches and view state. */
    public static void reset() {
        Pools.awaitIdle();
        Db.reset();
        Caches.clear();
    }

    /** Waits for the work submitted to the thread pools; returns the failures it had. */
    public static List<String> awaitIdle() {
        return Pools.awaitIdle();
    }

    public static void context(JSONObject ctx) {
        RequestContext c = new RequestContext();
        if (ctx != null) {
            c.setCurrUserId(ctx.getLongValue("userId"));
            c.setOrgId(ctx.getLongValue("orgId"));
            c.setAccountId(ctx.getString("accountId") == null ? "" : ctx.getString("accountId"));
            c.setUserName(ctx.getString("userName") == null ? "" : ctx.getString("userName"));
            c.setLoginIP(ctx.getString("loginIP") == null ? "" : ctx.getString("loginIP"));
            c.setClient(ctx.getString("client") == null ? "" : ctx.getString("client"));
        }
        RequestContext.setGlobal(c);
    }

    /** Stores rows: {entity: [row, ...]}; a key that names no entity is a raw table, its rows column to value. */
    public static void seed(JSONObject rowsByEntity) {
        if (rowsByEntity == null) {
            return;
        }
        for (String entity : rowsByEntity.keySet()) {
            for (Object row : rowsByEntity.getJSONArray(entity)) {
                if (Meta.get(entity) == null) {
                    insert(entity, (JSONObject) row);
                } else {
                    Store.save(object(entity, (JSONObject) row));
                }
            }
        }
    }

    private static void insert(String table, JSONObject row) {
        List<Object> values = new ArrayList<>(row.values());
        Db.update("INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES (" + Store.placeholders(values.size()) + ")", values);
    }

    /** The stored object with the row's id changed by the row's values, or a new object of them. */
    public static DynamicObject object(String entity, JSONObject row) {
        MainEntityType type = Store.type(entity);
        DynamicObject obj = null;
        if (row.containsKey("id")) {
            obj = Store.loadReference(entity, row.getLong("id"));
        }
        if (obj == null) {
            obj = new DynamicObject(type);
        }
        fill(obj, row);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        DynamicObjectType type = obj.getDataEntityType();
        for (String key : row.keySet()) {
            Object value = row.get(key);
            IDataEntityProperty p = type.getProperties().get(key);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(key);
                rows.clear();
                for (Object item : (JSONArray) value) {
                    DynamicObject entryRow = new DynamicObject(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
                    fill(entryRow, (JSONObject) item);
                    entryRow.setParent(obj);
                    rows.add(entryRow);
                }
            } else if (value instanceof JSONObject && p instanceof DynamicComplexProperty) {
                obj.set(key, object(((DynamicComplexProperty) p).getBaseEntityId(), (JSONObject) value));
            } else {
                obj.set(key, value);
            }
        }
    }

    /** The stored rows of an entity as plain values, references by id, entries as lists. */
    public static List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : Store.load(entity, null, "id", -1)) {
            result.add(plain(obj));
        }
        return result;
    }

    public static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return Collections.emptyMap();
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof RowsProperty) {
                continue;
            }
            Object value;
            if (p instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    rows.add(plain(row));
                }
                value = rows;
            } else if (p instanceof DynamicComplexProperty) {
                value = ((DynamicComplexProperty) p).getRefId(obj);
            } else {
                value = obj.get(p.getName());
            }
            if (value instanceof Date) {
                value = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            map.put(p.getName(), value);
        }
        return map;
    }
}
