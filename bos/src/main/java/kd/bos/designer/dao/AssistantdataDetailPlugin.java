/*
 * Form plugin for the assistant data detail entity (bos_assistantdata_detail) that fills defaults
 * when a record is created, keeps the group, creation org, parent and full name in step as fields
 * change, and filters the parent picker. Import hooks run in a chain that shares state through
 * instance maps. initImportData loads the existing records, the groups with their sub-org lists
 * and the root org id. beforeImportData checks required fields and, through validateSuperior,
 * records the id for each parent number. queryImportBasedata swaps the platform's parent match for
 * that recorded id. afterImportData sends existing rows to updateImport and new rows to newImport.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AssistantUtils;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssistantdataDetailPlugin extends AbstractBasePlugIn {

    /**
     * Field key of the group (category) property; propertyChanged routes changes to it to
     * groupPropertyChanged.
     */
    public final static String GROUP_NUMBER = "group";
    /**
     * Field key of the parent property; its edit control gets the F7 listener in registerListener.
     */
    public final static String PARENT_ID = "parent";
    /**
     * Mixed-case key under which the parent view's page cache holds a creation org id;
     * beforeParentF7Select also reads the model with this key, not with PROP_CREATEORG.
     */
    private static final String CREATEORG = "createOrg";
    private static final String PROP_CREATEORG = "createorg";
    private static final String PROP_GROUP = "group";
    private static final String PROP_ENABLE = "enable";
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    private static final String ASSISTANTGROUP_ENTITY = "bos_assistantdatagroup";
    private static final String ORG_STRUCTURE_ENTITY = "bos_org_structure";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SAVE_NEW = "btnsaveandnew";
    private static final String NUMBER = "number";
    /**
     * Separator between parent and child codes in a typed number, e.g. "01.02" names "01" as its
     * parent.
     */
    private static final String SPLIT = ".";
    private static final String CTRLVIEW = "ctrlview";
    private static final long DEFAULT_FUNC = 16;// 默认适用功能

    private static final int ORG_MANAGE_MODE_SINGLE = 1;// 组织管理模式:单组织
    private final static String FULLNAME = "fullname";
    private static final String NAME = "name";//名称
    private static final String CTRL_VIEW = "ctrlview";//建立组织视图
    private static final String CREATE_ORG_ID = "createorg.id";//创建组织
    private static final String CLOUD = "cloud_";

    private static final String MY_ROOT = "myroot";

    private static final String CTRL_VIEW_ID = "ctrlview.id";

    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";

    private static final String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * Control strategy codes stored in the ctrlstrategy property: 6 makes parentPropertyChanged
     * copy the parent's creation org, and 7 makes the number and parent lookups filter by creation
     * org.
     */
    private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";

    private static final String CTRLSTRATEGY_CU_SHARE = "6";

    private static final String CTRLSTRATEGY_PRIVATE = "7";

    /**
     * Existing records from the current import batch keyed by id; initImportData replaces this map
     * on each call, and updateImport reads it to compare old and new values.
     */
    private Map<Long, DynamicObject> idAssistantObjMap = new HashMap<>(16);

    /**
     * Group number to group id for every group loaded by initImportData; beforeImportData uses it
     * to resolve groups given only by id and to reject unknown groups.
     */
    private Map<String, Long> groupNumberIdMap = new HashMap<>(16);

    private static final String ID = "id";

    /**
     * Per group id, the org ids returned by getAllSubordinateOrgs for the group's creation org in
     * its control view; filled once per group and read by newImport.
     */
    private Map<Long, List<Long>> groupIdSubOrgIdsMap = new HashMap<>(16);

    /**
     * Per group id, the group's isgroupcontrol flag; when true, newImport accepts only the root
     * org as creation org.
     */
    private Map<Long, Boolean> groupIdIsGroupControlMap = new HashMap<>(16);

    /**
     * Root org id, refreshed by initImportData and compared against the imported creation org in
     * newImport.
     */
    private Long rootId = 0L;

    /**
     * Parent number to parent record id, filled only by validateSuperior and read by
     * queryImportBasedata. It is keyed on the number alone, so when two groups share a parent
     * number the last validated row wins.
     */
    private Map<String, Long> groupNumberParentIdMap = new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the parent field is shown with a ParentBasedataEdit control; a
        // different control type here would throw ClassCastException.
        ParentBasedataEdit parent = (ParentBasedataEdit) this.getView().getControl(PARENT_ID);
        parent.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                beforeParentF7Select(beforeF7SelectEvent);
            }
        });

        // Click listeners for the save and save-and-new buttons; this class overrides no click
        // handler.
        this.addClickListeners(BTN_SAVE, BTN_SAVE_NEW);
    }

    /**
     * 加载默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // A group passed in by the caller takes precedence: its creation org, or the root org when
        // it has none, becomes the default creation org.
        String asstTypeId = (String)this.getView().getFormShowParameter().getCustomParam("_Assistant_Group_");
        // The parent page can be absent, e.g. when the form is opened on its own; it is then
        // skipped as a source of the default org.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        long defRootOrgId = OrgUnitServiceHelper.getRootOrgId();
        String createOrg = null;
        if (asstTypeId != null) {
            this.getModel().setValue(GROUP_NUMBER, asstTypeId);
            DynamicObject group = (DynamicObject)this.getView().getModel().getValue(GROUP_NUMBER);
            long orgid = group.get(CREATE_ORG_ID) == null ? defRootOrgId : group.getLong(CREATE_ORG_ID);
            createOrg = String.valueOf(orgid);
        }

        // Fallback source: the creation org id the parent page stored in its cache, used only when
        // no group was passed in.
        if (parentView != null && StringUtils.isBlank(createOrg)) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            createOrg = pageCache.get(CREATEORG);

        }

        // The default is applied only when the record has no creation org yet, or its org is the
        // root org or the request's current org, so a creation org set some other way is kept.
        DynamicObject currCreateOrg = (DynamicObject)this.getModel().getValue(PROP_CREATEORG);
        Long currOrg = RequestContext.get().getOrgId();
        if (StringUtils.isNotBlank(createOrg) && (currCreateOrg == null
                || ((Long)currCreateOrg.getPkValue()).longValue() == defRootOrgId || currCreateOrg.getPkValue().equals(currOrg))) {
            // 当前没有选组织(一般为管理中心)，或者选择的是整个集团组织，赋默认值
            this.getModel().setValue(PROP_CREATEORG, Long.parseLong(createOrg));
        }

        // When opened from a tree list, the selected tree node supplies the group; cloud_ and app_
        // nodes and the myroot node are not groups and are skipped.
        if (this.getView().getParentView() instanceof ListView) {
            ListView listView = (ListView)this.getView().getParentView();
            if (listView != null) {
                String currentNodeId = (String)listView.getTreeListView().getTreeModel().getCurrentNodeId();
                if (!StringUtils.isBlank(currentNodeId) && !currentNodeId.startsWith(CLOUD)
                        && !currentNodeId.startsWith("app_") && !MY_ROOT.equals(currentNodeId)) {
                    this.getModel().setValue(GROUP_NUMBER, currentNodeId);
                    // Long.parseLong expects the remaining node ids to be numeric group ids; a
                    // non-numeric id would throw NumberFormatException.
                    String ctrlStrategy = AssistantDataServiceHelper
                        .getAssistantDataCtrlstrategy(Long.parseLong(currentNodeId));
                    this.getModel().setValue(CTRLSTRATEGY, ctrlStrategy);
                }
            }
        } else {
            // Opened from anywhere else, the control strategy is taken from whatever group is
            // already on the model.
            if (null != this.getModel().getValue(GROUP_NUMBER)) {
                DynamicObject group = (DynamicObject) this.getModel().getValue(GROUP_NUMBER);
                Long groupId = group.getLong(ID);
                String ctrlStrategy = AssistantDataServiceHelper
                        .getAssistantDataCtrlstrategy(groupId);
                this.getModel().setValue(CTRLSTRATEGY, ctrlStrategy);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 分类和创建组织禁用
        this.getView().setEnable(false, GROUP_NUMBER, PROP_CREATEORG);
        // tree_parent_id carries a field key and a value to preset; a value containing cloud_
        // returns at once, which also skips the control-view default, the single-org hiding and
        // the setDataChanged(false) reset below.
        Map<String, Object> parentInfo = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        if (parentInfo != null) {
            String fieldKey = (String)parentInfo.get("key");
            String value = (String)parentInfo.get("value");
            if (value.contains(CLOUD)) {
                return;
            }
            this.getModel().setValue(fieldKey, value);

        }
        // 应用创建处理
        DynamicObject group = (DynamicObject) this.getView().getModel().getValue(GROUP_NUMBER);
        // The group's own control view is used when it has one; otherwise the default function 16
        // is written.
        Object viewType = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_ID) != null? group.get(CTRL_VIEW_ID):DEFAULT_FUNC;
        this.getModel().setValue(CTRL_VIEW, viewType);
        // 单组织适用功能隐藏
        ILicenseService service = (ILicenseService) ServiceFactory.getService("ILicenseService");
        // 是否单组织
        boolean isSingleOrgManageMode = service.isSingleOrgManageMode();
        if (isSingleOrgManageMode) {
            this.getView().setVisible(false, CTRL_VIEW);
        }
        // Clears the changed flag so the defaults written during binding do not count as user
        // edits when the form is closed.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        BaseView view = (BaseView)e.getSource();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // The group id is read from the raw group_Id value of the loaded entity and written back
        // through the model as the group field.
        Long groupId = dataEntity.getLong("group_Id");

        getModel().setValue(GROUP_NUMBER, groupId);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changedPropertyName = e.getProperty().getName();
        // Strings are immutable, so each handler fills its own copy of this empty full name; the
        // value set in one handler is never seen here or in the other.
        String parentLongname="";
        switch (changedPropertyName) {
            case NAME:
                namePropertyChanged(parentLongname);
                break;
            case PARENT_ID:
                parentPropertyChanged(parentLongname);
                break;
            case NUMBER:
                numberPropertyChanged();
                break;
            case GROUP_NUMBER:
                groupPropertyChanged();
                break;
            default:
                break;
        }
    }

    /**
     * When the group changes, the record takes over the group's creation org and, if the current
     * number already contains a dot, looks up the parent within that group by the code before the
     * last dot; e.g. "01.02.03" looks for "01.02".
     */
    private void groupPropertyChanged() {
        DynamicObject group = (DynamicObject)this.getModel().getValue(GROUP_NUMBER);
        if(group != null && group.get(PROP_CREATEORG) != null){
            Object createOrg = ((DynamicObject)group.get(PROP_CREATEORG)).getPkValue();
            this.getModel().setValue(PROP_CREATEORG,createOrg);
            String number = (String)this.getModel().getValue(NUMBER);

            if(StringUtils.isNotBlank(number) && number.indexOf(SPLIT) != -1){
                String parentNumber = number.substring(0, number.lastIndexOf(SPLIT));
                QFilter[] filters = null;
                filters = new QFilter[2];
                filters[0] = new QFilter(NUMBER, QCP.equals, parentNumber);
                filters[1] = new QFilter(PROP_GROUP,QCP.equals,group.getPkValue());
                // The parent lookup here is by number and group only, with no enable or creation
                // org condition, unlike numberPropertyChanged.
                DynamicObject parentObj = BusinessDataServiceHelper.loadSingleFromCache(ASSISTANT_ENTITY,"id,number",filters);
                if(parentObj != null){
                    this.getModel().setValue(PARENT_ID,parentObj.getPkValue());
                }

            }


        }

        // 应用创建处理
        Object viewType = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_ID) != null? group.get(CTRL_VIEW_ID):DEFAULT_FUNC;
        this.getModel().setValue(CTRL_VIEW, viewType);

    }

    /**
     * Typing a dotted number picks the parent automatically: "A.B.C" searches for the enabled
     * record numbered "A.B" in the same group and sets it as parent when found.
     */
    private void numberPropertyChanged() {
        // With no group selected the user is asked to pick one first and no parent lookup is done.
        if (StringUtils.isBlank(this.getModel().getValue(GROUP_NUMBER))) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString(
                    "请先选择类别。",
                    "AssistantdataDetailPlugin_0", BOS_DESIGNER_PLUGIN,
                    new Object[0]));
            return;
        }
        String number = (String)this.getModel().getValue(NUMBER);
        // 输入的编码中包含点，则为其加上父级
        if (StringUtils.isNotBlank(number) && number.contains(SPLIT)) {
            String parentNumber = number.substring(0, number.lastIndexOf(SPLIT));
            DynamicObject  groupObj = (DynamicObject)this.getModel().getValue(GROUP_NUMBER);
            QFilter filter = new QFilter(PROP_ENABLE, QCP.equals, true);
            if(groupObj == null){
                return;
            }
            filter.and(NUMBER, QCP.equals, parentNumber);
            Long groupId = (Long)groupObj.getPkValue();
            filter.and(PROP_GROUP, QCP.equals, groupId);


            String ctrlStrtgy = (String)this.getModel().getValue(CTRLSTRATEGY);
            // Under the private strategy (7) a parent must belong to the same creation org, so the
            // lookup also filters on it and stops when no creation org is set.
            if (StringUtils.isNotEmpty(ctrlStrtgy) && CTRLSTRATEGY_PRIVATE.equals(ctrlStrtgy)) {
                DynamicObject createOrg = (DynamicObject)this.getModel().getValue(PROP_CREATEORG);
                if (createOrg == null) {
                    return;
                }
                long createOrgId = createOrg.getLong(ID);
                filter.and(CREATE_ORG_ID, QCP.equals, createOrgId);
            }

            DynamicObject parentObj = QueryServiceHelper.queryOne(ASSISTANT_ENTITY,
                ID, new QFilter[] {filter});

            if (parentObj != null) {
                this.getModel().setValue(PARENT_ID, parentObj.getLong(ID));
            }

        }
    }

    /**
     * Rebuilds the full name as parent full name plus "!" plus own name; e.g. parent "Asia!China"
     * and name "Beijing" give "Asia!China!Beijing". A cleared parent gives just the name.
     */
    private void parentPropertyChanged(String parentLongname) {
        DynamicObject parentObj = (DynamicObject)this.getModel().getValue(PARENT_ID);
        if (Objects.nonNull(parentObj)) {
            parentLongname = parentObj.getString(FULLNAME);
            String ctrlstrategy = (String)this.getModel().getValue(CTRLSTRATEGY);
            // Under CU sharing (6) the record inherits the parent's creation org; a creation org
            // id of 0 from the lookup leaves the current org unchanged.
            Long createOrgId = AssistantUtils.getCreateOrgIdById((Long)parentObj.getPkValue());
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy) && createOrgId != 0) {
                this.getView().getModel().setValue(PROP_CREATEORG, createOrgId);
            }
        }
        Object name = this.getModel().getValue(NAME);
        // A blank name leaves the full name as it was, so the full name is built only once a name
        // exists.
        if (StringUtils.isBlank(name)) {
            return;
        }
        this.getModel().setValue(FULLNAME,
            StringUtils.isBlank(parentLongname) ? name : parentLongname + "!" + name);
    }

    /**
     * Same full name rule as parentPropertyChanged, triggered from the name side; e.g. name "B"
     * under parent full name "A" gives "A!B".
     */
    private void namePropertyChanged(String parentLongname) {
        DynamicObject parentObj = (DynamicObject)this.getModel().getValue(PARENT_ID);
        Object name = this.getModel().getValue(NAME);
        if (parentObj != null) {
            parentLongname = parentObj.getString(FULLNAME);
        }
        if (StringUtils.isBlank(name)) {
            return;
        }

        this.getModel().setValue(FULLNAME,
            StringUtils.isBlank(parentLongname) ? name : parentLongname + "!" + name);
    }

    @Deprecated
    public void beforeCreateOrgF7Select(BeforeF7SelectEvent event) {

    }

    @Deprecated
    public void beforeGroupF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * Limits the parent picker to records of the current group that the helper filter allows for
     * the resolved creation org; with no group the group id is 0.
     */
    public void beforeParentF7Select(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        param.setShowTitle(false);
        param.setCaption(ResManager.loadKDString("上级辅助资料", "AssistantdataDetailPlugin_1",
            BOS_DESIGNER_PLUGIN, new Object[0]));

        DynamicObject groupObj = (DynamicObject)this.getModel().getValue(GROUP_NUMBER);
        Long groupId = 0L;
        if (groupObj != null) {
            groupId = (Long)groupObj.getPkValue();
        }

        // A creation org on the model wins. Without one, the root org is used when there is no
        // group; otherwise the org at the top of the group's control view (the structure row whose
        // parent id is 0) is used, falling back to the root org if that row is not found.
        Object createOrg = this.getModel().getValue(CREATEORG);
        long createOrgId;
        if (Objects.nonNull(createOrg)) {

            createOrgId = (Long)((DynamicObject)createOrg).getPkValue();

        } else {
            if (groupObj == null) {
                // 使用根组织
                createOrgId = OrgUnitServiceHelper.getRootOrgId();
            } else {
                long viewId = groupObj.getLong(CTRL_VIEW_ID);
                // 查询根级组织
                QFilter orgFilter = new QFilter("view.id", QCP.equals, viewId);
                orgFilter.and("parent.id", QCP.equals, 0L);
                DynamicObject orgStructure = QueryServiceHelper.queryOne(ORG_STRUCTURE_ENTITY,
                    "org.id", new QFilter[] {orgFilter});
                // 使用指定集团
                createOrgId = orgStructure == null
                    ? OrgUnitServiceHelper.getRootOrgId() : orgStructure.getLong("org.id");
            }
        }

        // getAssistantDataFilter derives the visibility rule from the group and org; the group
        // condition is then also added so only same-group records are listed.
        QFilter filter =
            AssistantDataServiceHelper.getAssistantDataFilter(groupId, createOrgId);

        filter.and(new QFilter(GROUP_NUMBER, QCP.equals, groupId));
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(filter);
        qFilters.add(new QFilter(GROUP_NUMBER, QCP.equals, groupId));

    }

    /**
     * 获取必要的数据信息
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Runs once per import batch before the row events, collecting all numbers, names and
        // groups so the existing data can be loaded in bulk instead of row by row.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<String> numbers = new LinkedList<>();
        List<String> names = new LinkedList<>();
        List<String> groupNumbers = new LinkedList<>();
        List<Long> groupIds = new LinkedList<>();
        if (CollectionUtils.isEmpty(sourceDataList)) {
            return;
        }
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map fieldMap = sourceDataList.get(i);
            String number = (String)fieldMap.get(NUMBER);
            numbers.add(number);
            // 名称可能是多语言Map或字符串
            if (null != fieldMap.get(NAME)) {
                String name = "";
                // A multilingual name map is read under the current request language code; if that
                // language is missing, null is added to the name list.
                if(fieldMap.get(NAME) instanceof Map) {
                    name = (String)((Map)fieldMap.get(NAME)).get(RequestContext.get().getLang().toString());
                }
                if(fieldMap.get(NAME) instanceof String) {
                    name = (String)fieldMap.get(NAME);
                }
                names.add(name);
            }
            // 类别按编码收集，无编码时按ID收集
            if (null != fieldMap.get(GROUP_NUMBER)){
                // Groups given by number are collected by number; a group given only by id goes to
                // the id list and is cast to Long, so the id must arrive as a Long.
                String groupNumber = (String) ((Map)fieldMap.get(GROUP_NUMBER)).get(NUMBER);
                if(StringUtils.isBlank(groupNumber)) {
                    groupIds.add((Long) ((Map) fieldMap.get(GROUP_NUMBER)).get(ID));
                } else {
                    groupNumbers.add(groupNumber);
                }
            }
        }

        // 按编码或名称查询已有辅助资料
        QFilter numberFilter = new QFilter(NUMBER, QCP.in, numbers);
        QFilter nameFilter = new QFilter(NAME,QCP.in,names);

        // 名称不为空的情况下才加上，否则可能没有值
        if (!names.isEmpty()){
            numberFilter.or(nameFilter);
        }

        String selectFields = "id,number,name,createorg,ctrlstrategy,group";
        // Existing records matching any imported number or name feed idAssistantObjMap, which
        // updateImport uses as the old values.
        DynamicObject[] dataArr =
            BusinessDataServiceHelper.load(ASSISTANT_ENTITY, selectFields,
                new QFilter[] {numberFilter});
        this.idAssistantObjMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            this.idAssistantObjMap.put((Long)data.getPkValue(), data);
        }

        // 查询辅助资料分类
        QFilter groupFilter = (new QFilter(NUMBER, QCP.in, groupNumbers))
                .or(new QFilter(ID, QCP.in, groupIds));
        selectFields = "id,number,name,createorg,ctrlview,isgroupcontrol,ctrlstrategy";
        DynamicObject[] groupArr =
            BusinessDataServiceHelper.load(ASSISTANTGROUP_ENTITY, selectFields,
                new QFilter[] {groupFilter});
        for (DynamicObject group : groupArr) {
            String viewNumber = group.getString("ctrlview.number");
            Long createOrgId = group.getLong(CREATE_ORG_ID);
            Long groupId = group.getLong(ID);
            String groupNumber = group.getString(NUMBER);
            this.groupNumberIdMap.put(groupNumber, groupId);
            Boolean isGroupControl = group.getBoolean("isgroupcontrol");
            // The sub-org list is fetched only for a group id not yet in the map; the lists
            // persist across batches because this map is never reset.
            if (null == this.groupIdSubOrgIdsMap.get(groupId)){
                List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber,
                        Collections.singletonList(createOrgId), true);
                this.groupIdSubOrgIdsMap.put(groupId, subOrgs);
            }
            this.groupIdIsGroupControlMap.put(groupId, isGroupControl);
        }

        this.rootId = OrgUnitServiceHelper.getRootOrgId();

    }

    /**
     * Checks one source row before it is imported; number, name, creation org and group are tested
     * in that order, and the first missing one cancels the row with its own message.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceMap = e.getSourceData();
        if (CollectionUtils.isEmpty(sourceMap)) {
            return;
        }
        Object number = sourceMap.get(NUMBER);
        if (number == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("”编码“不能为空。",
                "AssistantdataDetailPlugin_11", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        Object name = sourceMap.get(NAME);
        if (name == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("”名称“不能为空。",
                "AssistantdataDetailPlugin_12", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        Object createOrg = sourceMap.get(PROP_CREATEORG);
        if (createOrg == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("”创建组织“不能为空。",
                "AssistantdataDetailPlugin_13", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        Object group = sourceMap.get(PROP_GROUP);
        if (group == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("”类别“不能为空。",
                "AssistantdataDetailPlugin_14", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        // The creation org may arrive by id, by number or both; orgId stays 0 and createOrgNumber
        // stays empty for whichever part is missing.
        Map createOrgMap = (Map) createOrg;
        Long orgId = 0L;
        if(createOrgMap.containsKey(ID)) {
            orgId = Long.valueOf(createOrgMap.get(ID).toString());
        }
        String createOrgNumber = "";
        if(createOrgMap.containsKey(NUMBER)) {
            createOrgNumber = createOrgMap.get(NUMBER).toString();
        }

        Map groupMap = (Map)group;
        // A group given only by id takes the number of the group initImportData loaded for it.
        String groupNumber = "";
        if(groupMap.containsKey(NUMBER)){
            groupNumber = groupMap.get(NUMBER).toString();
        }
        if(StringUtils.isBlank(groupNumber) && groupMap.get(ID) != null){
            for(Map.Entry<String, Long> entry : groupNumberIdMap.entrySet()){
                if(entry.getValue().toString().equals(groupMap.get(ID).toString())){
                    groupNumber = entry.getKey();
                }
            }
        }

        // The row is accepted only if its group was loaded by initImportData; otherwise it is
        // cancelled with the group number, which is empty when no number could be resolved.
        if(!CollectionUtils.isEmpty(groupNumberIdMap)
                && groupNumberIdMap.containsKey(groupNumber)){
            Object parent = sourceMap.get("parent");
            // A row without a parent passes without a superior check; a parent map is expected to
            // contain a number, as toString is called on it.
            if(parent == null){
                // 最外层可以没有父级
                return;
            }
            String parentNumber = ((Map)parent).get(NUMBER).toString();
            validateSuperior(createOrgNumber, orgId, groupNumber, parentNumber);

        }else {
            e.setCancel(true);
            e.setCancelMessage(String.format(
                    ResManager.loadKDString("类别“%s”不存在。",
                            "AssistantdataDetailPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]),
                    groupNumber));
            return;
        }

    }

    /**
     * Runs after a row is mapped onto the model; a number that contains the long-number delimiter
     * configured for this entity is rejected by throwing, which stops this row rather than
     * cancelling it.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        // 获取到编码，在保存调用之前完成编码校验
        String number = data != null && data.get(NUMBER) != null ? (String) data.get(NUMBER) : "";
        // 填写了编码的情况下，判断填写是否合理
        if (StringUtils.isNotBlank(number)) {
            String longNumberDLM =
                    BaseDataCommonService.getLongNumberDLM(ASSISTANT_ENTITY);
            if (StringUtils.isNotBlank(longNumberDLM)
                    && number.indexOf(longNumberDLM) != -1) {
                throw new KDException(String.format(
                        ResManager.loadKDString("单据”%1$s“编码不能包含“%2$s”。",
                                "AssistantdataDetailPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]),
                        number, longNumberDLM));
            }
        }

        Long id = (Long)this.getModel().getValue(ID);

        // A model entity loaded from the database means the row matched an existing record, so it
        // goes through the update checks; otherwise the new-record checks run.
        boolean isUpdate = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isUpdate) {
            this.updateImport(e, id);
        } else {
            this.newImport(e);
        }

        // Writes the group's current control strategy onto the record for both update and new
        // rows.
        if (null != this.getModel().getValue(GROUP_NUMBER)) {
            Long groupId = (Long)((DynamicObject)this.getModel().getValue(GROUP_NUMBER)).getPkValue();
            String ctrlstrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(groupId);
            this.getModel().setValue(CTRLSTRATEGY, ctrlstrategy);
        }

    }

    /**
     * Validates a new row: the creation org and group must be present, identified by id or number,
     * and exist, then the org must be allowed for that group.
     */
    @SuppressWarnings("unchecked")
    private void newImport(ImportDataEventArgs e) {
        Map<String, Object> sourceDataMap = e.getSourceData();

        if(!sourceDataMap.containsKey(PROP_CREATEORG)
                || !sourceDataMap.containsKey(GROUP_NUMBER)){
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                    ResManager.loadKDString("辅助资料的类别和创建组织不能为空。",
                            "AssistantdataDetailPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
            return;
        }
        Map createOrgMap = (Map) sourceDataMap.get(PROP_CREATEORG);
        if(!createOrgMap.containsKey(ID)
                && !createOrgMap.containsKey(NUMBER)){
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                    ResManager.loadKDString("请填写创建组织编码或创建组织ID。",
                            "AssistantdataDetailPlugin_15", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
            return;
        }
        // An id, when present, is cast to Long and takes precedence over the number; only a
        // missing id (0) makes the lookup go by number.
        Long createOrgId = createOrgMap.containsKey(ID)
                ? (Long) createOrgMap.get(ID) : 0L;
        QFilter orgFilter = createOrgId == 0L
                ? new QFilter(NUMBER, QCP.equals, createOrgMap.get(NUMBER)) :
                new QFilter(ID, QCP.equals, createOrgMap.get(ID));
        DynamicObject createOrg = QueryServiceHelper.queryOne("bos_org",
                ID, new QFilter[]{orgFilter});

        if(null == createOrg){
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                    ResManager.loadKDString("”创建组织”不存在。",
                            "AssistantdataDetailPlugin_16", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
            return;
        }

        createOrgId = createOrg.getLong(ID);


        Map groupMap = (Map) sourceDataMap.get(GROUP_NUMBER);
        if(!groupMap.containsKey(ID)
                && !groupMap.containsKey(NUMBER)){
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                    ResManager.loadKDString("请填写类别编码或类别ID。",
                            "AssistantdataDetailPlugin_17", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
            return;
        }
        Long groupId = groupMap.containsKey(ID) ? (Long) groupMap.get(ID) : 0L;
        QFilter qFilter = (groupId == 0L) ? new QFilter(NUMBER, QCP.equals, groupMap.get(NUMBER))
                : new QFilter(ID, QCP.equals, groupId);
        DynamicObject group = QueryServiceHelper.queryOne(ASSISTANTGROUP_ENTITY,
                ID, new QFilter[]{qFilter});

        if(null == group){
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                    ResManager.loadKDString("”类别”不存在。",
                            "AssistantdataDetailPlugin_18", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
            return;
        }
        groupId = group.getLong(ID);

        // The allowed orgs come from the sub-org list initImportData built for this group. This
        // check does not return, so the group-control check below still runs and can also cancel
        // the row.
        List<Long> subOrgIds = this.groupIdSubOrgIdsMap.get(groupId);
        if(!subOrgIds.contains(createOrgId)){
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                    ResManager.loadKDString("辅助资料的创建组织需要是分类的创建组织或者下级。",
                            "AssistantdataDetailPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
        }

        // For a group-controlled category (isgroupcontrol true) only the root org may create
        // records.
        if (Boolean.TRUE.equals(groupIdIsGroupControlMap.get(groupId)) && !rootId.equals(createOrgId)) {
            e.setCancel(true);
            List<String> errorList = new ArrayList<>();
            errorList.add(
                ResManager.loadKDString("该类别属于集团管控的资料，辅助资料只能由集团创建。",
                    "AssistantdataDetailPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancelMessages(0, 0, errorList);
        }


    }

    /**
     * Looks up the enabled parent with the given number in the group and, under the private
     * strategy, with the same creation org, then records its id for queryImportBasedata; missing
     * org identity, group or parent number skips the lookup.
     */
    private void validateSuperior(String createOrgNumber, Long orgId, String groupNumber,String superior) {
        if(StringUtils.isBlank(createOrgNumber) && 0 == orgId){
            return;
        }
        if(StringUtils.isBlank(groupNumber)){
            return;
        }

        if(StringUtils.isBlank(superior)){
            return;
        }

        // 查询辅助资料类别
        QFilter groupNumberQfilter = new QFilter(NUMBER,QCP.equals,groupNumber);
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(ASSISTANTGROUP_ENTITY,new QFilter[]{groupNumberQfilter});

        // If the group number finds no group, the strategy defaults to CU sharing and group id 0
        // is used in the parent filter.
        String ctrlStrategy = CTRLSTRATEGY_CU_SHARE;
        Long groupId = 0L;
        if(!CollectionUtils.isEmpty(groups)){
            DynamicObject group = groups.values().iterator().next();
            ctrlStrategy = group.getString(CTRLSTRATEGY);
            groupId = (Long) group.getPkValue();
        }

        // 私有策略时按创建组织过滤
        QFilter createOrgQFilter = null;

            if(CTRLSTRATEGY_PRIVATE.equals(ctrlStrategy)) {
                // The creation org condition goes by number when no id was given (orgId 0),
                // otherwise by id.
                createOrgQFilter =   (orgId == 0L)?new QFilter(PROP_CREATEORG + "." + NUMBER, QCP.equals, createOrgNumber):
                        new QFilter(PROP_CREATEORG,QCP.equals,orgId);
            }

        QFilter parentQfiter = new QFilter(NUMBER,QCP.equals,superior);
        QFilter groupQfiter = new QFilter(PROP_GROUP,QCP.equals,groupId);
        QFilter enableQfilter = new QFilter(PROP_ENABLE,QCP.equals,"1");
        QFilter[] qFilters = {parentQfiter,groupQfiter,enableQfilter,createOrgQFilter};
        Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(ASSISTANT_ENTITY,qFilters);
        if(!CollectionUtils.isEmpty(parents)){
            DynamicObject parentObj = parents.values().iterator().next();
            parentObj.getDynamicObject(PROP_CREATEORG);
            String number = parentObj.getString(NUMBER);
            // The id is stored under the parent's own number, which equals the searched number
            // because the query matched on it.
            groupNumberParentIdMap.put(number,(Long) parentObj.getPkValue());
        }

    }

    /**
     * 辅助资料分类 、创建组织不允许修改
     *
     * @param e
     * @param id
     */
    private void updateImport(ImportDataEventArgs e, Long id) {
        // 创建组织未变更，不做处理
        Object createOrg = this.getModel().getValue(PROP_CREATEORG);
        // The old record comes from the records initImportData loaded; when the id is not among
        // them, neither the creation org check nor the group check runs.
        DynamicObject oldObj = idAssistantObjMap.get(id);
        if (null != createOrg && null != oldObj) {
            Long createOrgId = (Long) ((DynamicObject) createOrg).get(ID);
            Long oldCreateOrgId = oldObj.getLong(CREATE_ORG_ID);
            // A changed creation org cancels the row and returns, so the group check is skipped
            // for it.
            if (!oldCreateOrgId.equals(createOrgId)) {
                e.setCancel(true);
                List<String> errorList = new ArrayList<>();
                errorList.add(
                    ResManager.loadKDString("不能通过引入修改辅助资料的创建组织，请在列表界面通过“管理权转让”变更。",
                        "AssistantdataDetailPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]));
                e.setCancelMessages(0, 0, errorList);
                return;
            }
        }
        // 分类未变更，不做处理
        Object group = this.getModel().getValue(PROP_GROUP);
        if (null != group && null != oldObj) {
            Long oldGroupId = ((DynamicObject)oldObj.get(PROP_GROUP)).getLong(ID);
            Long newGroupId = ((DynamicObject)group).getLong(ID);
            if (!oldGroupId.equals(newGroupId)) {
                e.setCancel(true);
                List<String> errorList = new ArrayList<>();
                errorList.add(ResManager.loadKDString("辅助资料分类不允许修改。",
                    "AssistantdataDetailPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]));
                e.setCancelMessages(0, 0, errorList);

            }
        }

    }

    /**
     * Overrides the platform's lookup of parent values: for the parent field, the found ids are
     * replaced with the single id validateSuperior recorded for that number.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // 上级按预先校验得到的编码-ID映射重新匹配
        for(Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()){
            List<Object> basedata = entry.getValue();
            // Empty results and fields other than the parent are left as the platform found them.
            if(basedata.isEmpty()){
                continue;
            }
           BasedataItem key = entry.getKey();
            if(!"parent".equals(key.getFieldKey())){
                continue;
            }
           // A number validateSuperior never saw leaves the list empty after the clear, so the
           // platform's match for it is dropped.
           String searchNumber = key.getSearchValue();
            Long basedataId = this.groupNumberParentIdMap.get(searchNumber);
            basedata.clear();
            if(basedataId != null){
                basedata.add(basedataId);
            }

        }

    }

}
