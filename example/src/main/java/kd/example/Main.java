package kd.example;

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
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Host;
import kd.host.Meta;
import kd.host.Registry;

/**
 * The start: does the host's part for one scenario file (JSON: context, entities, plugins, seed,
 * steps, show) and prints what each step brought back, then the rows of the entities named in show.
 */
public class Main {

    public static void main(String[] args) throws Exception {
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
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            print("step " + (i + 1) + " " + step.getString("do"), run(step));
        }
        JSONArray show = scenario.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            print("rows " + show.getString(i), Host.rows(show.getString(i)));
        }
    }

    private static Object run(JSONObject step) throws Exception {
        switch (step.getString("do")) {
            case "operation":
                return operation(step);
            case "call":
                return Call.call(step);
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
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result;
        if (step.containsKey("ids")) {
            result = OperationServiceHelper.executeOperate(step.getString("operation"), entity, step.getJSONArray("ids").toArray(), option);
        } else {
            JSONArray rows = step.getJSONArray("rows");
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = Host.object(entity, rows.getJSONObject(i));
            }
            result = OperationServiceHelper.executeOperate(step.getString("operation"), entity, objects, option);
        }
        return result(result);
    }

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
        System.out.println(title + ": " + JSON.toJSONString(value, SerializerFeature.WriteMapNullValue));
    }
}
