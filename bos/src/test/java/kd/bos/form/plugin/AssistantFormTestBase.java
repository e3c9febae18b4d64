/*
 * Gives the assistant-data tests a fresh host for each test and short helpers that drive views
 * through kd.host.Forms. seed runs before every test: it resets the host, sets the context to user
 * 1 in org 100 and loads assistant-list-seed.json from the test classpath. Each UI helper wraps
 * its Forms call in Forms.act, and the read helpers rows, tree, last and shown inspect what a view
 * recorded.
 */
package kd.bos.form.plugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.host.Forms;

/** Opens the assistant-data list and forms as the host does (user 1, org 100) over the seed rows. */
abstract class AssistantFormTestBase {
    static final String DETAIL = "bos_assistantdata_detail";
    static final String GROUP = "bos_assistantdatagroup";

    @BeforeEach
    void seed() {
        kd.host.Host.reset();
        kd.host.Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100}"));
        // The \\A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string; if the resource is missing, the Scanner throws
        // NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/assistant-list-seed.json")) {
            kd.host.Host.seed(JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves detail 506 (A11) under 502 through the operation engine, as the program creates one. */
    static void saveA11Under502() {
        // Id 506 is fixed so that tests can look the row up, and createorg 100 matches the context
        // org.
        DynamicObject detail = kd.host.Host.object(DETAIL, JSON.parseObject(
            "{\"id\": 506, \"number\": \"A11\", \"name\": \"深红\", \"parent\": 502, \"group\": 11, \"createorg\": 100, \"ctrlstrategy\": \"6\"}"));
        OperationServiceHelper.executeOperate("save", DETAIL, new DynamicObject[] {detail}, OperateOption.create());
    }

    static BaseView open(FormShowParameter p) {
        // A one-element array lets the lambda hand the opened view out, since a captured local
        // must be effectively final.
        BaseView[] view = new BaseView[1];
        Forms.act(() -> view[0] = Forms.open(p));
        return view[0];
    }

    static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setFormId(entity);
        return (ListView) open(p);
    }

    static BaseView openGroup(Object pk, String createOrg) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(GROUP);
        p.setPkId(pk);
        p.setCustomParam("createOrg", createOrg);
        // With no pk the category form opens for addnew, otherwise it opens to edit that pk.
        p.setCustomParam("operate", pk == null ? "addnew" : "edit");
        return open(p);
    }

    static void act(Runnable action) {
        Forms.act(action);
    }

    static void node(ListView lv, String nodeId) {
        act(() -> Forms.clickNode(lv, null, nodeId));
    }

    static void select(ListView lv, Object... ids) {
        act(() -> Forms.selectRows(lv, java.util.Arrays.asList(ids)));
    }

    static void item(BaseView view, String key, String operation) {
        // Every click targets the tbmain toolbar; tests pass null as the operation for items such
        // as tbldisable.
        act(() -> Forms.itemClick(view, "tbmain", key, operation));
    }

    static void answerYes(BaseView view) {
        act(() -> Forms.answer(view, "Yes"));
    }

    static List<Object> rows(ListView lv) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : lv.getBillList().getRows()) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    static String tree(ListView lv) {
        return lv.getTreeListView().getTreeModel().getRoot().toString();
    }

    static String last(List<String> list) {
        // Returns null for an empty list instead of throwing, so an assertion on an expected
        // message fails as a plain mismatch.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The form the view asked the host to open last. */
    static FormShowParameter shown(BaseView view) {
        // Throws IndexOutOfBoundsException when the view has shown no form, so call it only after
        // an action that opens one.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    static BaseView shownView(BaseView view) {
        // Looks the shown form up by its page id to get the live view, such as the change page, so
        // a test can keep driving it.
        return Forms.view(shown(view).getPageId());
    }
}
