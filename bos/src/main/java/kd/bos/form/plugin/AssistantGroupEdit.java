/*
 * Backs the edit form for assistant-data groups: it seeds a new group from the tree node it was
 * opened on, locks fields and hides controls, and checks saves, org transfers and imported rows. A
 * new group's parent and cloud come from the id, operate and createOrg custom params. On closing,
 * the form hands its parent or cloud node id back to the caller. The org-transfer button opens a
 * modal form, and its close callback writes the returned org into the create org. During import,
 * initImportData fills idGroupObjMap and hasDataGroupSet for the whole batch, and beforeImportData
 * reads them for each row, so that hook must run first.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 描述：辅助资料分类编辑界面插件类.
 *
 */
public class AssistantGroupEdit extends AbstractBasePlugIn {
    /**
     * Tree node ids for cloud nodes are this prefix followed by the cloud id: afterCreateNewData
     * splits such ids and beforeClosed builds them.
     */
    private static final String PREFIX_CLOUD = "cloud_";
    private static final String CREATEORG = "createOrg";

    /**
     * Form opened modally by showOrgChange to carry out the management-rights transfer.
     */
    private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    private static final String ORG_VIEW_ENTITYID="bos_org_viewschema";
    /**
     * Source org used by showOrgChange and beforeClick when no create org is available.
     */
    private static final long DEFAULT_ORG = 100000L;
    /**
     * Used as the view id in the save check when the group has no control view.
     */
    private static final long DEFAULT_FUNC = 16L;
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SAVE_NEW = "btnsaveandnew";
    private static final String CTRLVIEW ="ctrlview";
    private static final String IMPORT = "btnimport";
    private static final String ORGCHANGE = "btnorgchange";
    private static final String TOOL_BAR = "toolbarap";
    private static final String FBIZCLOUDID = "fbizcloudid";
    private static final String PARENT = "parent";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String OP_SAVE = "save";
    /**
     * Group-control flag field; it is enabled only when the root org of the control view equals
     * the create org passed in.
     */
    private static final String GROUP_CONTROL="isgroupcontrol";
    //单组织管控模式
    private static final int  ORG_MANAGE_MODE_SINGLE =1;
    /**
     * 导入时已存在的分类，按分类id索引
     */
    private Map<Long,DynamicObject> idGroupObjMap = new HashMap<>(16);

    /**
     * 导入时下有辅助资料明细的分类id
     */
    private Set<Long> hasDataGroupSet = new HashSet<>(16);

    /**
     * CreateOrg ID key 导入创建组织字段主键
     */
    private static final String CREATE_ORG_ID = "createorg.id";

    /**
     * ID key 导入主键
     */
    private static final String ID = "id";
    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    private static final String NAME = "name";
    private static final String NUMBER = "number";


    /**
     *
     * 描述：界面加载.
     *
     */
    @Override
    public void initialize() {
        // Registers the toolbar and the four buttons so that click and beforeClick receive their
        // events; keys not registered here never reach those handlers.
        addItemClickListeners(TOOL_BAR);
        addClickListeners(BTN_SAVE, BTN_SAVE_NEW,IMPORT,ORGCHANGE);
    }

