/*
 * Sets up the bd_ctrl tests and gives them helpers over the host. seed reads bdctrl-seed.json,
 * registers its entities and plugins, then resets the host, sets the context to user 1, org 1001
 * and account t1, and loads the seed rows. save and messages drive and read the save operation
 * directly, open, setValue and item drive forms through Forms.act, and load, row and
 * lastNotification read results back.
 */
package kd.bos.form.plugin.bdctrl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Forms;
import kd.host.Host;
import kd.host.Meta;
import kd.host.Registry;

/**
 * Orgs 100 > 1001 (CU) > 3003 (not CU), 100 > 2002, 4004 (CU) in view 16; the controlled entities bd_ctrl (flat),
 * bd_ctrltree (tree) on the old model and bd_ctrlform (tree, edit form) on the new model, registered as a scenario
 * registers them (bdctrl-seed.json).
 */
abstract class BdCtrlTestBase {

    @BeforeEach
    void seed() {
        JSONObject data;
        try (InputStream in = getClass().getResourceAsStream("/bdctrl-seed.json")) {
            // The \\A delimiter makes next() return the whole resource as one string.
            data = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Meta.register(data.getJSONObject("entities"));
        Registry.register(data.getJSONObject("plugins"));
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 1001, \"accountId\": \"t1\"}"));
        Host.seed(data.getJSONObject("seed"));
    }

    static OperationResult save(String entity, String rowsJson, String... options) {
        List<DynamicObject> objects = new ArrayList<>();
        // Each array element must be a JSON object, since it is cast before Host.object turns it
        // into an entity object.
        for (Object row : JSON.parseArray(rowsJson)) {
            objects.add(Host.object(entity, (JSONObject) row));
        }
        OperateOption option = OperateOption.create();
        // Options come as name-value pairs, and a trailing name without a value is skipped: ("a",
        // "1", "b") sets only a.
        for (int i = 0; i + 1 < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        // All rows go into one save call, so a single result covers them together.
        return OperationServiceHelper.executeOperate("save", entity, objects.toArray(new DynamicObject[0]), option);
    }

    static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        // The overall message is used only when there is no error info, so a result with neither
        // gives an empty list.
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return messages;
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Opens a form as the example does: {"pk": .., "parent": .., "params": {..}}. */
    static BaseView open(String form, String json) {
        JSONObject step = JSON.parseObject(json);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setAppId("basedata");
        // pk is optional; without it the form opens on new data, as the new-data tests use.
        p.setPkId(step.get("pk") == null ? null : step.getLong("pk"));
        // parent is the page id of the opener, which the delete test sets to a list page holding
        // createOrg.
        p.setParentPageId(step.getString("parent"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            // Each params entry becomes a custom parameter with its parsed JSON value, so a string
            // stays a string and true stays a Boolean.
            params.forEach(p::setCustomParam);
        }
        BaseView[] view = new BaseView[1];
        // The one-element array carries the view out of the lambda.
        Forms.act(() -> view[0] = Forms.open(p));
        return view[0];
    }

    static void setValue(BaseView view, String field, Object value) {
        Forms.act(() -> Forms.setValue(view, field, value));
    }

    static void item(BaseView view, String toolbar, String key, String operation) {
        Forms.act(() -> Forms.itemClick(view, toolbar, key, operation));
    }

    static String lastNotification(BaseView view) {
        List<String> shown = view.getNotifications();
        // Returns null when the view has shown no notification.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    static Map<String, Object> row(String entity, long id) {
        // Loads the row afresh and flattens it to a map, so references come back as ids, for
        // example createorg as 1001L.
        return Host.plain(load(entity, id));
    }
}
