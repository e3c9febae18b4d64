/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.host.Store;

/**
 * Code rules: an entity's numbers are its name in capitals, a dash and a six-digit sequence kept per
 * entity in host_coderule (BD_LOG-000001, BD_LOG-000002, ...).
 */
public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        List<DynamicObject> rules = Store.load("host_coderule", new QFilter[] {new QFilter("entity", "=", entityNumber)}, null, 1);
        DynamicObject rule = rules.isEmpty() ? new DynamicObject(Store.type("host_coderule")) : rules.get(0);
        long seq = rule.getLong("seq") + 1;
        rule.set("entity", entityNumber);
        rule.set("seq", seq);
        Store.save(rule);
        return entityNumber.toUpperCase() + "-" + String.format("%06d", seq);
    }
}
