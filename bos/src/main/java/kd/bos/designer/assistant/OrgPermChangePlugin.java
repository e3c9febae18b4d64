/*
 * Moves assistant data details or assistant data groups from their original org to a target org
 * chosen in this dialog. When data is bound and before the target-org picker opens, it loads the
 * group named by the groupId custom parameter from cache. From that group it takes the org
 * function number and, for details, the orgs under the group's creating org. On save,
 * OrgPermChangeService validates first, then applies the change, after which parent views are
 * notified and this view closes. beforeClosed hands the target org back to the parent, or
 * refreshes the parent list.
 */
package kd.bos.designer.assistant;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 提供管理单元更改的操作入口
 *
 */
public class OrgPermChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * The entityId custom parameter is compared with these two ids to choose between detail
     * handling and group handling.
     */
    private final static String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";
    private final static String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";

    private final static String TARGET_ORG = "targetorg";
    private final static String GROUP_ID = "groupId";
    /**
     * 实体标识
     */
    private final static String ENTITY_ID = "entityId";
    private final static String CTRL_VIEW = "ctrlview";
    private final static String CTRL_VIEW_NUMBER = "ctrlview.number";
    private final static String CTRL_VIEW_ID = "ctrlview.id";
    private static final String CREATE_ORG = "createorg";
    /**
     * Fallback org function number, used when the group is missing or has no control view; both
     * setOrgFunc and the picker's orgViewSchemeNumber receive it as text.
     */
    private static final String DEFAULT_FUNC = "16";
    /**
     * 创建视图--缺省
     */
    private static final long DEFAULT_VIEW = 16;
    /**
     * Callback id that links the confirm box shown in click to the check in confirmCallBack.
     */
    private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";

    /**
     * Original-org field, filled from the createOrg custom parameter when new data is created.
     */
    private static final String ORIORG = "oriorg";
    
    @Override
    public void initialize() {
        // Only the save control is registered here, but click still checks the key prefix itself.
        addClickListeners(new String[]{"save"});
        OrgEdit org = this.getView().getControl(TARGET_ORG);
        // Registering this plugin lets beforeF7Select narrow the picker each time the target org
        // is opened.
        org.addBeforeF7SelectListener(this);
    }

    
    
    /**
     * Sets the target org field's function and, for details only, a whitelist of org ids, so
     * typed-in values obey the same scope as the picker.
     */
    @Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OrgEdit bde = (OrgEdit)this.getControl(TARGET_ORG);
        String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
    	String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
    	List<QFilter> filters = new ArrayList<QFilter>();
    	String view = DEFAULT_FUNC;
    	if (StringUtils.isNotBlank(groupId)) {
    		// groupId must be numeric text here, because Long.parseLong throws on anything else
    		// and only blank values are skipped.
    		DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(groupId)), ASSISTANT_GROUP_ENTITYID);
    		// Falls back to DEFAULT_FUNC when the group is missing, has no control view, or that
    		// view has no number.
    		view = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_NUMBER) != null
                    ? group.getString(CTRL_VIEW_NUMBER) : DEFAULT_FUNC;
    		//明细才处理
    		if (ASSISTANT_DATA_ENTITY.equals(entityId)) {
    	        // For the id, the fallback is the numeric DEFAULT_VIEW rather than the text number
    	        // used for view.
    	        Long viewType = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_ID) != null ? group.getLong(CTRL_VIEW_ID): DEFAULT_VIEW;
    	        // With no creating org on the group, the whole tree under the root org becomes the
    	        // scope.
    	        long createOrg = group != null && group.get(CREATE_ORG + ".id") != null ? group.getLong(CREATE_ORG + ".id") : OrgUnitServiceHelper.getRootOrgId();
    	        List<Long> orgIds = new ArrayList<>();
    	        orgIds.add(createOrg);
    	        // The returned org ids become the only ids the target org field accepts.
    	        List<Long> ids = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgIds, true);
    	        QFilter filter = new QFilter("id","in",ids);
    	        filters.add(filter);
    		}
        }
        // For groups, or when groupId is blank, the list stays empty, so only the org function
        // limits the field.
        bde.setQFilters(filters);
        bde.setOrgFunc(view);
	}



	/**
	 * Shapes the target org picker: it passes the view number, then either limits the list to orgs
	 * under the group's creating org or empties the tree.
	 */
	@Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String currentFild = event.getProperty().getName();
        if (TARGET_ORG.equals(currentFild)) {
            String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
        	String view = DEFAULT_FUNC;
        	// Zero marks "no creating org known". It stays zero when groupId is blank, the group
        	// cannot be loaded or has no creating org, and it selects the empty-picker branch below.
        	long groupCreatorId = 0;
        	if (StringUtils.isNotBlank(groupId)) {
        		DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(groupId)), ASSISTANT_GROUP_ENTITYID);
        		view = group != null && group.get(CTRL_VIEW) != null && group.get(CTRL_VIEW_NUMBER) != null
                        ? group.getString(CTRL_VIEW_NUMBER) : DEFAULT_FUNC;
                groupCreatorId = (group == null || group.getDynamicObject(CREATE_ORG) == null) ? 0 : (Long) group.getDynamicObject(CREATE_ORG).getPkValue();
            }
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            // The picker receives the same view number that afterBindData gave the field, so both
            // use one org view scheme.
            param.setCustomParam("orgViewSchemeNumber", view);

        	String fromAssistantGroup = (String) this.getView().getFormShowParameter().getCustomParam("fromAssistantGroup");
        	// When opened from a group, only the view scheme number applies and no id filter is
        	// added.
        	if ("true".equals(fromAssistantGroup))
        		return;

        	Object oriorg = this.getModel().getValue(ORIORG);
            if (groupCreatorId != 0) {
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(groupCreatorId);
                List<Long> allSubordOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(view, orgIds, true);
                // Uses 0 when there is no original org, which matches no id, so nothing is
                // removed. Example: creator A has subordinates A, B, C and the original org is B,
                // leaving A and C.
                Long oriorgId = (oriorg != null) ? (Long) ((DynamicObject)oriorg).getPkValue() : 0L;
                allSubordOrgs = allSubordOrgs.stream().filter(item -> {
                    return !item.equals(oriorgId);
                }).collect(Collectors.toList());
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", allSubordOrgs));
            } else {
                // An always-false filter leaves the tree empty, so nothing can be picked when no
                // creating org is known.
                param.getTreeFilterParameter().getQFilters().add(new QFilter("1", "!=", "1"));
            }
        }
    }

    
    /**
     * Copies the createOrg custom parameter into the original-org field before the base handling
     * runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
		this.getModel().setValue(ORIORG, this.getView().getFormShowParameter().getCustomParam("createOrg"));
    	super.afterCreateNewData(e);
    }


    /**
     * Validates, then applies the org change. Details may need a Yes/No confirmation, while a
     * second-stage message for groups only blocks the change.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The comparison ignores case and matches any key that starts with save.
        if (!c.getKey().toLowerCase().startsWith("save")) {
            return;
        }
        DynamicObject originalOrg = (DynamicObject) this.getModel().getValue(ORIORG);
        DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
        String groupId = (String) this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
    	List<Long>ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
    	String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
    	List<Long> allIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("allIds");
    	if (ASSISTANT_DATA_ENTITY.equals(entityId)) {
    	    //明细类型变更
            Map<String, Object> detailResult = OrgPermChangeService.assistantDetailOrgChangeServiceValidate(originalOrg,org,ids, groupId);
            // A first-stage message means validation failed, so it is shown and nothing changes.
            Object errorMsg = detailResult.get("oneStageMessage");
            if (errorMsg != null){
                this.getView().showTipNotification(errorMsg.toString());
                return;
            }
            // A second-stage message defers the change to confirmCallBack, and only a Yes answer
            // applies it.
            Object confirmMsg = detailResult.get("twoStageMessage");
            if (confirmMsg != null){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE,this);
                this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.YesNo, confirmCallBacks);
                return;
            }
    		OrgPermChangeService.assistantDetailOrgChange(org, ids);
    	}else {
    	    //数据组变更
            if (!CollectionUtils.isEmpty(ids)) {
                // Selected ids take priority; the full id list is used only when nothing is
                // selected.
                allIds = ids;
            }
            Map<String, Object> GroupResult = OrgPermChangeService.assistantGroupOrgChangeServiceValidate(originalOrg,org,allIds,groupId);
            Object errorMsg = GroupResult.get("oneStageMessage");
            if (errorMsg != null){
                this.getView().showTipNotification(errorMsg.toString());
                return;
            }
            Object twoStage = GroupResult.get("twoStageMessage");
            // For groups the second-stage message blocks the change in the same way as an error;
            // no confirmation is offered.
            if (twoStage != null){
                this.getView().showTipNotification(twoStage.toString());
                return;
            }
            OrgPermChangeService.assistantGroupOrgChange(org, allIds,groupId);
            doAfterOrgGroupChange();
    		
    	}
    	// Reached only after a successful change; every early return skips both notification and
    	// close.
    	doAfterOrgChange();
    }

    /**
     * Treats the grandparent view as a list: it shows success there and refocuses its tree root,
     * then closes the parent view and sends its actions.
     */
    private void doAfterOrgGroupChange(){
    	IFormView iformView = this.getView().getParentView();
        if(null != iformView) {
            AbstractListView listView = (AbstractListView)iformView.getParentView();
            if(null != listView) {
                listView.showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_assistant_2", "bos-bd-formplugin"));
                ITreeListView treeView = listView.getTreeListView();
                treeView.focusRootNode();
            }
            iformView.close();
            iformView.sendFormAction(iformView);
        }
    }
    
    /**
     * Shows success on the view whose page id is this form's parent page, sends that view's
     * actions, and always closes this view.
     */
    private void doAfterOrgChange() {
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        if (null != this.getView().getViewNoPlugin(pageId)){
            IFormView view = this.getView().getViewNoPlugin(pageId);
            view.showSuccessNotification(ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_assistant_2", "bos-bd-formplugin"));
            this.getView().sendFormAction(view);
        }
        this.getView().close();
    }

    /**
     * For groups it returns the chosen target org's primary key to the parent, or an empty map
     * when none was chosen. For details it refreshes the parent's bill list control when the
     * parent is a ListView, or updates the parent view otherwise.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_ID);
        if (ASSISTANT_GROUP_ENTITYID.equals(entityId)){
                Map<String, Object> returnData = new HashMap<>();
                DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
                if (org!= null){
                    returnData.put("targetOrg", org.getPkValue());
                }
            this.getView().returnDataToParent(returnData);
        }else {
        	if (this.getView().getParentView() instanceof ListView) {
        		ListView listView = (ListView)this.getView().getParentView();
                BillList billList = listView.getControl("billlistap");
                billList.refresh();
        	}else
        		this.getView().getParentView().updateView();
        }
    }

    /**
     * On Yes to the org change confirmation, applies the detail change to the allIds custom
     * parameter, then runs the same notify-and-close step as click; No changes nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String key = event.getCallBackId();
        if (CONFIRM_ORGCHANGE.equals(key)){
            if (event.getResult() == MessageBoxResult.Yes){
                List<Long> allIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("allIds");
                DynamicObject org = (DynamicObject) this.getModel().getValue(TARGET_ORG);
                OrgPermChangeService.assistantDetailOrgChange(org, allIds);
                doAfterOrgChange();
            }
        }
    }
}
