/*
 * Base for base-data operation plugins that adjusts the parent of each tree record before the
 * operation transaction. A parent the user entered is looked up again by its number within the use
 * org's available range. It may be swapped for the found record, whose control strategy is then
 * copied to the child. A leaf parent whose strategy is not "5" and whose create org differs from
 * the use org is turned into a customized record through handleModify. Under strategy "6" in the
 * old model, the parent's prior values are also saved as exception data for the use org's
 * subordinate orgs. Ids of leaf parents are collected in leafDataIds, and triggerEventSubscribe
 * later re-queries them. That only works after beforeExecuteOperationTransaction has filled the
 * list. It fires "bd.changeToNonLeafEvent" for those that are no longer leaves.
 */
package kd.bos.form.plugin.bdctrl.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 基础资料操作插件基类，处理树形资料上级的控制策略与个性化。
 *
 */
public abstract class AbstractBaseDataOpServicePlugin extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataOpServicePlugin.class);

    /**
     * Primary keys of parents that were leaves when a child was attached; the same id can be added
     * more than once when siblings share a parent.
     */
    private List<Object> leafDataIds = new ArrayList<>(10);

    /**
     * The three Boolean flags stay null until first read, then cache the per-entity lookup for
     * this plugin instance.
     */
    private Boolean noneCustomEntity;

    private Boolean newModel;

    private Boolean treeType;

    protected void beforeExecuteOperationTransaction(BeforeOperationArgs e, ExtendedDataEntity entity) {
        String entityNumber = this.billEntityType.getName();
        DynamicObject obj = entity.getDataEntity();
        Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "parent");
        if (parentId == 0L) {
            return;
        }
        Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "useorg");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
        // A null filter leaves the parent untouched: no re-resolution, leaf tracking or
        // customization.
        if (null == baseDataFilter) {
            return;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
        if (null != obj.get("parent")) {
            //用户录入的上级资料
            DynamicObject newParent = this.restoreParentData(obj, entityNumber, baseDataFilter, parentId,parent);
            // Null means no record with the parent's number is available to the use org, so the
            // whole operation is cancelled.
            if (null == newParent) {
                // 创建组织无权使用录入的上级资料，禁止给该上级资料添加下级
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("创建组织无权使用录入的上级资料，禁止给该上级资料添加下级。",
                    "AbstractBaseDataOpServicePlugin_0", "bos-bd-formplugin", new Object[0]));
                return;
            }
            parent = newParent;
        }
        // The leaf parent is recorded before the strategy test, so strategy "5" parents are still
        // tracked for the non-leaf event.
        boolean isLeaf = parent.getBoolean("isleaf");
        if (isLeaf) {
            this.leafDataIds.add(parent.getPkValue());
        }
        String parentStrategy = parent.getString("ctrlstrategy");
        if (!isLeaf || "5".equals(parentStrategy)) {
            return;
        }
        // 上级为叶子且控制策略不为5，上级创建组织与当前使用组织不一致时按个性化处理
        parent.set("useorg", useOrgId);
        Long parentCreateOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg");
        // A create org of 0 or one equal to the use org means no customization is needed.
        if (parentCreateOrgId == 0L || parentCreateOrgId.equals(useOrgId)) {
            return;
        }

        if (this.isNoneCustomEntity()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("资料类型不允许个性化。",
                "AbstractBaseDataOpServicePlugin_1", "bos-bd-formplugin", new Object[0]));
            return;
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        //获取原始值
        DynamicObject oldParent = (DynamicObject)cloneUtils.clone(parent);
        // The clone's id is set explicitly to parentId so the exception data refers to the
        // original parent record.
        oldParent.set("id",parentId);
        // handleModify works on parent in place, and the modified object then becomes the child's
        // parent.
        BaseDataServiceHelper.handleModify(parent);
        obj.set("parent", parent);
        // 策略为6且非新模式时，为下级组织保存原上级资料的例外数据
        if("6".equals(parentStrategy) && !this.isNewModel()){
            List<Long> orgIds = new ArrayList<>();
            orgIds.add(useOrgId);
            //获取组织结构模型
            String ctrlStgyViewSchema = BaseDataServiceHelper.getCtrlStgyViewSchema(obj.getDataEntityType().toString());
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong(ctrlStgyViewSchema), orgIds, false);
            if(!CollectionUtils.isEmpty(allSubordinateOrgs)){
                // Exception data is saved only when the use org has at least one subordinate org.
                BaseDataServiceHelper.saveBaseDataExc(oldParent,parentId,parentCreateOrgId,allSubordinateOrgs);
            }
        }
    }

    /**
     * 按编码在当前使用组织可用范围内查找上级资料
     *
     * @return 找到的上级资料，找不到时返回null
     */
    private DynamicObject restoreParentData(DynamicObject obj, String entityNumber, QFilter baseDataFilter,
                                            Long parentId, DynamicObject oldParent) {
        String number = oldParent.getString("number");
        QFilter[] filters = new QFilter[2];
        filters[0] = baseDataFilter;
        filters[1] = new QFilter("number", "=", number);
        // Both filters apply: the record must be available to the use org and have the same
        // number.
        DynamicObject newParent = BusinessDataServiceHelper.loadSingle(entityNumber, filters);
        if (null == newParent) {
            return null;
        }
        Long newParenId = newParent.getLong("id");
        // The same id was found, so the loaded parent is kept and the child's strategy is left
        // alone.
        if (parentId.equals(newParenId)) {
            return oldParent;
        }
        // The child takes the replacement parent's control strategy before being linked to it.
        this.setCtrlStrategy(newParent, obj);
        if (!oldParent.getPkValue().equals(newParent.getPkValue())) {
            obj.set("parent", newParent);
        }
        return newParent;
    }

    /**
     * 设置控制策略
     */
    private void setCtrlStrategy(DynamicObject parent, DynamicObject obj) {
        String parentStrategy = parent.getString("ctrlstrategy");
        String objStrategy = obj.getString("ctrlstrategy");
        // Written only when the values differ, so an unchanged strategy does not touch the child.
        if (!parentStrategy.equals(objStrategy)) {
            obj.set("ctrlstrategy", parentStrategy);
        }
    }

    protected void triggerEventSubscribe() {
        // Non-tree entities never fire the event, even if leaf ids were collected.
        if (this.leafDataIds.isEmpty() || !this.isTreeType()) {
            return;
        }
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("id", "in", this.leafDataIds);
        // Keeps only collected parents that are now non-leaf, meaning they gained a child during
        // this operation.
        filters[1] = new QFilter("isleaf", "=", Boolean.FALSE);
        List<Object> dataIds = new ArrayList<>(this.leafDataIds.size());
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.billEntityType.getName(), "id", filters)) {
            ds.forEach(row -> dataIds.add(row.get("id")));
        }
        if (dataIds.isEmpty()) {
            return;
        }
        // A failure to publish is logged and swallowed, so the notification cannot fail the
        // operation.
        try {
            Map<String, Object> eventParam = new HashMap<>(2);
            eventParam.put("dataIds", dataIds);
            eventParam.put("entity", this.billEntityType.getName());
            // The payload is JSON with the changed ids and the entity name.
            EventServiceHelper.triggerEventSubscribe("bd.changeToNonLeafEvent", SerializationUtils.toJsonString(eventParam));
        } catch (Exception ex) {
            LOGGER.error("叶子节点自动变更为非叶子节点时，发送事件通知发生异常。", ex);
        }
    }

    protected boolean isNewModel() {
        if (null == this.newModel) {
            this.newModel = BaseDataCommonService.isNewModel(this.billEntityType.getName());
        }
        return this.newModel;
    }

    protected boolean isTreeType() {
        if (null == this.treeType) {
            this.treeType = BaseDataCommonService.isTreeType(this.billEntityType.getName());
        }
        return this.treeType;
    }

    private boolean isNoneCustomEntity() {
        if (null == this.noneCustomEntity) {
            this.noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(this.billEntityType.getName());
        }
        return this.noneCustomEntity;
    }
}
