package kd.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The form engine driven as the example drives it, with two small plug-ins. */
class FormsTest {
    static final List<String> LOG = new ArrayList<>();

    /** An item form: refuses a save without a name, returns the name and closes after a save, asks before "btn_del". */
    public static class ItemPlugin extends AbstractFormPlugin {
        @Override
        public void initialize() {
            LOG.add("initialize");
        }

        @Override
        public void registerListener(EventObject e) {
            LOG.add("registerListener");
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            LOG.add("afterCreateNewData " + getView().getFormShowParameter().getCustomParam("id"));
        }

        @Override
        public void afterBindData(EventObject e) {
            LOG.add("afterBindData");
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            LOG.add("propertyChanged " + e.getProperty().getName());
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            if (getModel().getValue("name") == null) {
                args.setCancel(true);
                getView().showTipNotification("请填写名称。");
            }
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                getView().returnDataToParent(getModel().getValue("name"));
                getView().close();
            }
        }

        @Override
        public void itemClick(ItemClickEvent evt) {
            if ("btn_del".equals(evt.getItemKey())) {
                getView().showConfirm("确认删除？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("del", this));
            }
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent e) {
            LOG.add("confirm " + e.getCallBackId() + " " + e.getResult());
        }

        @Override
        public void beforeImportData(BeforeImportDataEventArgs e) {
            if (e.getSourceData().get("name") == null) {
                e.setCancel(true);
                e.setCancelMessage("名称不能为空。");
            }
        }
    }

    /** A tree list of groups: the groups as nodes under "all"; the tree's "+" opens the item form for the node. */
    public static class GroupListPlugin extends StandardTreeListPlugin {
        @Override
        public void initializeTree(EventObject e) {
            getTreeModel().setRoot(new TreeNode("", "all", "全部"));
        }

        @Override
        public void refreshNode(RefreshNodeEvent e) {
            List<TreeNode> nodes = new ArrayList<>();
            for (DynamicObject g : Store.query("host_tgroup", "id,name", new QFilter[0], "id", -1)) {
                nodes.add(new TreeNode("all", g.getString("id"), g.getString("name")));
            }
            e.setChildNodes(nodes);
        }

        @Override
        public void treeToolbarClick(EventObject e) {
            getView().showForm(createFormShowParameter("host_titem", (String) getTreeModel().getCurrentNodeId(), "add"));
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            LOG.add("closed " + e.getActionId() + " " + e.getReturnData() + " " + getPageCache().get("listdatachanged"));
        }
    }

    @BeforeEach
    void setUp() {
        Meta.register(JSON.parseObject("{\"host_tgroup\": {\"table\": \"t_host_tgroup\", \"fields\": {\"number\": \"text\", \"name\": \"text\"}},"
            + "\"host_titem\": {\"table\": \"t_host_titem\", \"fields\": {\"number\": \"text\", \"name\": \"text?\", \"group\": \"group host_tgroup\"}}}"));
        Registry.register(JSON.parseObject("{\"forms\": {\"host_titem\": [\"kd.host.FormsTest$ItemPlugin\", \"kd.host.FormsTest$GroupListPlugin\"]}}"));
        Host.reset();
        Host.context(JSON.parseObject("{\"userId\": 1, \"orgId\": 100000}"));
        Host.seed(JSON.parseObject("{\"host_tgroup\": [{\"id\": 1, \"number\": \"G1\", \"name\": \"颜色\"}, {\"id\": 2, \"number\": \"G2\", \"name\": \"尺码\"}],"
            + "\"host_titem\": [{\"id\": 11, \"number\": \"R\", \"name\": \"红\", \"group\": 1}, {\"id\": 21, \"number\": \"L\", \"name\": \"大\", \"group\": 2}]}"));
        LOG.clear();
    }

    @Test
    void formFiresItsEventsAndRunsTheToolbarOperation() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("host_titem");
        BaseView view = open(p);
        assertEquals(Arrays.asList("initialize", "registerListener", "afterCreateNewData null", "afterBindData"), LOG);
        Forms.act(() -> Forms.itemClick(view, "toolbarap", "bar_save", "save"));
        assertEquals(Arrays.asList("tip: 请填写名称。"), view.getNotifications());
        Forms.act(() -> Forms.itemClick(view, "toolbarap", "btn_del", ""));
        Forms.act(() -> Forms.answer(view, "Yes"));
        assertTrue(LOG.contains("confirm del Yes"));
        Forms.act(() -> Forms.setValue(view, "name", "蓝"));
        Forms.act(() -> Forms.itemClick(view, "toolbarap", "bar_save", "save"));
        assertTrue(LOG.contains("propertyChanged name"));
        assertTrue(view.isClosed());
        assertEquals("蓝", view.getReturnData());
        assertEquals(3, Host.rows("host_titem").size());
    }

    @Test
    void treeListFiltersByNodeAndHearsBackFromTheFormItOpened() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("host_titem");
        ListView list = (ListView) open(p);
        assertEquals("all[1, 2]", list.getTreeListView().getTreeModel().getRoot().toString());
        Forms.act(() -> Forms.clickNode(list, "treeview", "1"));
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(11L, list.getBillList().getRows().get(0).get("id"));
        Forms.act(() -> Forms.treeToolbarClick(list, "btnnew"));
        FormShowParameter child = list.getShownForms().get(0);
        assertEquals("1", child.getCustomParam("id"));
        BaseView form = Forms.view(child.getPageId());
        Forms.act(() -> {
            Forms.setValue(form, "name", "绿");
            Forms.setValue(form, "group", 1L);
        });
        Forms.act(() -> Forms.itemClick(form, "toolbarap", "bar_save", "save"));
        assertTrue(LOG.contains("closed add 绿 1"), LOG.toString());
        list.refresh();
        assertEquals(2, list.getBillList().getRows().size());
    }

    @Test
    void importRefusesARowThePlugInRejectsAndSavesTheOthers() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("host_titem");
        BaseView view = open(p);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(JSON.parseObject("{\"number\": \"B\", \"name\": \"蓝\", \"group\": {\"number\": \"G1\"}}"));
        rows.add(JSON.parseObject("{\"number\": \"X\"}"));
        List<String> results = Forms.importRows(view, rows);
        assertEquals("row 2: 名称不能为空。", results.get(1));
        JSONObject saved = new JSONObject(Host.rows("host_titem").get(2));
        assertEquals(1L, saved.getLongValue("group"));
        assertFalse(results.get(0).contains("名称"));
    }

    private static BaseView open(FormShowParameter p) {
        BaseView[] view = new BaseView[1];
        Forms.act(() -> view[0] = Forms.open(p));
        return view[0];
    }
}
