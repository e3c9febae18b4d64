/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/** Turns a filter condition into a QFilter over the entity, refusing fields and compare types the entity does not have. */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        if (entityType == null) {
            throw new KDBizException("entity of the filter is unknown");
        }
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (!hasPath(row.getFieldName())) {
                throw new KDBizException(String.format("字段“%s”不存在。", row.getFieldName()));
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue();
            Object value;
            switch (cp) {
                case "in":
                case "not in":
                    value = values;
                    break;
                case "=":
                case "!=":
                case ">":
                case "<":
                case ">=":
                case "<=":
                case "like":
                    value = values == null || values.isEmpty() ? null : values.get(0);
                    break;
                default:
                    throw new KDBizException(String.format("比较符“%s”不支持。", row.getCompareType()));
            }
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private boolean hasPath(String path) {
        if (path == null) {
            return false;
        }
        DynamicObjectType current = entityType;
        for (String seg : path.split("\\.")) {
            if (current == null) {
                return false;
            }
            IDataEntityProperty p = current.getProperties().get(seg);
            if (p == null) {
                return "id".equalsIgnoreCase(seg);
            }
            if (p instanceof DynamicComplexProperty) {
                current = EntityMetadataCache.getDataEntityType(((DynamicComplexProperty) p).getBaseEntityId());
            } else if (p instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else {
                current = null;
            }
        }
        return true;
    }
}
