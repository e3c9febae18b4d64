/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * The one in-memory H2 database behind every data service. Tables come from the metadata, plus
 * the plain schema files kd-host/schema.sql for tables that only raw SQL touches.
 */
public final class Db {
    private static Connection connection;
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    private Db() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1", "sa", "");
                createAll();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    static synchronized boolean isStarted() {
        return connection != null;
    }

    /** Empties the database: every table is made anew. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createAll();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void createAll() throws SQLException {
        for (MainEntityType type : Meta.all().values()) {
            createTables(type);
        }
        for (String script : Meta.resources("kd-host/schema.sql")) {
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    try (Statement st = connection.createStatement()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    static void createTables(DynamicObjectType type) {
        String table = type.getAlias();
        if (table == null || table.isEmpty()) {
            return;
        }
        String pk = type.getPrimaryKey().getAlias();
        exec("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " BIGINT PRIMARY KEY)");
        if (type.getParent() != null) {
            exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fid BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                createTables(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            } else if (!p.getAlias().isEmpty() && !p.getAlias().equalsIgnoreCase(pk)) {
                exec("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
            }
        }
        if (type instanceof MainEntityType && ((MainEntityType) type).getMasterIdPropName() != null) {
            createOldModelTables(table);
        }
    }

    /**
     * The old model's tables of a controlled entity (one with a master id): use range T_U (as the
     * project's upgrade service makes it), exceptions TExc and assign register TUseReg.
     */
    private static void createOldModelTables(String table) {
        exec("CREATE TABLE IF NOT EXISTS " + table + "_U (FDataID BIGINT NOT NULL, FCreateOrgID BIGINT NULL, FUseOrgID BIGINT NOT NULL,"
            + " PRIMARY KEY (FDataID, FUseOrgID))");
        exec("CREATE TABLE IF NOT EXISTS " + table + "Exc (FUseOrgID BIGINT NOT NULL, FDataID BIGINT NOT NULL, FCreateOrgID BIGINT DEFAULT 0)");
        exec("CREATE TABLE IF NOT EXISTS " + table + "UseReg (FUseOrgID BIGINT NOT NULL, FDataID BIGINT NOT NULL,"
            + " FCreateOrgID BIGINT DEFAULT 0, FIsAssign CHAR(1) DEFAULT '0')");
    }

    private static String sqlType(IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (p instanceof DynamicComplexProperty || t == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (t == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (t == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(28,10) DEFAULT 0";
        }
        if (t == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    public static void exec(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params.toArray());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toDb(params[i]));
        }
    }

    /** A value as the database keeps it: booleans as '1'/'0', references by their id. */
    public static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    static Object fromDb(Object v, IDataEntityProperty p) {
        if (v == null) {
            return null;
        }
        if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty)) {
            if (v instanceof java.sql.Timestamp) {
                return new Date(((java.sql.Timestamp) v).getTime());
            }
            return ((DynamicProperty) p).convert(v);
        }
        return v instanceof Number ? ((Number) v).longValue() : v;
    }
}
