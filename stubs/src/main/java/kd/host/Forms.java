/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The form engine: opens forms and lists with the plug-ins registered for them ("forms" in
 * kd-host/plugins.json; a list takes the list plug-ins registered under its entity, a form the
 * others) and fires the platform's events in order; runs the user's actions on a view. What a
 * plug-in asks the client to do (open a form, click a node, close) happens after the action, as
 * the next request would.
 */
public final class Forms {
    private static final Deque<Runnable> LATER = new ArrayDeque<>();
    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] DATA_OPS = {"save", "submit", "audit", "unaudit", "delete", "enable", "disable"};

    private Forms() {
    }

    // ---------------------------------------------------------------- pages

    private static Map<String, Object> views() {
        return Caches.region("kd.host.forms");
    }

    public static BaseView view(String pageId) {
        return pageId == null ? null : (BaseView) views().get(pageId);
    }

    /** Something the client does once the current action is done. */
    public static void later(Runnable action) {
        LATER.add(action);
    }

    /** Runs a user's action, then what it asked the client to do. */
    public static void act(Runnable action) {
        action.run();
        while (!LATER.isEmpty()) {
            LATER.poll().run();
        }
    }

    // ---------------------------------------------------------------- opening

    /** The id of a page about to open. */
    public static String newPageId() {
        return "page" + PAGES.incrementAndGet();
    }

    public static BaseView open(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(newPageId());
        }
        BaseView view;
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            String entity = lp.getBillFormId() != null ? lp.getBillFormId() : lp.getFormId();
            ListView lv = new ListView(p, entity);
            lv.setModel(new BillModel(type(entity), lv::getPlugins));
            for (AbstractFormPlugin plugin : Registry.instances(AbstractFormPlugin.class, "forms", entity)) {
                if (plugin instanceof AbstractListPlugin) {
                    plugins.add(plugin);
                }
            }
            if (plugins.stream().anyMatch(x -> x instanceof StandardTreeListPlugin)) {
                lv.setTreeModel(new TreeModel(groupProp(type(entity)), lv));
            }
            view = lv;
        } else {
            view = new BaseView(p);
            view.setModel(new BillModel(type(p.getFormId()), view::getPlugins));
            for (AbstractFormPlugin plugin : Registry.instances(AbstractFormPlugin.class, "forms", p.getFormId())) {
                if (!(plugin instanceof AbstractListPlugin)) {
                    plugins.add(plugin);
                }
            }
        }
        views().put(p.getPageId(), view);
        views().put("last", view);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
            plugin.setPluginName(plugin.getClass().getName());
            view.getPlugins().add(plugin);
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(x -> x.registerListener(view.event()));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(x -> x.preOpenForm(pre));
        if (pre.isCancel()) {
            view.showErrorNotification(pre.getCancelMessage() == null ? "" : pre.getCancelMessage());
            views().remove(p.getPageId());
            return view;
        }
        if (view instanceof AbstractListView) {
            openList((AbstractListView) view);
        } else {
            loadData(view);
            view.fire(x -> x.beforeBindData(view.event()));
            view.fire(x -> x.afterBindData(view.event()));
        }
        view.getModel().setDataChanged(false);
        return view;
    }

    private static MainEntityType type(String entity) {
        MainEntityType type = entity == null ? null : Meta.get(entity);
        return type != null ? type : new MainEntityType(entity);
    }

    private static GroupProp groupProp(MainEntityType type) {
        IDataEntityProperty group = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof GroupProp) {
                return (GroupProp) p;
            }
            if (group == null && p instanceof DynamicComplexProperty && "group".equalsIgnoreCase(p.getName())) {
                group = p;
            }
        }
        return group == null ? null : new GroupProp(group.getName(), ((DynamicComplexProperty) group).getBaseEntityId(), group.getAlias());
    }

    private static void loadData(BaseView view) {
        FormShowParameter p = view.getFormShowParameter();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        MainEntityType type = view.getModel().getDataEntityType();
        DynamicObject stored = pk == null || type.getAlias() == null ? null : Store.loadReference(type.getName(), pk);
        if (stored != null) {
            ((BillModel) view.getModel()).push(stored);
            if (p.getStatus() == OperationStatus.ADDNEW) {
                p.setStatus(OperationStatus.EDIT);
            }
            view.fire(x -> x.afterLoadData(view.event()));
        } else {
            ((BillModel) view.getModel()).push(new DynamicObject(type));
            view.fire(x -> x.afterCreateNewData(view.event()));
        }
    }

    private static void openList(AbstractListView lv) {
        if (lv.getTreeListView() != null) {
            TreeModel tree = lv.getTreeListView().getTreeModel();
            fireTree(lv, x -> x.initializeTree(lv.event()));
            refreshNode(lv, tree.getRoot().getId());
        }
        FilterContainerInitEvent columns = new FilterContainerInitEvent();
        for (IDataEntityProperty p : lv.getModel().getDataEntityType().getProperties()) {
            if (p instanceof DynamicComplexProperty && "bos_org".equals(((DynamicComplexProperty) p).getBaseEntityId())) {
                CommonFilterColumn column = new CommonFilterColumn(p.getName() + ".name");
                column.setDefaultValue(String.valueOf(kd.bos.context.RequestContext.get().getOrgId()));
                columns.getCommonFilterColumns().add(column);
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(lv.getControl("filtercontainerap"), columns);
        fireList(lv, x -> x.filterContainerInit(init));
        lv.getPageCache().put("kd.host.filtercolumns", columns.getCommonFilterColumns().toString());
        lv.fire(x -> x.beforeBindData(lv.event()));
        lv.fire(x -> x.afterBindData(lv.event()));
        lv.refresh();
    }

    private static void fireList(BaseView view, java.util.function.Consumer<AbstractListPlugin> event) {
        view.fire(x -> {
            if (x instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) x);
            }
        });
    }

    private static void fireTree(BaseView view, java.util.function.Consumer<StandardTreeListPlugin> event) {
        view.fire(x -> {
            if (x instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) x);
            }
        });
    }

    // ---------------------------------------------------------------- the tree list

    /** Asks the plug-ins for a node's children and puts the answer into the tree model. */
    public static void refreshNode(AbstractListView lv, Object nodeId) {
        TreeModel tree = lv.getTreeListView().getTreeModel();
        TreeView tv = lv.getTreeListView().getTreeView();
        RefreshNodeEvent e = new RefreshNodeEvent(tv, nodeId);
        fireTree(lv, x -> x.refreshNode(e));
        TreeNode target;
        if (e.getNodeId() instanceof TreeNode) {
            target = (TreeNode) e.getNodeId();
            if (target.getId().equals(tree.getRoot().getId())) {
                tree.setRoot(target);
            }
        } else {
            target = e.getNodeId() == null ? null : tree.getRoot().getTreeNode(e.getNodeId().toString(), 100);
        }
        if (target != null && e.getChildNodes() != null) {
            target.setChildren(e.getChildNodes());
        }
        if (tv.getNodes().isEmpty()) {
            tv.addNode(tree.getRoot());
        }
    }

    /** A click on a tree node: a tree list makes it current and lists its rows, a form's tree tells its listeners. */
    public static void clickNode(BaseView view, String treeKey, String nodeId) {
        TreeView tv = view.getControl(treeKey == null ? "treeview" : treeKey);
        if (view instanceof AbstractListView && ((AbstractListView) view).getTreeListView() != null) {
            AbstractListView lv = (AbstractListView) view;
            TreeModel tree = lv.getTreeListView().getTreeModel();
            TreeNode node = tree.getRoot().getTreeNode(nodeId, 100);
            tree.setCurrentNodeId(nodeId);
            tv.focusNode(node != null ? node : new TreeNode(null, nodeId, null));
            TreeNodeEvent e = new TreeNodeEvent(tv, node == null ? null : node.getParentid(), nodeId);
            fireTree(lv, x -> x.treeNodeClick(e));
            lv.refresh();
        } else {
            tv.fireTreeNodeClick(nodeId);
        }
    }

    public static void expandNode(BaseView view, String treeKey, String nodeId) {
        TreeView tv = view.getControl(treeKey == null ? "treeview" : treeKey);
        if (view instanceof AbstractListView && ((AbstractListView) view).getTreeListView() != null) {
            TreeNode node = ((AbstractListView) view).getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 100);
            TreeNodeEvent e = new TreeNodeEvent(tv, node == null ? null : node.getParentid(), nodeId);
            fireTree(view, x -> x.expendTreeNode(e));
        }
        tv.expand(nodeId);
    }

    /** A click on a button of the tree's toolbar (btnnew, btnedit, btndel). */
    public static void treeToolbarClick(BaseView view, String key) {
        Control control = view.getControl(key);
        fireTree(view, x -> x.treeToolbarClick(new EventObject(control)));
    }

    // ---------------------------------------------------------------- the list's rows

    /** The rows the list shows: the filter panel, the plug-ins' filters, the tree node and the list's own filters. */
    public static void loadRows(AbstractListView lv) {
        ListShowParameter p = lv.getFormShowParameter() instanceof ListShowParameter ? (ListShowParameter) lv.getFormShowParameter() : null;
        MainEntityType type = lv.getModel().getDataEntityType();
        List<QFilter> panel = panelFilters(lv, type);
        FilterContainer fc = lv.getControl("filtercontainerap");
        QFilter mainOrg = !fc.getSelectedMainOrgIds().isEmpty() && type.getProperties().containsKey("createorg")
            ? new QFilter("createorg.id", "in", new ArrayList<>(fc.getSelectedMainOrgIds())) : null;
        SetFilterEvent e = new SetFilterEvent(lv, panel);
        e.setMainOrgQFilter(mainOrg);
        fireList(lv, x -> x.setFilter(e));
        List<QFilter> filters = new ArrayList<>(panel);
        filters.addAll(e.getCustomQFilters());
        filters.add(e.getMainOrgQFilter());
        filters.add(treeFilter(lv));
        if (p != null) {
            filters.addAll(p.getListFilterParameter().getQFilters());
        }
        filters.removeIf(x -> x == null);
        BillList list = lv.getBillList();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (type.getAlias() != null) {
            List<String> fields = new ArrayList<>();
            for (String f : new String[] {"id", "number", "name"}) {
                if ("id".equals(f) || type.getProperties().containsKey(f)) {
                    fields.add(f);
                }
            }
            for (DynamicObject row : Store.query(type.getName(), String.join(",", fields), filters.toArray(new QFilter[0]),
                e.getOrderBy() == null ? "id" : e.getOrderBy(), -1)) {
                Map<String, Object> m = new LinkedHashMap<>();
                fields.forEach(f -> m.put(f, row.get(f)));
                rows.add(m);
            }
        }
        list.setRows(rows);
    }

    private static QFilter treeFilter(AbstractListView lv) {
        if (lv.getTreeListView() == null) {
            return null;
        }
        TreeModel tree = lv.getTreeListView().getTreeModel();
        Object current = tree.getCurrentNodeId();
        BuildTreeListFilterEvent b = new BuildTreeListFilterEvent(lv, current);
        fireTree(lv, x -> x.buildTreeListFilter(b));
        if (b.isCancel() || current == null || tree.getGroupProp() == null || current.toString().equals(tree.getRoot().getId())) {
            return null;
        }
        TreeNode node = tree.getRoot().getTreeNode(current.toString(), 100);
        List<Long> ids = new ArrayList<>();
        for (String id : node == null ? java.util.Collections.singletonList(current.toString()) : node.allIds()) {
            if (id != null && id.matches("\\d+")) {
                ids.add(Long.valueOf(id));
            }
        }
        return ids.isEmpty() ? null : new QFilter(tree.getGroupProp().getName() + ".id", "in", ids);
    }

    @SuppressWarnings("unchecked")
    private static List<QFilter> panelFilters(AbstractListView lv, MainEntityType type) {
        List<QFilter> filters = new ArrayList<>();
        Object values = lv.getPageCache().all().get("kd.host.filtervalues");
        if (values == null) {
            return filters;
        }
        Map<String, Object> map = com.alibaba.fastjson.JSON.parseObject(values.toString());
        for (Object item : (List<Object>) map.getOrDefault("customfilter", new ArrayList<>())) {
            Map<String, List<Object>> f = (Map<String, List<Object>>) item;
            List<Object> names = f.get("FieldName");
            List<Object> vals = f.get("Value");
            if (names == null || names.isEmpty() || vals == null || vals.isEmpty()) {
                continue;
            }
            String field = names.get(0).toString();
            if (field.startsWith("createorg.") || !type.getProperties().containsKey(field.split("\\.")[0])) {
                continue;
            }
            filters.add(new QFilter(field, "in", vals));
        }
        return filters;
    }

    /** A search of the filter panel: {customfilter: [{FieldName: [...], Value: [...]}], fastfilter: [...]} and the selected main orgs. */
    @SuppressWarnings("unchecked")
    public static void filterSearch(AbstractListView lv, Map<String, Object> values, List<Long> mainOrgIds) {
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", (List<Map<String, List<Object>>>) values.getOrDefault("customfilter", new ArrayList<>()));
        filterValues.put("fastfilter", (List<Map<String, List<Object>>>) values.getOrDefault("fastfilter", new ArrayList<>()));
        FilterContainer fc = lv.getControl("filtercontainerap");
        List<Long> orgs = new ArrayList<>(mainOrgIds);
        fc.setSelectedMainOrgIds(orgs);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(fc, new SearchClickEvent(filterValues), orgs);
        fireList(lv, x -> x.filterContainerSearchClick(args));
        fireList(lv, x -> x.filterContainerAfterSearchClick(args));
        lv.getPageCache().all().put("kd.host.filtervalues", com.alibaba.fastjson.JSON.toJSONString(filterValues));
        lv.refresh();
    }

    public static void selectRows(AbstractListView lv, List<Object> ids) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(id.toString()));
            for (Map<String, Object> shown : lv.getBillList().getRows()) {
                if (String.valueOf(shown.get("id")).equals(id.toString()) && shown.get("number") != null) {
                    row.setNumber(shown.get("number").toString());
                }
            }
            rows.add(row);
        }
        lv.getBillList().select(rows);
    }

    public static void rowClick(AbstractListView lv, Object id) {
        selectRows(lv, java.util.Collections.singletonList(id));
        ListRowClickEvent e = new ListRowClickEvent(lv.getBillList(), lv.getSelectedRows().get(0));
        fireList(lv, x -> x.listRowClick(e));
    }

    // ---------------------------------------------------------------- actions

    /** The user enters a value; a business exception of a plug-in's propertyChanged shows as an error. */
    public static void setValue(BaseView view, String field, Object value) {
        try {
            view.getModel().setValue(field, value);
        } catch (kd.bos.exception.KDBizException e) {
            view.showErrorNotification(e.getMessage());
        }
    }

    /** A click on a button; a button bound to an operation then runs it. */
    public static void click(BaseView view, String key, String operationKey) {
        Control control = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        view.fire(x -> x.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        view.fire(x -> x.click(new EventObject(control)));
        if (operationKey != null && !operationKey.isEmpty()) {
            operate(view, operationKey, operationKey, OperateOption.create());
        }
    }

    /** A click on a toolbar item: beforeItemClick, itemClick, then the item's operation. */
    public static void itemClick(BaseView view, String toolbarKey, String itemKey, String operationKey) {
        Control toolbar = view.getControl(toolbarKey == null ? "toolbarap" : toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        view.fire(x -> x.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        view.fire(x -> x.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey)));
        if (operationKey != null && !operationKey.isEmpty()) {
            operate(view, operationKey, operationKey, OperateOption.create());
        }
    }

    /**
     * A form's operation: beforeDoOperation, the operation, afterDoOperation. Data operations run
     * through Operations on the form's object (a list's selected rows); "new" on a list opens the
     * record form, "modify" opens the selected record; a saved form marks its opener's page cache
     * "listdatachanged".
     */
    public static OperationResult operate(BaseView view, String operationKey, String type, OperateOption option) {
        FormOperate op = new FormOperate(operationKey, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(x -> x.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        MainEntityType entityType = view.getModel().getDataEntityType();
        boolean stored = entityType.getAlias() != null;
        if (view instanceof AbstractListView) {
            AbstractListView lv = (AbstractListView) view;
            if ("new".equals(type) || "modify".equals(type) || "view".equals(type)) {
                Object pk = "new".equals(type) || lv.getSelectedRows().isEmpty() ? null : lv.getSelectedRows().get(0).getPrimaryKeyValue();
                showBill(lv, pk, "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
            } else if ("refresh".equals(type)) {
                lv.refresh();
            } else if (stored) {
                result = Operations.execute(operationKey, entityType.getName(), lv.getSelectedRows().getPrimaryKeyValues(), op.getOption());
                lv.refresh();
            }
        } else if ("new".equals(type)) {
            ((BillModel) view.getModel()).push(new DynamicObject(entityType));
            view.fire(x -> x.afterCreateNewData(view.event()));
            view.fire(x -> x.afterBindData(view.event()));
        } else if ("close".equals(type)) {
            view.close();
        } else if (stored && java.util.Arrays.asList(DATA_OPS).contains(type)) {
            result = Operations.execute(operationKey, entityType.getName(), new DynamicObject[] {view.getModel().getDataEntity()}, op.getOption());
            if (result.isSuccess()) {
                view.getModel().setDataChanged(false);
                BaseView parent = view(view.getFormShowParameter().getParentPageId());
                if (parent != null && !"delete".equals(type)) {
                    parent.getPageCache().put("listdatachanged", "1");
                }
            }
        }
        if (!result.isSuccess()) {
            List<String> messages = new ArrayList<>();
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                messages.add(info.getMessage());
            }
            view.showErrorNotification(messages.isEmpty() ? String.valueOf(result.getMessage()) : String.join("; ", messages));
        }
        OperationResult done = result;
        view.fire(x -> x.afterDoOperation(new AfterDoOperationEventArgs(op, operationKey, done)));
        return result;
    }

    private static void showBill(AbstractListView lv, Object pk, OperationStatus status) {
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(lv.getEntityId());
        bp.setPkId(pk);
        bp.setStatus(pk == null ? OperationStatus.ADDNEW : status);
        bp.setParentPageId(lv.getPageId());
        bp.setAppId(lv.getFormShowParameter().getAppId());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(lv, bp);
        fireList(lv, x -> x.beforeShowBill(e));
        if (!e.isCancel()) {
            lv.showForm(bp);
        }
    }

    /** The answer to the form's last open confirmation, given to the plug-ins' confirmCallBack. */
    public static void answer(BaseView view, String answer) {
        BaseView.Confirmation open = null;
        for (BaseView.Confirmation c : view.getConfirmations()) {
            if (c.getAnswer() == null) {
                open = c;
            }
        }
        if (open == null) {
            throw new IllegalStateException("the form shows no confirmation to answer");
        }
        open.setAnswer(answer);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, open.getCallBackId(), MessageBoxResult.valueOf(answer));
        view.fire(x -> x.confirmCallBack(e));
    }

    /** The opener of a closed form gets closedCallBack with what the form returned. */
    public static void closed(BaseView view) {
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        BaseView parent = view(view.getFormShowParameter().getParentPageId());
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin())
                .closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData()));
        }
    }

    public static void search(BaseView view, String key, String text) {
        Search search = view.getControl(key);
        SearchEnterEvent e = new SearchEnterEvent(search, text);
        search.getEnterListeners().forEach(x -> x.search(e));
    }

    /**
     * Opening a field's lookup: the before-lookup listeners, then the rows the lookup would list
     * (limited by the lookup's list and tree filters, the field's filters, and for an org field its view).
     */
    public static List<Map<String, Object>> lookup(BaseView view, String field) {
        BasedataEdit edit = view.getControl(field);
        IDataEntityProperty p = view.getModel().getDataEntityType().getProperties().get(field);
        String entity = ((DynamicComplexProperty) p).getBaseEntityId();
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(entity);
        lp.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, lp);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        filters.addAll(lp.getTreeFilterParameter().getQFilters());
        if (edit instanceof OrgEdit) {
            // an org lookup lists the orgs of its view (the lookup's view scheme, else the field's org function)
            Object orgView = lp.getCustomParam("orgViewSchemeNumber");
            String viewNumber = orgView != null ? orgView.toString() : ((OrgEdit) edit).getOrgFunc();
            if (viewNumber != null) {
                filters.add(new QFilter("id", "in", kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllOrg(viewNumber)));
            }
        }
        filters.add(edit.getQFilter());
        if (edit.getQFilters() != null) {
            filters.addAll(edit.getQFilters());
        }
        filters.removeIf(x -> x == null);
        return e.isCancel() ? new ArrayList<>() : lookupRows(entity, filters);
    }

    /** Opening the lookup of a filter panel field (e.g. "createorg.name"): filterContainerBeforeF7Select, then the rows it would list. */
    public static List<Map<String, Object>> filterLookup(AbstractListView lv, String fieldName) {
        IDataEntityProperty p = lv.getModel().getDataEntityType().getProperties().get(fieldName.split("\\.")[0]);
        String entity = ((DynamicComplexProperty) p).getBaseEntityId();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(lv.getControl("filtercontainerap"), fieldName);
        fireList(lv, x -> x.filterContainerBeforeF7Select(e));
        List<QFilter> filters = new ArrayList<>(e.getQfilters() == null ? new ArrayList<>() : e.getQfilters());
        filters.removeIf(x -> x == null);
        return lookupRows(entity, filters);
    }

    /** The id, number and name of the entity's rows that a lookup lists. */
    private static List<Map<String, Object>> lookupRows(String entity, List<QFilter> filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, "id,number,name", filters.toArray(new QFilter[0]), "id", -1)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.get("id"));
            m.put("number", row.get("number"));
            m.put("name", row.get("name"));
            rows.add(m);
        }
        return rows;
    }

    // ---------------------------------------------------------------- import

    /**
     * Imports rows into a form's entity: initImportData for the batch; per row the stored record
     * of its id or number (else a new one) becomes the model and its id the row's "id", then
     * beforeImportData, the values (references by {number} or {id}, found with queryImportBasedata),
     * afterImportData and save.
     */
    @SuppressWarnings("unchecked")
    public static List<String> importRows(BaseView view, List<Map<String, Object>> rows) {
        MainEntityType type = view.getModel().getDataEntityType();
        List<String> results = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            longIds(row);
            row.values().stream().filter(v -> v instanceof Map).forEach(v -> longIds((Map<String, Object>) v));
        }
        view.fire(x -> x.initImportData(new InitImportDataEventArgs(view, rows)));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            DynamicObject obj = null;
            if (row.get("id") != null) {
                obj = Store.loadReference(type.getName(), row.get("id"));
            } else if (row.get("number") != null && type.getProperties().containsKey("number")) {
                List<DynamicObject> found = Store.load(type.getName(), new QFilter[] {new QFilter("number", "=", row.get("number"))}, null, 1);
                obj = found.isEmpty() ? null : found.get(0);
            }
            if (obj != null) {
                row.put("id", obj.getPkValue());
            }
            ((BillModel) view.getModel()).push(obj != null ? obj : new DynamicObject(type));
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, row);
            view.fire(x -> x.beforeImportData(before));
            if (before.isCancel()) {
                results.add("row " + (i + 1) + ": " + before.getCancelMessage());
                continue;
            }
            Map<BasedataItem, List<Object>> search = new LinkedHashMap<>();
            for (Map.Entry<String, Object> v : row.entrySet()) {
                IDataEntityProperty p = type.getProperties().get(v.getKey());
                if (p instanceof DynamicComplexProperty && v.getValue() instanceof Map) {
                    Map<String, Object> ref = (Map<String, Object>) v.getValue();
                    String entity = ((DynamicComplexProperty) p).getBaseEntityId();
                    if (ref.get("id") != null) {
                        search.put(new BasedataItem(entity, p.getName(), String.valueOf(ref.get("id"))), java.util.Collections.singletonList(ref.get("id")));
                    } else if (ref.get("number") != null) {
                        List<Object> ids = new ArrayList<>();
                        for (DynamicObject o : Store.query(entity, "id", new QFilter[] {new QFilter("number", "=", ref.get("number"))}, null, -1)) {
                            ids.add(o.get("id"));
                        }
                        search.put(new BasedataItem(entity, p.getName(), ref.get("number").toString()), ids);
                    }
                }
            }
            view.fire(x -> x.queryImportBasedata(new QueryImportBasedataEventArgs(view, search)));
            DynamicObject data = view.getModel().getDataEntity();
            for (Map.Entry<String, Object> v : row.entrySet()) {
                IDataEntityProperty p = type.getProperties().get(v.getKey());
                if (p != null && !(v.getValue() instanceof Map) && !"id".equalsIgnoreCase(v.getKey())) {
                    data.set(p.getName(), v.getValue());
                }
            }
            for (Map.Entry<BasedataItem, List<Object>> found : search.entrySet()) {
                data.set(found.getKey().getFieldKey(), found.getValue().isEmpty() ? null : found.getValue().get(0));
            }
            ImportDataEventArgs after = new ImportDataEventArgs(view, row);
            try {
                view.fire(x -> x.afterImportData(after));
            } catch (kd.bos.exception.KDException e) {
                // a plug-in that throws rejects the row with its message
                results.add("row " + (i + 1) + ": " + e.getMessage());
                continue;
            }
            if (after.isCancel()) {
                results.add("row " + (i + 1) + ": " + String.join("; ", after.getCancelMessages()));
                continue;
            }
            OperationResult r = Operations.execute("save", type.getName(), new DynamicObject[] {data}, OperateOption.create());
            results.add("row " + (i + 1) + ": " + (r.isSuccess() ? "saved " + data.getPkValue() : r.getMessage()));
        }
        return results;
    }

    /** Ids read from a file are longs, as the import hands them to the plug-ins. */
    private static void longIds(Map<String, Object> row) {
        if (row.get("id") instanceof Number) {
            row.put("id", ((Number) row.get("id")).longValue());
        }
    }

    // ---------------------------------------------------------------- printing

    /** What the view shows, for printing. */
    public static Map<String, Object> state(BaseView view) {
        Map<String, Object> s = new LinkedHashMap<>();
        FormShowParameter p = view.getFormShowParameter();
        s.put("page", view.getPageId());
        s.put("form", p.getFormId());
        s.put("status", p.getStatus());
        s.put("params", p.getCustomParams());
        if (!(view instanceof AbstractListView)) {
            s.put("model", Host.plain(view.getModel().getDataEntity()));
        }
        s.put("pageCache", view.getPageCache().all());
        s.put("enable", view.getEnable());
        s.put("visible", view.getVisible());
        Map<String, Object> controls = new LinkedHashMap<>();
        for (Control c : view.getControls().values()) {
            if (c.state() != null) {
                controls.put(c.getKey(), c.state());
            }
        }
        s.put("controls", controls);
        if (view instanceof AbstractListView && ((AbstractListView) view).getTreeListView() != null) {
            TreeModel tree = ((AbstractListView) view).getTreeListView().getTreeModel();
            s.put("tree", tree.getRoot().toString());
            s.put("currentNode", tree.getCurrentNodeId());
        }
        s.put("notifications", view.getNotifications());
        List<String> confirms = new ArrayList<>();
        for (BaseView.Confirmation c : view.getConfirmations()) {
            confirms.add(c.getCallBackId() + " " + c.getOptions() + ": " + c.getMessage() + (c.getAnswer() == null ? "" : " -> " + c.getAnswer()));
        }
        s.put("confirmations", confirms);
        List<Map<String, Object>> shown = new ArrayList<>();
        for (FormShowParameter f : view.getShownForms()) {
            shown.add(shownForm(f));
        }
        s.put("shownForms", shown);
        if (view.isReturned()) {
            Object data = view.getReturnData();
            s.put("returned", data instanceof FormShowParameter ? shownForm((FormShowParameter) data)
                : data instanceof DynamicObject ? Host.plain((DynamicObject) data) : data);
        }
        s.put("closed", view.isClosed());
        return s;
    }

    private static Map<String, Object> shownForm(FormShowParameter f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("form", f instanceof ListShowParameter && ((ListShowParameter) f).getBillFormId() != null
            ? ((ListShowParameter) f).getBillFormId() : f.getFormId());
        m.put("page", f.getPageId());
        m.put("status", f.getStatus());
        if (f instanceof BillShowParameter && ((BillShowParameter) f).getPkId() != null) {
            m.put("pk", ((BillShowParameter) f).getPkId());
        }
        m.put("showType", f.getOpenStyle().getShowType());
        m.put("params", f.getCustomParams());
        if (f.getCloseCallBack() != null) {
            m.put("callback", f.getCloseCallBack().getActionId());
        }
        return m;
    }
}
