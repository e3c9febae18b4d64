/*
 * Checks the current user's permissions on assistant data records and stores a message for each
 * failing record in failedDetails. validate first calls initValidateInfo, which loads the records'
 * children and reads the optional use organization. When no use organization is given, it fetches
 * the user's permitted organizations instead. It also asks the permission service which records
 * pass data rules. The loop then checks every record not already in error against these results,
 * using the permission item that subclasses supply through getPermId.
 */
package kd.bd.assistant.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AssistantValidator extends AbstractValidator {

    private static final String SYSTEM = "bos-bd-opplugin";
    private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    private static final String BOS_ORG_ENTITYID = "bos_org";
    private static final String PROP_CREATEORG_ID = "createorg.id";
    private static final String PROP_CREATEORG_NAME = "createorg.name";
    private static final String PROP_ID = "id";
    private static final String OPTION_USEORG = "useOrg";
    private static final String APP_BASEDATA = "basedata";
    private static final String OPERATE_ENABLE = "enable";
    private static final String OPERATE_DISABLE = "disable";
    private static final String OPERATE_DELETE = "delete";

    /**
     * Holds the organizations where the user has the permission. It is filled and read only when
     * no use organization is passed.
     */
    private List<Long> hasPermOrgIds = new ArrayList<>(10);
    /**
     * Maps each record id to its data rule result. Ids absent from the map are not counted as
     * failures.
     */
    private Map<Object, Boolean> matchDataRule = new HashMap<>(16);

    protected Long useOrgId = 0L;
    protected String useOrgName = "";
    protected boolean isFormOperate = false;


    /**
     * Holds the failure message for each record id. A later check on the same record replaces the
     * earlier message.
     */
    protected Map<Long, String> failedDetails = new HashMap<>(16);

    protected Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(16);
    protected Map<Long, List<DynamicObject>> parentChildrenMap = new HashMap<>(16);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        HashSet<Integer> errorDataIndexs = this.getValidateContext().getValidateResults().getErrorDataIndexs();
        // When every record has already failed an earlier check, all permission queries are
        // skipped.
        if (errorDataIndexs.size() == dataEntities.length) {
            return;
        }

        initValidateInfo();

        String operationName = this.getOperationName();

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject obj = dataEntity.getDataEntity();
            Long dataId = (Long) obj.getPkValue();
            long createOrgId = obj.getLong(PROP_CREATEORG_ID);//创建组织
            if (errorDataIndexs.contains(dataEntity.getDataEntityIndex())) {
                continue;
            }

            // 表单校验未传入使用组织id，按创建组织校验
            if (!isFormOperate && !hasPermOrgIds.contains(createOrgId)) {
                //用户没有创建组织\“%1$s\”的\“%2$s\“权限。
                String createOrgName = obj.getString(PROP_CREATEORG_NAME);
                String msg = ResManager.loadKDString("用户没有创建组织”%1$s“的”%2$s“权限。", "AssistantValidator_0", SYSTEM, new Object[0]);
                // Example: a record created under org X, with X absent from hasPermOrgIds, gets
                // this message with X's name and the operation name filled into the two
                // placeholders.
                failedDetails.put(dataId, String.format(msg, createOrgName, operationName));
            }

            // The containsKey check comes first because get on a missing id returns null, and
            // unboxing null would throw.
            if (matchDataRule.containsKey(dataId) && !matchDataRule.get(dataId)) {
                //无辅助资料”%s“的数据规则权限，请联系管理员。
                String msg = ResManager.loadKDString("无辅助资料”%s“的数据规则权限，请联系管理员。", "AssistantValidator_1", SYSTEM, new Object[0]);
                failedDetails.put(dataId, String.format(msg, operationName));
            }
        }
    }

    private void initValidateInfo() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Records are keyed by bill primary key. Collectors.toMap throws IllegalStateException if
        // two records share a key.
        dataMap = Arrays.stream(dataEntities).collect(Collectors.toMap(v -> Long.valueOf(v.getBillPkId().toString()), v -> v));

        //查询子节点
        DynamicObjectCollection children = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, "id,parent.id,enable",
                new QFilter[]{new QFilter("parent.id", "in", dataMap.keySet())});
        // Children are grouped under their parent id. Parents without children get no entry in the
        // map.
        for (DynamicObject child : children) {
            Long parentId = child.getLong("parent.id");
            parentChildrenMap.computeIfAbsent(parentId, v -> new ArrayList<>()).add(child);
        }

        //查询用户有权限的组织
        OperateOption option = this.getOption();
        String appId = APP_BASEDATA;
        // The app id defaults to basedata unless the caller supplies currbizappid. Both permission
        // calls below use this value.
        if (option.containsVariable("currbizappid")) {
            appId = option.getVariableValue("currbizappid");
        }

        // A useOrg option switches to form mode, which turns off the creation-org check in
        // validate and only loads the org's name. The name stays empty if no org has that id.
        // Long.valueOf throws on a non-numeric option value.
        if (this.getOption().containsVariable(OPTION_USEORG)) {
            isFormOperate = true;
            this.useOrgId = Long.valueOf(this.getOption().getVariableValue(OPTION_USEORG));
            DynamicObject useOrg = QueryServiceHelper.queryOne(BOS_ORG_ENTITYID, "id,name",
                    new QFilter[]{new QFilter(PROP_ID, "=", useOrgId)});
            if (useOrg != null) {
                this.useOrgName = useOrg.getString("name");
            }
        } else {
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(),
                    "15",
                    appId,
                    ASSISTANT_DATA_ENTITYID,
                    getPermId(),
                    true);
            hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        }

        //权限服务中「查找满足数据规则的特定对象（操作对象类型决定了校验数据）」
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        matchDataRule = permissionService.matchDataRule(RequestContext.get().getCurrUserId(), appId, ASSISTANT_DATA_ENTITYID,
                getPermId(), dataMap.keySet().toArray(new Long[0]), new HashMap<>(16));
    }


    /**
     * 各个操作权限不同，由子类返回
     */
    protected String getPermId() {
        // This empty permission item goes to both permission calls unless a subclass returns its
        // own.
        return "";
    }


}
