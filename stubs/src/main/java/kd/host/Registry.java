/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Which plug-ins belong where, from every part's kd-host/plugins.json:
 * {"operations": {entity: {operation: [class, ...]}}, "forms": {form: [class, ...]}, "subscribers": {...}}.
 * An operation's list holds its plug-ins and its validators alike.
 */
public final class Registry {
    private static final Map<String, List<String>> ENTRIES = new LinkedHashMap<>();
    private static boolean loaded;

    private Registry() {
    }

    private static synchronized void load() {
        if (!loaded) {
            loaded = true;
            for (String text : Meta.resources("kd-host/plugins.json")) {
                register(JSON.parseObject(text, Feature.OrderedField));
            }
        }
    }

    /** Adds registrations of the same shape as the files (a scenario may bring its own). */
    public static synchronized void register(JSONObject registrations) {
        load();
        for (String section : registrations.keySet()) {
            JSONObject owners = registrations.getJSONObject(section);
            for (String owner : owners.keySet()) {
                Object value = owners.get(owner);
                if (value instanceof JSONObject) {
                    for (String key : ((JSONObject) value).keySet()) {
                        add(section + "/" + owner + "/" + key, ((JSONObject) value).getJSONArray(key));
                    }
                } else {
                    add(section + "/" + owner, (JSONArray) value);
                }
            }
        }
    }

    private static void add(String key, JSONArray classes) {
        List<String> list = ENTRIES.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>());
        for (Object c : classes) {
            if (!list.contains(c.toString())) {
                list.add(c.toString());
            }
        }
    }

    public static synchronized List<String> classes(String... path) {
        load();
        List<String> list = ENTRIES.get(String.join("/", path).toLowerCase());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> instances(Class<T> base, String... path) {
        List<T> result = new ArrayList<>();
        for (String name : classes(path)) {
            try {
                Object o = Class.forName(name).getDeclaredConstructor().newInstance();
                if (base.isInstance(o)) {
                    result.add((T) o);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        }
        return result;
    }
}
