/*
 * Validates tree-structured base data before it is saved. Each record not loaded from the database
 * is checked against its parent in checkAddDatas. The parent must have no org-specific children or
 * customized records for the record's use org, unless TreeBaseDataCommonService.isAssignUnDetail
 * allows that. When the parent's strategy is "5" or "6", the parent's create org must equal the
 * use org. Records that pass, including ones already in the database, are grouped by parent id.
 * Parents still flagged as leaves are then handed to the entity's control plugin, and each reason
 * it returns is reported on every record under that parent.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * 树形资料保存校验
 * 新增资料时校验上级资料；上级为叶子时，交由控制插件校验能否添加下级。
 */
public class TreeBaseDataSaveValidator extends AbstractValidator {
    public static final String USEORGID = "useorgId";

    @Override
    public void validate() {
        // Sized to the batch so one pass fills it without rehashing.
        Map<Long, List<ExtendedDataEntity>> parentDataMap = new HashMap<>(dataEntities.length);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject baseData = dataEntity.getDataEntity();
            Long parentId = BaseDataCommonService.getLongPropertyFromDynamicObject(baseData, "parent");
            boolean checkPass = true;
            // Records loaded from the database skip the add checks but keep checkPass true, so
            // they still take part in the leaf check below.
            if (!baseData.getDataEntityState().getFromDatabase()) {
                //新增数据
                Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(baseData, "useorg");
                checkPass = checkAddDatas(parentId, useOrgId, dataEntity);
            }
            // A record that failed checkAddDatas already has its own error and is left out here,
            // so it gets no second message. The map is keyed by parent id; every record under a
            // parent receives that parent's leaf-check error.
            if (checkPass && parentId != 0L) {
                parentDataMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dataEntity);
            }
        }
        // No record has a parent, so the control plugin is never looked up.
        if (parentDataMap.isEmpty()) {
            return;
        }
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityKey);
        // Entities without a control plugin get no leaf check at all.
        if (baseDataCtrlPlugin == null) {
            return;
        }
        List<Long> dataIds = new ArrayList<>(1);
        QFilter[] filters = new QFilter[2];
        // Only parents still marked as leaves are sent to the plugin; a parent that already has
        // children needs no check before adding another.
        filters[0] = new QFilter("id","in", parentDataMap.keySet().toArray());
        filters[1] = new QFilter("isleaf","=", Boolean.TRUE);
        DynamicObjectCollection col = QueryServiceHelper.query(entityKey, "id",filters);
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        col.forEach(c ->{
            dataIds.add(c.getLong("id"));
        });
        // The returned map goes from parent id to a reason, and only the ids it contains produce
        // errors.
        Map<Long, String> checkResult = baseDataCtrlPlugin.checkBeforeAddSubData(entityKey, dataIds);
        if (checkResult != null && checkResult.size() > 0) {
            for (Map.Entry<Long, String> entry : checkResult.entrySet()) {
                Long pid = entry.getKey();
                String result = entry.getValue();
                // The plugin's reason is appended to a fixed prefix, so the user sees both.
                String errorMsg = String.format(ResManager.loadKDString("保存失败，原因：上级校验失败。%s", "TreeBaseDataSaveValidator_0", "bos-bd-formplugin", new Object[0]), result);
                for (ExtendedDataEntity dataEntity : parentDataMap.get(pid)) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
    /**
     * 校验新增数据
     */
    private boolean checkAddDatas(Long parentId, Long useOrgId, ExtendedDataEntity dataEntity) {
        // 1.校验上级
        String entity = getEntityKey();
        // A parent id of 0 means the record is top level, so there is nothing to check.
        if (parentId == 0L) {// 没有父级，上级是顶级
            return true;
        }
        // Read from cache; if the parent cannot be found, the record passes rather than failing
        // here.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(parentId, entity);
        if (null == obj) {
            return true;
        }
        // 2.上级在该组织下存在下级资料或个性化记录时，不允许添加下级资料
        if (!TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            BaseDataCustomService service = new BaseDataCustomService(entity);
            Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, useOrgId);
            if (!CollectionUtils.isEmpty(customOrgInfo)) {
                // Only the first org name in the map is shown, even when several orgs are
                // returned.
                String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
                String number = obj.getString("number");
                String errorMsg = String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。", "TreeBaseDataSaveValidator_1", "bos-bd-formplugin", new Object[0]),
                    number, orgName);
                this.addErrorMessage(dataEntity, errorMsg);
                return false;
            }
        }
        // 3.控制策略为共享时，校验所有层级的创建组织必须相同。
        String strategy = obj.getString("ctrlstrategy");
        // A parent with no strategy value passes without the create-org check.
        if (StringUtils.isBlank(strategy)) {
            return true;
        }
        if ("5".equals(strategy) || "6".equals(strategy)) {
            boolean isCurrentOrg = this.checkCreateOrgIsCurrentOrg(parentId, useOrgId);
            if (!isCurrentOrg) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "TreeBaseDataSaveValidator_2", "bos-bd-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 判断上级资料的创建组织是否为当前使用组织
     */
    private boolean checkCreateOrgIsCurrentOrg(Long parentId, Long useOrgId) {
        String entity = getEntityKey();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        String selectFields = "id, createOrg," + masteridPropName + ",number";
        QFilter[] qfArr = new QFilter[1];
        qfArr[0] = new QFilter("id", "=", parentId);
        // Filtering by the single parent id gives at most one row; if none is found, the loop does
        // not run and the method returns true.
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(entity,selectFields,qfArr);
        for (DynamicObject dynamicObject : dyCol) {
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dynamicObject, "createorg");
            // For example, a parent created by org 100 with the new record's use org 200 returns
            // false, and the caller reports the shared-strategy error.
            if (!createOrgId.equals(useOrgId)) {
                return false;
            }
        }
        return true;
    }
}
