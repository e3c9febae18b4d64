/*
 * Tests the edit form of assistant-data details. It covers defaults filled from a list tree node
 * or a category parameter, the parent, full name and create org derived from a dotted number, the
 * parent lookup, and the checks import applies to new and updated rows. value reads a reference
 * field as its pk, parentChoices lists the ids the parent lookup offers, and importRows runs rows
 * through a fresh form's import, returning one result line per row.
 */
package kd.bos.designer.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.DesignerFormTestBase;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.host.Forms;

/** The edit form of bos_assistantdata_detail: defaults, linked fields, the parent lookup and the import checks. */
class AssistantdataDetailPluginTest extends DesignerFormTestBase {

    private static Object value(BaseView form, String path) {
        // Reference fields come back as DynamicObject, so their pk is returned for comparison with
        // plain ids such as 500L.
        Object v = form.getModel().getDataEntity().get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<Object> parentChoices(BaseView form) {
        return Forms.lookup(form, "parent").stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<String> importRows(String rows) {
        // A new detail form with no parent page and no stored record hosts the import.
        BaseView form = open(DETAIL, null, null, null);
        List<Map<String, Object>> list = new ArrayList<>();
        // the columns in the order of the file
        ((List<Object>) JSON.parse(rows, Feature.OrderedField)).forEach(r -> list.add((Map<String, Object>) r));
        List<String> results = new ArrayList<>();
        // Results are collected inside Forms.act. Each line starts with "row n:", for example "row
        // 3: saved 801" when record 801 is updated.
        Forms.act(() -> results.addAll(Forms.importRows(form, list)));
        return results;
    }

    @Test
    void newDetailTakesCategoryStrategyAndCreateOrgFromTheListNode() {
        // Node 500 supplies category 500, create org 100, strategy 6 and view 16. The create org
        // is disabled, and the defaults do not mark the model as changed.
        BaseView form = open(DETAIL, openList("500"), null, null);

        assertEquals(500L, value(form, "group"));
        assertEquals(100L, value(form, "createorg"));
        assertEquals("6", value(form, "ctrlstrategy"));
        assertEquals(16L, value(form, "ctrlview"));
        assertEquals(Boolean.FALSE, form.getEnable().get("createorg"));
        assertEquals(Boolean.FALSE, form.getModel().getDataChanged());
    }

    @Test
    void categoryParameterGivesTheDefaultsWithoutAList() {
        // The _Assistant_Group_ parameter alone gives category 700 together with its create org
        // 110 and strategy 6.
        BaseView form = open(DETAIL, null, null, "{\"_Assistant_Group_\": \"700\"}");

        assertEquals(700L, value(form, "group"));
        assertEquals(110L, value(form, "createorg"));
        assertEquals("6", value(form, "ctrlstrategy"));
    }

    @Test
    void dottedNumberFindsTheParentWhoseCreateOrgAndFullNameFollow() {
        BaseView form = open(DETAIL, openList("500"), null, null);
        set(form, "name", "粉");
        set(form, "number", "03.1");

        // Number 03.1 resolves to parent 504. The full name joins the parent's name and the new
        // name with !, and the create org becomes the parent's 120.
        assertEquals(504L, value(form, "parent"));
        assertEquals("绿!粉", value(form, "fullname"));
        assertEquals(120L, value(form, "createorg"));
    }

    @Test
    void dottedNumberWithoutCategoryAsksForOne() {
        BaseView form = open(DETAIL, null, null, null);
        set(form, "number", "01.1");

        // Without a category, the dotted number is not resolved; an error is shown and parent
        // stays null.
        assertEquals(Collections.singletonList("error: 请先选择类别。"), form.getNotifications());
        assertEquals(null, form.getModel().getDataEntity().getDynamicObject("parent"));
    }

    @Test
    void parentLookupListsTheCategoryDetailsTheCreateOrgSees() {
        BaseView form = open(DETAIL, openList("500"), null, null);
        // With create org 100, the lookup offers details 501, 502, 503 and 505 of category 500.
        assertEquals(Arrays.asList(501L, 502L, 503L, 505L), parentChoices(form));

        set(form, "createorg", null);
        // With the create org cleared, only 505 is offered.
        assertEquals(Collections.singletonList(505L), parentChoices(form));
    }

    @Test
    void importedNewRowGetsTheParentOfItsCategoryAndTheCategoryStrategy() {
        List<String> results = importRows("[{\"number\": \"05\", \"name\": \"紫\", \"createorg\": {\"number\": \"100\"},"
            + " \"group\": {\"number\": \"COLOR\"}, \"parent\": {\"number\": \"01\"}}]");

        // The saved line ends with the new record's id, which is parsed back to load the record.
        assertTrue(results.get(0).startsWith("row 1: saved "), results.toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(Long.valueOf(results.get(0).substring("row 1: saved ".length())), DETAIL);
        // Parent number 01 resolves to 501, and strategy 6 is taken from category COLOR.
        assertEquals(501L, saved.getLong("parent.id"));
        assertEquals("6", saved.getString("ctrlstrategy"));
    }

    @Test
    void importedRowMayGiveItsCategoryById() {
        // The category is given by id 600 instead of by number.
        List<String> results = importRows("[{\"number\": \"S2\", \"name\": \"特特小\", \"createorg\": {\"number\": \"110\"}, \"group\": {\"id\": 600}}]");

        assertTrue(results.get(0).startsWith("row 1: saved "), results.toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(Long.valueOf(results.get(0).substring("row 1: saved ".length())), DETAIL);
        assertEquals(600L, saved.getLong("group.id"));
    }

    @Test
    void importRefusesNewRowsThatBreakTheCategoryRules() {
        List<String> results = importRows("["
            + "{\"number\": \"06\", \"createorg\": {\"number\": \"100\"}, \"group\": {\"number\": \"COLOR\"}},"
            + "{\"number\": \"07\", \"name\": \"灰\", \"createorg\": {\"number\": \"100\"}, \"group\": {\"number\": \"XX\"}},"
            + "{\"number\": \"08.1\", \"name\": \"黑\", \"createorg\": {\"number\": \"100\"}, \"group\": {\"number\": \"COLOR\"}},"
            + "{\"number\": \"M2\", \"name\": \"麻\", \"createorg\": {\"number\": \"120\"}, \"group\": {\"number\": \"STUFF\"}},"
            + "{\"number\": \"T1\", \"name\": \"增值税\", \"createorg\": {\"number\": \"100\"}, \"group\": {\"number\": \"TAX\"}}]");

        // The rows fail in order on: a missing name, unknown category XX, a dot in the number,
        // create org 120 for category STUFF, and a non-group create org 100 for the
        // group-controlled category TAX.
        assertEquals(Arrays.asList("row 1: ”名称“不能为空。", "row 2: 类别“XX”不存在。", "row 3: 单据”08.1“编码不能包含“.”。",
            "row 4: 辅助资料的创建组织需要是分类的创建组织或者下级。", "row 5: 该类别属于集团管控的资料，辅助资料只能由集团创建。"), results);
    }

    @Test
    void importUpdatesARowButNotItsCreateOrgOrCategory() {
        List<String> results = importRows("["
            + "{\"number\": \"02\", \"name\": \"蓝色\", \"createorg\": {\"number\": \"110\"}, \"group\": {\"number\": \"COLOR\"}},"
            + "{\"number\": \"03\", \"name\": \"绿色\", \"createorg\": {\"number\": \"120\"}, \"group\": {\"number\": \"SIZE\"}},"
            + "{\"number\": \"KG\", \"name\": \"公斤\", \"createorg\": {\"number\": \"100\"}, \"group\": {\"number\": \"UNIT\"}}]");

        // Rows 1 and 2 would change an existing record's create org or category and are refused;
        // row 3 only renames 801 and is saved.
        assertEquals(Arrays.asList("row 1: 不能通过引入修改辅助资料的创建组织，请在列表界面通过“管理权转让”变更。", "row 2: 辅助资料分类不允许修改。",
            "row 3: saved 801"), results);
        assertEquals("公斤", BusinessDataServiceHelper.loadSingle(801L, DETAIL).getString("name"));
        // Record 503 keeps its stored name 蓝.
        assertEquals("蓝", BusinessDataServiceHelper.loadSingle(503L, DETAIL).getString("name"));
    }
}
