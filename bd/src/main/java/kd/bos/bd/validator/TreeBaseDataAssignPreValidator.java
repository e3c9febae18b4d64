/*
 * Loads the requested nodes by id and gets the entity's long-number delimiter. It then splits each
 * leaf's long number into a chain holding the leaf and every ancestor. One query then reads the
 * long numbers the assign org can see, and each chain is compared with that visible set. Non-leaf
 * nodes are refused unless the entity allows non-detail assignment. A chain with any missing link
 * fails, and all messages end up in one response.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 树形基础资料分配前校验：只能分配叶子节点（管控策略允许非明细节点分配时除外），且叶子节点在分配组织下
 * 能看到其全部上级。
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
        // Null or empty input succeeds at once, before any strategy, data or delimiter is read.
        if (null == dataIds || dataIds.isEmpty()) {
            return new BaseDataResponse(true, "");
        }
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityId);
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entityId, "id,number,isleaf,longnumber",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        String dlm = BaseDataCommonService.getLongNumberDLM(entityId);
        List<String> errors = new ArrayList<>(4);
        Map<String, List<String>> leafChains = new LinkedHashMap<>(dataArr.length);
        Set<String> allLongNumbers = new HashSet<>(16);
        for (DynamicObject data : dataArr) {
            // Non-leaf nodes never reach the parent check; when non-detail assignment is allowed
            // they are skipped without a message.
            if (!data.getBoolean("isleaf")) {
                if (!isAssignUnDetail) {
                    errors.add(String.format(ResManager.loadKDString("%s：树形基础资料请分配叶子节点。",
                            "TreeBaseDataAssignPreValidator_0", SYSTEM_TYPE), data.getString("number")));
                }
                continue;
            }
            // 叶子节点及其各级上级的长编码
            List<String> chain = new ArrayList<>(4);
            String longNumber = data.getString("longnumber");
            // Example with delimiter '!': 'R1!L5' yields the chain ['R1!L5', 'R1']. A long number
            // without the delimiter adds itself and ends the loop, and a blank long number gives
            // an empty chain.
            while (StringUtils.isNotBlank(longNumber)) {
                chain.add(longNumber);
                longNumber = longNumber.contains(dlm) ? longNumber.substring(0, longNumber.lastIndexOf(dlm)) : null;
            }
            // Keyed by number, so two loaded leaves with the same number keep only the later
            // chain. The linked map keeps load order, so errors come out in that order.
            leafChains.put(data.getString("number"), chain);
            allLongNumbers.addAll(chain);
        }
        if (!leafChains.isEmpty()) {
            // 分配组织能看到的节点
            Set<String> visible = new HashSet<>(allLongNumbers.size());
            QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)};
            // Only long numbers that occur in some chain are kept, so the set never grows past the
            // chains however much the org can see.
            QueryServiceHelper.query(entityId, "longnumber", filters).forEach(row -> {
                if (allLongNumbers.contains(row.getString("longnumber"))) {
                    visible.add(row.getString("longnumber"));
                }
            });
            leafChains.forEach((number, chain) -> {
                // A leaf fails if any entry in its chain, the leaf itself included, is absent from
                // the assign org's rows.
                if (!visible.containsAll(chain)) {
                    errors.add(String.format(ResManager.loadKDString("%s：分配组织下没有该数据的全部上级，不能分配。",
                            "TreeBaseDataAssignPreValidator_1", SYSTEM_TYPE), number));
                }
            });
        }
        if (errors.isEmpty()) {
            return new BaseDataResponse(true, "");
        }
        // Messages are joined with single spaces and no per-data result is set; the tests read
        // that result back as null.
        return new BaseDataResponse(false, String.join(" ", errors));
    }
}