    /**
     *
     * 描述：新建数据.
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // All three custom params are cast to String, so callers must pass them as strings.
        String currentId = (String)(getView().getFormShowParameter().getCustomParam(ID));
        String operate = (String)(getView().getFormShowParameter().getCustomParam("operate"));
        String createOrg = (String)(getView().getFormShowParameter().getCustomParam(CREATEORG));
        // Without a node id nothing is seeded, not even the create org.
        if (currentId == null) {
            return;
        }
        if(StringUtils.isNotBlank(createOrg)){
            // The org id arrives as text and is parsed; text that is not numeric makes parseLong
            // throw.
            getModel().setValue("createorg", Long.parseLong(createOrg));
        }
        // 表示新增，需要初始化数据
        if ("addnew".equals(operate) && !"myroot".equals(currentId)) {
            // 表示是云节点
            if (currentId.contains(PREFIX_CLOUD)) {
                // 获取相应的id
                Object[] currNodeArry = currentId.split("_");
                // For a node id such as "cloud_123", the split gives ["cloud","123"], so element 1
                // is the cloud id written to the cloud field.
                getModel().setValue(FBIZCLOUDID, currNodeArry[1]);
            }
            // 选中的是分类节点，设置上级分类和所属云
            else {
                // A group node was selected: every basedata property that references this same
                // entity type is filled with the selected id, which makes it the parent of the new
                // group.
                String entityId = getView().getEntityId();
                DataEntityPropertyCollection proCollectiono = getModel().getDataEntityType().getProperties();
                for (Iterator<IDataEntityProperty> iterator = proCollectiono.iterator(); iterator.hasNext();) {
                    IDataEntityProperty iDataEntityProperty = iterator.next();
                    if (iDataEntityProperty instanceof BasedataProp) {
                        // The referenced entity type name is compared with the form's own entity
                        // id, so only self-referencing fields match.
                        if (((BasedataProp)iDataEntityProperty).getDynamicComplexPropertyType().getName().equals(entityId)) {
                            getModel().setValue(iDataEntityProperty.getName(), currentId);
                        }
                    }
                }
                // The selected group is loaded so the new group can inherit its cloud; if nothing
                // is found, the cloud stays unset.
                DynamicObject selectedGroup =
                    BusinessDataServiceHelper.loadSingle(currentId, entityId);
                if (selectedGroup != null) {
                    DynamicObject cloud = (DynamicObject)selectedGroup.get(FBIZCLOUDID);
                    getModel().setValue(FBIZCLOUDID, cloud.getPkValue());
                }
            }
        }
    }

    /**
     *
     * 描述：单据界面点击事件处理.
     *
     */
    @Override
    public void click(EventObject evt) {
        // Keys are lowercased before matching the lowercase constants.
        Control c = (Control)evt.getSource();
        switch (c.getKey().toLowerCase()) {
            case IMPORT:
                // Flag read by beforeClosed so that closing the form for an import does not return
                // a node id to the parent view.
                getPageCache().put("isbatchinput","true");
                break;
            case ORGCHANGE:
                showOrgChange();
                break;
            default:
        }
        // The parent handler runs after the local handling.
        super.click(evt);
    }

