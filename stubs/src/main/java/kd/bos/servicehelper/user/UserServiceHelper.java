/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.host.Store;

/** Users over bos_user. */
public class UserServiceHelper {
    /** The user's id, number and name; null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        List<DynamicObject> users = Store.load("bos_user", new QFilter[] {new QFilter("id", "=", userId)}, null, 1);
        if (users.isEmpty()) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", users.get(0).getPkValue());
        info.put("number", users.get(0).getString("number"));
        info.put("name", users.get(0).getString("name"));
        return info;
    }
}
