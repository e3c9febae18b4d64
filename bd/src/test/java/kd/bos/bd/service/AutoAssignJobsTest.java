/*
 * Tests auto-assign triggered by entity events through BaseDataAutoAssignPlugin and by the
 * scheduled AutoAssignJobTask, both on the AssignTestBase fixture. It also covers
 * AutoAssignService's partial results, AutoAssignValidator and the tree pre-check, and the
 * task-progress click. Bulk rows are inserted with plain SQL over system_range to drive paging and
 * the old-model limit. Use tables are then counted directly per use org.
 */
package kd.bos.bd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bd.subscribe.BaseDataAutoAssignPlugin;
import kd.bos.bd.task.AutoAssignJobTask;
import kd.bos.bd.task.AutoAssignTaskClick;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.bd.validator.TreeBaseDataAssignPreValidator;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.host.Forms;
import kd.host.Host;

/** Event-driven and scheduled auto-assign, their batching, the assign checks, the old-model limit and the task click. */
class AutoAssignJobsTest extends AssignTestBase {

    /**
     * Builds an event for the entity whose business keys are the given ids as strings.
     */
    private static EntityEvent event(String entity, String... keys) {
        EntityEvent evt = new EntityEvent();
        evt.setEntityNumber(entity);
        evt.setBusinesskeys(Arrays.asList(keys));
        return evt;
    }

    /**
     * Runs the job in the current request context with the entity id and plan ids as parameters.
     * The job is returned so its custom data and progress can be read.
     */
    private static AutoAssignJobTask runJob(String entity, List<?> planIds) {
        AutoAssignJobTask job = new AutoAssignJobTask();
        Map<String, Object> params = new HashMap<>();
        params.put("entityId", entity);
        params.put("autoAssignPlanId", planIds);
        job.execute(RequestContext.get(), params);
        return job;
    }

