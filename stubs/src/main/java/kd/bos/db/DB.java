/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.host.Db;

/**
 * Raw SQL on the one H2 database, as the code writes it. Only the platform dialect forms the code
 * uses are rewritten: a trailing ";", "select top n", and "IF NOT EXISTS (subquery) statement"
 * (the catalog views KSQL_USERCOLUMNS and KSQL_INDEXES are views in the stand-in's schema).
 */
public class DB {
    private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s+(.*)$");
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(");

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    /**
     * The route is ignored here: every query runs on the one H2 connection, while the platform
     * sends it to the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String text = dialect(sql);
        try (PreparedStatement ps = Db.connection().prepareStatement(text)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in: " + text, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /**
     * Here too the route plays no part, and the IF NOT EXISTS form is handled by this stub, not by
     * the database.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String text = dialect(sql);
        Matcher m = IF_NOT_EXISTS.matcher(text);
        if (m.find()) {
            // test and statement as one, as the database runs them: pool tasks may run the same one at once
            synchronized (DB.class) {
                int close = closingParen(text, m.end() - 1);
                String condition = text.substring(m.end(), close);
                if (query(route, condition, new Object[0], ResultSet::next)) {
                    return false;
                }
                return run(alterAdd(text.substring(close + 1).trim()), params);
            }
        }
        return run(text, params);
    }

    private static boolean run(String text, Object[] params) {
        try (PreparedStatement ps = Db.connection().prepareStatement(text)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + text, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        String text = dialect(sql);
        try (PreparedStatement ps = Db.connection().prepareStatement(text)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + text, e);
        }
    }

    /**
     * The route is ignored, so this looks for the table anywhere in the H2 database rather than in
     * the database the route names, as the platform does.
     */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
            new Object[] {tableName.toUpperCase()}, ResultSet::next);
    }

    /**
     * Every route gives H2 in this stub, whereas the platform answers the type of the database
     * behind the given route.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.H2;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, Db.toDb(params[i]));
        }
    }

    /** The statement without its trailing ";" and with "select top n" as a LIMIT. */
    static String dialect(String sql) {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        Matcher top = TOP.matcher(text);
        if (top.matches()) {
            text = "select " + top.group(2) + " LIMIT " + top.group(1);
        }
        return text;
    }

    /** "ALTER TABLE t ADD (col type ...)" in the form H2 reads: "ALTER TABLE t ADD col type ...". */
    private static String alterAdd(String statement) {
        Matcher m = Pattern.compile("(?is)^(ALTER\\s+TABLE\\s+\\S+\\s+ADD)\\s*\\((.*)\\)\\s*$").matcher(statement);
        return m.matches() ? m.group(1) + " " + m.group(2).trim() : statement;
    }

    private static int closingParen(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbalanced IF NOT EXISTS in: " + text);
    }
}
