/*
 * Runs a "call" step by reflection. call resolves the named public method, converts the JSON args
 * to its parameter types with convertAll and convert, obtains the receiver from target, and turns
 * the return value into printable form with out. Overloads are tried in getMethods order. The
 * first one whose parameter count matches and whose args convert without a RuntimeException is
 * used. An exception thrown inside the called method comes back as an error map, while failures to
 * resolve or convert are thrown.
 */
package kd.example;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.host.Host;

/**
 * The "call" step: {"do":"call","class":"...","method":"...","args":[...],"new":[constructor args]}
 * calls a public method (an instance one on an object made with "new") and prints what it returns,
 * or the exception it threw. JSON args become the parameter types: numbers, text, lists and sets,
 * maps, {"entity":..,"id":..} for a stored DynamicObject (more keys change its values), arrays, other objects
 * from their properties, a route key for a DBRoute.
 */
final class Call {
    private Call() {
    }

    static Object call(JSONObject step) throws Exception {
        Class<?> type = Class.forName(step.getString("class"));
        // A missing args key means a call with no arguments, so only zero-parameter overloads can
        // match.
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Method method = null;
        Object[] values = null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(step.getString("method")) && m.getParameterCount() == args.size()) {
                try {
                    // Conversion doubles as the overload test: args ["a"] against a (Long)
                    // overload make Long.valueOf throw NumberFormatException, and the loop moves
                    // on to a (String) overload if there is one.
                    values = convertAll(args, m.getGenericParameterTypes());
                    method = m;
                    break;
                } catch (RuntimeException e) {
                    // the args do not fit this overload; try the next one
                }
            }
        }
        if (method == null) {
            // Also reached when every overload with the right count rejected the args.
            throw new IllegalArgumentException("no public method " + step.getString("method") + " for " + args);
        }
        try {
            // The receiver is built only after a method is chosen, so its constructor args convert
            // against the chosen class; a static method is invoked with null.
            return out(method.invoke(target(type, method, step), values));
        } catch (InvocationTargetException e) {
            // Only exceptions raised inside the invoked method are caught here; their simple class
            // name and message form a two-key map, so the step prints the failure instead of
            // throwing.
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", e.getCause().getClass().getSimpleName());
            error.put("message", e.getCause().getMessage());
            return error;
        }
    }

    /** The object an instance method runs on, made with the step's "new" arguments; null for a static method. */
    private static Object target(Class<?> type, Method method, JSONObject step) throws Exception {
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            JSONArray ctorArgs = step.getJSONArray("new") == null ? new JSONArray() : step.getJSONArray("new");
            Constructor<?> ctor = null;
            // When several public constructors take the same number of args, the last in
            // getConstructors order is used; unlike methods, no conversion attempt decides between
            // them.
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == ctorArgs.size()) {
                    ctor = c;
                }
            }
            if (ctor == null) {
                throw new IllegalArgumentException("no public constructor with " + ctorArgs.size() + " args");
            }
            target = ctor.newInstance(convertAll(ctorArgs, ctor.getGenericParameterTypes()));
        }
        return target;
    }

    private static Object[] convertAll(JSONArray args, Type[] types) {
        // Sized by the parameter types; callers have already matched the counts, so args.get(i)
        // stays in range.
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    private static Object convert(Object value, Type type) {
        // A generic parameter such as List<Long> is reduced to its raw class for the checks below,
        // while the full type is kept for converting its elements.
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (value == null) {
            // A JSON null for a primitive becomes false or 0, so invoke can unbox it; for any
            // other type it stays null.
            return raw.isPrimitive() ? (raw == boolean.class ? Boolean.FALSE : 0) : null;
        }
        if (raw == Long.class || raw == long.class) {
            // Going through toString accepts both JSON numbers and numeric text, so 100 and "100"
            // both give 100L.
            return Long.valueOf(value.toString());
        }
        if (raw == Integer.class || raw == int.class) {
            return Integer.valueOf(value.toString());
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return Boolean.valueOf(value.toString());
        }
        if (raw == String.class) {
            return value.toString();
        }
        if (raw == Date.class) {
            return TypeUtils.castToDate(value);
        }
        if (raw == DynamicObject.class) {
            JSONObject ref = (JSONObject) value;
            // Copies the reference without its entity key, so the id and any further keys, e.g.
            // {"entity":"bd_customer","id":1,"name":"x"} gives id and name, become the row handed
            // to Host.object with that entity number.
            JSONObject row = new JSONObject(new LinkedHashMap<>(ref));
            row.remove("entity");
            return Host.object(ref.getString("entity"), row);
        }
        if (raw.isArray()) {
            JSONArray items = (JSONArray) value;
            // Creates an array of the component type and converts each item recursively, so
            // primitive arrays such as long[] work as well as object arrays.
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), raw.getComponentType()));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type item = argument(type, 0);
            // A Set parameter gets an insertion-ordered set and any other collection a list;
            // elements convert by the first type argument.
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object v : (JSONArray) value) {
                items.add(convert(v, item));
            }
            return items;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                // JSON object keys are always strings, so keys are converted too: with
                // Map<Long,String>, the key "5" becomes 5L.
                map.put(convert(e.getKey(), argument(type, 0)), convert(e.getValue(), argument(type, 1)));
            }
            return map;
        }
        if (raw == QFilter.class) {
            JSONArray f = (JSONArray) value;
            // A QFilter is built from a three-item array of field, compare and value, e.g.
            // ["id","=",5].
            return new QFilter(f.getString(0), f.getString(1), f.get(2));
        }
        if (raw == DBRoute.class) {
            return DBRoute.of(value.toString());
        }
        if (value instanceof JSONObject) {
            // another object (a result, a response) from its properties
            return ((JSONObject) value).toJavaObject(type);
        }
        // For any other type the value passes through as fastjson parsed it.
        return value;
    }

    /** The type argument of a parameterized type; numbers default to Long. */
    private static Type argument(Type type, int i) {
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[i];
            // A wildcard or type-variable argument also falls back to Long, as does a raw
            // collection or map type.
            return arg instanceof Class || arg instanceof ParameterizedType ? arg : Long.class;
        }
        return Long.class;
    }

    /** What a call returned, in printable form. */
    static Object out(Object value) {
        if (value instanceof DynamicObject) {
            return Host.plain((DynamicObject) value);
        }
        if (value instanceof TreeNode) {
            // A tree node prints as id, parentid and text, with its children converted
            // recursively; the children key is left out when the node has none.
            TreeNode node = (TreeNode) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", node.getId());
            map.put("parentid", node.getParentid());
            map.put("text", node.getText());
            if (node.getChildren() != null) {
                map.put("children", out(node.getChildren()));
            }
            return map;
        }
        if (value instanceof QFilter) {
            return value.toString();
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            // Elements and map values are converted recursively, so objects nested in results
            // print the same way; map keys stay as they are.
            for (Object v : (Collection<?>) value) {
                items.add(out(v));
            }
            return items;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, out(v)));
            return map;
        }
        return value;
    }
}
