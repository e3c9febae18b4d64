/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A condition over property paths. and/or add to this filter in place and return it; the host turns
 * the whole into SQL (kd.host.Store).
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    /** Raw SQL expression on the right-hand side (sqlExpress), or the whole expression (of). */
    private String expression;
    private boolean wholeExpression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter sqlExpress(String property, String cp, String expression) {
        QFilter f = new QFilter(property, cp, null);
        f.expression = expression;
        return f;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, null, params);
        f.expression = expression;
        f.wholeExpression = true;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isWholeExpression() {
        return wholeExpression;
    }

    /**
     * includeChildren is ignored in this stub: it returns only this filter's direct nests, as the
     * live list that and/or append to, whereas the platform's QFilter given true also gathers the
     * nests inside the nested filters.
     */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expression = expression;
        f.wholeExpression = wholeExpression;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(wholeExpression ? expression
            : property + " " + cp + " " + (expression != null ? expression : value));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