    /**
     *
     * 描述：单据界面关闭前.
     *
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 点击导入按钮不做处理
        Object isbatchinput = getPageCache().get("isbatchinput");
        // The flag is absent on normal closes; only those return a node id.
        if (ObjectUtils.isEmpty(isbatchinput)) {
            String nodeID = "";
            // The parent group's id is preferred. With no parent, the cloud id is sent as "cloud_"
            // plus its pk: for example, cloud 5 gives "cloud_5".
            Object parentObj = getModel().getDataEntity().get(PARENT);
            if (ObjectUtils.isEmpty(parentObj)) {
                parentObj = getModel().getDataEntity().get(FBIZCLOUDID);
                if (parentObj != null) {
                    nodeID = PREFIX_CLOUD + ((DynamicObject)parentObj).getPkValue();
                }
            } else {
                nodeID = ((DynamicObject)parentObj).getPkValue().toString();
            }
            // When neither parent nor cloud is set, nodeID stays empty and nothing is returned.
            if (StringUtils.isNotBlank(nodeID)) {
                getView().returnDataToParent(nodeID);
            }
        }
    }

    /**
     *
     * 描述：属性改变事件.
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any change of cloud clears the parent, so a parent picked under the previous cloud is
        // not kept.
        if (FBIZCLOUDID.equals(e.getProperty().getName())) {
            // 上级资料分类设置空
            getModel().setValue(PARENT, null);
        }else if(CTRLVIEW.equals(e.getProperty().getName())){
            Object view = getModel().getValue(CTRLVIEW);
            if(Objects.isNull(view)){
                return;
            }
            DynamicObject viewObj = (DynamicObject)view;
            // The view's root org id is compared as text with the createOrg param: root 100 and
            // param "100" enable the group-control field, while any other pair disables it.
            Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong(ID));
            String createOrgId = (String)(getView().getFormShowParameter().getCustomParam(CREATEORG));
            //控制视图的根组织和创建组织同时需要满足才可以设置集团管控
            if(StringUtils.isNotEmpty(createOrgId) && rootOrgId.toString().equals(createOrgId)){
                getView().setEnable(Boolean.TRUE, GROUP_CONTROL);
            }else{
                // The value is reset to false before the field is disabled, so a disabled field
                // never keeps a true flag.
                getModel().setValue(GROUP_CONTROL,false);
                getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
            }
        }
    }

    /**
     *
     * 描述：实体数据绑定完成事件.
     *
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The license service decides single-org mode, which hides the org-related controls
        // further down.
        ILicenseService service = (ILicenseService) ServiceFactory.getService("ILicenseService");
        boolean isSingleOrgManageMode = service.isSingleOrgManageMode();

        // 控制视图的控制
        Object parent = getModel().getValue(PARENT);
        // When the parent group has a control view, the child takes the same view and the field is
        // locked.
        if (parent instanceof DynamicObject) {
            DynamicObject parentGroup = (DynamicObject)parent;

            if (parentGroup.getDataEntityType().getProperties().contains(CTRLVIEW)) {

                if (parentGroup.get(CTRLVIEW) != null && parentGroup.get(CTRLVIEW) instanceof DynamicObject) {

                    Object ctrlview = parentGroup.getDynamicObject(CTRLVIEW).getPkValue();
                    getModel().setValue(CTRLVIEW, ctrlview);

                    // 设置控制视图不可编辑
                    getView().setEnable(false, CTRLVIEW);
                }
            }
        }

        String operate = (String)getView().getFormShowParameter().getCustomParam("operate");
        // In addnew mode the transfer button is hidden; in edit mode the save-and-new button is
        // hidden.
        if ("addnew".equals(operate)) {
            //组织权转让只能在列表发起
            getView().setVisible(false, ORGCHANGE);
        }
        if ("edit".equals(operate)) {
            getView().setVisible(false, BTN_SAVE_NEW);
        }

        // 判断当前分类是否存在数据，如果存在数据，控制视图、控制权策略不可编辑
        if (this.hasData()) {
            getView().setEnable(false, CTRLVIEW);
            getView().setEnable(false, CTRLSTRATEGY);
        }
        else {
            getView().setEnable(true, CTRLVIEW);
            getView().setEnable(true, CTRLSTRATEGY);
        }
        // 根据页面状态控制按钮是否可用
        if (getView().getFormShowParameter() instanceof BillShowParameter) {
            OperationStatus status = ((BillShowParameter)getView().getFormShowParameter()).getStatus();
            if (status != null && status == OperationStatus.VIEW) {
                getView().setEnable(false, ORGCHANGE,BTN_SAVE, BTN_SAVE_NEW, IMPORT);
            }
        }

        // In single-org mode the transfer button, control view, group control and strategy fields
        // are all hidden.
        if(isSingleOrgManageMode){
            //单组织管控模式,辅助资料分类不显示管理权转让
            getView().setVisible(false,ORGCHANGE);
            //单组织管控模式，控制视图字段隐藏
            getView().setVisible(false,CTRLVIEW);
            //单组织管控模式，集团管控隐藏
            getView().setVisible(false,GROUP_CONTROL);
            getView().setVisible(false,CTRLSTRATEGY);
        }

       //集团管控参考组织和单据一致，所以需要在创建组织和控制视图的根组织一致的情况下进行管控
        String createOrg = (String)(getView().getFormShowParameter().getCustomParam(CREATEORG));
        // Starts at 0, so with no control view "0" is compared with the createOrg param, and the
        // field stays disabled unless that param is "0".
        Long rootOrgId=0L;
        Object view = getModel().getValue(CTRLVIEW);
        if(Objects.nonNull(view)){
            DynamicObject viewObj = (DynamicObject)view;
            rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewObj.getLong(ID));
        }

        // Group control is editable only outside single-org mode and only when the view root
        // matches the create org, which is the same rule propertyChanged applies.
        if(rootOrgId.toString().equals(createOrg) && !isSingleOrgManageMode){
            getView().setEnable(Boolean.TRUE, GROUP_CONTROL);
        }else{
            getView().setEnable(Boolean.FALSE, GROUP_CONTROL);
        }
    }

    /**
     *
     * 描述：判断当前分类下是否有辅助资料明细.
     *
     */
    private boolean hasData() {
        // An entity with a null pk returns false without any query.
        Object pkId = this.getModel().getDataEntity().getPkValue();
        if (pkId == null) {
            return false;
        }
        // The cast assumes the pk is a long.
        long fid = (long)pkId;
        Set<Long> idSet = new HashSet<>(1);
        idSet.add(fid);
        // Reuses the batch lookup with a single id and checks whether that id came back.
        Set<Long> groupData = getGroupHasDataMap(idSet);
        return groupData.contains(fid);
    }