    /**
     * Counts the rows of one use table for one use org; the table name is concatenated and the org
     * is bound as a parameter.
     */
    private static int useRows(String table, long orgId) {
        return DB.query(DBRoute.base, "select count(*) from " + table + " where FUseOrgID = ?", new Object[] {orgId},
            rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void eventAssignsTheAuditedMatchesAndStampsThePlan() {
        // Of keys 501 to 503 only A becomes visible to 400, and the plan gets a result row and an
        // execute time.
        new BaseDataAutoAssignPlugin().handleEvent(event("bd_ax", "501", "502", "503"));
        assertEquals(Collections.singletonList("A"), sees("bd_ax", 400L));
        assertEquals("分配成功", Host.rows("bd_autoassign_result").get(0).get("result"));
        assertTrue(Host.rows("bd_autoassign").get(0).get("executeTime") != null);
    }

    @Test
    void eventWithoutKeysAssignsNothing() {
        // An event with no business keys assigns nothing and writes no result row.
        new BaseDataAutoAssignPlugin().handleEvent(event("bd_ax"));
        assertEquals(Collections.emptyList(), sees("bd_ax", 400L));
        assertTrue(Host.rows("bd_autoassign_result").isEmpty());
    }

    @Test
    void jobAssignsEveryMatchAndReportsSuccess() {
        // Plan id passed as the string "100". Org 200 sees A and D and the job reports success,
        // while an empty plan list leaves the custom data null.
        AutoAssignJobTask job = runJob("bd_ax", Collections.singletonList("100"));
        assertEquals(Arrays.asList("A", "D"), sees("bd_ax", 200L));
        assertEquals(Collections.singletonMap("success", true), job.getCustomData());
        assertNull(runJob("bd_ax", Collections.emptyList()).getCustomData());
    }

    @Test
    void oldModelJobPagesTheDataAndReportsProgress() {
        // 1,000 old-model rows, ids 10001 to 11000, created by org 100 with strategy '1'.
        sql("insert into t_bd_o (fid, fnumber, fcreateorgid, fctrlstrategy, fmasterid, fstatus) "
            + "select x, 'N' || x, 100, '1', x, 'C' from system_range(10001, 11000)");
        // Detail 2001 gets 100 use orgs, 1001 to 1100.
        sql("insert into t_bd_autoassign_useorg (fentryid, fbasedataid) select 2001, x from system_range(1001, 1100)");
        AutoAssignJobTask job = runJob("bd_ao", Collections.singletonList(200));
        // Progress runs 0% assigning, 0% running, then 99%. Org 1100 ends with 1,001 use rows, the
        // 1,000 inserted rows plus one seeded row.
        assertEquals(Arrays.asList("0% 正在分配", "0% 正在执行，请稍后。", "99% 正在执行，请稍后。"), job.getProgress());
        assertEquals(1001, useRows("T_BD_O_U", 1100L));
        assertEquals("分配成功", Host.rows("bd_autoassign_result").get(0).get("result"));
    }

    @Test
    void treeDataIsPagedByWholeSubtrees() {
        // Seeds a default strategy for bd_at with non-detail assignment allowed, plus plan 200
        // pointing at bd_at with strategy '2'.
        seed("{\"bd_bddefctrlstrtgy\": [{\"id\": 0, \"basedataid\": \"bd_at\", \"ctrlview\": 16, \"upgradestatus\": \"0\", \"checkstatus\": true, \"assignundetail\": true}],"
            + " \"bd_autoassign\": [{\"id\": 200, \"entityId\": \"bd_at\", \"ctrlstrategy\": \"2\"}]}");
        // Removes the other bd_at strategy row, the one with upgrade status '2'.
        sql("delete from T_BD_DefaultCtrlStrategy where fbasedataid = 'bd_at' and fupgradestatus = '2'");
        // Ten root nodes, R20001 to R20010.
        sql("insert into t_bd_t (fid, fnumber, fparentid, flongnumber, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fstatus) "
            + "select x, 'R' || x, 0, 'R' || x, '0', 100, '2', x, 'C' from system_range(20001, 20010)");
        // 9,990 leaves, 30001 to 39990. Each hangs under root 20001 + mod(x, 10): x = 30001 gives
        // root 20002 and long number 'R20002!L30001'. Each root ends with 999 leaves, a subtree of
        // 1,000 nodes.
        sql("insert into t_bd_t (fid, fnumber, fparentid, flongnumber, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fstatus) "
            + "select x, 'L' || x, 20001 + mod(x, 10), 'R' || (20001 + mod(x, 10)) || '!L' || x, '1', 100, '2', x, 'C' from system_range(30001, 39990)");
        // Detail 2001 gets 19 use orgs, 1001 to 1019.
        sql("insert into t_bd_autoassign_useorg (fentryid, fbasedataid) select 2001, x from system_range(1001, 1019)");
        AutoAssignJobTask job = runJob("bd_at", Collections.singletonList(200));
        // 10 subtrees of 1,000 nodes and the seeded 01 > 02 > 03 go in batches of at least 5,263 nodes
        assertEquals(Arrays.asList("0% 正在分配", "0% 正在执行，请稍后。", "50% 正在执行，请稍后。"), job.getProgress());
        // 10,003 use rows: 10 roots, 9,990 leaves and the seeded 01, 02 and 03.
        assertEquals(10003, useRows("T_BD_T_U", 1019L));
    }

    @Test
    void jobOverTheOldModelLimitFailsWithTheLimitMessage() {
        sql("insert into t_bd_o (fid, fnumber, fcreateorgid, fctrlstrategy, fmasterid, fstatus) "
            + "select x, 'N' || x, 100, '1', x, 'C' from system_range(10001, 15000)");
        // Detail 2001 gets 4,000 use orgs, which the validator then reports as over the limit.
        sql("insert into t_bd_autoassign_useorg (fentryid, fbasedataid) select 2001, x from system_range(1, 4000)");
        assertTrue(new AutoAssignValidator().isAssignDataBeyondMaxNum("bd_ao", 200L));
        // The job throws the limit message and writes no result row.
        KDBizException e = assertThrows(KDBizException.class, () -> runJob("bd_ao", Collections.singletonList(200)));
        assertEquals(AutoAssignValidator.getErrorMsgOfBeyondMaxAssignNum(), e.getMessage());
        assertTrue(Host.rows("bd_autoassign_result").isEmpty());
    }

    @Test
    void partialResultAssignsOnlyThePassingData() {
        seed("{\"bd_ax\": [{\"id\": 504, \"masterid\": 0}]}");
        // 504 is given masterid 0 and fails for both target orgs, so its result holds two
        // messages. The log source is '3', the value the log test gets for AUTO_ASSIGN.
        BaseDataResponse response = new AutoAssignService().assign("bd_ax", 100L, "basedata", ids(501L, 504L), ids(200L, 400L), 1001L);
        assertEquals(2, response.getResult().get(504L).size());
        assertEquals(Collections.singletonList("A"), sees("bd_ax", 200L));
        assertEquals("3", Host.rows("bd_log").get(0).get("operatesource"));
        // Saving this one response against plan 100 records '分配完成，共失败2条数据' (done, 2 items failed).
        new AutoAssignService().saveAssignResult("bd_ax", 1001L, Collections.singletonList(response), Host.object("bd_autoassign", com.alibaba.fastjson.JSON.parseObject("{\"id\": 100}")));
        assertEquals("分配完成，共失败2条数据", Host.rows("bd_autoassign_result").get(0).get("result"));
    }

    @Test
    void checksRefuseSelfAssignAndMissingPermission() {
        // Org 100 assigning its own A to itself is refused per data and per org.
        BaseDataResponse response = new AutoAssignValidator().validateAssignData("bd_ax", 100L, "basedata", ids(501L), ids(100L));
        assertEquals("{501={100=A：不能将自己创建的数据分配给自己。}}", String.valueOf(response.getResult()));
        // Org 200 lacks the function permission, so the whole request fails with an error message.
        response = new AutoAssignValidator().validateAssignData("bd_ax", 200L, "basedata", ids(501L), ids(400L));
        assertEquals("您没有“受控资料”的“分配”操作的功能权限。", response.getErrorMsg());
    }

    @Test
    void treeRulesRefuseParentsAndLeavesWithoutTheirParents() {
        // Assign org 100: leaf 3 passes, and non-leaf 02 gets the leaf-only message.
        TreeBaseDataAssignPreValidator validator = new TreeBaseDataAssignPreValidator("bd_at", 100L);
        assertTrue(validator.treeValidate(Collections.singletonList(3L)).isSuccess());
        assertEquals("02：树形基础资料请分配叶子节点。", validator.treeValidate(Collections.singletonList(2L)).getErrorMsg());
        // From org 200 leaf 3 fails as a whole with a null per-data result.
        BaseDataResponse response = new TreeBaseDataAssignPreValidator("bd_at", 200L).treeValidate(Collections.singletonList(3L));
        assertFalse(response.isSuccess());
        assertNull(response.getResult());
    }

    /**
     * Sets the task, job-form info and both views, then clicks inside Forms.act. The event is
     * returned so isClearTask can be read.
     */
    private static ClickEventArgs click(String taskId, boolean ended, BaseView parent, BaseView main) {
        AutoAssignTaskClick click = new AutoAssignTaskClick();
        JobFormInfo info = new JobFormInfo();
        info.setCaption("自动分配");
        ClickEventArgs e = new ClickEventArgs(taskId);
        Forms.act(() -> {
            click.setContext(new TaskInfo(taskId, ended), info, main, parent);
            click.click(e);
        });
        return e;
    }

    @Test
    void taskClickOpensTheProgressFormOnceAndClearsAnEndedTask() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_autoassign");
        BaseView parent = Forms.open(p);
        BaseView main = Forms.open(new FormShowParameter());
        // Two clicks on a running task must show the progress form only once on the parent.
        click("t1", false, parent, main);
        click("t1", false, parent, main);
        assertEquals(1, parent.getShownForms().size());
        assertEquals("sch_taskprogress", parent.getShownForms().get(0).getFormId());
        assertEquals("t1", parent.getShownForms().get(0).getCustomParam("sch_taskid"));
        // An ended task is cleared and the main view gets '任务已经结束。' (the task has ended).
        assertTrue(click("t1", true, parent, main).isClearTask());
        assertEquals(Arrays.asList("message: 任务已经结束。"), main.getNotifications());
        // With no parent view nothing is cleared, and the main view is told the page that started
        // the task has closed.
        assertFalse(click("t2", false, null, main).isClearTask());
        assertEquals("message: 启动任务的页面已经关闭，不能再打开进度界面。", main.getNotifications().get(1));
    }
}
