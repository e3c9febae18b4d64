/*
 * Gives form tests a freshly reset and seeded host before each test, plus short helpers that open
 * forms and act on them. Every action runs inside Forms.act, and opened views are passed out of
 * it, so subclasses drive forms only through these helpers. createOrg reads a stored record's
 * create org directly, so a test can check what an action changed.
 */
package kd.bos.designer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;
import kd.host.Host;

/**
 * Opens the forms as the host does, over orgs 100000 > 100 > {110 > 111, 120 > 121} in view 16 and
 * the categories and details of orgperm-seed.json. The assistant-data list opens with its registered plug-ins.
 */
public abstract class DesignerFormTestBase {
    protected static final String DETAIL = "bos_assistantdata_detail";

    @BeforeEach
    void seed() {
        // The reset comes before the context and the seed, so no rows or views from the previous
        // test remain.
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100000}"));
        try (InputStream in = getClass().getResourceAsStream("/orgperm-seed.json")) {
            // The \A delimiter makes next() return the whole resource as one token, which is then
            // parsed as a single JSON object.
            Host.seed(JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The assistant-data list, on the given tree node (or none). */
    protected static BaseView openList(String node) {
        // Both the bill form id and the form id are the detail entity, so the list shows
        // assistant-data records.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(DETAIL);
        p.setFormId(DETAIL);
        BaseView list = open(p);
        // The node is clicked only after the list is open; with null, no node is clicked.
        if (node != null) {
            Forms.act(() -> Forms.clickNode(list, null, node));
        }
        return list;
    }

    /** A form with a parent page, a stored record (pk) and the custom parameters given as JSON. */
    protected static BaseView open(String form, BaseView parent, Object pk, String params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        p.setParentPageId(parent == null ? null : parent.getPageId());
        if (params != null) {
            JSONObject json = JSON.parseObject(params);
            // fastjson parses small whole numbers as Integer, so these become Long, and JSON
            // arrays become List<Long>. For example, {"ids": [501]} sets ids to a list holding
            // 501L. Other values pass on as parsed.
            json.forEach((k, v) -> p.setCustomParam(k, v instanceof Integer ? Long.valueOf((Integer) v)
                : v instanceof com.alibaba.fastjson.JSONArray ? ((com.alibaba.fastjson.JSONArray) v).toJavaList(Long.class) : v));
        }
        return open(p);
    }

    private static BaseView open(FormShowParameter p) {
        // The one-element array lets the lambda hand the opened view out, because a captured local
        // must be effectively final.
        BaseView[] view = new BaseView[1];
        Forms.act(() -> view[0] = Forms.open(p));
        return view[0];
    }

    protected static void set(BaseView view, String field, Object value) {
        Forms.act(() -> Forms.setValue(view, field, value));
    }

    protected static void click(BaseView view, String key) {
        Forms.act(() -> Forms.click(view, key, null));
    }

    protected static void answer(BaseView view, String result) {
        Forms.act(() -> Forms.answer(view, result));
    }

    protected static long createOrg(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getLong("createorg.id");
    }
}
