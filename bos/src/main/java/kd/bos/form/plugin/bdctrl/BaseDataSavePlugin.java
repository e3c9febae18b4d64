/*
 * Handles saving of org-controlled base data as an operation plugin: it loads extra control
 * fields, validates orgs and field rules, turns edits made under a different use org into
 * personalized copies, and copies changed fields from master data to other orgs' copies. The
 * validator checks control units, field-modify rules and duplicate numbers before the transaction.
 * beforeExecuteOperationTransaction either personalizes an entity (removing it from the normal
 * save) or checks its create org, then stores changed field names per PK in option variables.
 * beginOperationTransaction fills master ids and new-model indexes.
 * afterExecuteOperationTransaction reads those variables back and pushes each master's changed
 * values to the copies sharing its master id. The option variables and the fields isUpdateDataSet
 * and fieldRuleMap carry state between these events.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.service.BaseDataNewDataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 保存插件
 */
public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {

    //region 常量定义
    private static final Log LOGGER = LogFactory.getLog(BaseDataSavePlugin.class);
    /**
     * Field key of the use org; personalized page saves check this org instead of createorg, and
     * duplicate-number checks compare against it.
     */
    private static final String USEORG = "useorg";
    /**
     * Column read from each row returned by the control-unit query in getCuOrgIds.
     */
    private static final String FIELD_ORG_ID="forgid";
    /**
     * Option variable holding the use-org id as text; a missing or empty value is parsed as 0,
     * which means no use org was given.
     */
    private static final String USEORGID = "useOrgID";
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * PKs of every entity that came from the database when beforeHandleDataSync ran; handed to
     * BaseDataNewDataCache.afterNewData after the transaction, so it is filled before any org or
     * strategy filtering.
     */
    private Set<Long> isUpdateDataSet = new HashSet<>(16);
    /**
     * Marker added to the collection-change list when the name-version property changes, so that
     * entry is copied along with the field.
     */
    private static final String NAME_VERSION_ENTRY = "name$version";
    /**
     * Property of the master record read in checkFieldRule to pick the org whose modify rules
     * apply.
     */
    private static final String PRO_CREATEORG = "createOrg";

    //endregion

    //region 属性设置

    /**
     * 在操作事务中、事件前，通知业务行为方法对属性进行预处理，在此事件方法中，可以重新定制参与业务校验与业务处理的属性。
     * 最典型的场景就是：当操作是新增时，插件可以附加一个“实体编码”字段到参与校验的字段列表中
     *
     * @param e 早期需要参与校验与处理的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Later steps read ctrlstrategy, org, createorg, useorg and srccreateorg from every
        // entity, so they are loaded even when the form does not show them.
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("org");//页面没显示也要加
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("srccreateorg");
        //主数据
        String entityId = billEntityType.getName();
        // The master-id property name varies by entity; beginOperationTransaction and the sync
        // steps compare id with it.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        e.getFieldKeys().add(masterIdPropName);
        // New-model entities also need bitindex, srcindex and sourcedata, which
        // beginOperationTransaction fills through generateBaseDataBitIndexAndSourceId.
        if(BaseDataCommonService.isNewModel(entityId)) {
            e.getFieldKeys().add("bitindex");
            e.getFieldKeys().add("srcindex");
            e.getFieldKeys().add("sourcedata");
        }
    }

    /**
     * 在事务内且事件前范围内，进行操作参与数据的校验
     * 在此事件范围内，可以参与的数据已被锁住，也就是说该阶段是数据安全的
     * 操作事务在此事件范围后开启
     *
     * @param e 校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator needs the entity key because checkBaseDataCtrl, getCtrlview and its
        // duplicate-number query all take it.
        String entityKey = this.billEntityType.getName();
        // 添加管控单元校验
        BaseDataValidator validator = new BaseDataValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    //endregion

    /**
     * 在操作事务中、事件前，通知业务行为操作前的事件
     *
     * @param e 插件参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entities that passed validation are handled; with none, no dataId or changed-field
        // variables are written.
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }

        // 先设默认值 0
        getOption().setVariableValue("dataId", "0");
        //个性化保存时做的相关处理
        String personalDataKey = "isPersonalizeData";
        // Three cases are chosen by the isPersonalizeData variable: "1" runs handleModify as a
        // personalized save, "0" runs the create-org check overload, and no variable runs
        // handleModify with "0". Any other value runs neither. beforeHandleDataSync then runs in
        // every case on the entities left in the list.
        if (getOption().getVariables().containsKey(personalDataKey)) {
            String isPersonalizeData = getOption().getVariableValue(personalDataKey);
            if ("1".equals(isPersonalizeData)) { //此处 1 表示当前数据是进行个性化保存
                handleModify(e, isPersonalizeData);
            } else if ("0".equals(isPersonalizeData)) { //此处 0 表示当前数据是进行非个性化保存
                beforeExecuteOperationTransaction(objs);
            }
        } else {
            handleModify(e, "0"); //集合操作是非个性化保存类型
        }

        // 补充数据同步需要变更字段
        beforeHandleDataSync(objs);
    }

    //region 新增处理

    /**
     * 新增校验处理
     *
     * @param objs 数据包
     */
    private void beforeExecuteOperationTransaction(List<ExtendedDataEntity> objs) {
        // An explicit iterator lets an entity that fails the org check be removed from the list in
        // the middle of the loop.
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        while (iter.hasNext()) {
            ExtendedDataEntity entity = iter.next();
            DynamicObject obj = entity.getDataEntity();
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            // The use org comes from the option variable, not from the entity's useorg field as in
            // handleModify.
            String value = getOption().getVariableValue(USEORGID, "0");
            // 使用组织
            Long useOrgId = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
            //是否是数据库中的数据
            boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
            //非创建组织下且不是个性化的修改，提示错误信息
            if (fromDatabase && !useOrgId.equals(0L) && !useOrgId.equals(createOrgId)) {
                // Example: useOrgID "100" with createorg 200 on stored data records this error and
                // drops the entity; useOrgID "0", or createorg 100, lets it through.
                OperateErrorInfo info = new OperateErrorInfo();
                info.setLevel(ErrorLevel.Error);
                info.setMessage(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataSavePlugin_1", SYSTEM_TYPE));
                operationResult.addErrorInfo(info);
                iter.remove();
                continue;
            }

            //如果是新增则设置来源创建组织
            if (!fromDatabase && null == obj.get("srccreateorg")) {
                // New data with no source create org gets its createorg copied; a source create
                // org already set is kept.
                obj.set("srccreateorg",obj.get("createorg"));
            }
        }
    }

    /**
     * 数据同步需要处理的信息
     * @param objs
     */
    private void beforeHandleDataSync(List<ExtendedDataEntity> objs) {
        if(CollectionUtils.isEmpty(objs)) {
            return;
        }

        // The entity type is taken from the first entity, so every entity in the list is treated
        // as the same type.
        String entityId = objs.get(0).getDataEntity().getDataEntityType().getName();
        final String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        final boolean isSyncData = BaseDataCommonService.isSyncData(entityId);

        //记录当前数据发生变更的字段
        Map<String,String> dataChangedProperties = new HashMap<>(16);
        //修改聚合entity字段
        Map<String,String> dataChangedColProperties = new HashMap<>(16);
        // 批量加载修改前数据用于对比
        Object[] objIds = objs.stream().map(ExtendedDataEntity::getBillPkId).toArray();
        // Cached versions by PK supply the old entry collections whose sizes are compared with the
        // edited ones below.
        Map<Object, DynamicObject> oldObjs = BusinessDataServiceHelper.loadFromCache(objIds,entityId);

        String useOrgIdOp = getOption().getVariableValue(USEORGID, "0");
        Long useOrgId = StringUtils.isEmpty(useOrgIdOp) ? 0L : Long.parseLong(useOrgIdOp);

        for (ExtendedDataEntity entity : objs) {
            final DynamicObject obj = entity.getDataEntity();
            final Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "createorg");
            //只处理修改
            if (!obj.getDataEntityState().getFromDatabase()) {
                continue;
            }
            // Recorded right after the new-data check, so existing entities skipped by the org,
            // strategy or master checks below are still listed for the cache update.
            isUpdateDataSet.add((Long)obj.getPkValue());
            //个性化被禁止只处理非个性化
            if (!useOrgId.equals(0L) && !useOrgId.equals(createOrgId)) {
                // A nonzero use org that differs from createorg marks a personalized edit; such
                // edits are never pushed to other copies.
                continue;
            }
            //分配型才能同步
            final String ctrlstrategy = obj.getString("ctrlstrategy");
            // Only strategies "1" and "2" lead to a push; any other value, including null, is
            // skipped.
            final boolean notAssignStrategy = !"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy);
            if(notAssignStrategy) {
                continue;
            }
            //主数据
            if(!obj.get("id").equals(obj.get(masterIdPropName))) {
                // Only the master record, whose id equals its master id, pushes its changes.
                continue;
            }
            Map<String,Boolean> mapShare = new HashMap<String,Boolean>();
            Map<String,Boolean> mapUpdate = new HashMap<String,Boolean>();
            // Fills mapUpdate with field name to whether copies may change that field; fields
            // mapped to false are the ones the master pushes.
            BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityId, createOrgId, mapShare, mapUpdate);

            //如果是非同步不需要处理只考虑number
            if(!isSyncData) {
                // For entities without sync only the number rule survives; for example
                // {number:false, name:false} becomes {number:false}, so a name change is not
                // pushed.
                final boolean numberUpdate = mapUpdate.getOrDefault("number", false);
                mapUpdate.clear();
                mapUpdate.put("number", numberUpdate);
            }
            // The number rule is forced to false when missing, so a changed number is always
            // pushed for these master records.
            if(CollectionUtils.isEmpty(mapUpdate) || !mapUpdate.containsKey("number")) {
                mapUpdate.put("number", false);
            }
            //基础字段处理
            Set<String> changedProperties = new HashSet<>(16);
            Set<String> changedColProperties = new HashSet<>(16);
            List<IDataEntityProperty> dirtyProperties = obj.getDataEntityState().GetDirtyProperties();
            for (IDataEntityProperty property : dirtyProperties) {
                String name = property.getName();
                String alias = property.getAlias();
                // Dirty properties without an alias are skipped, matching the alias check used for
                // entry rows below.
                if (StringUtils.isEmpty(alias)) {
                    continue;
                }
                // A trailing "_id" is stripped only for the rule lookup, so "group_id" is matched
                // against rule key "group" while the full name "group_id" is what gets recorded.
                String tempName = name;
                if(name.endsWith("_id")) {
                    tempName = name.substring(0, name.lastIndexOf("_id"));
                }
                // Recorded only when a rule exists and is false; a field with rule true or with no
                // rule at all is not pushed.
                if (null != mapUpdate.get(tempName) && !Boolean.TRUE.equals(mapUpdate.get(tempName))) {
                    changedProperties.add(name);
                }
            }

            //entry处理
            DynamicObject oldObj = oldObjs.get(obj.getPkValue());
            // Each entry collection is compared with the cached old version; a row count change
            // marks the whole entry without looking at rows.
            for (ICollectionProperty colproperty : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
                DynamicObjectCollection entrys = (DynamicObjectCollection)colproperty.getValueFast(obj);
                DynamicObjectCollection oldEntrys = (DynamicObjectCollection)colproperty.getValueFast(oldObj);
                if(entrys.size() != oldEntrys.size()) {
                    if (null != mapUpdate.get(colproperty.getName()) && !Boolean.TRUE.equals(mapUpdate.get((colproperty.getName())))) {
                        changedColProperties.add(colproperty.getName());
                    }
                    continue;
                }
                //逐行处理分录
                for (DynamicObject item : entrys) {
                    // With equal row counts, any aliased dirty property in any row marks the
                    // entry, provided its rule is false.
                    List<IDataEntityProperty> changeItemProperties = item.getDataEntityState().GetDirtyProperties();
                    for (IDataEntityProperty property : changeItemProperties) {
                        String alias = property.getAlias();
                        if (StringUtils.isEmpty(alias)) {
                            continue;
                        }
                        if (null != mapUpdate.get(colproperty.getName()) && !Boolean.TRUE.equals(mapUpdate.get((colproperty.getName())))) {
                            changedColProperties.add(colproperty.getName());
                        }
                    }
                }
            }

            if(changedProperties.size() > 0) {
                // Names are stored per PK as a JSON array string, for example
                // "[\"name\",\"number\"]".
                dataChangedProperties.put(obj.getPkValue().toString(),JSONObject.toJSONString(changedProperties));
            }
            if(changedColProperties.size() > 0) {
                dataChangedColProperties.put(obj.getPkValue().toString(),JSONObject.toJSONString(changedColProperties));
            }
        }
        if(dataChangedProperties.size() > 0) {
            // The whole map goes into an option variable read back in
            // afterExecuteOperationTransaction; when nothing changed the variable is not written
            // and the push step finds nothing.
            getOption().setVariableValue("changedProperties", JSONObject.toJSONString(dataChangedProperties));
        }
        if(dataChangedColProperties.size() > 0) {
            getOption().setVariableValue("changedColProperties", JSONObject.toJSONString(dataChangedColProperties));
        }
    }
    //endregion

    //region 修改

    /**
     * 修改处理
     *
     * @param e
     * @param isPersonalizeData 0 表示非个性化保存，1 表示个性化保存
     */
    private void handleModify(BeforeOperationArgs e, String isPersonalizeData) {
        // A null list returns at once; an empty list simply skips the loop.
        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (objs == null) {
            return;
        }
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        while (iter.hasNext()) {
            ExtendedDataEntity dataEntity = iter.next();
            DynamicObject obj = dataEntity.getDataEntity();
            // Unlike the overload, the use org here comes from the entity's own useorg field.
            Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj,USEORG);
            String ctrlStrategy = obj.getString("ctrlstrategy");
            boolean isAssignStrategy = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy);
            //分配型单据在页面个性化保存时（集合和另存没有页面）
            if(isAssignStrategy && "1".equals(isPersonalizeData) && BaseDataCommonServiceHelper.havePersonaliedData(obj,String.valueOf(useOrgId))) {
                // Cancels the whole operation, not just this entity, when an assign-strategy
                // record saved from the page was already personalized for this use org.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。", "BaseDataSavePlugin_13", SYSTEM_TYPE));
                return;
            }
            Long adminOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj,"org");
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj,"createorg");
            //管理组织为空或不等于创建组织
            if (adminOrgId == 0 || !adminOrgId.equals(createOrgId)) {
                // Example: org 0 with createorg 5, or org 7 with createorg 5, sets org_id to 5, so
                // the admin org always equals the create org before saving.
                obj.set("org_id", createOrgId);
            }

            // A missing control strategy is filled from the strategy configured for the create org
            // before the personalization checks read it.
            if (StringUtils.isEmpty(obj.getString("ctrlstrategy"))) {
                setCtrlStrategy(createOrgId.toString(),obj);
            }
            //是否数据库中的数据
            boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
            // Stored data goes to the personalization path; new data always gets srccreateorg set
            // from createorg, replacing any value it had.
            if (fromDatabase) {
                //处理个性化数据
                executeIndividuation(e, obj, iter, createOrgId,useOrgId);
            }else{
                // 数据库中不存在的数据，保存来源组织
                obj.set("srccreateorg", obj.get("createorg"));
            }
        }
    }

    /**
     * Reads the configured strategy text for the entity and create org; blank leaves the field
     * alone, one value is used as is, and with several comma-separated values the first non-empty
     * one wins, so ",3,4" gives "3".
     */
    private void setCtrlStrategy(String createOrgId,DynamicObject obj) {
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(obj.getDynamicObjectType().getName(), createOrgId);
        if(StringUtils.isBlank(ctrlStrategy)) {
            return;
        }

        String[] strategyArr = ctrlStrategy.split(",");
        if (strategyArr.length == 1) {
            obj.set("ctrlstrategy",ctrlStrategy);
            return;
        }

        //多个策略时取第一个非空值
        for (String ctr : strategyArr) {
            if(StringUtils.isNotEmpty(ctr)) {
                obj.set("ctrlstrategy",ctr);
                break;
            }
        }

    }

    /**
     * 个性化处理
     * useOrgId与createOrgId相等则不做处理，否则进行个性化处理
     *
     * @param e          操作参数
     * @param data
     * @param iter
     * @param createOrgId 数据创建组织
     * @param useOrgId 数据使用组织
     */
    private void executeIndividuation(BeforeOperationArgs e, DynamicObject data, Iterator<ExtendedDataEntity> iter, Long createOrgId, Long useOrgId) {
        //主表或分录有修改都认为实体有修改
        boolean isEntryModify = data.getDataEntityState().getDataEntityDirty() || isEntryModify(data);
        // Personalization applies only when the record or any entry row is dirty, the PK is
        // nonzero, and the use org is nonzero and differs from createorg; otherwise the entity
        // stays in the normal save.
        if (isEntryModify && data.getPkValue() != null && ((Long) data.getPkValue()).longValue() != 0L
                && !useOrgId.equals(0L) && !createOrgId.equals(useOrgId)) {
            // Each rejection below cancels the whole operation and returns: entity types that
            // cannot be personalized, shared strategies "5" and "6", private strategy "7", and the
            // tree checks.
            if (BaseDataServiceHelper.isNoneCustomEntity(data.getDataEntityType().getName())) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("该资料类型不能个性化。",
                        "BaseDataSavePlugin_9", SYSTEM_TYPE));
                return;
            }
            String ctrlStrategy = data.getString("ctrlstrategy");
            //共享型
            if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("“共享型”策略不允许个性化。", "BaseDataSavePlugin_5", SYSTEM_TYPE));
                return;
            }
            //私有型
            if ("7".equals(ctrlStrategy)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("“私有型”策略不允许个性化。",
                        "BaseDataSavePlugin_7", SYSTEM_TYPE));
                return;
            }
            String entity = data.getDataEntityType().getName();
            // 树形资料的个性化校验
            if (BaseDataCommonService.isTreeType(entity) && individuationValidateOnTreeType(e, data, useOrgId, entity)){
                // individuationValidateOnTreeType has already cancelled the operation when it
                // returns true.
                return;
            }
            // The submitted PK is kept because the success list must report it, while dataId
            // records the PK the data holds after handleModify.
            Object oldPk = data.getPkValue();
            boolean isModify = BaseDataServiceHelper.handleModify(data);
            if(isModify){
                getOption().setVariableValue("dataId", String.valueOf(data.getPkValue()));
                // The personalized entity is removed so the normal save no longer writes it; one
                // control log entry is written for it.
                iter.remove();

                List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
                String opDescription = String.format(ResManager.loadKDString("%s:个性化成功。",
                        "BaseDataSavePlugin_6", SYSTEM_TYPE), data.getString("number"));
                // The log uses the type name of the first entity in the operation.
                String name = e.getDataEntities()[0].getDataEntityType().getName();
                //记录日志信息
                bdCtrlLogs.add(new BaseDataCtrlLog("basedata", name, ResManager.loadKDString("个性化", "BaseDataSavePlugin_4", SYSTEM_TYPE), useOrgId, opDescription));
                BDCtrlLogServiceHelper.saveLogBatch(bdCtrlLogs);
            }

            // The success PK and the cancel message are set even when handleModify reports no
            // change; the cancel flag itself is not set here.
            getOperationResult().addSuccessPkId(oldPk);
            e.setCancelMessage(ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "BaseDataSavePlugin_2", SYSTEM_TYPE));
        }
    }

    /**
     * Returns true after cancelling. Entities whose tree is assigned without detail reject the
     * data when it is not a last visible node for the use org; all other trees reject any non-leaf
     * node.
     */
    private boolean individuationValidateOnTreeType(BeforeOperationArgs e, DynamicObject data, Long useOrgId, String entity) {
        if(TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            List<Long> dataIds = Collections.singletonList((Long) data.getPkValue());
            Collection<DynamicObject> coll = new TreeBaseDataCommonService(entity)
                    .getUnLastVisibleNodeByIds(useOrgId, dataIds, "number");
            // The query returns the given ids that are not last visible nodes for the use org; the
            // first one's number goes into the message.
            if (!coll.isEmpty()) {
                String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。", "BaseDataSavePlugin_14", SYSTEM_TYPE);
                e.setCancelMessage(String.format(msg, coll.iterator().next().getString("number")));
                e.setCancel(true);
                return true;
            }
        } else if (!data.getBoolean("isleaf")) {
            String number = data.getString("number");
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataSavePlugin_12", SYSTEM_TYPE), number));
            return true;
        }
        return false;
    }

    /**
     * 判断分录是否修改
     *
     * @param obj 需要判断的数据包
     * @return true-分录修改，false-分录未修改
     */
    private static boolean isEntryModify(DynamicObject obj) {
        // Checks each row of each collection property of the record itself and returns true at the
        // first dirty row; the main record's own dirty flag is checked by the callers.
        List<ICollectionProperty> properties = obj.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty property : properties) {
            DynamicObjectCollection entries = (DynamicObjectCollection) property.getValueFast(obj);
            for (DynamicObject item : entries) {
                if (item.getDataEntityState().getDataEntityDirty()) {
                    return true;
                }
            }
        }
        return false;
    }
    //endregion

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        String entityId = this.billEntityType.getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        for (DynamicObject obj : dataEntities) {
            // For entities whose master-id property is not named "masterid", a master id of 0 is
            // set to the record's own id, making a new record its own master.
            if (!"masterid".equals(masterIdPropName)) {
                Long id = obj.getLong("id");
                if (0L == obj.getLong(masterIdPropName)) {
                    obj.set(masterIdPropName, id);
                }
            }
        }
        // 生成新模型的位点和索引
        if(BaseDataCommonService.isNewModel(entityId)) {
            // New-model entities get their bit index and source id generated inside the
            // transaction, after the master ids above are set.
            BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
            baseDataCommonService.generateBaseDataBitIndexAndSourceId(dataEntities, entityId);
        }
    }

    /**
     * After the save, new data is written to the base-data cache, and the changed-field lists
     * stored before the transaction drive the push from each master to its copies.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }

        String entityId = objs[0].getDataEntityType().getName();

        //新增数据写入基础资料缓存
        BaseDataNewDataCache.afterNewData(objs,isUpdateDataSet);

        BaseDataCommonService.isSyncData(entityId);
        //记录当前数据发生变更的字段
        Map<String,String> dataChangedProperties = new HashMap<>(16);
        //修改聚合entity字段
        Map<String,String> dataChangedColProperties = new HashMap<>(16);

        //获取数据
        String changedPropertiesStr = getOption().getVariableValue("changedProperties", "");
        if(!StringUtils.isEmpty(changedPropertiesStr)) {
            // The variable parses back into a map of PK text to a JSON array string of property
            // names.
            dataChangedProperties = ( Map) JSONObject.parse(changedPropertiesStr);
        }
        //获取数据
        String changedColPropertiesStr = getOption().getVariableValue("changedColProperties","");
        if(!StringUtils.isEmpty(changedColPropertiesStr)){
            dataChangedColProperties = ( Map) JSONObject.parse(changedColPropertiesStr);
        }
        //获取名称+版本号是否修改
        String nameVersionChangedProperties = getOption().getVariableValue("nameVersionChangedProperties","");
        Map<String,String> nameVersionPropertiesMap;
        // The name-version map comes from an option variable that this plugin only reads; without
        // it the map is empty and no name-version entry is added.
        if(StringUtils.isEmpty(nameVersionChangedProperties)){
            nameVersionPropertiesMap = new HashMap<>(0);
        }else{
            nameVersionPropertiesMap = SerializationUtils.fromJsonString(nameVersionChangedProperties,Map.class);
        }
        for (DynamicObject obj : objs) {
            List<String> changedProperties = new ArrayList<>(16);
            List<String> changedColProperties = new ArrayList<>(16);
            //获取数据
            String pkValue = obj.getPkValue().toString();
            if(!CollectionUtils.isEmpty(dataChangedProperties)) {
                changedPropertiesStr = dataChangedProperties.get(pkValue);
                if(!StringUtils.isEmpty(changedPropertiesStr)) {
                    changedProperties = ( List<String>) JSONObject.parse(changedPropertiesStr);
                }
            }
            //获取数据
            if(!CollectionUtils.isEmpty(dataChangedColProperties)) {
                changedColPropertiesStr = dataChangedColProperties.get(pkValue);
                if(!StringUtils.isEmpty(changedColPropertiesStr)) {
                    changedColProperties = ( List<String>) JSONObject.parse(changedColPropertiesStr);
                }
            }
            if (CollectionUtils.isEmpty(changedProperties) && CollectionUtils.isEmpty(changedColProperties)) {
                continue;
            }
            synPorperties(obj,changedProperties,changedColProperties,nameVersionPropertiesMap);
        }
    }

    /**
     * 同步数据
     * @param dataInfo
     * @param changedProperties
     */
    private void synPorperties(DynamicObject dataInfo,List<String> changedProperties,List<String> changedColProperties,Map<String,String> nameVersionPropertiesMap) {
        if (CollectionUtils.isEmpty(changedProperties) && CollectionUtils.isEmpty(changedColProperties)) {
            return;
        }
        String ctrlstrategy = dataInfo.getString("ctrlstrategy");
        // Only assign strategies "1" and "2" push changes; all other strategies stop here.
        if (!"1".equals(ctrlstrategy) && !"2".equals(ctrlstrategy)) {
            return;
        }
        //名称+版本号变化字段
        String nameVersionProperty = nameVersionPropertiesMap.get(dataInfo.getPkValue().toString());
        // Strategy "1" pushes to copies created by subordinate orgs of the create org in the
        // control view; "2" pushes to every record with the same master id.
        if ("1".equals(ctrlstrategy)) {
            synAssignPorperties(dataInfo,changedProperties,changedColProperties,nameVersionProperty);
        }
        else {
            synFreeAssignPorperties(dataInfo,changedProperties,changedColProperties,nameVersionProperty);
        }
    }

    private void synAssignPorperties(DynamicObject dataInfo,List<String> changedProperties,List<String> changedColProperties,String nameVersionProperty) {
        IDataEntityType dt = dataInfo.getDataEntityType();
        String entityID = dt.getName();

        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityID);
        // Without a control view for the entity there is no org tree to search, so nothing is
        // pushed.
        if (null == ctrlview) {
            return;
        }

        Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo,"createorg");
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(createOrgId);
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        //获取基础资料视图的所有下级组织
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(),orgIds,false);
        Long masterid = dataInfo.getLong(masteridPropName);
        QFilter masteridQFilter = new QFilter(masteridPropName, "=", masterid);
        QFilter createOrgQFilter = new QFilter("createorg","in",subOrgs);
        // Only ids are loaded here; the overload reloads full records before changing them.
        DynamicObject[] subCustomDatas = BusinessDataServiceHelper.load(entityID, "id", new QFilter[]{masteridQFilter, createOrgQFilter});
        if (null == subCustomDatas || subCustomDatas.length == 0) {
            return;
        }
        synAssignPorperties(subCustomDatas,dataInfo,dt,changedProperties,changedColProperties,masteridPropName,nameVersionProperty);
    }

    /**
     * 分配型：同步数据
     * @param subCustomDatas
     * @param dataInfo
     * @param dt
     * @param changedProperties
     * @param changedColProperties
     * @param masteridPropName
     */
    private void synAssignPorperties(DynamicObject[] subCustomDatas,DynamicObject dataInfo,IDataEntityType dt,
                                     List<String> changedProperties,List<String> changedColProperties,String masteridPropName,String nameVersionProperty) {
        List<Object> subCustomDataPKs = new ArrayList<Object>(16);
        for(DynamicObject customDataInfo : subCustomDatas) {
            subCustomDataPKs.add(customDataInfo.getPkValue());
        }
        // Full records are reloaded by PK with the master's entity type because the filter query
        // returned only ids.
        subCustomDatas = BusinessDataServiceHelper.load(subCustomDataPKs.toArray(), dataInfo.getDataEntityType());
        for (DynamicObject customDataInfo : subCustomDatas) {
            //主数据不处理
            if(customDataInfo.getPkValue().equals(customDataInfo.get(masteridPropName))) {
                continue;
            }

            //基础字段处理
            boolean isOnlyDbProperty = true;
            // Only stored simple properties whose names appear in the changed list are copied.
            for (ISimpleProperty sp : dt.getProperties().getSimpleProperties(isOnlyDbProperty)) {
                if (!changedProperties.contains(sp.getName())) {
                    continue;
                }
                IDataEntityProperty dpOldProp = null;
                RefObject<IDataEntityProperty> dpOldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
                // The property is looked up by name on the same type; a missing or read-only one
                // is not copied.
                TryGetOldProperty(sp, dt, dpOldPropRef);
                dpOldProp = dpOldPropRef.argvalue;
                if(dpOldProp == null || sp.getReadOnly()) {
                    continue;
                }
                // The copy takes the master's current value of the property.
                sp.setValue(customDataInfo, dpOldProp.getValue(dataInfo));
                if(nameVersionProperty != null && nameVersionProperty.equals(sp.getName())){
                    // Adding the marker here lets the entry loop below copy the name-version entry
                    // in the same pass.
                    changedColProperties.add(NAME_VERSION_ENTRY);
                }
            }
            //获取聚合entity字段
            for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(isOnlyDbProperty)) {
                if (!changedColProperties.contains(colp.getName())) {
                    continue;
                }
                IDataEntityProperty dpOldProp = null;
                RefObject<IDataEntityProperty> colpOldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
                TryGetOldProperty(colp, dt, colpOldPropRef);
                dpOldProp = colpOldPropRef.argvalue;
                Object colpValue = dpOldProp.getValue(dataInfo);
                if (colp == null|| colpValue == null){
                    continue;
                }
                Iterable<?> colpListValue = colpValue instanceof Iterable ? (Iterable<?>) colpValue : null;
                if(colpListValue == null){
                    LOGGER.warn("哦，真不幸，集合的属性返回值不支持枚举。");
                    continue;
                }

                // Clearing the local value before reading lets the property return a fresh
                // collection; if it still returns null and is writable, a new instance of the
                // property type is created and set.
                customDataInfo.getDataStorage().setLocalValue(colp, null);
                Object colpNewValue = colp.getValue(customDataInfo);
                if(colpNewValue == null) {
                    if (colp.getReadOnly()) {
                        LOGGER.warn("哦，真不幸，集合的属性返回值为null。");
                        continue;
                    }
                    colpNewValue =  TypesContainer.createInstance(colp.getPropertyType());
                    colp.setValue(customDataInfo,colpNewValue);
                }
                List<Object> colpNewListValue = colpNewValue instanceof List ? (List<Object>) colpNewValue : null;
                if (colpNewListValue == null) {
                    LOGGER.warn("哦，真不幸，集合的属性返回值不支持IList。");
                    continue;
                }
                // The copy's rows are cleared and replaced with deep clones of the master's rows,
                // so the copy ends up with the same rows as the master.
                colpNewListValue.clear();

                for (Object item : colpListValue) {
                    // Each row is cloned with its own entity type when it has one, otherwise with
                    // the collection's declared item type.
                    IDataEntityBase itemAsEntity = (IDataEntityBase)(item instanceof IDataEntityBase ? item : null);
                    IDataEntityType itemType = itemAsEntity == null
                            ? colp.getItemType()
                            : itemAsEntity.getDataEntityType();
                    CloneUtils cloneUtils = new CloneUtils(true, true);
                    colpNewListValue.add(cloneUtils.clone(itemType, item));
                }
            }
        }
        // All reloaded records are saved in one call after every copy has been updated.
        SaveServiceHelper.save(subCustomDatas);
    }

    /**
     * Only a master record, whose id equals its master id, pushes here; every record sharing that
     * master id is loaded, the master included.
     */
    private void synFreeAssignPorperties(DynamicObject dataInfo,List<String> changedProperties,List<String> changedColProperties,String nameVersionProperty) {
        IDataEntityType dt = dataInfo.getDataEntityType();
        String entityID = dt.getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
        Long id = (Long) dataInfo.getPkValue();
        Long masterid = dataInfo.getLong(masteridPropName);
        if(!id.equals(masterid)) {
            return;
        }
        QFilter masteridQFilter = new QFilter(masteridPropName, "=", masterid);
        DynamicObject[] subCustomDatas = BusinessDataServiceHelper.load(entityID, "id", new QFilter[]{masteridQFilter});
        if (null == subCustomDatas || subCustomDatas.length == 0) {
            return;
        }

        synAssignPorperties(subCustomDatas,dataInfo,dt,changedProperties,changedColProperties,masteridPropName,nameVersionProperty);
    }

    /**
     * Returns false with the reference left null when the type or the property is missing;
     * otherwise the type's property map fills the reference by name.
     */
    private boolean TryGetOldProperty(IDataEntityProperty dp, IDataEntityType dtOldData, RefObject<IDataEntityProperty> dpOldProperty) {
        dpOldProperty.argvalue = null;
        if (dtOldData == null || dp == null) {
            return false;
        } else {
            return dtOldData.getProperties().tryGetValue(dp.getName(),dpOldProperty);
        }
    }

    //按组织缓存字段修改规则
    private Map<String, Map<String, Boolean>> fieldRuleMap = new HashMap<>(16);

    /**
     * 数据规则检测
     * @param obj
     * @return
     */
    protected String checkFieldRule(ExtendedDataEntity dataEntity,DynamicObject obj,DynamicObject objFromDb) {
        // Returns an error message listing fields that may not change, or null when all changes
        // are allowed. The rules come from the create org of the master record, or org 0 when the
        // record is its own master, and are cached per org id in the plugin's fieldRuleMap.
        String entityId = obj.getDataEntityType().getName();
        final String  masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        Long oriOrgId = 0L;

        Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        Object id = obj.get("id");
        Object mstId = obj.get(masterIdPropName);

        // Example: id 10 with master id 3 loads record 3 from the cache and uses its createOrg; id
        // 3 with master id 3 keeps org 0.
        boolean notEquals = id != null && mstId != null && !id.equals(masterId);
        if (notEquals) {
            final DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(masterId, entityId);
            if(originalData != null && originalData.getDynamicObject(PRO_CREATEORG) != null) {
                oriOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(originalData, PRO_CREATEORG);
            }
        }
        Map<String, Boolean> mapUpdate = fieldRuleMap.get(oriOrgId.toString());
        if(mapUpdate == null) {
            Map<String, Boolean> mapShare = new HashMap<>(16);
            mapUpdate = new HashMap<>(16);
            BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityId, oriOrgId, mapShare, mapUpdate);
            // 没有共享规则时，编码默认不允许修改
            if (mapShare.size() == 0) {
                mapUpdate.put("number", Boolean.FALSE);
            }
            fieldRuleMap.put(oriOrgId.toString(), mapUpdate);
        }
        // An empty rule map means every field may change, so the record passes.
        if(mapUpdate.size() == 0) {
            return null;
        }
        //基础字段处理
        Set<String> changedProperties = new HashSet<>(16);
        List<IDataEntityProperty> dirtyProperties = obj.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property:dirtyProperties) {
            String name = property.getName();
            String alias = property.getAlias();
            // Properties without an alias and "_id"-suffixed properties are skipped here, unlike
            // the sync step, which strips the suffix instead.
            if(StringUtils.isEmpty(alias) ||  name.endsWith("_id")) {
                continue;
            }
            Boolean isUpdate = mapUpdate.get(name);
            // Only an explicit false rule counts, and only when the value differs from the stored
            // value by the map-aware equals; the display name, or the name when none, goes into
            // the message.
            if(Boolean.FALSE.equals(isUpdate)) {
                if(objFromDb != null && !BaseDataSavePlugin.this.equals(obj.get(name), objFromDb.get(name))) {
                    String fldName = property.getDisplayName() == null?property.getName():property.getDisplayName().toString();
                    changedProperties.add(fldName);
                }
            }
        }

        // Simple-field errors return at once, so entry rules are not checked for that record; for
        // example [Name,Number] is listed comma-joined in the message.
        if(changedProperties.size() > 0) {
            String fieldName = String.join(",",changedProperties);
            return String.format(ResManager.loadKDString("[%1$s]不允许修改", "BaseDataSavePlugin_10", SYSTEM_TYPE), fieldName);
        }
        
        //获取聚合entity字段
        Set<String> changedColProperties = new HashSet<>(16);
        // Only entry-type collections are checked, and an entry counts as locked unless its rule
        // is explicitly true, so a missing rule blocks changes here, unlike for simple fields.
        for (ICollectionProperty colproperty : obj.getDataEntityType().getProperties().getCollectionProperties(true)) {
            //集合属性且为分录显示才允许
            if(!(colproperty instanceof EntryProp)) {
                continue;
            }
            String propertyName = colproperty.getName();
            Boolean isUpdate = mapUpdate.get(propertyName);
            //分录是否允许修改
            if(Boolean.TRUE.equals(isUpdate)) {
                continue;
            }
            DynamicObjectCollection entrys = (DynamicObjectCollection) obj.get(propertyName);
            DynamicObjectCollection entrysFromDB;
            if (null == objFromDb) {
                // Without stored data an empty collection is used, so any row makes the sizes
                // differ and flags the entry.
                entrysFromDB = new DynamicObjectCollection();
            } else {
                entrysFromDB = (DynamicObjectCollection) objFromDb.get(propertyName);
            }
            // A row count change flags the entry without comparing rows.
            if (entrys.size() != entrysFromDB.size()) {
                String fldName = colproperty.getDisplayName() == null ? propertyName : colproperty.getDisplayName().toString();
                changedColProperties.add(fldName);
                continue;
            }
            //逐行比较分录
            for (DynamicObject item : entrys) {
                // Rows with no dirty properties are skipped; the others are matched to stored rows
                // by PK.
                List<IDataEntityProperty> changeItemProperties = item.getDataEntityState().GetDirtyProperties();
                if (changeItemProperties == null || changeItemProperties.size() == 0) {
                    continue;
                }
                DynamicObject itemFromDB = null;
                for (DynamicObject tempObj : entrysFromDB) {
                    if (tempObj != null && tempObj.getPkValue().equals(item.getPkValue())) {
                        itemFromDB = tempObj;
                        break;
                    }
                }

                //新增分录
                if (itemFromDB == null) {
                    String fldName = colproperty.getDisplayName() == null ? propertyName : colproperty.getDisplayName().toString();
                    changedColProperties.add(fldName);
                    continue;
                }

                boolean isBreak = false;
                for (IDataEntityProperty property : changeItemProperties) {
                    String name = property.getName();
                    String alias = property.getAlias();
                    if (StringUtils.isEmpty(alias)) {
                        continue;
                    }
                    //只判断值是否一致，不判断别名
                    if (!BaseDataSavePlugin.this.equals(item.get(name), itemFromDB.get(name))) {
                        String fldName = colproperty.getDisplayName() == null ? colproperty.getName() : colproperty.getDisplayName().toString();
                        changedColProperties.add(fldName);
                        isBreak = true;
                        break;
                    }
                }
                // After the first differing row the rest of this entry is skipped and the next
                // collection is checked.
                if(isBreak) {
                    break;
                }
            }
        }
        if(changedColProperties.size() > 0) {
            String fldNames = String.join(",",changedColProperties);
            return String.format(ResManager.loadKDString("[%1$s]不允许修改", "BaseDataSavePlugin_10", SYSTEM_TYPE), fldNames);
        }
        return null;
    }

    /**
     * Checks, before the transaction, that the org each entity is saved under is a control unit in
     * the entity's control view. Page saves check only that; other saves also apply field-modify
     * rules and reject numbers already used under the same org.
     */
    class BaseDataValidator extends AbstractValidator {
        private static final String PRO_ID = "id";

        /**
         * Filled in cuValidateOnOtherSaveType before the master-id comparison reads it.
         */
        String masterIdPropName = "";

        Map<String, Map<String, Boolean>> fieldRuleMap = new HashMap<>(16);

        @Override
        public void validate() {
            // No checks run when there is no data, base-data control is not enabled for the
            // entity, or the entity has no control view.
            if (null == dataEntities || dataEntities.length == 0) {
                return;
            }
            //先检查管控策略属性是否启用
            if (!BaseDataServiceHelper.checkBaseDataCtrl(entityKey)) {
                return;
            }
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityKey);
            if (null == ctrlView) {
                return;
            }
            //个性化保存时做的相关处理
            String personalDataKey = "isPersonalizeData";
            // Page saves check the use org when isPersonalizeData is "1" and the create org
            // otherwise; saves without the variable get the control-unit, field-rule and
            // duplicate-number checks.
            if (getOption().getVariables().containsKey(personalDataKey)) {
                String isPersonalizeData = getOption().getVariableValue(personalDataKey);
                String orgField = "createorg";
                if ("1".equals(isPersonalizeData)) {
                    orgField = USEORG;
                }
                //针对页面保存类型进行校验
                cuValidateOnPageOp(orgField, ctrlView);
            } else {
                //针对 新增/修改/复制 操作进行校验
                cuValidateOnOtherSaveType(ctrlView);
                //编码重复校验
                numberRepeatValidator();
            }
        }

        /**
         * 新增、修改、复制针对 create org 字段进行校验
         *
         * @param ctrlView
         */
        private void cuValidateOnOtherSaveType(DynamicObject ctrlView) {
            masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(getEntityKey());

            // Stored versions of all entities are loaded in one batch by id so field rules can
            // compare old and new values.
            final List<Object> dataIds = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                dataIds.add(dataEntity.getDataEntity().get(PRO_ID));
            }
            Map<Object, DynamicObject> dbDataMap = BusinessDataServiceHelper.loadFromCache(getEntityKey(),
                    new QFilter[]{new QFilter(PRO_ID, "in", dataIds)});

            final List<Object> orgIds = new ArrayList<>(dataEntities.length);
            Map<ExtendedDataEntity, Long> baseDataMap = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj,USEORG);
                Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(obj,"createorg");
                //主表或分录有修改都认为实体有修改
                boolean isEntryModify = obj.getDataEntityState().getDataEntityDirty() || BaseDataSavePlugin.isEntryModify(obj);
                // Same personalization test as executeIndividuation: such an entity is checked
                // against its use org and its field rules, then the loop moves on.
                if (isEntryModify && obj.getPkValue() != null && ((Long) obj.getPkValue()).longValue() != 0L
                        && !useOrgId.equals(0L) && !createOrgId.equals(useOrgId)) {
                    orgIds.add(useOrgId);
                    baseDataMap.put(dataEntity,useOrgId);

                    DynamicObject dbData = dbDataMap.get(obj.get(PRO_ID));

                    if(null != dbData) {
                        String errorMsg = checkFieldRule(dataEntity, obj, dbData);
                        if (null != errorMsg) {
                            addErrorMessage(dataEntity, errorMsg);
                        }
                    }
                    continue;
                }

                //非主数据有修改时校验字段规则
                if (isEntryModify && !obj.getPkValue().equals(obj.getLong(masterIdPropName))) {
                    DynamicObject dbData = dbDataMap.get(obj.get(PRO_ID));
                    if (null != dbData) {
                        String errorMsg = checkFieldRule(dataEntity, obj, dbData);
                        if (null != errorMsg) {
                            addErrorMessage(dataEntity, errorMsg);
                        }
                    }
                }
                orgIds.add(createOrgId);
                baseDataMap.put(dataEntity,createOrgId);
            }

            // Example: orgs [100, 200] with only 100 returned as a control unit flags the entities
            // mapped to 200; an empty result flags every entity.
            Set<Long> cuOrgIds = getCuOrgIds(ctrlView, orgIds);
            if (CollectionUtils.isEmpty(cuOrgIds)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity);
                }
                return;
            }

            //判断管理组织是否在当前可管理的组织中
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long orgId = baseDataMap.get(dataEntity);
                if (null != orgId && !cuOrgIds.contains(orgId)) {
                    addErrorMessage(dataEntity);
                }
            }
        }

        private void addErrorMessage(ExtendedDataEntity dataEntity) {
            // Default message used whenever an entity's org is not a control unit of the control
            // view.
            addErrorMessage(dataEntity, ResManager.loadKDString("新增数据失败，创建组织不是组织视图上的管控单元。", "BaseDataSavePlugin_8", BaseDataSavePlugin.SYSTEM_TYPE));
        }

        /**
         * 页面保存操作进行管控单元校验
         *
         * @param orgField 组织字段名称（个性化保存取使用组织，否则取创建组织）
         * @param ctrlView
         */
        private void cuValidateOnPageOp(String orgField, DynamicObject ctrlView) {
            Map<Long, Set<ExtendedDataEntity>> baseDataMap = new HashMap<>(16);
            Long orgId;
            // Entities are grouped by org id so control units are looked up once per org.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                try {
                    DynamicObject baseData = dataEntity.getDataEntity();
                    Object org = baseData.get(orgField);
                    // The org field holds either a referenced object, whose PK is used, or a raw
                    // id parsed from its text.
                    if (org instanceof DynamicObject) {
                        orgId = (Long) ((DynamicObject) org).getPkValue();
                    } else {
                        orgId = Long.valueOf(org.toString());
                    }
                    baseDataMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataEntity);
                } catch (Exception exception) {
                    // An entity whose org cannot be read is logged and left out of the map, so it
                    // gets no control-unit error.
                    LOGGER.error("获取数据创建组织失败...", exception);
                }
            }
            if (baseDataMap.isEmpty()) {
                return;
            }
            // 批量校验这些组织是否是管控单元
            Set<Long> orgIds = getCuOrgIds(ctrlView, new ArrayList<>(baseDataMap.keySet()));
            // No matching control units flags every entity, the ones whose org could not be read
            // included.
            if (CollectionUtils.isEmpty(orgIds)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity);
                }
                return;
            }
            // 循环判断
            for (Map.Entry<Long, Set<ExtendedDataEntity>> entry : baseDataMap.entrySet()) {
                if (orgIds.contains(entry.getKey())) {
                    continue;
                }
                Set<ExtendedDataEntity> value = entry.getValue();
                // Every entity grouped under an org outside the control units gets the error.
                value.forEach(this::addErrorMessage);
            }
        }

        /**
         * 从数据库中获取组织视图的管控单元
         *
         * @param ctrlView       组织管控视图
         * @param orgIds 需要判断是否为管控单元的组织集合
         * @return 返回是管控单元的组织集合
         */
        private Set<Long> getCuOrgIds(DynamicObject ctrlView, final List<Object> orgIds) {
            Long viewId = (Long) ctrlView.getPkValue();
            SqlBuilder builder = new SqlBuilder();
            // Selects, from the org structure of this view, the ids among orgIds that are marked
            // as control units ('1'); the view id is appended as the text of the Long.
            builder.append("select forgid from t_org_structure where fviewid = ").append(viewId.toString());
            builder.append(" and fisctrlunit = '1' and ");
            builder.appendIn("forgid", orgIds);
            return DB.query(DBRoute.basedata, builder, resultSet -> {
                Set<Long> result = new HashSet<>(16);
                while (resultSet.next()) {
                    result.add(resultSet.getLong(FIELD_ORG_ID));
                }
                return result;
            });
        }

        /**
         * 校验重复
         */
        private void numberRepeatValidator() {
            // Numbers and ids are collected into sets, so duplicate numbers within the batch are
            // queried once.
            final Set<String> numberSet = new HashSet<>(dataEntities.length);
            final Set<Long> ids = new HashSet<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject baseData = dataEntity.getDataEntity();
                String number = baseData.getString("number");
                Long id = (Long) baseData.getPkValue();
                numberSet.add(number);
                ids.add(id);
            }
            // 查出具备相同编码的且不是当前数据的数据集合
            final String selectFields = "number,createorg.id,createorg.name";
            QFilter numberFilter = new QFilter("number", "in", numberSet);
            //otherDataFilter 排除当前数据本身
            QFilter otherDataFilter = new QFilter(PRO_ID, "not in", ids);
            DynamicObjectCollection queryObjs = QueryServiceHelper.query(entityKey, selectFields,
                    new QFilter[]{numberFilter, otherDataFilter});
            //判断是否存在重复的资料
            if (CollectionUtils.isEmpty(queryObjs)) {
                return;
            }
            //转为 创建组织 -> 编码 -> 数据
            final Map<Long, Map<String, DynamicObject>> orgNumberMap = new HashMap<>(queryObjs.size());
            for (DynamicObject obj : queryObjs) {
                Long createOrgId = obj.getLong("createorg.id");
                String number = obj.getString("number");
                // Keyed by create org then number; two rows with the same org and number keep only
                // the later one.
                orgNumberMap.computeIfAbsent(createOrgId, v -> new HashMap<>()).put(number, obj);
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject baseData = dataEntity.getDataEntity();
                String number = baseData.getString("number");
                Long orgId;
                Object org = baseData.get(USEORG);
                if (org instanceof DynamicObject) {
                    orgId = (Long) ((DynamicObject) org).getPkValue();
                } else {
                    orgId = Long.valueOf(org.toString());
                }
                // The entity's use org is matched against the create org of the other records;
                // example: use org 100 and number "A01" fail when a record created by org 100
                // already has "A01".
                if (orgNumberMap.containsKey(orgId) && orgNumberMap.get(orgId).containsKey(number)) {
                    DynamicObject queryObj = orgNumberMap.get(orgId).get(number);
                    String orgName = queryObj.getString("createorg.name");
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”下存在相同编码“%2$s”的数据，不允许保存。", "BaseDataSavePlugin_11", BaseDataSavePlugin.SYSTEM_TYPE), orgName, number));
                }
            }
        }

    }

    /**
     * 判断两个值是否相等，map则逐项比较
     * @param o1
     * @param o2
     * @return
     */
    private boolean equals(Object o1, Object o2) {
        // Two maps are compared entry by entry; anything else goes to Objects.equals, which treats
        // two nulls as equal.
        if (o1 instanceof Map && o2 instanceof Map) {
            Map map1 = (Map)o1;
            Map map2 = (Map)o2;
            return isEqualMap(map1, map2);
        }
        return Objects.equals(o1, o2);
    }

    /**
     * 判断map结构内容是否相同
     * @param mapa
     * @param mapb
     * @return
     */
    private static boolean isEqualMap(Map mapa, Map mapb) {
        // Sizes must match first; then each entry of the first map must appear in the second.
        if (mapa.size() != mapb.size()) {
            return false;
        }
        Set eSet  = mapa.entrySet();
        for (Iterator<Map.Entry> it = eSet.iterator(); it.hasNext();) {
            Map.Entry entry = it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                // A null value matches only a key present with null; for example {a:null} against
                // {b:1} has the same size but fails because b lacks key a.
                if (mapb.get(key) == null && mapb.containsKey(key)) {
                    continue;
                } else {
                    return false;
                }
            }
            if (!value.equals(mapb.get(key))) {
                return false;
            }
        }
        return true;
    }
}
