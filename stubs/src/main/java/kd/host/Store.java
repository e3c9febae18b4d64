/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Loads, queries, saves and deletes entity data in the one database; filters become SQL over property paths. */
public final class Store {
    private Store() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = Meta.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }

    // ---------------------------------------------------------------- reading

    public static DynamicObject loadReference(String entity, Object id) {
        MainEntityType type = Meta.get(entity);
        if (type == null || type.getAlias() == null) {
            return null;
        }
        List<DynamicObject> rows = loadByIds(type, java.util.Collections.singletonList(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        Plan plan = new Plan(type);
        String where = plan.where(filters);
        String order = plan.orderBy(orderBy);
        String sql = "SELECT " + (top > 0 ? "" : "DISTINCT ") + "t0.fid" + (order.isEmpty() ? "" : ", " + plan.orderColumns)
            + " FROM " + type.getAlias() + " t0" + plan.joins() + where + order + (top > 0 ? " LIMIT " + top : "");
        List<Object> ids = new ArrayList<>();
        for (Object[] row : rows(sql, plan.params)) {
            if (!ids.contains(row[0])) {
                ids.add(row[0]);
            }
        }
        return loadByIds(type, ids);
    }

    public static List<DynamicObject> loadByIds(MainEntityType type, Collection<?> ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Object id : ids) {
            byId.put(toLong(id), null);
        }
        if (byId.isEmpty()) {
            return new ArrayList<>();
        }
        String in = placeholders(byId.size());
        List<Object> params = new ArrayList<>(byId.keySet());
        for (DynamicObject obj : read(type, "SELECT * FROM " + type.getAlias() + " WHERE fid IN (" + in + ")", params)) {
            byId.put(obj.getPkValue(), obj);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : byId.values()) {
            if (obj != null) {
                result.add(obj);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && !result.isEmpty()) {
                loadEntries(result, (DynamicCollectionProperty) p);
            }
        }
        for (DynamicObject obj : result) {
            obj.getDataEntityState().setFromDatabase(true);
            obj.getDataEntityState().setDirty(false);
        }
        return result;
    }

    private static void loadEntries(List<DynamicObject> owners, DynamicCollectionProperty entry) {
        DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject owner : owners) {
            byId.put(owner.getPkValue(), owner);
        }
        String sql = "SELECT * FROM " + itemType.getAlias() + " WHERE fid IN (" + placeholders(byId.size()) + ") ORDER BY fseq";
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            Db.bind(ps, byId.keySet().toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject owner = byId.get(rs.getLong("fid"));
                    DynamicObjectCollection rows = (DynamicObjectCollection) owner.get(entry.getName());
                    DynamicObject row = toObject(itemType, rs);
                    row.setParent(owner);
                    row.getDataEntityState().setFromDatabase(true);
                    row.getDataEntityState().setDirty(false);
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static List<DynamicObject> read(DynamicObjectType type, String sql, List<Object> params) {
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            Db.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(toObject(type, rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
        return result;
    }

    private static DynamicObject toObject(DynamicObjectType type, ResultSet rs) throws SQLException {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty) && !p.getAlias().isEmpty()) {
                obj.setRaw(p.getName(), Db.fromDb(rs.getObject(p.getAlias()), p));
            }
        }
        return obj;
    }

    /** Rows of the selected property paths; each row keeps the path strings as its property names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        Plan plan = new Plan(type);
        List<String> fields = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String item : selectFields.split(",")) {
            String field = item.trim();
            if (field.isEmpty()) {
                continue;
            }
            String name = field;
            Matcher as = Pattern.compile("(?i)^(\\S+)\\s+(?:as\\s+)?(\\w+)$").matcher(field);
            if (as.matches()) {
                field = as.group(1).trim();
                name = as.group(2);
            }
            IDataEntityProperty p = plan.property(field);
            columns.add(plan.column(field));
            fields.add(name);
            Class<?> javaType = p == null || p instanceof DynamicComplexProperty ? Long.class : p.getPropertyType();
            if (p != null && p.getName().equalsIgnoreCase("id")) {
                javaType = Long.class;
            }
            DynamicProperty rowProp = new DynamicProperty(name, javaType, name);
            rowType.addProperty(rowProp);
            if (rowType.getPrimaryKey() == null && "id".equalsIgnoreCase(name)) {
                rowType.setPrimaryKey(rowProp);
            }
        }
        String where = plan.where(filters);
        String order = plan.orderBy(orderBy);
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + type.getAlias() + " t0" + plan.joins() + where + order
            + (top > 0 ? " LIMIT " + top : "");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows(sql, plan.params)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < fields.size(); i++) {
                row.setRaw(fields.get(i), Db.fromDb(values[i], rowType.getProperties().get(i)));
            }
            result.add(row);
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    static List<Object[]> rows(String sql, List<Object> params) {
        List<Object[]> result = new ArrayList<>();
        try (PreparedStatement ps = Db.connection().prepareStatement(sql)) {
            Db.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Object[] row = new Object[md.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
        return result;
    }

    // ---------------------------------------------------------------- writing

    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (Long.valueOf(0L).equals(toLong(obj.getPkValue()))) {
            obj.set("id", Db.newId());
        }
        write(type, obj, null);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                Db.exec("DELETE FROM " + itemType.getAlias() + " WHERE fid = ?", obj.getPkValue());
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    if (Long.valueOf(0L).equals(toLong(row.getPkValue()))) {
                        row.set("id", Db.newId());
                    }
                    row.set("seq", ++seq);
                    write(itemType, row, obj.getPkValue());
                    row.getDataEntityState().setFromDatabase(true);
                    row.getDataEntityState().setDirty(false);
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setDirty(false);
    }

    private static void write(DynamicObjectType type, DynamicObject obj, Object ownerId) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty || p.getAlias().isEmpty()) {
                continue;
            }
            columns.add(p.getAlias());
            params.add(p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getRefId(obj) : p.getValue(obj));
        }
        if (ownerId != null) {
            columns.add("fid");
            params.add(ownerId);
        }
        String key = type.getPrimaryKey().getAlias();
        Db.update("MERGE INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") KEY (" + key + ") VALUES ("
            + placeholders(columns.size()) + ")", params);
    }

    public static void delete(MainEntityType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        for (Object id : ids) {
            params.add(toLong(id));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                String table = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getAlias();
                Db.update("DELETE FROM " + table + " WHERE fid IN (" + placeholders(params.size()) + ")", params);
            }
        }
        Db.update("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + placeholders(params.size()) + ")", params);
    }

    static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    static Object toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return toLong(((DynamicObject) id).getPkValue());
        }
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return id;
        }
    }

    // ---------------------------------------------------------------- SQL over property paths

    /** Joins and conditions of one statement over a main entity (alias t0). */
    static final class Plan {
        private final MainEntityType type;
        private final Map<String, String> joinAliases = new LinkedHashMap<>();
        private final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        String orderColumns = "";

        Plan(MainEntityType type) {
            this.type = type;
        }

        String joins() {
            return joins.toString();
        }

        IDataEntityProperty property(String path) {
            DynamicObjectType current = type;
            IDataEntityProperty p = null;
            for (String seg : path.split("\\.")) {
                if (current == null) {
                    // a plain field holding an id (an entity's number) reads its .id as itself
                    return p != null && "id".equalsIgnoreCase(seg) ? p : null;
                }
                p = current.getProperties().get(seg);
                if (p == null && seg.toLowerCase().endsWith("_id")) {
                    return current.getPrimaryKey();
                }
                if (p == null) {
                    return null;
                }
                if (p instanceof DynamicComplexProperty) {
                    current = Meta.get(((DynamicComplexProperty) p).getBaseEntityId());
                } else if (p instanceof RowsProperty) {
                    current = Meta.get(((RowsProperty) p).getEntity());
                } else if (p instanceof DynamicCollectionProperty) {
                    current = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                } else {
                    current = null;
                }
            }
            return p;
        }

        /** The qualified column of a property path, joining references and entries on the way. */
        String column(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType current = type;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = current.getProperties().get(seg);
                if (p == null && seg.toLowerCase().endsWith("_id") && last) {
                    IDataEntityProperty ref = current.getProperties().get(seg.substring(0, seg.length() - 3));
                    if (ref instanceof DynamicComplexProperty) {
                        return alias + "." + ref.getAlias();
                    }
                }
                if (p == null) {
                    if (last && segs.length == 1 && seg.matches("-?\\d+")) {
                        return seg;
                    }
                    if (last && hasColumn(current, seg)) {
                        return alias + "." + seg;
                    }
                    throw new IllegalArgumentException("unknown property " + path + " of " + type.getName());
                }
                prefix = prefix.isEmpty() ? seg.toLowerCase() : prefix + "." + seg.toLowerCase();
                if (p instanceof RowsProperty && !last) {
                    MainEntityType rows = Meta.get(((RowsProperty) p).getEntity());
                    alias = join(prefix, rows.getAlias(), ((RowsProperty) p).getOwnerColumn(), alias + ".fid");
                    current = rows;
                    continue;
                }
                if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    alias = join(prefix, item.getAlias(), "fid", alias + ".fid");
                    current = item;
                    if (last) {
                        return alias + ".fentryid";
                    }
                    continue;
                }
                if (last) {
                    return alias + "." + p.getAlias();
                }
                if (p instanceof DynamicComplexProperty) {
                    if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                        return alias + "." + p.getAlias();
                    }
                    MainEntityType ref = Meta.get(((DynamicComplexProperty) p).getBaseEntityId());
                    alias = join(prefix, ref.getAlias(), "fid", alias + "." + p.getAlias());
                    current = ref;
                    continue;
                }
                if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                    return alias + "." + p.getAlias();
                }
                throw new IllegalArgumentException("property " + seg + " of " + path + " is no reference");
            }
            return alias;
        }

        private static boolean hasColumn(DynamicObjectType t, String column) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p.getAlias().equalsIgnoreCase(column)) {
                    return true;
                }
            }
            return "fid".equalsIgnoreCase(column);
        }

        private String join(String prefix, String table, String key, String on) {
            String alias = joinAliases.get(prefix);
            if (alias == null) {
                alias = "j" + (joinAliases.size() + 1);
                joinAliases.put(prefix, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(key).append(" = ").append(on);
            }
            return alias;
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add(sql(f));
                    }
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            List<String> cols = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                String col = column(words[0]);
                cols.add(col);
                items.add(col + (words.length > 1 ? " " + words[1] : ""));
            }
            orderColumns = String.join(", ", cols);
            return " ORDER BY " + String.join(", ", items);
        }

        String sql(QFilter f) {
            StringBuilder sb = new StringBuilder("(").append(base(f));
            for (QFilter.QFilterNest nest : f.getNests(true)) {
                sb.insert(0, "(").append(") ").append(nest.getOp().toUpperCase()).append(' ').append(sql(nest.getFilter()));
            }
            return sb.append(')').toString();
        }

        private String base(QFilter f) {
            if (f.isWholeExpression()) {
                Matcher m = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*").matcher(f.getExpression());
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    String word = m.group();
                    String replaced = property(word) != null ? column(word) : word;
                    m.appendReplacement(sb, Matcher.quoteReplacement(replaced));
                }
                m.appendTail(sb);
                Object[] values = (Object[]) f.getValue();
                if (values != null) {
                    params.addAll(java.util.Arrays.asList(values));
                }
                return sb.toString();
            }
            String col = column(f.getProperty());
            String cp = f.getCP().trim().toLowerCase();
            if (f.getExpression() != null) {
                return col + " " + sqlOp(cp) + " " + f.getExpression();
            }
            Object value = f.getValue();
            switch (cp) {
                case "in":
                case "not in": {
                    List<Object> values = values(value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    params.addAll(values);
                    return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + placeholders(values.size()) + ")";
                }
                case "is null":
                    return col + " IS NULL";
                case "is not null":
                    return col + " IS NOT NULL";
                default:
                    if (value == null) {
                        return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    }
                    params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    return col + " " + sqlOp(cp) + " ?";
            }
        }

        private static String sqlOp(String cp) {
            if ("!=".equals(cp)) {
                return "<>";
            }
            return cp.toUpperCase();
        }

        private static List<Object> values(Object value) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else if (value != null) {
                values.add(value);
            }
            return values;
        }
    }
}
