/*
 * Registers, for the enable operation on assistant data, a validator that runs the shared
 * AssistantValidator checks first and then rejects records that cannot be enabled. Only records
 * that are still disabled are examined. Each one is checked against the using organization,
 * against failure messages the base validator already gathered, and against a disabled parent
 * outside the batch. The ids of failed records are collected, and once every record is checked the
 * failure is passed down to their children in the batch, so those children fail too.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.validator.AssistantValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AssistantEnableOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM = "bos-bd-opplugin";
    private static final String PROP_CREATEORG = "createorg";
    private static final String PROP_PARENT = "parent";
    private static final String PROP_ID = "id";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_ENABLE = "enable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads these properties onto each data entity before validation, since the validator
        // reads parent, createorg and enable from them.
        e.getFieldKeys().add(AssistantEnableOpPlugin.PROP_PARENT);
        e.getFieldKeys().add(AssistantEnableOpPlugin.PROP_CREATEORG);
        e.getFieldKeys().add(AssistantEnableOpPlugin.PROP_ENABLE);
        e.getFieldKeys().add("group.fbizcloudid." + AssistantEnableOpPlugin.PROP_NUMBER);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssistantEnableValidator());
    }

    private static class AssistantEnableValidator extends AssistantValidator {

        @Override
        public void validate() {
            // The shared checks run first, so any errors they add appear in the error indexes that
            // enableValidate reads. An empty batch has nothing left to check.
            super.validate();
            if (this.dataEntities == null || this.dataEntities.length == 0) {
                return;
            }
            // 启用校验
            this.enableValidate();
        }

        private void enableValidate() {
            // Ids of records that stay disabled. After the loop, each one that has children in the
            // batch passes its failure down to them.
            Set<Long> failedDataIds = new HashSet<>(16);
            HashSet<Integer> errorDataIndexs = this.getValidateContext().getValidateResults().getErrorDataIndexs();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // A record that already has an error is not checked again here.
                if (errorDataIndexs.contains(dataEntity.getDataEntityIndex())) {
                    // It stays disabled, so its children in the batch fail with it.
                    if (!dataEntity.getDataEntity().getBoolean(AssistantEnableOpPlugin.PROP_ENABLE)) {
                        failedDataIds.add((Long) dataEntity.getDataEntity().getPkValue());
                    }
                    continue;
                }
                DynamicObject dataObj = dataEntity.getDataEntity();
                boolean enable = dataObj.getBoolean(AssistantEnableOpPlugin.PROP_ENABLE);
                // Records that are already enabled need no checks and pass.
                if (!enable) {
                    // 1、启用前，组织判断
                    Long dataId = (Long) dataObj.getPkValue();
                    // The organization check applies only to form operations with a nonzero using
                    // organization. It fails when a using organization name is set and the record
                    // has no creating organization, or has one whose id differs, e.g. using org
                    // 100 against createorg 200.
                    if (this.isFormOperate && useOrgId != 0) {
                        DynamicObject createOrg = dataObj.getDynamicObject(AssistantEnableOpPlugin.PROP_CREATEORG);
                        String msg = ResManager.loadKDString("组织“%s”不是辅助资料的创建组织，不能启用。",
                                "AssistantEnableOpPlugin_0", AssistantEnableOpPlugin.SYSTEM);
                        if (StringUtils.isNotEmpty(useOrgName) && (createOrg == null || useOrgId != createOrg.getLong(AssistantEnableOpPlugin.PROP_ID))) {
                            this.addErrorMessage(dataEntity, String.format(msg, useOrgName));
                            failedDataIds.add(dataId);
                        }
                    }
                    // 2、已记录的失败信息
                    if (this.failedDetails.containsKey(dataId)) {
                        this.addErrorMessage(dataEntity, this.failedDetails.get(dataId));
                        failedDataIds.add(dataId);
                    }
                    // 3、辅助资料上级启用判断
                    DynamicObject parent = dataObj.getDynamicObject(AssistantEnableOpPlugin.PROP_PARENT);
                    if (parent != null) {
                        long parentId = parent.getLong(AssistantEnableOpPlugin.PROP_ID);
                        List<ExtendedDataEntity> falseDataEntities = this.getFalseDataEntities();
                        // A parent that is itself in this batch is skipped here: it is enabled
                        // along with its child or, if it fails, reaches the child through
                        // recursionChildren. Records already in the false list are skipped so they
                        // get no second message. Example: enabling child C alone while parent P is
                        // disabled reports P's number.
                        if (!this.dataMap.containsKey(parentId) && !parent.getBoolean(AssistantEnableOpPlugin.PROP_ENABLE) && !falseDataEntities.contains(dataEntity)) {
                            String msg = ResManager.loadKDString("上级资料”%s“未启用，请先启用。",
                                    "AssistantEnableOpPlugin_1", AssistantEnableOpPlugin.SYSTEM);
                            String parentNumber = parent.getString(AssistantEnableOpPlugin.PROP_NUMBER);
                            this.addErrorMessage(dataEntity, String.format(msg, parentNumber));
                            failedDataIds.add(dataId);
                        }
                    }
                }
            }
            // 递归子节点
            for (Long failedDataId : failedDataIds) {
                if (this.parentChildrenMap.containsKey(failedDataId)) {
                    this.recursionChildren(failedDataId);
                }
            }
        }

        /**
         * Walks down from a failed record. Each child that is in the batch and has not yet failed
         * gets an error naming its direct parent's number, and then its own children are handled
         * the same way. For P→C→G with P failed, C reports P and G reports C. Children outside the
         * batch are passed over, and so are children that already failed, together with their
         * descendants.
         */
        private void recursionChildren(Long parentId) {
            List<DynamicObject> children = this.parentChildrenMap.get(parentId);
            ExtendedDataEntity parentEntity = this.dataMap.get(parentId);
            for (DynamicObject child : children) {
                Long childId = child.getLong(AssistantEnableOpPlugin.PROP_ID);
                if (!this.dataMap.containsKey(childId)) {
                    continue;
                }
                ExtendedDataEntity childEntity = this.dataMap.get(childId);
                if (this.getFalseDataEntities().contains(childEntity)) {
                    continue;
                }
                String parentNumber = parentEntity.getDataEntity().getString(AssistantEnableOpPlugin.PROP_NUMBER);
                String msg = ResManager.loadKDString("上级资料”%s“未启用，请先启用。",
                        "AssistantEnableOpPlugin_1", AssistantEnableOpPlugin.SYSTEM);
                this.addErrorMessage(this.dataMap.get(childId), String.format(msg, parentNumber));
                if (this.parentChildrenMap.containsKey(childId) && this.dataMap.containsKey(childId)) {
                    this.recursionChildren(childId);
                }
            }
        }

        @Override
        protected String getPermId() {
            return "4730fc5d000000ac";
        }
    }
}
