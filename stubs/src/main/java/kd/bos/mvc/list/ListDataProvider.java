/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.host.Store;

/**
 * The data behind a list: the list sets its entity, filters, columns and order, and reads a page.
 * With isRegisterProperty() the rows are whole objects of the entity, every property registered
 * (references readable through them); without it they hold only the list's columns.
 */
public class ListDataProvider {
    private MainEntityType entityType;
    private QFilter[] filters;
    private String selectFields = "id";
    private String orderBy;

    public ListDataProvider() {
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    protected boolean isRegisterProperty() {
        return false;
    }

    /** The rows from start (0-based), at most limit of them (all with a limit below 1). */
    public DynamicObjectCollection getData(int start, int limit) {
        String order = orderBy == null ? "id" : orderBy;
        List<DynamicObject> rows;
        if (isRegisterProperty()) {
            rows = Store.load(entityType.getName(), filters, order, -1);
        } else {
            rows = Store.query(entityType.getName(), selectFields, filters, order, -1);
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 1 ? rows.size() : Math.min(rows.size(), from + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.isEmpty() ? entityType : rows.get(0).getDataEntityType(), null);
        page.addAll(new ArrayList<>(rows.subList(from, to)));
        return page;
    }
}
