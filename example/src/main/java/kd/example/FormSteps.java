/*
 * Runs one form step of a scenario inside Forms.act. An open step builds a ListShowParameter or
 * BillShowParameter from the JSON and opens it. Any other step fetches the page by key ("last"
 * when none is given) and dispatches its action through act, to the matching Forms helper or
 * control call. Once Forms.act returns, run reads the page state and adds the action's own result
 * under "result" when it is not null.
 */
package kd.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.host.Forms;

/**
 * The form steps of a scenario. Open a form or list:
 * {"do":"open","form":"...","list":true,"pk":1,"status":"VIEW","lookUp":true,"useOrgId":100,"params":{...},"parent":"page1"}
 * ("parent": the opener's page, as when a form opens another).
 * Act on the last opened page (or "page":"page2"):
 * {"do":"form","action":"setValue","field":"name","value":"x"} and the actions click (key, operation),
 * item (toolbar, key, operation), operation (operation), treeToolbar (key), node (node, tree), expand (node),
 * select (ids), rowClick (id), answer (result Yes/No/OK/Cancel), close, import (rows), search (key, text),
 * filter (values {customfilter, fastfilter}, mainOrgs), lookup (field), filterLookup (field of the filter panel), show,
 * grid (key, rows [{fieldName, compareType, value}]: the condition rows the user enters in a filter grid), pageCache (key,
 * value: what the opener's plug-in keeps in its page cache). Each step prints the page's state.
 */
final class FormSteps {
    private FormSteps() {
    }

    static Object run(JSONObject step) {
        // One-element arrays let the lambda passed to Forms.act hand the page and result back out,
        // since locals a lambda captures must be effectively final.
        BaseView[] view = new BaseView[1];
        Object[] out = new Object[1];
        Forms.act(() -> {
            if ("open".equals(step.getString("do"))) {
                view[0] = Forms.open(parameter(step));
            } else {
                view[0] = Forms.view(step.getString("page") == null ? "last" : step.getString("page"));
                out[0] = act(view[0], step);
            }
        });
        // Read after Forms.act has returned; actions that return null add no result key.
        Map<String, Object> state = Forms.state(view[0]);
        if (out[0] != null) {
            state.put("result", out[0]);
        }
        return state;
    }

    private static FormShowParameter parameter(JSONObject step) {
        FormShowParameter p;
        // List steps open the entity's list, with lookUp and useOrgId falling back to false and 0
        // when absent; other steps open the bill at the given pk.
        if (step.getBooleanValue("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(step.getString("form"));
            lp.setLookUp(step.getBooleanValue("lookUp"));
            lp.setUseOrgId(step.getLongValue("useOrgId"));
            p = lp;
        } else {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(step.get("pk"));
            p = bp;
        }
        p.setFormId(step.getString("form"));
        p.setAppId(step.getString("app"));
        p.setParentPageId(step.getString("parent"));
        // The status is set only when given, so the parameter's own default applies otherwise; an
        // unknown name makes valueOf throw.
        if (step.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(step.getString("status")));
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            // fastjson parses small whole numbers as Integer, so they become Long, and arrays get
            // the same treatment item by item: {"ids":[1,2]} gives a list of 1L and 2L; other
            // values pass through.
            params.forEach((k, v) -> p.setCustomParam(k, v instanceof Integer ? Long.valueOf((Integer) v) : v instanceof JSONArray ? longs((JSONArray) v) : v));
        }
        p.setParentPageId(step.getString("parent"));
        return p;
    }

    /** A list parameter, its whole numbers as Long (ids). */
    private static List<Object> longs(JSONArray values) {
        List<Object> list = new ArrayList<>();
        // Only Integer items are widened; Long, text and nested values keep their parsed type.
        values.forEach(v -> list.add(v instanceof Integer ? Long.valueOf((Integer) v) : v));
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Object act(BaseView view, JSONObject step) {
        switch (step.getString("action")) {
            case "setValue":
                // A whole-number value is set as Long, as with custom parameters; any other value
                // is set as parsed.
                Forms.setValue(view, step.getString("field"), step.get("value") instanceof Integer ? step.getLong("value") : step.get("value"));
                return null;
            case "click":
                Forms.click(view, step.getString("key"), step.getString("operation"));
                return null;
            case "item":
                Forms.itemClick(view, step.getString("toolbar"), step.getString("key"), step.getString("operation"));
                return null;
            case "operation":
                // The step's operation key is passed for both operation arguments; a null result
                // prints as "cancelled", any other one as Main.result formats it.
                kd.bos.entity.operate.result.OperationResult r = Forms.operate(view, step.getString("operation"), step.getString("operation"), null);
                return r == null ? "cancelled" : Main.result(r);
            case "treeToolbar":
                Forms.treeToolbarClick(view, step.getString("key"));
                return null;
            case "node":
                Forms.clickNode(view, step.getString("tree"), step.getString("node"));
                return null;
            case "expand":
                Forms.expandNode(view, step.getString("tree"), step.getString("node"));
                return null;
            case "select":
                // select, rowClick, filter and filterLookup cast the page to a list view, so they
                // need a page opened with "list": true.
                Forms.selectRows((AbstractListView) view, step.getJSONArray("ids"));
                return null;
            case "rowClick":
                Forms.rowClick((AbstractListView) view, step.get("id"));
                return null;
            case "answer":
                Forms.answer(view, step.getString("result"));
                return null;
            case "close":
                view.close();
                return null;
            case "import":
                List<Map<String, Object>> rows = new ArrayList<>();
                // Each JSON row is a JSONObject, which is a Map, so it is passed on as it is.
                step.getJSONArray("rows").forEach(row -> rows.add((Map<String, Object>) row));
                return Forms.importRows(view, rows);
            case "search":
                Forms.search(view, step.getString("key"), step.getString("text"));
                return null;
            case "filter":
                List<Long> orgs = new ArrayList<>();
                JSONArray mainOrgs = step.getJSONArray("mainOrgs");
                // A missing mainOrgs array gives an empty org list.
                for (int i = 0; mainOrgs != null && i < mainOrgs.size(); i++) {
                    orgs.add(mainOrgs.getLong(i));
                }
                Forms.filterSearch((AbstractListView) view, step.getJSONObject("values"), orgs);
                return null;
            case "lookup":
                return Forms.lookup(view, step.getString("field"));
            case "grid":
                List<SimpleFilterRow> conditions = new ArrayList<>();
                // Each row maps by property name onto SimpleFilterRow, and the list replaces the
                // grid's conditions.
                step.getJSONArray("rows").forEach(row -> conditions.add(((JSONObject) row).toJavaObject(SimpleFilterRow.class)));
                ((FilterGrid) view.getControl(step.getString("key"))).SetValue(conditions);
                return null;
            case "pageCache":
                view.getPageCache().put(step.getString("key"), step.getString("value"));
                return null;
            case "show":
                // show does nothing, so the step only prints the page state.
                return null;
            case "filterLookup":
                return Forms.filterLookup((AbstractListView) view, step.getString("field"));
            default:
                throw new IllegalArgumentException("unknown form action " + step.getString("action"));
        }
    }
}
