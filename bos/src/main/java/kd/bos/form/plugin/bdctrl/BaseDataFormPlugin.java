/*
 * Enforces organization rules on a base-data edit page and keeps its control strategy consistent.
 * New and copy operations check that the page's use org is among the orgs allowed to create the
 * entity. Save, submit and delete compare the record's create org with the use org, and so do the
 * audit, unaudit, enable and disable toolbar clicks. Control strategy follows the create org when
 * that field changes, and follows the tree parent on create, copy or parent change. For entities
 * that pass `BaseDataCommonService.isNewModel` opened with strategy "1", afterBindData takes an
 * "individuation" data mutex, marks it in the page cache under KEY_HOLD_LOCK, and beforeClosed
 * releases it.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataFormPlugin extends AbstractFormPlugin
{
    
    private static final Log log = LogFactory.getLog(BaseDataFormPlugin.class);
	
	private static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
	
	private static final String ENTITY_ORG_VIEW_SCHEMA = "bos_org_viewschema";
	
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	
	private static final String CREATEORG = "createorg";
	
	public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

	/**
	 * Custom page parameter holding the use org id as a string; it is parsed with `Long.parseLong`
	 * in beforeDoOperationNew and checkAddDatas, so it must be numeric when present.
	 */
	public static final String USEORGID = "useorgId";
	
	/**
	 * Custom page parameter read as a Boolean; beforeDoOperation passes it on to the operation
	 * option as "1" or "0".
	 */
	public static final String ISPERSONALIZEDATA = "isPersonalizeData";

	private static final String FULLNAME = "fullname";

	private static final String PARENT = "parent";
	
	private static final String NUMBER = "number";
	
	private static final String USEORG = "useOrg";
	
	/**
	 * Option variable set to "true" only for the save operation; submit sets "new_submit" instead.
	 */
	private static final String BASEDATASAVE = "base_date_save";
	
	//管理模式：单组织
	private int ORG_MANAGE_MODE_SINGLE = 1;
	
	//管理模式：多组织
	private int ORG_MANAGE_MODE_MULTI = 2;
	
	//管理模式：集团
	private int ORG_MANAGE_MODE_GROUP = 3;
	
	//业务管理员
	private static final String ORG_BIZ_ADMIN="01";
	
	/**
	 * Filled from the license service in initialize.
	 */
	boolean isSingleOrgManageMode = false;
	/**
     * 个性化独有
     */
	private static final String KEY_HOLD_LOCK = "custom_lock";

	
	@Override
	public void initialize()
	{
		ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
		isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
		// Registers the "tbmain" toolbar so that beforeItemClick receives its audit, unaudit,
		// enable and disable clicks.
		this.addItemClickListeners(new String[] { "tbmain" });
	}

	/**
	 * 数据在模型上加载完成。
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		setCtrlStrategyAsParent();
	}

	/**
	 * 树形基础数据取上级的控制策略。
	 */
	private void setCtrlStrategyAsParent(){
		//树形具有上级信息，如果新增时具有上级信息，则控制策略需要默认为上级的。
		String entity = getModel().getDataEntityType().getName();
		if (BaseDataCommonService.isTreeType(getModel().getDataEntityType().getName())) {
			Long parentId = 0L;
			// Reading "parent.id" may fail or return null; a failure, null or 0 all mean no
			// parent, and the strategy is then left unchanged.
			try {
				parentId = (Long) this.getModel().getDataEntity().get("parent.id");
			} catch (Exception ex) {
				parentId = 0L;
			}
			if (parentId != null && parentId != 0L) {
				// Copies the parent's strategy only when it is non-empty. For example, a new child
				// under a parent with strategy "5" starts with "5".
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entity);
				String ctrlstrategy = obj.getString(CTRLSTRATEGY);
				if (StringUtils.isNotEmpty(ctrlstrategy)) {
					this.getModel().setValue(CTRLSTRATEGY, ctrlstrategy);
				}
			}
		}
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied record gets the same parent-based default as a new one.
		setCtrlStrategyAsParent();
	}
	
	@Override
	public void afterBindData(EventObject e) 
	{
		super.afterBindData(e);
		this.setCreateOrgFilter();
		// Marks the freshly bound data as unchanged, so the page does not count as modified before
		// the user edits anything.
		this.getModel().setDataChanged(false);
		
		String entity = getModel().getDataEntityType().getName();
		// 配置界面需要处理加锁
        if(BaseDataCommonService.isNewModel(entity)){
            BillShowParameter parameter = (BillShowParameter) getView().getFormShowParameter();
            Object pkId = parameter.getPkId();
            String ctrlStrategy = (String) parameter.getCustomParam("ctrlstrategy");
            String holdLock = this.getPageCache().get(KEY_HOLD_LOCK);
            // Locks only an existing record (pkId set) opened with ctrlstrategy "1" whose page
            // does not yet hold the lock. When binding runs again after a successful lock, the
            // cached KEY_HOLD_LOCK makes it return here.
            if(null == pkId || !"1".equals(ctrlStrategy) || null != holdLock){
                return;
            }

            //业务加锁
            if(isMutex(pkId, parameter)){
                return;
            }

            // 主数据个性化单据数据加互斥锁
            // 添加互斥锁
            DataMutex dataMutex = DataMutex.create();
            boolean isMutexLocked = dataMutex.require(pkId.toString(), "individuation", entity, "individuation", true);
            if (!isMutexLocked) {
                // On lock failure, save is disabled and the lock holder's user id is resolved to a
                // name for the message. An unknown user leaves the name empty.
                this.getView().setEnable(Boolean.FALSE, "bar_save");
                Long userId = Long.valueOf((String)dataMutex.getLockInfo().get("userid"));
                QFilter[] filters = {new QFilter("id", "=", userId)};
                DynamicObject user = QueryServiceHelper.queryOne("bos_user","name",filters);
                String userName = user == null?"" :String.format("“%s”", user.getString("name"));
                String msg = String.format(ResManager.loadKDString("当前有用户%s在对该数据进行个性化，暂时不能进行个性化操作。", "BaseDataFormPlugin_9", BOS_BD_FORMPLUGIN), userName);
                this.getView().showTipNotification(msg);
            }else{
                // Records the held lock so that beforeClosed releases it when the page closes.
                this.getPageCache().put(KEY_HOLD_LOCK, Boolean.TRUE.toString());
            }
        }
	}

	/**
	 * Returns true when the "modify" mutex cannot be acquired. On success the mutex is released at
	 * once, so this only probes for another holder. Strict mode applies when user reentrancy is
	 * disabled.
	 */
	private boolean isMutex(Object pkId,BillShowParameter parameter){
        boolean isStrict = !parameter.isEnableUserReentrant();
        String entityId = getView().getEntityId();
        boolean isSuccess = MutexHelper.requireMutex4BillController(getView(), entityId, pkId, "modify", isStrict,new StringBuilder());
        if (!isSuccess)
        {
            // 获得锁失败，不继续加载数据
            return true;
        }
        MutexHelper.release(entityId, "modify", String.valueOf(pkId));
        return false;
    }

	@Override
    public void beforeClosed(BeforeClosedEvent e) {
	    super.beforeClosed(e);
        String value = this.getPageCache().get(KEY_HOLD_LOCK);
        // Releases only when this page recorded holding the lock, so a page that failed to lock
        // never frees another user's lock.
        if(Boolean.parseBoolean(value)){
            String entity = getModel().getDataEntityType().getName();
            BillShowParameter parameter = (BillShowParameter) getView().getFormShowParameter();
            Object pkId = parameter.getPkId();
            DataMutex dataMutex = DataMutex.create();
            dataMutex.release(pkId.toString(), entity,"individuation");
        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		// "new" is matched case-insensitively, while "copy" and "delete" must match exactly.
		FormOperate operate = (FormOperate)args.getSource();
		if (operate.getType().equalsIgnoreCase("new") || operate.getType().equals("copy"))
		{
		    this.beforeDoOperationNew(args);
		}
		else if (operate.getType().equals("delete"))
		{
			this.beforeDoOperationDelete(args);
		}
        else if ("save".equalsIgnoreCase(operate.getType()) || "submit".equalsIgnoreCase(operate.getType())) {

        	// 复制时清空关联字段
		    restoreBitIndexOnCopyOperation();
            
            if ("submit".equalsIgnoreCase(operate.getType()))
            {
                // 提交时，变量为其赋值
                operate.getOption().setVariableValue("new_submit", Boolean.TRUE.toString());
            }
            if ("save".equalsIgnoreCase(operate.getType())) {
				operate.getOption().setVariableValue(BASEDATASAVE, Boolean.TRUE.toString());
			}
            Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);
                // The use org comes from the page parameter; if that is absent, it falls back to
                // the record's useOrg field.
                String useOrgID = (String)this.getView().getFormShowParameter().getCustomParam(USEORGID);
                DynamicObject createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
                if(null == useOrgID && null != this.getModel().getValue(USEORG)){
					useOrgID = ((DynamicObject)this.getModel().getValue(USEORG)).getPkValue().toString();
				}
				// The check applies only when both the create org and the use org are known, and
				// it is skipped for personalized data. For example, create org 100 with use org
				// "200" on non-personalized data cancels the save with a tip.
				if (null != createorg && StringUtils.isNotEmpty(useOrgID)) {
					String createorgId = String.valueOf(createorg.getPkValue());
					// 如果创建组织必须为使用组织。（且个性化环境，不必比较）
					if (!createorgId.equals(useOrgID) && (null == isPersonalizeData || !(boolean)isPersonalizeData)) {
						// 提示，“不能修改非本组织创建的数据。”
						this.getView().showTipNotification(
								ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataFormPlugin_2", BOS_BD_FORMPLUGIN,
										new Object[0]));
						args.setCancel(true);
						args.setCancelMessage(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataFormPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
						return;
					}
				}
				// 作为参数在执行插件中获取。
				operate.getOption().setVariableValue("useOrgID", useOrgID);
				if (null != isPersonalizeData && (boolean)isPersonalizeData) {
					operate.getOption().setVariableValue(ISPERSONALIZEDATA, "1");
				}else{
					operate.getOption().setVariableValue(ISPERSONALIZEDATA, "0");
				}
        }
		// Reached only when the save/submit path was not cancelled above, since a cancel returns
		// first.
		super.beforeDoOperation(args);
	}
	
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String operationKey = evt.getOperationKey();
		// Lower-casing makes the switch match operation keys in any case.
		String destKey = operationKey.toLowerCase();
		// 验证组织
		String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
		//启用与审核控制。功能验证。
		switch (destKey){
			// Each of the four cases follows the same rule. A missing create org or unresolvable
			// use org lets the click proceed, and a mismatch shows a case-specific tip and
			// cancels.
			case "unaudit":
				DynamicObject createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
				if (null == createorg) {
					return;
				}
				if (null == useOrgID && null != this.getModel().getValue(USEORG)) {
					useOrgID = ((DynamicObject)this.getModel().getValue(USEORG)).getPkValue().toString();
				}
				if (null == useOrgID) {
					return;
				}
				String createorgId = String.valueOf(createorg.getPkValue());
				if (!createorgId.equals(useOrgID)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。", "BaseDataUnAuditValidator_2", BOS_BD_FORMPLUGIN, new Object[0]));
					evt.setCancel(true);
				}
				break;
			case "audit":
				createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
				if (null == createorg) {
					return;
				}
				if (null == useOrgID && null != this.getModel().getValue(USEORG)) {
					useOrgID = ((DynamicObject)this.getModel().getValue(USEORG)).getPkValue().toString();
				}
				if (null == useOrgID) {
					return;
				}
				createorgId = String.valueOf(createorg.getPkValue());
				if (!createorgId.equals(useOrgID)) {
					this.getView().showTipNotification(ResManager.loadKDString("使用组织与创建组织相同才能审核。", "BaseDataFormPlugin_11", BOS_BD_FORMPLUGIN, new Object[0]));
					evt.setCancel(true);
				}
				break;
			case "disable":
				createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
				if (null == createorg) {
					return;
				}
				if (null == useOrgID && null != this.getModel().getValue(USEORG)) {
					useOrgID = ((DynamicObject)this.getModel().getValue(USEORG)).getPkValue().toString();
				}
				if (null == useOrgID) {
					return;
				}
				createorgId = String.valueOf(createorg.getPkValue());
				if (!createorgId.equals(useOrgID)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，禁用失败。", "BaseDataDisableValidator_1", BOS_BD_FORMPLUGIN, new Object[0]));
					evt.setCancel(true);
				}
				break;
			case "enable":
				createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
				if (null == createorg) {
					return;
				}
				if (null == useOrgID && null != this.getModel().getValue(USEORG)) {
					useOrgID = ((DynamicObject)this.getModel().getValue(USEORG)).getPkValue().toString();
				}
				if (null == useOrgID) {
					return;
				}
				createorgId = String.valueOf(createorg.getPkValue());
				if (!createorgId.equals(useOrgID)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，启用失败。", "BaseDataEnableValidator_1", BOS_BD_FORMPLUGIN, new Object[0]));
					evt.setCancel(true);
				}
				break;	
		}
	}
	
	/**
	 * 当复制操作传入复制参数为true时，清空自增长所需字段的值。
	 */
	private void restoreBitIndexOnCopyOperation() {
		// Only a Boolean "iscopy" parameter counts; any other type leaves isCopy false.
		Object param = this.getView().getFormShowParameter().getCustomParam("iscopy");
		boolean isCopy = false;
		if (param instanceof Boolean) {
			isCopy = (boolean)param;
		}
		IPageCache pageCache = this.getPageCache();
		String wasSave = pageCache.get("bd_was_save");
		// The "bd_was_save" page flag limits the clearing to the first save of a copied page, so
		// later saves keep any values set afterwards.
		if (isCopy && Boolean.parseBoolean(wasSave) == false) {
			pageCache.put("bd_was_save", Boolean.TRUE.toString());
			this.getModel().setValue("bitindex", null);
			this.getModel().setValue("sourcedata", null);
			this.getModel().setValue("srcindex", null);
		}
	}

	private void beforeDoOperationNew(BeforeDoOperationEventArgs args)
	{
		String entity = getModel().getDataEntityType().getName();
		
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		//按应用编码查询应用id，查询失败时取实体所属应用。
		String appNumber= this.getView().getFormShowParameter().getAppId();
		String appid = null;
		// A blank app number leaves appid null. A failed app lookup falls back to the entity's own
		// app id.
		if(!StringUtils.isBlank(appNumber))
		{
			try{
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			}catch(Exception ex)
			{
				appid = met.getAppId();
			}
		}	
		
		
		//使用组织取自页面参数。
		Long useOrgId = this.getView().getFormShowParameter().getCustomParam(USEORGID)==null?0L:Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(USEORGID));
		List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity,appid);
		// With no permitted create orgs, the operation is cancelled before the use org is
		// examined.
		if(createOrgs.isEmpty())
		{
			args.setCancel(true);
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("找不到有权创建%s的组织单元，请检查功能权限或者控制规则是否配置正确。",
							"BaseDataFormPlugin_10", BOS_BD_FORMPLUGIN, new Object[0]),met.getDisplayName()));
			
			return;
		}
			
		if(useOrgId == 0L) {
			//提示选择使用组织。
			this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织。",
					"BaseDataFormPlugin_3", BOS_BD_FORMPLUGIN, new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// The use org must be one of the permitted create orgs; otherwise new/copy is cancelled.
		if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
		    //新增时提示：当前组织不允许创建基础数据，请联系管理员在【基础数据管控策略】控制规则处添加为创建组织。
			this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。",
					"BaseDataFormPlugin_4", BOS_BD_FORMPLUGIN, new Object[0]));
			args.setCancel(true);
		}
		
	}

	private void beforeDoOperationDelete(BeforeDoOperationEventArgs args)
	{
		// Deletion is allowed only when the record's create org equals the "createOrg" value
		// cached by the parent page. A missing create org, parent page id or parent cache all
		// cancel it.
		DynamicObject createorg = (DynamicObject)this.getModel().getValue(CREATEORG);
		//只有创建组织与父页面缓存的创建组织一致时才允许删除。
		boolean canDel = false;
		if (null != createorg) {
			String createOrg = createorg.getPkValue().toString();
			String parentPageId = this.getView().getFormShowParameter().getParentPageId();
			if (StringUtils.isNotBlank(parentPageId)) {
				IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
				if (null != pageCache) {
					String createOrgCache = pageCache.get("createOrg");
					if (createOrg.equals(createOrgCache)) {
						canDel = true;
					}
				}
			}
		}
		if (!canDel) {
			args.setCancel(true);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("当前业务组织不是编码%s基础数据的创建组织，不允许删除。",
					"BaseDataFormPlugin_6", BOS_BD_FORMPLUGIN, new Object[0]), this.getModel().getValue(NUMBER)));
		}
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		super.afterDoOperation(afterDoOperationEventArgs);
		//执行成功，又作了保存。
		FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
		// Clears the dirty flag only for successful "addnew" or "save" results.
		if (afterDoOperationEventArgs.getOperationResult() != null &&
				afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			if (operate.getType().equals("addnew") || operate.getType().equals("save")) {
				getModel().setDataChanged(false);
			}
		}
		// After any save, the "dataId" option variable decides whether the stored record is
		// reloaded. A read failure is logged and leaves "0", which skips the reload.
		if(operate.getType().equals("save")) {
			String dataId = "0";
			try {
				dataId = (String) operate.getOption().getVariableValue("dataId");
			}
			catch(Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			//重新加载保存后的数据
			if(!"0".equals(dataId)) {
				String entity = getModel().getDataEntity().getDataEntityType().toString();
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataId , entity);
				((BillModel)this.getModel()).push(dynamicObject);
				this.getView().updateView();
			}
		}
	}
	
	/**
	 * 创建组织字段只能选择有权创建的组织。
	 */
	@SuppressWarnings("unchecked")
	private void setCreateOrgFilter() 
	{
		// The control may be absent from the form, in which case no filter is set.
		BasedataEdit bde = (BasedataEdit) this.getControl(CREATEORG);
		String entity = getModel().getDataEntity().getDataEntityType().toString();	
		
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		//按应用编码查询应用id，查询失败时取实体所属应用。
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		if(!StringUtils.isBlank(appNumber))
		{
			try{
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			}catch(Exception ex)
			{
				appid = met.getAppId();
			}
		}	
		
		// Uses the same app-id resolution as beforeDoOperationNew, so the selectable create orgs
		// match those that new/copy accepts.
		List<Long> orgList = BaseDataServiceHelper.getCreateOrgList(entity,appid);
				
		if (bde != null){
			bde.setQFilter(new QFilter("id", "in", orgList));
		}		
	}
	
	/**
	 * 改变创建组织,把控制策略也改变一下。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty pro = e.getProperty();
		// Clearing the create org also clears the strategy. Otherwise the strategy configured for
		// that org is applied when it is non-empty.
		if (CREATEORG.equalsIgnoreCase(pro.getName())) {
			DynamicObject createOrg = (DynamicObject)this.getModel().getValue(CREATEORG);
			if (createOrg == null) {
				this.getModel().setValue(CTRLSTRATEGY, null);
				return;
			}
			String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
			String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrg.getPkValue()));
			if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
				this.setCtrlStrgy(ctrlStrgy);
			}
		}
		if (PARENT.equalsIgnoreCase(pro.getName())) {
			// Only the first change in the change set is examined.
			ChangeData changeData = e.getChangeSet()[0];
			Long id = (Long)changeData.getDataEntity().get("parent.id");
			if (id != null) {
				// checkAddDatas throws KDBizException when the new parent is not allowed, and the
				// strategy is then not copied.
				checkAddDatas(id);
				//控制策略应改为与上级相同.
				setCtrlStrategyAsParent();
			}
		}
	}
	
	/**
	 * 取控制策略中第一个非空的值设置到模型。
	 * @param ctrlStrgy 逗号分隔的控制策略
	 */
	private void setCtrlStrgy(String ctrlStrgy) 
	{
		// Takes the first non-empty entry. For example, ",2,5" splits into "", "2", "5", and "2"
		// is set; a value without commas is set as-is.
		String[] ctrlStrgys = ctrlStrgy.split(",");
		if (ctrlStrgys.length > 1) {
			for (String ctr : ctrlStrgys) {
				if (StringUtils.isNotEmpty(ctr)) {
					this.getModel().setValue(CTRLSTRATEGY, ctr);
					break;
				}
			}
		}else{
			this.getModel().setValue(CTRLSTRATEGY, ctrlStrgy);
		}
		
	}
	
	/**
	 * 检查当父级改变后，是否可添加数据。
	 * @param nodeId 上级id
	 */
	private void checkAddDatas(Long nodeId) {
		// 只管理树形加载的情况，非树若上级给值，则不管。
		String entity = getModel().getDataEntityType().getName();
		// Only tree entities are checked; for others a parent value is accepted.
		if (!BaseDataCommonService.isTreeType(entity)) {
			return;
		}
		if (nodeId != 0L) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(nodeId, entity);
			String number = obj.getString(NUMBER);
			long useOrgId = 0;
			// A blank use org parameter leaves useOrgId at 0.
			if (StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam(USEORGID))) {
				useOrgId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(USEORGID));
			}
			// 个性化数据判断是否有下级没有个性化数据
			if (!TreeBaseDataCommonService.isAssignUnDetail(entity)) {
				BaseDataCustomService service = new BaseDataCustomService(entity);
				Map<Long, String> customOrgInfo = service.getCustomOrgInfo(obj, useOrgId);
				if (!CollectionUtils.isEmpty(customOrgInfo)) {
					String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
					String errorMsg = String.format(
							ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。",
									"BaseDataFormPlugin_1", BOS_BD_FORMPLUGIN, new Object[0]),
							number, orgName);
					throw new KDBizException(errorMsg);
				}
			}
			String strategy = obj.getString(CTRLSTRATEGY);
			// For strategies "5" and "6", the parent's create org must equal the current use org.
			if (StringUtils.isNotBlank(strategy) && ("5".equals(strategy) || "6".equals(strategy))) {
				//检查所有层级是否相同。
				boolean isCurrentOrg = checkCreateOrgIsCurrentOrg(nodeId);
				if(!isCurrentOrg) {
					throw new KDBizException(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "BaseDataTreeListPlugin_1", BOS_BD_FORMPLUGIN, new Object[0]));
				}
			}

		}

	}

	/**
	 * 判断创建组织是否是当前组织。
	 */
	private boolean checkCreateOrgIsCurrentOrg(Long id) {
		String entity = getModel().getDataEntityType().getName();
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
		String selectFields = "id, createOrg,"+masteridPropName+","+NUMBER;
		// Loads only the id, create org, master id and number columns for the single given id.
		DynamicObject[] dyCol = BusinessDataServiceHelper.load(entity,selectFields,new QFilter[]{new QFilter("id", "in", id)});
		// The use org is taken from the page parameter, falling back to the useOrg field as on
		// save; with neither it is 0, as in checkAddDatas.
		String useOrgID = (String)this.getView().getFormShowParameter().getCustomParam(USEORGID);
		if (null == useOrgID && null != this.getModel().getValue(USEORG)) {
			useOrgID = ((DynamicObject)this.getModel().getValue(USEORG)).getPkValue().toString();
		}
		for(int i =0;i < dyCol.length;i++){
			Long createorgId =0L;
			// The create org may come back as an object or a raw Long. Any other form counts as 0.
			if(dyCol[i].get(CREATEORG) instanceof  DynamicObject){
				createorgId = (Long)dyCol[i].getDynamicObject(CREATEORG).getPkValue();
			}else if(dyCol[i].get(CREATEORG) instanceof  Long){
				createorgId = (Long)dyCol[i].get(CREATEORG);
			}
			
			// A blank use org compares as 0, so a record with any real create org fails the check.
			if (!createorgId.equals(StringUtils.isBlank(useOrgID) ? 0L : Long.parseLong(useOrgID))) {
				return false;
			}
		}
		
		// Also true when the query returned no rows.
		return true;
	}
	
	
	
}
