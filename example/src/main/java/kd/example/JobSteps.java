/*
 * Runs the host's job steps, each built from its JSON. event builds an EntityEvent and hands it to
 * the registered subscribers. task instantiates a scheduled task and executes it. click runs a
 * task-centre click plug-in against a task-centre page kept across steps. importRows feeds rows to
 * a batch import plug-in through an ImportContext. Each returns an insertion-ordered map of what
 * it observed, and the classes named in a step are built with their no-argument constructors.
 */
package kd.example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.host.Caches;
import kd.host.Forms;
import kd.host.Meta;
import kd.host.Registry;
import kd.host.Store;

/**
 * The host's jobs in a scenario, each as a new request:
 * {"do":"event","event":"...","entity":"...","operation":"audit","keys":["1"]} delivers a business event to the
 * subscribers registered for the event number or else for the entity ("subscribers" in plugins.json);
 * {"do":"task","class":"...","taskId":"t1","params":{...}} runs a scheduled task and prints its progress and data;
 * {"do":"click","class":"...","task":"t1","ended":false,"parent":"page1","caption":"...","appId":"..."} clicks a
 * task in the task centre (the parent is the page that launched it, gone once closed);
 * {"do":"import","plugin":"...","entity":"...","rows":[...]} imports rows through a batch import plug-in: the page
 * that starts it keeps the entity in the cache basedata / bd_assign_import-userId, and a bos_importlog record.
 */
final class JobSteps {
    private JobSteps() {
    }

    static Object event(JSONObject step) {
        EntityEvent evt = new EntityEvent();
        evt.setEventNumber(step.getString("event"));
        evt.setEntityNumber(step.getString("entity"));
        evt.setOperation(step.getString("operation"));
        List<String> keys = new ArrayList<>();
        JSONArray array = step.getJSONArray("keys");
        // A missing keys array gives the event an empty key list.
        for (int i = 0; array != null && i < array.size(); i++) {
            keys.add(array.getString(i));
        }
        evt.setBusinesskeys(keys);
        // Subscribers registered under the event number come first; only when there are none does
        // the entity number decide, so the two sets are never combined; String.valueOf turns a
        // missing event number into the text "null".
        List<IEventServicePlugin> subscribers = Registry.instances(IEventServicePlugin.class, "subscribers", String.valueOf(evt.getEventNumber()));
        if (subscribers.isEmpty()) {
            subscribers = Registry.instances(IEventServicePlugin.class, "subscribers", evt.getEntityNumber());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (IEventServicePlugin subscriber : subscribers) {
            // Results are keyed by subscriber class name, so two subscribers of one class keep
            // only the later result.
            out.put(subscriber.getClass().getName(), subscriber.handleEvent(evt));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object task(JSONObject step) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
        // A missing taskId becomes the empty string.
        task.setTaskId(step.getString("taskId") == null ? "" : step.getString("taskId"));
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            JSONObject params = step.getJSONObject("params");
            // Missing params become an empty object; only a KDException is caught and recorded, so
            // progress and custom data still print after such a failure, while other exceptions
            // propagate.
            task.execute(RequestContext.get(), params == null ? new JSONObject() : params);
        } catch (KDException e) {
            out.put("failed", e.getMessage());
        }
        out.put("progress", task.getProgress());
        out.put("customData", task.getCustomData());
        return out;
    }

    static Object click(JSONObject step) throws Exception {
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setCaption(step.getString("caption"));
        jobFormInfo.getJobInfo().setAppId(step.getString("appId"));
        ClickEventArgs e = new ClickEventArgs(step.getString("task"));
        BaseView parent = Forms.view(step.getString("parent"));
        // A parent that is missing or already closed is passed as null, as when the launching page
        // is gone.
        IFormView parentView = parent == null || parent.isClosed() ? null : parent;
        BaseView[] main = new BaseView[1];
        Forms.act(() -> {
            // The task-centre page id is kept in a host cache region, so the first click opens
            // sch_taskcenter and later clicks reuse that page for as long as Forms.view finds it.
            main[0] = Forms.view((String) Caches.region("kd.host.taskcenter").get("main"));
            if (main[0] == null) {
                FormShowParameter p = new FormShowParameter();
                p.setFormId("sch_taskcenter");
                main[0] = Forms.open(p);
                Caches.region("kd.host.taskcenter").put("main", main[0].getPageId());
            }
            // The context is set before click, so the click runs with the task, its job info, the
            // task-centre page and the parent.
            click.setContext(new TaskInfo(step.getString("task"), step.getBooleanValue("ended")), jobFormInfo, main[0], parentView);
            click.click(e);
        });
        Map<String, Object> out = new LinkedHashMap<>();
        // The event args, the plug-in's progress page and the notifications of the task centre
        // and, when present, the parent page show what the click did.
        out.put("clearTask", e.isClearTask());
        out.put("progressPage", click.getProgressPageId());
        out.put("taskCentre", Forms.state(main[0]).get("notifications"));
        if (parentView != null) {
            out.put("parentNotifications", Forms.state(parent).get("notifications"));
            out.put("parentShownForms", Forms.state(parent).get("shownForms"));
        }
        return out;
    }

    static Object importRows(JSONObject step) throws Throwable {
        String entity = step.getString("entity");
        // The entity is put in the distributed cache under the current user's key before the
        // plug-in runs, as the page starting an import would do.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("basedata")
            .put("bd_assign_import-" + RequestContext.get().getCurrUserId(), entity);
        // A bos_importlog row is saved first, so its primary key can name the ImportContext and be
        // printed at the end.
        DynamicObject log = new DynamicObject(Meta.get("bos_importlog"));
        log.set("entityid", entity);
        Store.save(log);
        ImportContext ctx = new ImportContext(String.valueOf(log.getPkValue()));
        List<JSONObject> rows = new ArrayList<>();
        step.getJSONArray("rows").forEach(row -> rows.add((JSONObject) row));
        // All rows are filed under one source name, import.xlsx, as if they came from one uploaded
        // file.
        ctx.getRowsByUrl().put("import.xlsx", rows);
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(step.getString("plugin")).getDeclaredConstructor().newInstance();
        plugin.setContext(ctx, entity);
        plugin.execute();
        Map<String, Object> out = new LinkedHashMap<>();
        // One entry per source logger, with total and failed counts and per-row messages sorted by
        // row number through the TreeMap.
        for (Map.Entry<String, ImportLogger> logger : ctx.getUrlLoggers().entrySet()) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("total", logger.getValue().getTotal());
            l.put("failed", logger.getValue().getFailed());
            Map<Integer, Object> messages = new TreeMap<>();
            logger.getValue().getLogCache().forEach((row, logs) -> messages.put(row, logs.toString()));
            l.put("messages", messages);
            out.put(logger.getKey(), l);
        }
        out.put("progress", ctx.getProgress());
        out.put("importlog", log.getPkValue());
        return out;
    }
}