    /**
     *
     * 描述：打开组织权转让界面.
     *
     */
    private void showOrgChange(){
        // The pk is turned into text so it can be passed as a custom param and parsed back below.
        String groupId = String.valueOf(getView().getModel().getDataEntity().getPkValue());
        if(StringUtils.isBlank(groupId)){
            return;
        }
        //0、校验“集团管控”的数据不支持管控权转让
        if(AssistantLisUtil.isGroupControl(Long.parseLong(groupId))){
            getView().showTipNotification(ResManager.loadKDString("“集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。", "AssistantTreeListEdit_24", BOS_BD_FORMPLUGIN));
            return;
        }
        String createOrg = (String)(getView().getFormShowParameter().getCustomParam(CREATEORG));
        // A blank createOrg param falls back to DEFAULT_ORG as the source org.
        Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg);
        //获取被转让组别列表
        List<Long> ids = new ArrayList<>();
        ids.add(Long.parseLong(groupId));
        // The transfer form receives the group id, source org, id list and entity id; the callback
        // key ORGCHANGE routes its closing back to closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("groupId",groupId);
        showParameter.setCustomParam("createOrg",sourceOrg);
        showParameter.setCustomParam("ids",ids);
        showParameter.setCustomParam("entityId",ASSISTANT_GROUP_ENTITYID);
        showParameter.setCustomParam("fromAssistantGroup","true");
        CloseCallBack closeCallBack = new CloseCallBack(this, ORGCHANGE);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Reads targetOrg from the returned map; a missing map, a null value or a blank value ends the
     * handler. Otherwise the create org becomes the target org and the view is refreshed. The
     * callback's action id is not checked.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        Object targetOrg = returnData == null ? null : returnData.get("targetOrg");
        if (targetOrg == null || StringUtils.isBlank(targetOrg)) {
            return;
        }
        // 表示执行成功，变更当前组织
        getModel().setValue("createorg", Long.parseLong(targetOrg.toString()));
        getView().updateView();
    }

    /**
     * The create org is read from the model once and used by both the save check and the transfer
     * permission check.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);


        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        DynamicObject createOrg = (DynamicObject)getModel().getValue(CREATEORG);
        switch (key) {
            // 保存，检测创建组织是否在控制视图内
            case BTN_SAVE:
            case BTN_SAVE_NEW:
                if (createOrg != null) {
                    DynamicObject ctrlView = (DynamicObject)getModel().getValue(CTRLVIEW);
                    // The view id is the control view's pk, or DEFAULT_FUNC when none is chosen;
                    // the org must be in that view's org list for the save to go ahead.
                    long viewType = ctrlView == null ? DEFAULT_FUNC: (Long) ctrlView.getPkValue();
                    Long orgid =  ((Long) createOrg.getPkValue());
                    if (!isCreateOrgInCtrlView(orgid, viewType)) {
                        // Cancelling the click stops the save before it runs and shows an error.
                        evt.setCancel(true);
                        getView().showErrorNotification(ResManager.loadKDString("创建组织不在控制视图内，保存失败。", "AssistantGroupEdit_0", BOS_BD_FORMPLUGIN));
                    }
                }
                break;
            case ORGCHANGE:
                // 进行组织转让点击时，检测用户的权限
                // 基础资料的权限检测
                Long sourceOrg = StringUtils.isBlank(createOrg) ? DEFAULT_ORG : Long.parseLong(createOrg.getPkValue().toString());
                // Checks the user's function permission for the given permission item on the group
                // entity at the source org; on denial the click is cancelled with a tip.
                boolean result = AssistantLisUtil.validateUserPerm(this,"4730fc9f000000ac",sourceOrg,ASSISTANT_GROUP_ENTITYID);
                if(!result){
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("操作失败，你没有“辅助资料分类”的“管理权转让”操作的功能权限，请联系管理员。", "AssistantGroupEdit_1", BOS_BD_FORMPLUGIN));
                }
                break;
            default:
        }
    }

    /**
     * Collects the number of each source row, and the id where one is present. Existing groups
     * matching either set are then loaded in one query.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<Object> numbers = new LinkedList<>();
        Set<Long> idSet = new HashSet<>(16);
        for (Map<String, Object> fieldMap : sourceDataList) {
            String number = (String) fieldMap.get(NUMBER);
            numbers.add(number);
            if (fieldMap.containsKey(ID)) {
                idSet.add((Long)fieldMap.get(ID));
            }
        }
        // Numbers and ids are ORed, so rows given only by number still find their stored group.
        QFilter filter = new QFilter(NUMBER, "in", numbers);
        filter.or(ID, "in", idSet);
        String selectFields = "id,number,name,createorg,ctrlstrategy,ctrlview,isgroupcontrol,fbizcloudid";
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(ASSISTANT_GROUP_ENTITYID, selectFields, new QFilter[] {filter});
        // 获取导入的分类是否有明细数据，如果有明细，则禁止导入控制视图
        idSet.addAll(Arrays.stream(dataArr).map(v -> v.getLong(ID)).collect(Collectors.toSet()));
        // Both fields are replaced on every batch, so beforeImportData sees only the current
        // batch.
        idGroupObjMap = new HashMap<>(dataArr.length);
        hasDataGroupSet = getGroupHasDataMap(idSet);
        for (DynamicObject data : dataArr) {
            idGroupObjMap.put((Long) data.getPkValue(), data);
        }
    }

    /***
     *  @param groupIds 待检测的分类id
     *  @return Set<Long> 下有辅助资料明细的分类id
     */
    private Set<Long> getGroupHasDataMap(Set<Long> groupIds) {
        // An empty or null id set returns an empty set without querying.
        Set<Long> hasDataGroupIds = new HashSet<>(groupIds.size());
        if (CollectionUtils.isEmpty(groupIds)) {
            return hasDataGroupIds;
        }
        // select fgroupid from t_bas_assistantdataentry where fgroupid in (?);
        SqlBuilder isGroupHasDataSql = new SqlBuilder();
        // appendIn binds the ids as an in-list on fgroupid.
        isGroupHasDataSql.append("select fgroupid from t_bas_assistantdataentry where ");
        isGroupHasDataSql.appendIn("fgroupid", groupIds.toArray());
        // Try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet(AssistantTreeListEdit.class.getName(), DBRoute.basedata, isGroupHasDataSql)) {
            for (Row row : ds) {
                Long groupId = row.getLong("fgroupid");
                // A group appears once however many detail rows it has.
                if (hasDataGroupIds.contains(groupId)) {
                    continue;
                }
                hasDataGroupIds.add(groupId);
            }
        }
        return hasDataGroupIds;
    }

    /***
     *  如果导入中的分类已经有数据了，不能变更控制视图和控制策略
     *
     *  如果导入中使用的创建组织不在视图中，不能新增分类
     *
     *
     * @param e 导入事件参数
     *  
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map dataMap = e.getSourceData();
        // The row's id is cast to Long; rows without one yield null.
        Long id = (Long)dataMap.get(ID);
        // A model loaded from the database means the row updates an existing group; otherwise it
        // is validated as a new one.
        boolean isUpdate = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isUpdate) {
            updateImport(e, dataMap, id);
        } else {
            newImport(e, dataMap);
        }
    }

    /**
     * @param e 导入事件参数
     * @param dataMap 导入数据
     * @param id 分类id
     *  
     */
    private void updateImport(BeforeImportDataEventArgs e, Map dataMap, Long id) {
        // Uses the group preloaded in initImportData and falls back to a cached load for ids not
        // in the batch.
        DynamicObject oldObj = idGroupObjMap.get(id);
        if (oldObj == null) {
            oldObj = BusinessDataServiceHelper.loadSingleFromCache(id, ASSISTANT_GROUP_ENTITYID);
        }
        // 表示修改，需要判断，是否变更了创建组织，如果存在，不允许修改，并提示
        Object createOrg = dataMap.get("createorg");
        // If the row has no createorg, the stored create org is kept for the group-control check
        // below. A different id cancels the row.
        Long oldCreateOrgId = oldObj.getLong(CREATE_ORG_ID);
        Long createOrgId = oldCreateOrgId;
        if (createOrg != null) {
            createOrgId = (Long)((Map)createOrg).get(ID);
            if (!oldCreateOrgId.equals(createOrgId)) {
                e.setCancel(true);
                e.setCancelMessage(
                    ResManager.loadKDString("不能通过引入修改辅助资料分类的创建组织，请在列表界面通过“管理权转让”变更。", "AssistantGroupEdit_2", BOS_BD_FORMPLUGIN));
                return;
            }
        }

        // The answer comes from hasDataGroupSet, which initImportData filled for the batch.
        boolean isGroupHasData = hasDataGroupSet.contains(id);
        Object ctrlstrategy = dataMap.get(CTRLSTRATEGY);
        // 判断控制策略
        if (null != ctrlstrategy) {
            Object oldCtrlstrategy = oldObj.get(CTRLSTRATEGY);
            // A changed strategy is refused only for groups that already have detail rows; other
            // groups may change it freely.
            if (isGroupHasData && !oldCtrlstrategy.equals(ctrlstrategy)) {
                Object groupName = oldObj.get(NAME);
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("“%s”分类下有辅助资料明细，不允许变更控制策略。", "AssistantGroupEdit_3", BOS_BD_FORMPLUGIN), groupName));
                return;
            }
        }
        Object ctrlview = dataMap.get(CTRLVIEW);
        // Stays the stored group's view when the row carries no control view. The group-control
        // check below then looks up the view by this value.
        String ctrlviewNumber = oldObj.getString(CTRLVIEW + "." + NUMBER);
        if (ctrlview instanceof Map) {
            // Views are compared by number, because the row map gives the view as a map holding
            // its number.
            ctrlviewNumber = ((Map)ctrlview).get(NUMBER).toString();
            DynamicObject oldCtrlview =  oldObj.getDynamicObject(CTRLVIEW);
            // 控制视图变更，需要判断当前分类是否管理数据，如果有数据，不允许变更
            if (isGroupHasData && !(oldCtrlview.getString(NUMBER)).equals(ctrlviewNumber)) {
                Object groupName = oldObj.get(NAME);
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("“%s”分类下有辅助资料明细，不允许变更控制视图。", "AssistantGroupEdit_4", BOS_BD_FORMPLUGIN), groupName));
                return;
            }
        }
        // The check runs only when the row's flag differs from the stored one.
        Object isGroupControl=dataMap.get(GROUP_CONTROL);
        Object oldGroupControl = oldObj.get(GROUP_CONTROL);
        //设置集团管控
        if(Objects.nonNull(isGroupControl) && !oldGroupControl.equals(isGroupControl)){
            // Resolves the view by number, either from the row or from the stored group. Its root
            // org must equal the effective create org: for example, root 100 with create org 200
            // cancels the row.
            DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_VIEW_ENTITYID,new QFilter[]{new QFilter(NUMBER, "=", ctrlviewNumber)});
            long viewId = view.getLong(ID);
            Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewId);
            if(!rootOrgId.equals(createOrgId)){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("只有控制视图根组织可修改集团管控状态。", "AssistantGroupEdit_5", BOS_BD_FORMPLUGIN));
            }
        }
    }

    /**
     * 新增数据导入验证
     * @param e 导入事件参数
     * @param dataMap 导入数据
     *  
     */
    private void newImport(BeforeImportDataEventArgs e, Map dataMap) {
        // 新建数据，编码和名称必填，
        // 判断createOrg 是否在 controlview 内
        Object number = dataMap.get(NUMBER);
        // A new group must have both a number and a name; a row missing either is cancelled at
        // once.
        if(number ==null){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("”编码“不能为空。", "AssistantGroupEdit_8", BOS_BD_FORMPLUGIN));
            return;
        }
        Object name = dataMap.get(NAME);
        if(name==null){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("”名称“不能为空。", "AssistantGroupEdit_9", BOS_BD_FORMPLUGIN));
            return;
        }
        Object createOrgInfo = dataMap.get("createorg");
        Object ctrlView = dataMap.get(CTRLVIEW);

        //创建组织和控制视图同时存在的时候才校验
        if(Objects.isNull(createOrgInfo) || Objects.isNull(ctrlView)){
            return;
        }
        // 判断createOrg 是否在 controlview 内
        Map createOrgMap = (Map) createOrgInfo;
        // 0 stands for "no id given", and in that case the org's number is used for the lookup.
        Long createOrgId = 0L;
        String createOrgNum = "";
        if(createOrgMap.containsKey(ID)){
            createOrgId = (Long) createOrgMap.get(ID);
        }
        if(createOrgMap.containsKey(NUMBER)){
            createOrgNum = createOrgMap.get(NUMBER).toString();
        }
        // An org map with neither an id nor a number skips the remaining checks.
        if(createOrgId==0 && StringUtils.isBlank(createOrgNum)){
            return;
        }
        String viewNum = ((Map) ctrlView).get(NUMBER).toString();

        // If no view has that number, the row passes without the membership or group-control
        // checks.
        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(ORG_VIEW_ENTITYID,new QFilter[]{new QFilter(NUMBER,"=",viewNum)});
        if(Objects.isNull(view)){
            return;
        }
        Long viewId = view.getLong(ID);
        // Limits the org query to orgs in the view's structure, so a hit means the create org
        // belongs to the view.
        QFilter viewFilter = new QFilter("structure.view", "=", viewId);
        // 如果有组织id就用id过滤，没有就用number过滤
        QFilter orgFilter = createOrgId==0 ? new QFilter(NUMBER,"=",createOrgNum) : new QFilter(ID, "=", createOrgId);
        QFilter[] filters = new QFilter[]{viewFilter,orgFilter};
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", ID, filters);
        // The cancel does not return, so the group-control check below still runs and can replace
        // this message.
        if (org == null) {
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("创建组织“%1$s”不在视图“%2$s”中，不允许新增辅助资料类别。", "AssistantGroupEdit_6", BOS_BD_FORMPLUGIN),createOrgNum,viewNum));
        } else {
            // An org given by number only takes its id here for the group-control check.
            createOrgId = org.getLong(ID);
        }
        Object isGroupControl=dataMap.get(GROUP_CONTROL);
        //设置集团管控
        if(Objects.nonNull(isGroupControl) && isGroupControl == Boolean.TRUE){
            Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewId);
            if(!rootOrgId.equals(createOrgId)){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("只有视图根组织可以开启集团管控。", "AssistantGroupEdit_7", BOS_BD_FORMPLUGIN));
            }
        }
    }

    /**
     * 操作成功后，保存成功则关闭界面
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The operation key is taken from the oriOperationKey option when present, otherwise from
        // the operation itself. The form closes only after a successful save.
        super.afterDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            if (StringUtils.equalsIgnoreCase(opKey, OP_SAVE)) {
                if (args.getOperationResult().isSuccess()) {
                    getView().close();
                }
            }
        }
    }
    /**
     *
     * 描述：检测当前组织是否在控制视图内.
     *
     */
    private boolean isCreateOrgInCtrlView(long orgId, long viewId) {
        // Lists every org id under the view and checks the given org against it.
        List<Long> ids = OrgUnitServiceHelper.getAllOrgByViewId(viewId, true);
        return ids.contains(orgId);
    }

}
