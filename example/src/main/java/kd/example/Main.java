/*
 * Runs one scenario file named by the first argument against the host and prints each result as a
 * JSON line. It resets the host, registers entities and plugins when those sections are present,
 * then sets the context and seeds rows, in that order. Each step is dispatched by its "do" key,
 * either to this class's own handlers or to the Call, FormSteps and JobSteps helpers. Call, event,
 * task and import steps first reset the control log's thread-local source map. After the steps it
 * waits for background work, prints any failures, and prints the rows of each "show" name.
 */
package kd.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Host;
import kd.host.Meta;
import kd.host.Registry;

/**
 * The start: does the host's part for one scenario file (JSON: context, entities, plugins, seed,
 * steps, show) and prints what each step brought back, then the rows of the entities named in show.
 */
public class Main {

    public static void main(String[] args) throws Throwable {
        // OrderedField keeps keys in file order, so options, filters and "thread" entries are
        // applied in that order and printed maps follow it.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        Host.reset();
        if (scenario.containsKey("entities")) {
            Meta.register(scenario.getJSONObject("entities"));
        }
        if (scenario.containsKey("plugins")) {
            Registry.register(scenario.getJSONObject("plugins"));
        }
        Host.context(scenario.getJSONObject("context"));
        Host.seed(scenario.getJSONObject("seed"));
        JSONArray steps = scenario.getJSONArray("steps");
        // A missing "steps" array runs nothing; step titles count from 1, e.g. the first step
        // prints as "step 1 save".
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // A step that throws ends main, so later steps, the idle wait and the "show" output do
            // not run.
            print("step " + (i + 1) + " " + step.getString("do"), run(step));
        }
        // Failures are printed only when the list is non-empty.
        List<String> failures = Host.awaitIdle();
        if (!failures.isEmpty()) {
            print("pool failures", failures);
        }
        JSONArray show = scenario.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            // A name with no registered entity is read by raw SQL through table(); otherwise the
            // host's stored rows for that entity are printed.
            print("rows " + show.getString(i), Meta.get(show.getString(i)) == null ? table(show.getString(i)) : Host.rows(show.getString(i)));
        }
    }

    private static Object run(JSONObject step) throws Throwable {
        // A step without "do" makes the string switch throw NullPointerException.
        switch (step.getString("do")) {
            case "operation":
                return operation(step);
            case "call":
                // Only call, event, task and import steps reset the source map. Operation, list,
                // open/form and click steps run with whatever map an earlier call step left on the
                // thread.
                logSource(step.getJSONObject("thread"));
                return Call.call(step);
            case "list":
                return list(step);
            case "open":
            // "open" and "form" share one handler.
            case "form":
                return FormSteps.run(step);
            case "event":
                logSource(null);
                return JobSteps.event(step);
            case "task":
                logSource(null);
                return JobSteps.task(step);
            case "click":
                return JobSteps.click(step);
            case "import":
                logSource(null);
                return JobSteps.importRows(step);
            default:
                throw new IllegalArgumentException("unknown step " + step.getString("do"));
        }
    }

    /** {"do":"operation","operation":"save","entity":"...","rows":[...]|"ids":[...],"options":{...}} */
    private static Object operation(JSONObject step) {
        String entity = step.getString("entity");
        OperateOption option = OperateOption.create();
        JSONObject options = step.getJSONObject("options");
        if (options != null) {
            // Every option value is turned into text, e.g. {"refuseA01":true} sets the variable to
            // "true" and 5 becomes "5".
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result;
        // When both "ids" and "rows" are given, "ids" wins and the stored rows are operated on.
        // One of the two must be present, or rows.size() fails on null.
        if (step.containsKey("ids")) {
            result = OperationServiceHelper.executeOperate(step.getString("operation"), entity, step.getJSONArray("ids").toArray(), option);
        } else {
            JSONArray rows = step.getJSONArray("rows");
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < objects.length; i++) {
                // Each JSON row becomes a DynamicObject of the step's entity, in array order.
                objects[i] = Host.object(entity, rows.getJSONObject(i));
            }
            result = OperationServiceHelper.executeOperate(step.getString("operation"), entity, objects, option);
        }
        return result(result);
    }

    /**
     * {"do":"call","class":"...","new":[constructor args],"method":"...","args":[...],"thread":{"source":"AUTO_ASSIGN",...}}
     * calls a public method of a project class (see Call) as a new request: the control log's source
     * map on the thread is cleared, or set from "thread" (a source by its enum name).
     */
    @SuppressWarnings("unchecked")
    private static void logSource(JSONObject thread) throws Exception {
        Class<?> helper;
        try {
            // Without the control log helper on the classpath there is no source map to reset, so
            // the step runs as is.
            helper = Class.forName("kd.bos.bd.log.helper.BDCtrlLogHelper");
        } catch (ClassNotFoundException e) {
            return;
        }
        // THREAD_LOCAL is a public static field, hence get(null).
        ThreadLocal<Map<String, Object>> local = (ThreadLocal<Map<String, Object>>) helper.getField("THREAD_LOCAL").get(null);
        // The map is cleared first, so a call step never inherits a source from an earlier step.
        local.remove();
        if (thread != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Only "source" is mapped from an enum name to that constant's value. Integer values
            // are widened to Long and other values pass through, e.g.
            // {"source":"AUTO_ASSIGN","id":5} stores the enum's value and 5L.
            thread.forEach((k, v) -> map.put(k, "source".equals(k) ? BDCtrlOperateSource.valueOf(String.valueOf(v)).getValue()
                : v instanceof Integer ? Long.valueOf((Integer) v) : v));
            // With a null thread the map stays removed.
            local.set(map);
        }
    }

    private static Object construct(Class<?> type, JSONArray args) throws Exception {
        // The first public constructor whose parameter count equals the argument count is used.
        // getConstructors has no fixed order, so two constructors of the same arity make the
        // choice unpredictable. "new" must be present, even as [].
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                return c.newInstance(convert(args, c.getGenericParameterTypes()));
            }
        }
        throw new IllegalArgumentException("no constructor of " + type.getName() + " with " + args.size() + " arguments");
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Null stays null without casting. Other values are cast to the declared generic type,
            // e.g. 5 becomes 5L for a long parameter and a JSON object becomes a bean.
            values[i] = args.get(i) == null ? null : TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        return values;
    }

    /**
     * {"do":"list","provider":"...","new":[constructor args],"entity":"...","fields":"id,number","filter":{prop: value},"show":[paths],"read":[getters]}
     * builds a list's data provider over the entity, lists its rows (the shown paths of each) and the values of the provider's getters.
     */
    private static Object list(JSONObject step) throws Exception {
        // The provider class is loaded by name and built with the "new" arguments before any
        // setter is called.
        ListDataProvider provider = (ListDataProvider) construct(Class.forName(step.getString("provider")), step.getJSONArray("new"));
        provider.setEntityType(EntityMetadataCache.getDataEntityType(step.getString("entity")));
        if (step.containsKey("fields")) {
            provider.setSelectFields(step.getString("fields"));
        }
        List<QFilter> filters = new ArrayList<>();
        JSONObject filter = step.getJSONObject("filter");
        if (filter != null) {
            // Each filter entry becomes one equality QFilter, e.g. {"number":"A01"} gives number =
            // "A01". With no filter an empty array is set.
            filter.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
        }
        provider.setFilters(filters.toArray(new QFilter[0]));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : provider.getData(0, -1)) {
            Map<String, Object> values = new LinkedHashMap<>();
            // "show" is required. Each row is reduced to the listed paths.
            for (Object path : step.getJSONArray("show")) {
                Object value = row.get(path.toString());
                // Referenced objects are replaced by their primary key, so a related row prints as
                // its id rather than a nested object.
                values.put(path.toString(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(values);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", rows);
        JSONArray read = step.getJSONArray("read");
        for (int i = 0; read != null && i < read.size(); i++) {
            // Each "read" entry names a public no-argument method. Its return value is stored
            // under that name after "rows".
            out.put(read.getString(i), provider.getClass().getMethod(read.getString(i)).invoke(provider));
        }
        return out;
    }

    /** The rows of a table that only raw SQL touches (a show entry that names no entity), in column order. */
    private static List<List<Object>> table(String name) {
        // Rows are sorted by the first two columns, so the table needs at least two columns. Each
        // row is a list of values in column order.
        return DB.query(DBRoute.base, "select * from " + name + " order by 1, 2", rs -> {
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.add(rs.getObject(c));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Flattens an operation result into success, message, errors and successIds. Each error reads
     * "pk level: message".
     */
    static Map<String, Object> result(OperationResult result) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            errors.add(info.getPkValue() + " " + info.getLevel() + ": " + info.getMessage());
        }
        out.put("errors", errors);
        out.put("successIds", result.getSuccessPkIds());
        return out;
    }

    static void print(String title, Object value) {
        // WriteMapNullValue keeps null entries, e.g. "message":null. Disabling circular reference
        // detection writes a repeated object in full instead of as a $ref pointer.
        System.out.println(title + ": " + JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }
}
