/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * Entity metadata as data. Every part ships kd-host/entities.json: entity name to
 * {table, app, masterid, fields, entries}. A field is "type [entity] [@column] [dlm=x] [default=v]"
 * with type text, long, int, decimal, bool, date, ref, group or parent, or rows (a read-only link
 * to the rows of another entity whose @column holds this id); a type ending in "?" has no
 * default value, so it reads null while unset, and default=v gives a value field another default. The default column of a
 * field is "f" + name, of a reference "f" + name + "id"; the primary key is id in column fid, and
 * an entry row's is id in column fentryid with the owner's id in fid.
 */
public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> DEFS = new LinkedHashMap<>();
    private static boolean loaded;

    private Meta() {
    }

    public static synchronized MainEntityType get(String name) {
        load();
        return name == null ? null : TYPES.get(name.toLowerCase());
    }

    public static synchronized Map<String, MainEntityType> all() {
        load();
        return new LinkedHashMap<>(TYPES);
    }

    public static synchronized JSONObject definition(String name) {
        load();
        return DEFS.get(name.toLowerCase());
    }

    /** Adds or replaces entities (a scenario may declare its own) and creates their tables. */
    public static synchronized void register(JSONObject entities) {
        load();
        for (String name : entities.keySet()) {
            MainEntityType type = build(name, entities.getJSONObject(name));
            TYPES.put(name.toLowerCase(), type);
            DEFS.put(name.toLowerCase(), entities.getJSONObject(name));
            if (Db.isStarted()) {
                Db.createTables(type);
            }
        }
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (String text : resources("kd-host/entities.json")) {
            JSONObject entities = JSON.parseObject(text, Feature.OrderedField);
            for (String name : entities.keySet()) {
                DEFS.put(name.toLowerCase(), entities.getJSONObject(name));
                TYPES.put(name.toLowerCase(), build(name, entities.getJSONObject(name)));
            }
        }
    }

    static List<String> resources(String path) {
        List<String> texts = new ArrayList<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    texts.add(new String(readAll(in), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static MainEntityType build(String name, JSONObject def) {
        MainEntityType type = "basedata".equals(def.getString("kind")) || def.containsKey("masterid")
            ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setAlias(def.getString("table"));
        type.setAppId(def.getString("app"));
        type.setMasterIdPropName(def.getString("masterid"));
        type.setDisplayName(def.getString("caption"));
        for (Map.Entry<String, Object> extra : def.entrySet()) {
            type.getExtras().put(extra.getKey(), extra.getValue());
        }
        DynamicProperty pk = new DynamicProperty("id", Long.class, "fid");
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        addFields(type, def.getJSONObject("fields"));
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entryDef = entries.getJSONObject(entryName);
                EntryType item = new EntryType(entryName);
                item.setAlias(entryDef.getString("table"));
                item.setParent(type);
                DynamicProperty rowPk = new DynamicProperty("id", Long.class, "fentryid");
                item.addProperty(rowPk);
                item.setPrimaryKey(rowPk);
                item.addProperty(new DynamicProperty("seq", Integer.class, "fseq"));
                addFields(item, entryDef.getJSONObject("fields"));
                type.addProperty(new EntryProp(entryName, item));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String[] spec = fields.getString(field).trim().split("\\s+");
            boolean nullable = spec[0].endsWith("?");
            String kind = nullable ? spec[0].substring(0, spec[0].length() - 1) : spec[0];
            String ref = null;
            String column = null;
            String dlm = ".";
            String given = null;
            for (int i = 1; i < spec.length; i++) {
                if (spec[i].startsWith("@")) {
                    column = spec[i].substring(1);
                } else if (spec[i].startsWith("dlm=")) {
                    dlm = spec[i].substring(4);
                } else if (spec[i].startsWith("default=")) {
                    given = spec[i].substring(8);
                } else {
                    ref = spec[i];
                }
            }
            boolean isRef = "ref".equals(kind) || "parent".equals(kind) || "group".equals(kind);
            if (column == null) {
                column = "f" + field.toLowerCase() + (isRef ? "id" : "");
            }
            if ("rows".equals(kind)) {
                type.addProperty(new RowsProperty(field, ref, column));
            } else if ("parent".equals(kind)) {
                type.addProperty(new ParentBasedataProp(field, ref, column, dlm));
            } else if ("group".equals(kind)) {
                type.addProperty(new GroupProp(field, ref, column));
            } else if (isRef) {
                type.addProperty(new BasedataProp(field, ref, column));
            } else {
                DynamicProperty p = new DynamicProperty(field, javaType(kind), column);
                p.setHasDefault(!nullable);
                p.setDefaultValue(p.convert(given));
                type.addProperty(p);
            }
        }
    }

    static Class<?> javaType(String kind) {
        switch (kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "bool":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            default:
                return String.class;
        }
    }

    static boolean isCollection(Object value) {
        return value instanceof DynamicObjectCollection;
    }
}
