/*
 * Gives every test a fresh host: reset, user 1 in org 100000, and the rows of assistant-seed.json.
 * Subclasses then run operations on JSON rows or stored ids and compare flattened messages.
 */
package kd.bd.assistant;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Host;

/** Runs the registered operations on the host, as the example does, over the seed rows. */
abstract class OperationTestBase {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100000}"));
        try (InputStream in = getClass().getResourceAsStream("/assistant-seed.json")) {
            // The \A delimiter makes the Scanner return the whole resource as one token.
            Host.seed(JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds a test's own rows by calling the host's seed again after the shared seed.
     */
    static void seed(String json) {
        Host.seed(JSON.parseObject(json));
    }

    /**
     * Each JSON row becomes a DynamicObject of the entity, kept in array order. Options are passed
     * as key/value pairs.
     */
    static OperationResult run(String operation, String entity, String rowsJson, String... options) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object row : JSON.parseArray(rowsJson)) {
            objects.add(Host.object(entity, (JSONObject) row));
        }
        return OperationServiceHelper.executeOperate(operation, entity, objects.toArray(new DynamicObject[0]), option(options));
    }

    static OperationResult runIds(String operation, String entity, Object[] ids, String... options) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, option(options));
    }

    private static OperateOption option(String... options) {
        OperateOption option = OperateOption.create();
        // Reads options in pairs. A trailing unpaired key is ignored, e.g. ("useOrg","200","x")
        // sets only useOrg.
        for (int i = 0; i + 1 < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return option;
    }

    static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            // Formats each error as "pk:message", e.g. "22:..." for the row with id 22.
            messages.add(info.getPkValue() + ":" + info.getMessage());
        }
        return messages;
    }
}
