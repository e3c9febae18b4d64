/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.host.Store;

/** Bill parameters from host_billparameter rows; "true"/"false" come back as Boolean. */
public class SystemParamServiceHelper {
    public static Object getBillParameter(String formId, String key) {
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("key", "=", key)};
        DynamicObject row = Store.query("host_billparameter", "value", filters, null, 1).stream().findFirst().orElse(null);
        if (row == null) {
            return null;
        }
        String value = row.getString("value");
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
