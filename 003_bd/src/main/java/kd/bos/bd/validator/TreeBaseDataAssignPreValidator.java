package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 树形基础资料分配前校验：只能分配叶子节点（管控策略允许非明细节点分配时除外），且叶子节点在分配组织下
 * 有完整的上级。
 * <p>
 * The rules concern the assign org, not the target orgs, so a failure carries no per-data result:
 * the request is refused as a whole with every message in the error text.
 */
public class TreeBaseDataAssignPreValidator {

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private final String entityId;

    private final Long assignOrgId;

    public TreeBaseDataAssignPreValidator(String entityId, Long assignOrgId) {
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
    }

    public BaseDataResponse treeValidate(List<Long> dataIds) {
        if (null == dataIds || dataIds.isEmpty()) {
            return new BaseDataResponse(true, "");
        }
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityId);
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entityId, "id,number,isleaf",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        List<String> errors = new ArrayList<>(4);
        List<Long> leafIds = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            if (data.getBoolean("isleaf")) {
                leafIds.add(data.getLong("id"));
            } else if (!isAssignUnDetail) {
                errors.add(String.format(ResManager.loadKDString("%s：树形基础资料请分配叶子节点。",
                        "TreeBaseDataAssignPreValidator_0", SYSTEM_TYPE), data.getString("number")));
            }
        }
        if (!leafIds.isEmpty()) {
            // 分配组织下上级不完整的叶子节点
            Map<Long, String> unComplete = new TreeBaseDataCommonService(entityId).checkTreeDataAssign(leafIds, assignOrgId, false);
            unComplete.values().forEach(number -> errors.add(String.format(ResManager.loadKDString(
                    "%s：分配组织下没有该数据的全部上级，不能分配。", "TreeBaseDataAssignPreValidator_1", SYSTEM_TYPE), number)));
        }
        if (errors.isEmpty()) {
            return new BaseDataResponse(true, "");
        }
        return new BaseDataResponse(false, String.join(" ", errors));
    }
}
