/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.host.Caches;

/** In-process data locks: one holder (user) per record, group and entity. */
public class DataMutex {
    private Map<String, Object> lockInfo = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    static Map<String, Object> locks() {
        return Caches.region("kd.host.mutex");
    }

    static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "|" + dataObjId + "|" + operationKey;
    }

    /** Takes the lock; a lock held by another user (or, when strict, by anyone) is refused and its holder kept in the lock info. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        synchronized (DataMutex.class) {
            String key = key(dataObjId, entityKey, operationKey);
            @SuppressWarnings("unchecked")
            Map<String, Object> holder = (Map<String, Object>) locks().get(key);
            String user = String.valueOf(RequestContext.get().getCurrUserId());
            if (holder != null && (isStrict || !user.equals(holder.get("userid")))) {
                lockInfo = new HashMap<>(holder);
                return false;
            }
            Map<String, Object> info = new HashMap<>();
            info.put("userid", user);
            info.put("groupid", groupId);
            info.put("dataobjid", dataObjId);
            info.put("entitykey", entityKey);
            info.put("operationkey", operationKey);
            locks().put(key, info);
            lockInfo = new HashMap<>(info);
            return true;
        }
    }

    public Map<String, Object> getLockInfo() {
        return lockInfo;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        synchronized (DataMutex.class) {
            return locks().remove(key(dataObjId, entityKey, operationKey)) != null;
        }
    }

    public void close() {
    }
}
