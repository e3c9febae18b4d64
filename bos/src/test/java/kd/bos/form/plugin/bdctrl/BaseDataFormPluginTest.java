/*
 * Opens bd_ctrlform edit forms through BdCtrlTestBase.open with use-org and pk parameters, sets
 * field values and clicks tbmain items, then checks notifications, field values and stored rows.
 * The cases cover defaults on new data, the parent check, refused new, delete, refused save and
 * status operations on data of another create org, and the personalize lock that DataMutex holds
 * under key 300 and group individuation. Each test runs on the bdctrl seed reloaded before it, as
 * user 1 in org 1001 unless the test switches context.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.base.BaseView;
import kd.host.Forms;
import kd.host.Host;

/** The base-data edit form of bd_ctrlform (new model) with BaseDataFormPlugin, saving through BaseDataSavePlugin. */
class BaseDataFormPluginTest extends BdCtrlTestBase {

    @Test
    void newDataFollowsCreateOrgAndParentAndSaves() {
        BaseView view = open("bd_ctrlform", "{\"params\": {\"useorgId\": \"1001\"}}");
        // The lookup is read before any value is set, and its first two create orgs are 1001 and
        // 2002.
        List<Map<String, Object>> createOrgs = Forms.lookup(view, "createorg");

        // Create org 2002 sets ctrlstrategy to 5; switching back to 1001 and picking parent 210
        // makes the save store 6 with parent 210 and create org 1001.
        setValue(view, "createorg", 2002L);
        String fromCreateOrg = view.getModel().getDataEntity().getString("ctrlstrategy");
        setValue(view, "createorg", 1001L);
        setValue(view, "parent", 210L);
        setValue(view, "number", "0301");
        item(view, "tbmain", "bar_save", "save");

        assertEquals(Arrays.asList(1001L, 2002L), Arrays.asList(createOrgs.get(0).get("id"), createOrgs.get(1).get("id")));
        assertEquals("5", fromCreateOrg);
        long id = (Long) view.getModel().getDataEntity().getPkValue();
        assertEquals("6 210 1001", row("bd_ctrlform", id).get("ctrlstrategy") + " " + row("bd_ctrlform", id).get("parent") + " "
            + row("bd_ctrlform", id).get("createorg"));
        // After a successful save, the model reports no pending changes.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void sharedParentOfAnotherCreateOrgIsRejected() {
        BaseView view = open("bd_ctrlform", "{\"params\": {\"useorgId\": \"1001\"}}");

        // Parent 200 is refused with the same error whether or not a use org was passed.
        setValue(view, "parent", 200L);
        BaseView noUseOrg = open("bd_ctrlform", "{}");
        setValue(noUseOrg, "parent", 200L);

        assertEquals("error: “共享” 型策略下，所有层级的创建组织必须相同。", lastNotification(view));
        assertEquals("error: “共享” 型策略下，所有层级的创建组织必须相同。", lastNotification(noUseOrg));
    }

    @Test
    void newIsStoppedWithoutAPermittedUseOrg() {
        Map<String, String> shown = new LinkedHashMap<>();
        // New with no use org and new with use org 4004 each leave a different tip, and the
        // results are keyed by the params string.
        for (String params : new String[] {"{}", "{\"useorgId\": \"4004\"}"}) {
            BaseView view = open("bd_ctrlform", "{\"params\": " + params + "}");
            item(view, "tbmain", "bar_new", "new");
            shown.put(params, lastNotification(view));
        }
        // User 2 in org 1001 gets a third tip, even with use org 1001.
        Host.context(JSON.parseObject("{\"userId\": 2, \"orgId\": 1001}"));
        BaseView noRight = open("bd_ctrlform", "{\"params\": {\"useorgId\": \"1001\"}}");
        item(noRight, "tbmain", "bar_new", "new");

        assertEquals("tip: 请选择使用组织。", shown.get("{}"));
        assertEquals("tip: 当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。", shown.get("{\"useorgId\": \"4004\"}"));
        assertEquals("tip: 找不到有权创建受控资料的组织单元，请检查功能权限或者控制规则是否配置正确。", lastNotification(noRight));
    }

