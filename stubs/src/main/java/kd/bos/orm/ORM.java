/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.host.Db;
import kd.host.Meta;
import kd.host.Store;

/** Object-relational access over the one database: new objects and DataSet queries over property paths. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    public MainEntityType getDataEntityType(String entityName) {
        return Meta.get(entityName);
    }

    public long genLongId(String entityName) {
        return Db.newId();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, null);
    }

    /** top -1 for all rows; the distinct mode changes nothing here (one row per header). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int top, kd.bos.orm.query.Distinctable distinctable) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : Store.query(entityName, selectFields, filters, orderBys, top)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                values.put(p.getName().toLowerCase(), obj.get(p.getName()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