    @Test
    void deleteNeedsTheOpenersCreateOrg() {
        BaseView list = open("bd_ctrlform", "{}");
        // Both forms name the list page as parent, and its cache holds createOrg 2002; delete
        // removes row 200 but refuses row 300 with a tip naming number 04.
        list.getPageCache().put("createOrg", "2002");
        BaseView own = open("bd_ctrlform", "{\"pk\": 200, \"parent\": \"" + list.getPageId() + "\", \"params\": {\"useorgId\": \"2002\"}}");
        BaseView other = open("bd_ctrlform", "{\"pk\": 300, \"parent\": \"" + list.getPageId() + "\", \"params\": {\"useorgId\": \"1001\"}}");

        item(own, "tbmain", "bar_del", "delete");
        item(other, "tbmain", "bar_del", "delete");

        assertFalse(kd.bos.servicehelper.QueryServiceHelper.exists("bd_ctrlform", 200L));
        assertEquals("tip: 当前业务组织不是编码04基础数据的创建组织，不允许删除。", lastNotification(other));
    }

    @Test
    void otherOrgsDataIsNotSavedAuditedEnabledOrDisabled() {
        // Row 300 is opened with use org 2002; the save and each of audit, unaudit, enable and
        // disable end in a tip, and the stored name is unchanged.
        BaseView view = open("bd_ctrlform", "{\"pk\": 300, \"params\": {\"useorgId\": \"2002\"}}");
        setValue(view, "name", "仪表二");
        item(view, "tbmain", "bar_save", "save");
        Map<String, String> shown = new LinkedHashMap<>();
        shown.put("save", lastNotification(view));
        for (String op : new String[] {"audit", "unaudit", "enable", "disable"}) {
            item(view, "tbmain", "bar_" + op, op);
            shown.put(op, lastNotification(view));
        }

        assertEquals("tip: 不能修改非本组织创建的数据。", shown.get("save"));
        assertEquals("tip: 使用组织与创建组织相同才能审核。", shown.get("audit"));
        assertEquals("tip: 当前组织不是基础数据的创建组织，反审核失败。", shown.get("unaudit"));
        assertEquals("tip: 当前组织不是基础数据的创建组织，启用失败。", shown.get("enable"));
        assertEquals("tip: 当前组织不是基础数据的创建组织，禁用失败。", shown.get("disable"));
        assertEquals("仪表", row("bd_ctrlform", 300).get("name"));
    }

    @Test
    void personalizingPageHoldsTheLockAndShowsTheSavedCopy() {
        // Personalize mode: params carry ctrlstrategy 1 and isPersonalizeData true.
        String personalize = "{\"pk\": 300, \"params\": {\"useorgId\": \"2002\", \"ctrlstrategy\": \"1\", \"isPersonalizeData\": true}}";
        BaseView view = open("bd_ctrlform", personalize);
        setValue(view, "useorg", 2002L);
        setValue(view, "name", "仪表-华东");
        item(view, "tbmain", "bar_save", "save");
        // require returns false while the page holds the lock, so heldBeforeClose is true; after
        // close the same require succeeds, which shows that closing releases the lock.
        boolean heldBeforeClose = !DataMutex.create().require("300", "individuation", "bd_ctrlform", "individuation", true);
        Forms.act(view::close);

        assertEquals("true", view.getPageCache().get("custom_lock"));
        // The form now shows the saved copy, with create org 2002 and the new name, while row 300
        // keeps its old name.
        assertEquals(2002L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        assertEquals("仪表-华东", view.getModel().getValue("name"));
        assertEquals("仪表", row("bd_ctrlform", 300).get("name"));
        assertTrue(heldBeforeClose);
        assertTrue(DataMutex.create().require("300", "individuation", "bd_ctrlform", "individuation", true));
    }

    @Test
    void anotherUsersLockDisablesSaveAndNamesTheHolder() {
        // User 2 takes the lock under its own context, and the original context is restored before
        // opening, so the form meets a lock held by another user.
        RequestContext me = RequestContext.get();
        Host.context(JSON.parseObject("{\"userId\": 2, \"orgId\": 2002}"));
        DataMutex.create().require("300", "individuation", "bd_ctrlform", "individuation", true);
        RequestContext.setGlobal(me);

        BaseView view = open("bd_ctrlform", "{\"pk\": 300, \"params\": {\"useorgId\": \"2002\", \"ctrlstrategy\": \"1\", \"isPersonalizeData\": true}}");

        // Save is disabled, and the tip names the user who holds the lock.
        assertEquals(Boolean.FALSE, view.getEnable().get("bar_save"));
        assertEquals("tip: 当前有用户“张三”在对该数据进行个性化，暂时不能进行个性化操作。", lastNotification(view));
    }
}
