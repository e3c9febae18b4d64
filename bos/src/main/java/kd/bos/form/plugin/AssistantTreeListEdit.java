/*
 * Drives a tree-plus-list page for assistant data: the left tree holds a root, cloud nodes and
 * category nodes built for one creating organisation, and the right list is filtered by whichever
 * node is selected. The creating organisation is kept as a string under the createOrg page-cache
 * key. refreshNode, initializeTree (in single-org mode) and filterContainerSearchClick write it,
 * and the filter, permission, creator and operation checks read it back. Toolbar buttons add, edit
 * or delete categories through bill forms, while list buttons disable, delete or transfer
 * management of records, confirming first and widening the selection to lower levels by long
 * number where needed. When the list is opened as a lookup, the tree instead shows the records of
 * one category under a root with id 0, loaded two levels at once and deeper on click or expand.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Tree node ids seen by this plugin are the root id, ids starting with cloud_ or app_, or numeric
 * category ids, and most handlers branch on which kind is selected before parsing the id as a
 * long.
 */
public class AssistantTreeListEdit extends StandardTreeListPlugin {

	private static final Log LOGGER = LogFactory.getLog(AssistantTreeListEdit.class);

	/**
	 * Node ids with this prefix are not categories: beforeShowBill drops them as parent values and
	 * buildTreeListFilter leaves their filtering to setFilter.
	 */
	private static final String PREFIX_APP = "app_";

	private static final String GROUP_FIELD_FID = "group";

	private static final String GROUP_ID = "group.id";

	private static final String GROUP_NUMBER = "group.number";

	/**
	 * Cloud node ids carry this prefix; setFilter takes the segment after the first underscore as
	 * the cloud id, so "cloud_5" filters on fbizcloudid "5".
	 */
	private static final String PREFIX_CLOUD = "cloud_";
	/* 创建组织的字段id */
	private static final String CREATEORG_FILEDNAME = "createorg.id";
	/* 创建组织的字段 名称 */
	private static final String CREATEORG_NAME_FILEDNAME = "createorg.name";
	/* 创建组织的字段标识 */
	private static final String CREATE_ORG = "createorg";
	/* 创建组织的pageCache的key */
	private static final String CREATEORG = "createOrg";
	/* 树形列表控件id */
	private static final String TREEVIEW = "treeview";
	/* 表单标识 */
	private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
	/* 表单标识 */
	private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
	/* 管理权转让标识 */
	private static final String ORG_PERM_CHANGE_ENTITYID = "bos_org_change_page";
	/* 工具条 */
	private static final String TOOLBAR = "tbmain";
	/* 禁用按钮 */
	private static final String DISABLE = "tbldisable";
	/* 启用按钮 */
	private static final String ENABLE = "tblenable";
	/* 删除按钮 */
	private static final String DELETE = "tbldel";
	/* 新增按钮 */
	private static final String NEW = "tblnew";
	/* 管理权转让按钮 */
	private static final String ORG_CHANGE = "tborgchange";
	/* 下级资料查看 */
	private static final String LOWERDATAQUERY_OPKEY = "lowerdataquery";
	/* 管控视图 */
	private static final String CTRLVIEW = "ctrlview";
	/* 新增按钮 */
	private static final String BTN_NEW = "btnnew";
	/* 多语言资源项目标识 */
	private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
	/* 编辑按钮 */
	private static final String BTN_EDI = "btnedit";
	/* 删除按钮 */
	private static final String BTN_DEL = "btndel";
	/* 值 */
	private static final String VALUE = "value";
	/**
	 * Custom parameter holding a map with "key" (the parent property name) and "value" (the
	 * selected node id), filled in addGroupNode and cleared in beforeShowBill when the value is a
	 * cloud or app id.
	 */
	private static final String TREE_PARENT_ID = "tree_parent_id";
	/**
	 * Id that setFilter, afterFreshNode and buildTreeListFilter treat as the root of the
	 * non-lookup tree: no category filter is applied for it.
	 */
	private static final String MYROOT = "myroot";
	/* 辅助资料 */
	private static final String ASSISTANTTREELISTEDIT_14 = "AssistantTreeListEdit_14";
	/* parentId */
	private static final String PARENTID = "parentid";
	private static final String PARENT = "parent";

	/**
	 * ctrlstrategy value of a category for which management transfer asks for confirmation and
	 * then covers every level of the selected records through getAllNode.
	 */
	private static final String CTRLSTRATEGY_CU_SHARE = "6";

	/**
	 * ctrlstrategy value that makes havePrivateCtrl block management transfer and makes
	 * getAllChildIds keep only records of the current createOrg.
	 */
	private static final String CTRLSTRATEGY_PRIVATE = "7";
	/* 控制策略 */
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	// 管理权转让确认框
	private static final String CONFIRM_ORGCHANGE = "confirmOrgChange";
	// 禁用确认框
	private static final String CONFIRM_DISABLE = "confirmDisable";
	// 删除确认框
	private static final String CONFIRM_DELETE = "confirmDelete";
	// 删除确认框
	private static final String CONFIRM_DELETE_LEAF = "confirmDeleteLeaf";
	// 标识
	private static final String ID = "id";
	/**
	 * Close-callback action id of the category edit form; closedCallBack routes every action id,
	 * this one included, through its single default branch.
	 */
	private static final String EDIT_GROUP = "editGroup";
	// 长编码
	private static final String LONGNUMBER = "longnumber";
	// 级次
	private static final String LEVEL = "level";
	// 编码
	private static final String NUMBER = "number";

	/**
	 * Field compared with true so that a cascading disable only picks up records that are still
	 * enabled.
	 */
	private static final String PARAM_ENABLE = "enable";

	/**
	 * Page-cache key of a JSON list of record numbers; getListSelectedRows writes the selected
	 * numbers and getAllChildIds overwrites them with the numbers of every affected record.
	 */
	private static final String LOG_NUMBERS = "logNumbers";

	/**
	 * Operation option variable that beforeDoOperation fills with the createOrg page-cache value
	 * before each operation runs.
	 */
	private static final String OPTION_USEORG = "useOrg";

	private static final String OPERATION_DELETE = "delete";

	private static final String OPERATION_DISABLE = "disable";

	/**
	 * Set from the license service in initializeTree and in filterContainerInit; while true,
	 * setFilter skips all filtering of its own, afterBindData hides the transfer and
	 * control-strategy items, and org filter fields are removed.
	 */
	boolean isSingleOrgManageMode = false;

	/**
	 * Filter field names that hideFields strips from the common, scheme and fast filter columns in
	 * single-org mode.
	 */
	private static final List<String> hideFieldsList = new ArrayList<>(10);
	static {
		hideFieldsList.add("createorg.number");
		hideFieldsList.add(CREATEORG_NAME_FILEDNAME);
		hideFieldsList.add("org.number");
		hideFieldsList.add("org.name");
		hideFieldsList.add("useorg.number");
		hideFieldsList.add("useorg.name");
		hideFieldsList.add("useorg.id");
	}

	private static final String PARENT_ID = "parent.id";

	private static final String IS_LEAF = "isleaf";

	/**
	 * Id of the root of the lookup tree; clicking it loads nothing extra, and in setFilterOnF7 a
	 * focus on it means the whole category is listed.
	 */
	private static final String F7_ROOT_NODE = "0";

	/**
	 * In lookup mode without a category id the page is switched to the generic bos_listf7 form, so
	 * this tree list is only shown as a lookup when a category is known; normal list opens are
	 * left as they are.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		if (!listShowParameter.isLookUp()) {
			return;
		}
		String groupId = AssistantLisUtil.getGroupId(listShowParameter);
		if (StringUtils.isEmpty(groupId)) {
			listShowParameter.setFormId("bos_listf7");
		}
	}

	/**
	 * 绑定工具事件
	 */
	@Override
	public void registerListener(EventObject e) {
		// Calling super first keeps the standard listeners; the added click listener on tbmain is
		// what brings list toolbar clicks to beforeItemClick and itemClick.
		super.registerListener(e);
		this.addClickListeners(TOOLBAR);
	}

	/**
	 * 添加、编辑、删除点击事件
	 */
	public void treeToolbarClick(EventObject e) {
		// Dispatches the tree toolbar buttons by control key; keys other than new, edit and delete
		// are ignored.
		Control ctl = (Control) e.getSource();
		if (ctl.getKey().equals(BTN_NEW)) {
			treeToolBarAddClick();
		} else if (ctl.getKey().equals(BTN_EDI)) {
			treeToolBarEditClick();
		} else if (ctl.getKey().equals(BTN_DEL)) {
			treeToolBarDeleteClick();
		}
	}

	/**
	 * 新增事件
	 */
	private void treeToolBarAddClick() {
		// The org string comes from AssistantLisUtil rather than the page cache, so it reflects
		// the current filter choice at the moment of the click.
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();

		// Categories may only be added under the root or a cloud node; selecting a numeric
		// category node shows a tip and stops, so categories are never nested here.
		if (!isTopNodeId(currentNodeId) && !currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("请在云节点下新增分类。", "AssistantTreeListEdit_18",
					BOS_FORM_BUSINESS));
			return;
		}
		// The node check runs before the org check, so with a wrong node the user sees the node
		// tip even when no org is chosen.
		if (StringUtils.isBlank(createOrg)) {
			this.getView().showTipNotification(getChoseValidBusinessOrg());
			return;
		}
		long createOrgId = Long.parseLong(createOrg);
		// Permission is checked against the category entity for the chosen org; on failure only a
		// tip is shown and no form opens.
		if (!AssistantLisUtil.validateUserPerm(this, "47156aff000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("您没有“辅助资料分类”的“新增”操作的功能权限。", "AssistantTreeListEdit_7", BOS_FORM_BUSINESS));
			return;
		}
		addGroupNode(entityId, currentNodeId, createOrg);
	}

	private static String getChoseValidBusinessOrg() {
		return ResManager.loadKDString("请先选择有效的业务组织。", "AssistantTreeListEdit_17", BOS_FORM_BUSINESS);
	}

	/**
	 * 编辑事件
	 */
	private void treeToolBarEditClick() {
		// Unlike add, the org and permission checks come before the node checks, and editing the
		// root or a cloud node is refused.
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		if (StringUtils.isBlank(createOrg)) {
			this.getView().showTipNotification(getChoseValidBusinessOrg());
			return;
		}
		long createOrgId = Long.parseLong(createOrg);
		GroupProp prop = this.getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();

		if (!AssistantLisUtil.validateUserPerm(this, "4715a0df000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("您没有“辅助资料分类”的“修改”操作的功能权限。", "AssistantTreeListEdit_8", BOS_FORM_BUSINESS));
			return;
		}

		if (this.getTreeModel().getRoot().getId().equals(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许编辑云节点。", "AssistantTreeListEdit_0", BOS_FORM_BUSINESS));
			return;
		}
		if (!StringUtils.isBlank(currentNodeId)) {
			// When the group property says the tree is not refreshed, editing is refused, because
			// the tree would not show the changed category afterwards.
			if (!prop.isNeedRefreshTree()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("禁用刷新情况不允许修改节点。", "AssistantTreeListEdit_2", BOS_FORM_BUSINESS));
				return;
			}
			// A non-blank, non-root, non-cloud id reaches here, so it is a category id that
			// editGroupNode parses as a long.
			editGroupNode(entityId, currentNodeId, createOrg);
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "AssistantTreeListEdit_1", BOS_FORM_BUSINESS));
		}
	}

	/**
	 * 删除事件
	 */
	private void treeToolBarDeleteClick() {
		// Checks run in order org, permission, node kind, refresh setting, creator org, presence
		// in the tree and absence of data; the first failing one shows its message and nothing is
		// deleted.
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		if (StringUtils.isBlank(createOrg)) {
			this.getView().showTipNotification(getChoseValidBusinessOrg());
			return;
		}
		long createOrgId = Long.parseLong(createOrg);
		GroupProp prop = this.getTreeModel().getGroupProp();
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();

		if (!AssistantLisUtil.validateUserPerm(this, "4715e1f1000000ac", createOrgId, ASSISTANT_GROUP_ENTITYID)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("您没有“辅助资料分类”的“删除”操作的功能权限。", "AssistantTreeListEdit_9", BOS_FORM_BUSINESS));
			return;
		}

		if (this.getTreeModel().getRoot().getId().equals(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许删除云节点。", "AssistantTreeListEdit_3", BOS_FORM_BUSINESS));
			return;
		}
		if (!StringUtils.isBlank(currentNodeId)) {
			if (!prop.isNeedRefreshTree()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("禁用刷新情况不允许删除节点。", "AssistantTreeListEdit_4", BOS_FORM_BUSINESS));
				return;
			}
			List<Long> ids = new ArrayList<>();
			ids.add(Long.parseLong(currentNodeId));
			// Only the org that created the category may delete it, whereas the edit path opens
			// the form read-only instead of refusing.
			if (!isAssistantDataCreatorOrg(ASSISTANT_GROUP_ENTITYID, createOrgId, ids)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前组织不是分类的创建组织，禁止操作。", "AssistantTreeListEdit_10", BOS_FORM_BUSINESS));
				return;
			}
			// A node missing from the in-memory tree ends the click without any message.
			TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
			if (currentNode == null) {
				return;
			}
			QFilter groupFilter = new QFilter(GROUP_ID, "=", Long.valueOf(currentNodeId));
			// A category still referenced by any assistant data record through group.id cannot be
			// deleted.
			if (QueryServiceHelper.exists(ASSISTANT_DATA_ENTITYID, new QFilter[] { groupFilter })) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该类别下存在辅助资料，不允许删除。", "AssistantTreeListEdit_6", BOS_FORM_BUSINESS));
				return;
			}
			String text = currentNode.getText();
			// The Yes answer comes back with callback id group_bar_del, which none of the branches
			// of confirmCallBack below match, so it is handled only by the superclass call made
			// there.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
			String confirmMsg = String
					.format(ResManager.loadKDString("您确认删除辅助资料类别“%s”？", "AssistantTreeListEdit_5", BOS_FORM_BUSINESS), text);
			this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "AssistantTreeListEdit_1", BOS_FORM_BUSINESS));
		}
	}

	/**
	 * 新增树节点（跳转新增页面）
	 */
	private void addGroupNode(String entityId, String currentNodeId, String createOrg) {
		// Opens the category form in add mode with the chosen org; the callback id group_bar_add
		// goes to createFormShowParameter of the superclass.
		BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_add");
		formShowParameter.setCustomParam("operate", "addnew");
		formShowParameter.setCustomParam(CREATEORG, createOrg);
		// For a node other than the root, the first ParentBasedataProp of the category entity gets
		// the node as parent; e.g. under node cloud_5 the map is {key: that property, value:
		// "cloud_5"}, which beforeShowBill later clears because the id starts with cloud_.
		if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
			BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(entityId);
			if (basedataEntityType != null) {
				Map<String, Object> parentInfo = new HashMap<>();
				for (IDataEntityProperty pro : basedataEntityType.getProperties()) {
					if (pro instanceof ParentBasedataProp) {
						parentInfo.put("key", pro.getName());
						parentInfo.put("value", currentNodeId);
						formShowParameter.setCustomParam(TREE_PARENT_ID, parentInfo);
						break;
					}
				}
			}
		}
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 编辑树节点（跳转编辑页面）
	 *
	 * @param entityId
	 *            实体标识
	 * @param currentNodeId
	 *            当前节点id
	 * @param createOrg
	 *            创建组织id
	 */
	private void editGroupNode(String entityId, String currentNodeId, String createOrg) {
		// The primary key is the current tree node id, so the form edits the selected category
		// record.
		BillShowParameter formShowParameter = createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
		formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("operate", "edit");
		formShowParameter.setCustomParam(CREATEORG, createOrg);
		Map<String, Object> currentNodeInfo = new HashMap<>();
		currentNodeInfo.put("value", currentNodeId);
		formShowParameter.setCustomParam("tree_curr_id", currentNodeInfo);
		// When the chosen org did not create the category, the form still opens but in view
		// status, so other orgs can look at it without changing it.
		List<Long> ids = new ArrayList<>();
		ids.add(Long.parseLong(currentNodeId));
		long createOrgId = Long.parseLong(createOrg);
		if (!isAssistantDataCreatorOrg(ASSISTANT_GROUP_ENTITYID, createOrgId, ids)) {
			formShowParameter.setStatus(OperationStatus.VIEW);
		}
		// On close, closedCallBack refreshes the tree only if the page cache flag listdatachanged
		// is "1".
		CloseCallBack closeCallBack = new CloseCallBack(this, EDIT_GROUP);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 在F7场景的设置过滤条件
	 *
	 * @param e
	 */
	private void setFilterOnF7(SetFilterEvent e) {
		// Only acts in lookup mode and only when a category id is known; otherwise the main org
		// filter set by super is left unchanged.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (!listShowParameter.isLookUp()) {
			return;
		}

		// The parent page, when there is one, is passed to getUseOrgIds so the use organisations
		// can be taken from the calling form.
		String parentViewPageId = listShowParameter.getParentPageId();
		IFormView parentView = null;
		if (StringUtils.isNotEmpty(parentViewPageId)) {
			parentView = this.getView().getViewNoPlugin(parentViewPageId);
		}
		List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(listShowParameter, parentView);
		// 动态维度权限控制.
		long currUserId = RequestContext.get().getCurrUserId();
		// The data rule is built for the current user, the app and the use orgs, and is added as
		// an extra custom filter on top of the category filter.
		PermissionService service = ServiceFactory.getService(PermissionService.class);
		QFilter dataRule = service.getDataRuleWithoutDim(currUserId, getAppId(), ASSISTANT_DATA_ENTITYID,
				"47150e89000000ac", useOrgIds);
		if (Objects.nonNull(dataRule)) {
			List<QFilter> customQFilters = e.getCustomQFilters();
			customQFilters.add(dataRule);
			e.setCustomQFilters(customQFilters);
		}
		// 获取分类Id
		String groupId = AssistantLisUtil.getGroupId(listShowParameter);
		// A null category id ends the method at the else branch below without touching the main
		// org filter.
		QFilter groupQFilter = null != groupId ? new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(groupId)) : null;
		// 设置使用组织范围和分类的过滤条件
		if (null != groupQFilter) {
			// The use-range filter, when getUseRangeFilter returns one, is joined to the category
			// condition so only records usable by those orgs remain.
			QFilter useRangeFilter = getUseRangeFilter(groupId, useOrgIds);
			Optional.ofNullable(useRangeFilter).ifPresent(groupQFilter::and);

			// 设置加载树形的过滤条件，选中根节点时展示全部资料
			TreeView tv = this.getView().getControl(TREEVIEW);
			if (tv != null) {
				Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
				// With a focused node other than the root "0", the list is narrowed to that record
				// and its descendants; if the delimiter were ".", longnumber 01 would match 01
				// itself and 01.02, but not 012.
				if (!CollectionUtils.isEmpty(focusNode) && !F7_ROOT_NODE.equals(focusNode.get(ID))) {
					Object nodeId = focusNode.get(ID);
					String dlm = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
					Long dataId = Long.valueOf(nodeId.toString());
					DynamicObject data = QueryServiceHelper.queryOne(ASSISTANT_DATA_ENTITYID, LONGNUMBER,
							new QFilter[] { new QFilter(ID, "=", dataId) });
					// If the focused id no longer exists, no node condition is added and the whole
					// category is shown.
					if (data != null) {
						QFilter dataFilter = new QFilter(ID, "=", dataId)
								.or(new QFilter(LONGNUMBER, "like", data.get(LONGNUMBER) + dlm + "%"));
						groupQFilter = null == groupQFilter ? dataFilter : groupQFilter.and(dataFilter);
					}
				}
			}
		} else {
			return;
		}
		e.setMainOrgQFilter(groupQFilter);
	}

	/**
	 * 设置基础资料业务表的其他额外过滤条件
	 * <p>
	 * 如果没有任何节点选中，则不显示数据；如果选中的节点为云节点或其他类型节点，则根据用户权限显示对应数据；如果选中其它节点，则根据当前分类显示数据。
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// In single-org mode even the superclass filter is skipped, so the list is not limited by
		// this plugin at all.
		if (isSingleOrgManageMode) {
			return;
		}
		super.setFilter(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookup mode has its own filter built from the category and use orgs, not from the
		// page-cache org.
		if (listShowParameter.isLookUp()) {
			setFilterOnF7(e);
			return;
		}

		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// The org is read from the page cache, which refreshNode fills; a blank value leaves only
		// the superclass filter.
		String createOrg = pageCache.get(CREATEORG);
		if (StringUtils.isBlank(createOrg)) {
			return;
		}
		long createOrgId = Long.parseLong(createOrg);
		// 动态维度权限控制.
		long currUserId = RequestContext.get().getCurrUserId();
		PermissionService service = ServiceFactory.getService(PermissionService.class);
		// The data rule is computed for just the creating org, in a one-element list.
		List<Long> orgIdList = new ArrayList<>(1);
		orgIdList.add(createOrgId);
		QFilter dataRule = service.getDataRuleWithoutDim(currUserId, getAppId(), ASSISTANT_DATA_ENTITYID,
				"47150e89000000ac", orgIdList);
		if (Objects.nonNull(dataRule)) {
			List<QFilter> customQFilters = e.getCustomQFilters();
			customQFilters.add(dataRule);
			e.setCustomQFilters(customQFilters);
		}
		// 获取当前树选中的节点id
		String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
		// With no selected node the filter 1 != 1 matches no row, so the list stays empty instead
		// of showing everything.
		if (null == currentNodeId) {
			// 如果当前节点为空则不加载任何数据。
			QFilter unLoadDataFilter = new QFilter("1", "!=", 1);
			e.setMainOrgQFilter(unLoadDataFilter);
			return;
		}

		// Selecting the root removes the main org filter, so all data allowed by the data rule is
		// listed.
		if (MYROOT.equals(currentNodeId)) {
			// 选中根节点，不加分类过滤
			e.setMainOrgQFilter(null);
			return;
		}
		if (currentNodeId.startsWith(PREFIX_CLOUD)) {
			// 云节点，根据当前组织的所有分类下的资料，并且用户权限控制
			QFilter cloudQFilter = new QFilter("fbizcloudid", "=", currentNodeId.split("_")[1]);
			// For a cloud node the categories of the org inside that cloud are gathered and the
			// list shows records in any of them; e.g. "cloud_5" gives fbizcloudid "5" and then
			// group.id in the ids of those category nodes.
			List<TreeNode> groupNodes = AssistantTreeUtils.getGroupNodesByQflter(createOrgId, cloudQFilter);
			List<Long> groupIds = new ArrayList<>(groupNodes.size());
			groupNodes.forEach(groupNode -> {
				groupIds.add(Long.valueOf(groupNode.getId()));
			});
			QFilter groupFilter = new QFilter(GROUP_ID, "in", groupIds);
			e.setMainOrgQFilter(groupFilter);
			return;
		}
		// 筛选某一个辅助资料分类下的数据。
		QFilter qFilter = AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(currentNodeId),
				createOrgId);
		// A numeric category node is handed to AssistantDataServiceHelper, which builds the filter
		// for that category and the creating org.
		e.setMainOrgQFilter(qFilter);
	}

	/**
	 * 树节点单击事件
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		// Clicking a node clears the list selection and enables all three tree buttons that
		// initTree disabled; in lookup mode it also loads the node's children.
		BillList billList = this.getView().getControl("billlistap");
		billList.setClearSelection(true);
		this.setBarItemEnable(true, true);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			treeNodeClickOrExpandOnF7(e);
		}
	}

	/**
	 * 在F7场景，设置单击或展开树节点
	 * 
	 * @param e
	 */
	private void treeNodeClickOrExpandOnF7(TreeNodeEvent e) {
		// The lookup root "0" is skipped because refreshNodeOnF7 already added its children.
		if (F7_ROOT_NODE.equals(e.getNodeId())) {
			return;
		}
		// In the lookup tree node ids are assistant data ids, so they parse as longs; the parsed
		// id is written back to the model and the event.
		Long currentNodeId = Long.valueOf(e.getNodeId().toString());
		this.getTreeModel().setCurrentNodeId(currentNodeId);
		TreeView treeView = (TreeView) e.getSource();
		e.setNodeId(currentNodeId.toString());
		// Only direct children are queried, one level per click or expand, which keeps each load
		// small.
		DynamicObjectCollection childCol = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID,
				"id,parent.id,number,name,isleaf",
				new QFilter[] { new QFilter(PARENT_ID, "in", Collections.singletonList(currentNodeId)) });
		if (!childCol.isEmpty()) {
			for (DynamicObject child : childCol) {
				TreeNode node = new TreeNode(child.getString(PARENT_ID), child.getString(ID), child.getString("name"));
				node.setLeaf(child.getBoolean(IS_LEAF));
				// Records that are not leaves get an empty child list, so the tree still marks
				// them as having children to load later.
				if (!child.getBoolean(IS_LEAF)) {
					node.setChildren(Collections.emptyList());
				}
				treeView.addNode(node);
			}
		}
	}

	/**
	 * 树节点展开事件
	 */
	@Override
	public void expendTreeNode(TreeNodeEvent e) {
		// super runs first; in lookup mode the children of the expanded node are then added the
		// same way as on click.
		super.expendTreeNode(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			treeNodeClickOrExpandOnF7(e);
		}
	}

	/**
	 * 树节点刷新事件
	 */
	public void refreshNode(RefreshNodeEvent e) {
		// Lookup mode rebuilds its own tree; otherwise the whole category tree is built again from
		// the root for the current org.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			refreshNodeOnF7(e);
			return;
		}
		TreeNode root = AssistantTreeUtils.getAssistantRootNode();
		root.setIsOpened(true);
		// When no org is chosen the tree is built with org id 0.
		long createOrgId = 0L;
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		if (StringUtils.isNotBlank(createOrg)) {
			// Storing the org here is what later feeds setFilter, the item checks and the
			// operations, so a tree refresh also updates the org they use.
			this.getPageCache().put(CREATEORG, createOrg);
			createOrgId = Long.parseLong(createOrg);
		}
		AssistantTreeUtils.buildAssistantTree(root, createOrgId, this.getAppId());
		// isManualRefresh is a one-shot flag: when it is "1" it is cleared and the rebuilt root
		// replaces the model's root right away.
		String isManualRefresh = this.getPageCache().get("isManualRefresh");
		if ("1".equals(isManualRefresh)) {
			this.getPageCache().put("isManualRefresh", null);
			this.getTreeModel().setRoot(root);
		}
		afterFreshNode(root, e);
	}

	/**
	 * F7场景树刷新事件
	 * 
	 * @param e
	 */
	private void refreshNodeOnF7(RefreshNodeEvent e) {
		// Builds two levels for the category: records with parent.id 0 under the root "0", and
		// their direct children below them; deeper levels arrive later through click or expand.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		TreeNode root = new TreeNode("", F7_ROOT_NODE, ResManager.loadKDString("全部", "AssistantTreeListEdit_42", BOS_FORM_BUSINESS));
		root.setIsOpened(true);
		Object group = AssistantLisUtil.getGroupId(listShowParameter);
		// Without a category id the root gets no children, so the lookup tree is empty.
		if (group == null) {
			e.setNodeId(root);
			e.setChildNodes(new ArrayList<>(0));
			return;
		}
		// 获取父界面视图
		String parentViewPageId = listShowParameter.getParentPageId();
		IFormView parentView = null;
		if (StringUtils.isNotEmpty(parentViewPageId)) {
			parentView = this.getView().getViewNoPlugin(parentViewPageId);
		}
		// 获取使用范围
		List<Long> useOrgIds = AssistantLisUtil.getUseOrgIds(listShowParameter, parentView);

		QFilter groupFilter = new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(group.toString()));
		QFilter useRangeFilter = getUseRangeFilter(group.toString(), useOrgIds);
		List<QFilter> dataFilters = new ArrayList<>(10);
		// parent.id = 0 picks the top-level records; the category filter and, when present, the
		// use-range filter are added to it.
		dataFilters.add(new QFilter(PARENT_ID, "=", 0L));
		dataFilters.add(groupFilter);
		Optional.ofNullable(useRangeFilter).ifPresent(dataFilters::add);
		String selectFields = getSelectField(ID, PARENT_ID, NUMBER, "name", IS_LEAF);
		DynamicObjectCollection dataCol = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, selectFields,
				dataFilters.toArray(new QFilter[0]));
		List<Long> dataIds = dataCol.stream().map(data -> data.getLong(ID)).collect(Collectors.toList());
		// The second query fetches the direct children of all top-level records at once instead of
		// once per record.
		DynamicObjectCollection childCol = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, selectFields,
				new QFilter[] { new QFilter(PARENT_ID, "in", dataIds) });
		// Children are grouped by parent id; e.g. top records 11 and 12 with child 21 under 11
		// give {"11": [21]}, so node 11 gets one child and node 12 none.
		Map<String, List<TreeNode>> parent2dataMap = new HashMap<>(dataIds.size());
		for (DynamicObject child : childCol) {
			TreeNode node = new TreeNode(child.getString(PARENT_ID), child.getString(ID), child.getString("name"));
			node.setLeaf(child.getBoolean(IS_LEAF));
			if (!child.getBoolean(IS_LEAF)) {
				node.setChildren(Collections.emptyList());
			}
			parent2dataMap.computeIfAbsent(child.getString(PARENT_ID), k -> new ArrayList<>(10)).add(node);
		}
		List<TreeNode> childNodes = dataCol.stream()
				.map(data -> new TreeNode(F7_ROOT_NODE, data.getString(ID), data.getString("name")))
				.collect(Collectors.toList());
		childNodes.stream().filter(tempNode -> null != parent2dataMap.get(tempNode.getId()))
				.forEach(node -> node.addChildren(parent2dataMap.get(node.getId())));
		root.addChildren(childNodes);
		e.setChildNodes(childNodes);
		e.setNodeId(root);
	}

	/**
	 * Returns null when there is no category, the category id is 0 or no use org is given; one use
	 * org uses the single-id overload, several use the list overload.
	 */
	private QFilter getUseRangeFilter(String groupId, List<Long> useOrgIds) {
		if (null == groupId || Long.valueOf(groupId).equals(0L) || CollectionUtils.isEmpty(useOrgIds)) {
			return null;
		}
		return useOrgIds.size() == 1
				? AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(groupId), useOrgIds.get(0))
				: AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(groupId), useOrgIds);
	}

	/**
	 * 树刷新节点
	 *
	 * @param root
	 * @param e
	 */
	private void afterFreshNode(TreeNode root, RefreshNodeEvent e) {
		// Restores focus after a rebuild: a focused node that is gone from the model is replaced
		// by its parent, and with no focus the root with the assistant data caption is used.
		TreeView tv = this.getView().getControl(TREEVIEW);
		Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
		String parentId = "";
		String id = "";
		String text = "";
		if (focusNode != null) {
			TreeNode node = this.getTreeModel().getRoot().getTreeNode((String) focusNode.get(ID), 10);
			if (node == null) {
				TreeNode parent = this.getTreeModel().getRoot().getTreeNode((String) focusNode.get(PARENTID), 10);
				focusNode.put(ID, parent.getId());
				focusNode.put(PARENTID, parent.getParentid());
				focusNode.put("text", parent.getText());
			}
		}
		if (focusNode != null) {
			parentId = parentId + focusNode.get(PARENTID);
			id = id + focusNode.get(ID);
			text = text + getTreeNodeName(root, id);
		} else {
			parentId = "";
			id = MYROOT;
			text = ResManager.loadKDString("辅助资料", ASSISTANTTREELISTEDIT_14, BOS_FORM_BUSINESS);
		}
		TreeNode treeNode = new TreeNode(parentId, id, text);
		// Refreshing the root: if the focus is also the root, the view is cleared and the new root
		// added, clicked and focused; otherwise the focused node is updated, focused and expanded.
		if (MYROOT.equals(e.getNodeId().toString())) {
			List<TreeNode> childNodes = this.getChildren(root, e.getNodeId());
			e.setChildNodes(childNodes);
			if (id.equals(e.getNodeId().toString())) {
				tv.deleteAllNodes();
				tv.addNode(root);
				tv.treeNodeClick(parentId, root.getId());
				tv.focusNode(root);
				this.getTreeModel().setRoot(root);
			} else {
				tv.updateNode(treeNode);
				tv.focusNode(treeNode);
				tv.expand(id);
				this.getTreeModel().setCurrentNodeId(id);
			}
		} else {
			// Refreshing any other node adds the rebuilt children to that node in the model and
			// the view, then focuses and expands it; a null child list is sent to the event as an
			// empty one.
			List<TreeNode> childNodes = this.getChildren(root, e.getNodeId());
			String freshNodeId = e.getNodeId() == null ? MYROOT : (String) e.getNodeId();
			TreeNode freshNode = this.getTreeModel().getRoot().getTreeNode(freshNodeId, 10);
			if (childNodes != null && (!childNodes.isEmpty())) {
				freshNode.addChildren(childNodes);
			}
			if (childNodes == null) {
				childNodes = new ArrayList<>();
			}
			e.setChildNodes(childNodes);
			tv.updateNode(freshNode);
			tv.focusNode(treeNode);
			tv.expand(freshNodeId);
			this.getTreeModel().setCurrentNodeId(id);
		}
	}

	/**
	 * Depth-first search of the subtree for the node with the given id; returns its text, or null
	 * when no node matches.
	 */
	private String getTreeNodeName(TreeNode curNode, Object nodeId) {
		if (curNode == null) {
			return null;
		}
		if (Objects.equals(nodeId, curNode.getId())) {
			return curNode.getText();
		}
		if (curNode.getChildren() != null) {
			for (TreeNode node : curNode.getChildren()) {
				String name = this.getTreeNodeName(node, nodeId);
				if (name != null) {
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * 初始化树
	 *
	 * @param e
	 */
	@Override
	public void initializeTree(EventObject e) {
		// super runs first, then initTree replaces the root with this plugin's own root and
		// selects it.
		super.initializeTree(e);
		initTree();

		// A treeRootNodeId parameter narrows the tree to that subtree: the node loses its parent
		// id, is opened, and becomes both root and current node.
		String treeNodeId = (String) this.getView().getFormShowParameter().getCustomParam("treeRootNodeId");
		if (StringUtils.isNotBlank(treeNodeId)) {
			TreeNode node = this.getTreeModel().getRoot().getTreeNode(treeNodeId, 10);
			node.setParentid("");
			node.setIsOpened(true);
			this.getTreeListView().getTreeModel().setRoot(node);
			this.getTreeModel().setCurrentNodeId(node.getId());
		}
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		// In single-org mode the login org becomes the creating org in the page cache, because the
		// org filter fields are hidden in that mode.
		isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			Long orgId = RequestContext.get().getOrgId();
			this.getPageCache().put(CREATEORG, String.valueOf(orgId));
		}

	}

	/**
	 * 弹出新增表单的时候赋值树节点id
	 */
	public void beforeShowBill(BeforeShowBillFormEvent evt) {
		// For a new record the parent value is dropped when it is a cloud or app node id, so only
		// a real category id is passed on as parent.
		BillShowParameter billShowParameter = evt.getParameter();
		Map<String, Object> parentInfo = (Map<String, Object>) billShowParameter.getCustomParam(TREE_PARENT_ID);
		if (parentInfo != null && parentInfo.containsKey("key") && parentInfo.containsKey("value")) {
			String groupId = (String) parentInfo.get("value");
			if (StringUtils.isNotBlank(groupId)) {
				if (groupId.startsWith(PREFIX_CLOUD) || groupId.startsWith(PREFIX_APP)) {
					billShowParameter.setCustomParam(TREE_PARENT_ID, null);
				}
			}
		}
		// 将非创建组织的资料，置为查看状态。
		if (billShowParameter.getPkId() != null) {
			Long pkId = (Long) billShowParameter.getPkId();
			String createOrg = this.getPageCache().get(CREATEORG);
			long createOrgId = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId() : Long.parseLong(createOrg);

			List<Long> ids = new ArrayList<>();
			ids.add(pkId);
			if (!isAssistantDataCreatorOrg(ASSISTANT_DATA_ENTITYID, createOrgId, ids)) {
				billShowParameter.setStatus(OperationStatus.VIEW);
			}
		}
	}

	/**
	 * Numeric category nodes outside lookup mode keep the standard tree filter; all other cases
	 * are cancelled here and built in setFilter.
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
		String nodeId = String.valueOf(evt.getNodeId());
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (nodeId.startsWith(PREFIX_CLOUD) || nodeId.startsWith(PREFIX_APP) || MYROOT.equals(nodeId)
				|| listShowParameter.isLookUp()) {
			evt.setCancel(true);// 过滤条件不走标准流程，由setFilter方法设置。
		}
	}

	/**
	 * Single-org mode hides the management-transfer and control-strategy items after data binding.
	 */
	@Override
	public void afterBindData(EventObject e) {
		if (isSingleOrgManageMode) {
			this.getView().setVisible(false, ORG_CHANGE);
			this.getView().setVisible(false, CTRLSTRATEGY);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Every action id, ORG_CHANGE and EDIT_GROUP alike, runs the same default branch.
		String key = e.getActionId();
		switch (key) {
		case ORG_CHANGE:
		default:
			String dataChanged = this.getPageCache().get("listdatachanged");
			// The tree is refreshed only when listdatachanged is "1"; the flag is removed so the
			// next close does not refresh again.
			if ("1".equals(dataChanged)) {
				BillList billList = this.getView().getControl("billlistap");
				if (billList != null) {
					billList.getEntryState().setKeepPageData(false);
				}
				this.getPageCache().remove("listdatachanged");
				// 单据列表：节点刷新
				String refreshNodeId = this.getTreeModel().getRoot().getId();
				// A non-blank string returned by the closed form names the node to refresh;
				// otherwise the root is refreshed.
				if (e.getReturnData() instanceof String && StringUtils.isNotBlank((String) e.getReturnData())) {
					refreshNodeId = (String) e.getReturnData();
				}
				treeListView.getTreeModel().refreshNode(refreshNodeId);
				TreeNodeEvent event = new TreeNodeEvent(this);
				event.setNodeId(this.getTreeModel().getRoot().getId());
				treeListView.focusRootNode();
			}
			// After a management transfer with rows still selected the list is refreshed once here
			// and again below.
			if (ORG_CHANGE.equals(key) && this.getView() instanceof ListView) {
				ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
				if (rows != null && !rows.isEmpty()) {
					((ListView) this.getView()).refresh();
				}
			}
			// 刷新列表并展开当前节点
			((ListView) this.getView()).refresh();
			Object currentNode = getTreeListView().getTreeModel().getCurrentNodeId();
			if (currentNode != null) {
				getTreeListView().getTreeView().expand(currentNode.toString());
			}
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Runs before itemClick and cancels the click when a check fails, so itemClick only sees
		// clicks that passed these checks.
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
		String createOrg = this.getPageCache().get(CREATEORG);
		switch (key) {
		case DISABLE:
		case DELETE:
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Disable and delete need at least one selected row; then checkData must confirm the
			// org created all of them.
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "AssistantTreeListEdit_23", BOS_FORM_BUSINESS));
				evt.setCancel(true);
				return;
			}
			evt.setCancel(!this.checkData(key));
			break;
		// Management transfer also needs every selected record to have a non-zero level and a long
		// number.
		case ORG_CHANGE:
			if (!this.checkData(key)) {
				evt.setCancel(true);
				break;
			}
			if (this.longNumberLevelIsNull()) {
				evt.setCancel(true);
			}
			break;
		// Adding data needs a category node, a chosen org, add permission on the data entity and a
		// category that is not group-controlled for this org; the first failing check cancels with
		// its message.
		case NEW:
			if (StringUtils.isBlank(currentNodeId) || isTopNodeId(currentNodeId)
					|| currentNodeId.contains(PREFIX_CLOUD)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("新增辅助资料需选中云节点下的具体类别。如需增加类别，请选择左树的“+”新增。",
								"AssistantTreeListEdit_15", BOS_FORM_BUSINESS));
				evt.setCancel(true);
				break;
			}
			if (StringUtils.isBlank(createOrg)) {
				this.getView().showTipNotification(getChoseValidBusinessOrg());
				evt.setCancel(true);
				break;
			}
			if (!AssistantLisUtil.validateUserPerm(this, "47156aff000000ac", Long.parseLong(createOrg),
					ASSISTANT_DATA_ENTITYID)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("您没有“辅助资料”的“新增”操作的功能权限。", "AssistantTreeListEdit_20", BOS_FORM_BUSINESS));
				evt.setCancel(true);
				break;
			}
			boolean isGroupControl = isGroupControlAndIsNotRoot(Long.parseLong(createOrg),
					Long.parseLong(currentNodeId));
			if (isGroupControl) {
				this.getView().showTipNotification(
						ResManager.loadKDString("新增失败。该类别属于集团管控的资料，辅助资料只能由集团创建。", "AssistantTreeListEdit_22", BOS_FORM_BUSINESS));
				evt.setCancel(true);
				break;
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Returns true at the first selected record whose level is 0 or whose long number is empty,
	 * naming its number in the tip; outside a ListView it returns false.
	 */
	private boolean longNumberLevelIsNull() {
		if (!(this.getView() instanceof ListView)) {
			return false;
		}
		List<Long> ids = getListSelectedRows();
		String selectProperties = "id,number,level,longNumber";
		QFilter[] filters = new QFilter[] { new QFilter(ID, "in", ids) };
		DynamicObject[] nodes = BusinessDataServiceHelper.load(ASSISTANT_DATA_ENTITYID, selectProperties, filters);
		for (DynamicObject node : nodes) {
			int level = node.getInt(LEVEL);
			String longNumber = node.getString(LONGNUMBER);
			String number = node.getString(NUMBER);
			if (level == 0) {
				this.getView()
						.showTipNotification(String.format(
								ResManager.loadKDString("%s：级次不能为0。", "AssistantTreeListEdit_28", BOS_FORM_BUSINESS), number));
				return true;
			}
			if (kd.bos.util.StringUtils.isEmpty(longNumber)) {
				this.getView()
						.showTipNotification(String.format(
								ResManager.loadKDString("%s：长编码不能为空。", "AssistantTreeListEdit_29", BOS_FORM_BUSINESS), number));
				return true;
			}
		}
		return false;
	}

	/**
	 * 单据列表点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// ids comes from getListSelectedRows, which also stores the selected numbers under
		// logNumbers; sourceOrg falls back to the root org when no org is cached.
		super.itemClick(evt);
		String key = evt.getItemKey();
		String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
		String createOrg = this.getPageCache().get(CREATEORG);
		Long sourceOrg = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId() : Long.parseLong(createOrg);
		List<Long> ids = getListSelectedRows();
		switch (key) {
		case DISABLE:
			// If any selected record has children the user is asked first and the cascade runs in
			// confirmCallBack; with only leaves the selection is disabled at once.
			if (!isAssistantDataLeaf(ids)) {
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CONFIRM_DISABLE, this);
				this.getView().showConfirm(
						ResManager.loadKDString("存在下级资料，禁用时会将所有下级资料一起禁用，是否继续？", "AssistantTreeListEdit_32", BOS_FORM_BUSINESS),
						MessageBoxOptions.YesNo, confirmCallBackListener);
			} else {
				executeOperation(OPERATION_DISABLE, ids);
			}
			break;
		case ORG_CHANGE:
			transferOfManagement(sourceOrg, currentNodeId, ids);
			break;
		// Delete always asks; the callback id chosen here decides whether Yes deletes the whole
		// subtree or just the selection.
		case DELETE:
			String msg = ResManager.loadKDString("选中的数据及其所有下级资料将被删除，删除后无法恢复，确认吗？", "AssistantTreeListEdit_41",
					BOS_FORM_BUSINESS);
			ConfirmCallBackListener confirmCallBackListener;
			if (!isAssistantDataLeaf(ids)) {
				confirmCallBackListener = new ConfirmCallBackListener(CONFIRM_DELETE, this);
			} else {
				confirmCallBackListener = new ConfirmCallBackListener(CONFIRM_DELETE_LEAF, this);
			}
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBackListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns an empty list when the view is not a ListView or nothing is selected; the logNumbers
	 * cache entry is only rewritten when rows exist.
	 */
	private List<Long> getListSelectedRows() {
		ArrayList<Long> rowsList = new ArrayList<Long>();
		if (this.getView() instanceof ListView) {
			ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
			if (rows != null && !rows.isEmpty()) {
				List<String> numbers = new ArrayList<>(rows.size());
				for (ListSelectedRow row : rows) {
					rowsList.add((Long) row.getPrimaryKeyValue());
					numbers.add(row.getNumber());
				}
				this.getPageCache().put(LOG_NUMBERS, SerializationUtils.toJsonString(numbers));
			}
		}
		return rowsList;
	}

	/**
	 * Opens the lower-data query list in a new main tab with the category and org as custom
	 * parameters.
	 */
	private void lowerDataQuery(Long sourceOrg, String currentNodeId) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("bos_assistantdata_query");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("groupId", currentNodeId);
		showParameter.setCustomParam(CREATEORG, sourceOrg);
		this.getView().showForm(showParameter);
	}

	/**
	 * Checks run in order permission, selection, category node, group control, private strategy
	 * and control strategy; a missing permission or an empty selection ends the transfer without
	 * any message.
	 */
	private void transferOfManagement(Long sourceOrg, String currentNodeId, List<Long> ids) {
		// 校验管理权转让权限
		boolean hasPower = AssistantLisUtil.validateUserPerm(this, "4730fc9f000000ac", sourceOrg,
				ASSISTANT_DATA_ENTITYID);
		if (!hasPower) {
			return;
		}
		if (ids.isEmpty()) {
			return;
		}
		if (StringUtils.isBlank(currentNodeId) || isTopNodeId(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择云节点下的具体类别。", "AssistantTreeListEdit_27", BOS_FORM_BUSINESS));
			return;
		}
		if (AssistantLisUtil.isGroupControl(Long.parseLong(currentNodeId))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“集团管控”的数据需要去除集团管控的勾选，才支持管理权转让。", "AssistantTreeListEdit_24", BOS_FORM_BUSINESS));
			return;
		}
		if (havePrivateCtrl(currentNodeId, ids)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“私有”型数据不支持管理权转让。", "AssistantTreeListEdit_25", BOS_FORM_BUSINESS));
			return;
		}
		// For this control strategy the user must confirm, and confirmCallBack then computes all
		// levels to transfer.
		if (groupIsCtrlStrategyCuShare(Long.parseLong(currentNodeId))) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ORGCHANGE, this);
			this.getView().showConfirm(
					ResManager.loadKDString("管理权转让将转让选中资料的所有层级。确定执行？", "AssistantTreeListEdit_26", BOS_FORM_BUSINESS),
					MessageBoxOptions.YesNo, confirmCallBacks);
			return;
		}
		// Other strategies open the transfer form with only the selected ids and an empty list of
		// all ids.
		showOrgPermChangeForm(currentNodeId, sourceOrg, ids, new ArrayList<>(1));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String key = event.getCallBackId();
		if (CONFIRM_ORGCHANGE.equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
				String createOrg = this.getPageCache().get(CREATEORG);
				Long sourceOrg = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId() : Long.parseLong(createOrg);
				List<Long> ids = getListSelectedRows();
				// allIds widens the selection to the full top-level branches of the selected
				// records inside this category and org.
				List<Long> allIds = getAllNode(currentNodeId, ids, sourceOrg);
				showOrgPermChangeForm(currentNodeId, sourceOrg, ids, allIds);
			}
		} else if (CONFIRM_DISABLE.equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				String currentNodeId = (String) getTreeListView().getTreeModel().getCurrentNodeId();
				List<Long> ids = getListSelectedRows();
				// The disable cascade covers only enabled records among the selection and its
				// descendants.
				List<Long> disableIds = getAllChildIds(ids, currentNodeId, new QFilter(PARAM_ENABLE, "=", Boolean.TRUE));
				executeOperation(OPERATION_DISABLE, disableIds);
			}
		} else if (CONFIRM_DELETE.equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				String currentNodeId = (String) getTreeListView().getTreeModel().getCurrentNodeId();
				List<Long> ids = getListSelectedRows();
				// The delete cascade takes every descendant with no extra filter.
				List<Long> allNodeIds = getAllChildIds(ids, currentNodeId, null);
				executeOperation(OPERATION_DELETE, allNodeIds);
			}
		} else if (CONFIRM_DELETE_LEAF.equals(key)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				List<Long> ids = getListSelectedRows();
				executeOperation(OPERATION_DELETE, ids);
			}
		}
	}

	/**
	 * Opens the transfer page modally; allIds is set only when non-empty, and closing calls
	 * closedCallBack with action ORG_CHANGE.
	 */
	private void showOrgPermChangeForm(String currentNodeId, Long sourceOrg, List<Long> ids, List<Long> allIds) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(ORG_PERM_CHANGE_ENTITYID);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("groupId", currentNodeId);
		showParameter.setCustomParam(CREATEORG, sourceOrg);
		showParameter.setCustomParam("ids", ids);
		if (!CollectionUtils.isEmpty(allIds)) {
			showParameter.setCustomParam("allIds", allIds);
		}
		showParameter.setCustomParam("entityId", ASSISTANT_DATA_ENTITYID);
		CloseCallBack closeCallBack = new CloseCallBack(this, ORG_CHANGE);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * True when any selected record in this category has the private control strategy.
	 */
	private boolean havePrivateCtrl(String currentNodeId, List<Long> ids) {
		QFilter groupFilter = new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(currentNodeId));
		QFilter idFilter = new QFilter(ID, "in", ids);
		QFilter ctrlFilter = new QFilter(CTRLSTRATEGY, "=", CTRLSTRATEGY_PRIVATE);
		String selectProperties = "id,ctrlstrategy";
		Map<Object, DynamicObject> privateCtrlObjs = BusinessDataServiceHelper.loadFromCache(ASSISTANT_DATA_ENTITYID, selectProperties,
				new QFilter[] { groupFilter, idFilter, ctrlFilter });
		return privateCtrlObjs.size() > 0;
	}

	/**
	 * 单据列表数据校验
	 */
	private boolean checkData(String operate) {
		// Outside a ListView no check is made; otherwise a blank org or any record not created by
		// the org fails, and transfer also needs all records in one category.
		if (!(this.getView() instanceof ListView)) {
			return true;
		}
		List<Long> ids = getListSelectedRows();
		String createOrg = this.getPageCache().get(CREATEORG);
		if (StringUtils.isBlank(createOrg)) {
			this.getView().showTipNotification(getChoseValidBusinessOrg());
			return false;
		}
		long createOrgId = Long.parseLong(createOrg);
		if (!isAssistantDataCreatorOrg(ASSISTANT_DATA_ENTITYID, createOrgId, ids)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前组织不是辅助资料的创建组织，禁止操作。", "AssistantTreeListEdit_12", BOS_FORM_BUSINESS));
			return false;
		}
		if (ORG_CHANGE.equals(operate) && !isAssistantDataSameGroup(ids)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("同一个类别下的辅助资料才能管理权转让。", "AssistantTreeListEdit_31", BOS_FORM_BUSINESS));
			return false;
		}
		return true;
	}

	/**
	 * 初始化树
	 */
	private void initTree() {
		// The lookup root is the id "0" node captioned as all; the normal root comes from
		// AssistantTreeUtils. Either becomes the current node.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		TreeNode root;
		if (listShowParameter.isLookUp()) {
			root = new TreeNode("", F7_ROOT_NODE, ResManager.loadKDString("全部", "AssistantTreeListEdit_42", BOS_FORM_BUSINESS));
		} else {
			root = AssistantTreeUtils.getAssistantRootNode();
		}
		root.setIsOpened(true);
		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(root.getId());

		// All tree buttons start disabled; treeNodeClick turns them on after the first node click.
		this.setBarItemEnable(false, true);
	}

	/**
	 * 获取子节点
	 *
	 * @param curNode
	 *            当前节点
	 * @param nodeId
	 * @return 子节点
	 */
	private List<TreeNode> getChildren(TreeNode curNode, Object nodeId) {
		// Depth-first search returning the child list of the first node with the given id; an
		// empty result from one branch lets the search go on to the next sibling.
		if (curNode == null) {
			return Collections.emptyList();
		}
		if (Objects.equals(nodeId, curNode.getId())) {
			return curNode.getChildren();
		}
		List<TreeNode> children = curNode.getChildren();
		if (children != null && (!children.isEmpty())) {
			List<TreeNode> result = Collections.emptyList();
			for (TreeNode node : curNode.getChildren()) {
				if (Objects.equals(nodeId, node.getId())) {
					result = node.getChildren();
					break;
				} else {
					result = getChildren(node, nodeId);
					if (result != null && !result.isEmpty()) {
						break;
					}
				}
			}
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * 工具条可用性
	 *
	 * @param enable
	 * @param isSetAll
	 */
	private void setBarItemEnable(boolean enable, boolean isSetAll) {
		// With isSetAll the three buttons share one state; otherwise new gets enable and edit and
		// delete get the opposite, e.g. enable true leaves new on and edit and delete off.
		if (isSetAll) {
			this.getView().setEnable(enable, new String[] { BTN_NEW, BTN_EDI, BTN_DEL });
		} else {
			this.getView().setEnable(enable, new String[] { BTN_NEW });
			this.getView().setEnable(!enable, new String[] { BTN_EDI, BTN_DEL });
		}
	}

	/**
	 * 判断是否为根节点标识
	 *
	 * @param currNodeId
	 * @return
	 */
	private boolean isTopNodeId(String currNodeId) {
		// Compares with the current model root, which initializeTree may have replaced with a
		// subtree node.
		return currNodeId.equals(this.getTreeModel().getRoot().getId());
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
		List<Long> orgIdList = args.getSelectMainOrgIds();
		if (!orgIdList.isEmpty()) {
			Long mainOrgId = orgIdList.get(0);
			IOrgService orgService = ServiceFactory.getService(IOrgService.class);
			List<Long> orgIds = orgService.getAllSuperiorOrgs("16", mainOrgId);
			orgIdList.addAll(orgIds);
			FilterContainer filtercontainer = this.getControl("filtercontainerap");
			filtercontainer.setSelectedMainOrgIds(orgIdList);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		isSingleOrgManageMode = licenseService.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			Iterator<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns()
					.iterator();
			hideFields(commonFilterColumns);
			Iterator<FilterColumn> schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns()
					.iterator();
			hideFields(schemeFilterColumns);
			Iterator<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns()
					.iterator();
			hideFields(fastFilterColumns);
			return;
		}
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			// For the createorg.name column, an empty default list returns without super;
			// otherwise the default becomes the current org when one is known.
			if (CREATEORG_NAME_FILEDNAME.equals(filterColumn.getFieldName())) {
				if (filterColumn.getDefaultValues().isEmpty()) {
					return;
				}
				String createOrg = AssistantLisUtil.getCreateOrg(this);
				String defaultOrg = filterColumn.getDefaultValues().get(0).toString();
				if (createOrg != null) {
					defaultOrg = createOrg;
				}
				// With permitted orgs the column gets one combo item per org, ordered by id;
				// without them the default is the current org.
				List<Long> hasPermOrgs = AssistantLisUtil.getAssistantQueryPermissionOrgId(this);
				if (!CollectionUtils.isEmpty(hasPermOrgs)) {
					List<ComboItem> combos = new ArrayList<>();
					DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "id,name",
							new QFilter[] { new QFilter(ID, "in", hasPermOrgs) }, ID);
					for (DynamicObject org : col) {
						if (org == null) {
							continue;
						}
						ComboItem item = new ComboItem();
						item.setCaption(new LocaleString(org.getString("name")));
						item.setValue(String.valueOf(org.get(ID)));
						combos.add(item);
					}
					((CommonFilterColumn) filterColumn).setComboItems(combos);
					filterColumn.setDefaultValue(defaultOrg);
				} else {
					filterColumn.setDefaultValue(createOrg);
				}
				return;
			}
		}
		// super runs only when no createorg.name column was found.
		super.filterContainerInit(args);
	}

	/**
	 * Removal goes through the iterator, so columns are dropped from the backing list during the
	 * walk.
	 */
	private void hideFields(Iterator<FilterColumn> filterColumns) {
		while (filterColumns.hasNext()) {
			FilterColumn filterColumn = filterColumns.next();
			if (hideFieldsList.contains(filterColumn.getFieldName())) {
				filterColumns.remove();
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
		List<Map<String, List<Object>>> fastFilter = filterValues.get("fastfilter");
		if (customFilterList == null) {
			return;
		}
		for (Map<String, List<Object>> customFilter : customFilterList) {
			List<Object> fieldNames = customFilter.get("FieldName");
			if (fieldNames == null || fieldNames.isEmpty()) {
				continue;
			}
			// Only the first custom filter on createorg.id with a value is used; its org replaces
			// the cached createOrg.
			if (!CREATEORG_FILEDNAME.equals(fieldNames.get(0))) {
				continue;
			}
			List<Object> orgIds = customFilter.get("Value");
			if (orgIds == null || orgIds.isEmpty()) {
				continue;
			}
			String orgId = String.valueOf(orgIds.get(0));
			String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
			String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
			String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
			// The cached tree-search state of this page is cleared, since matches found for the
			// previous org no longer apply.
			String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
			this.getPageCache().remove(searchNodesCacheKey);
			this.getPageCache().remove(matchNodesCacheKey);
			this.getPageCache().remove(oldSearchTextCacheKey);
			this.getPageCache().remove(searchIndexCacheKey);

			this.getPageCache().remove(CREATEORG);
			this.getPageCache().put(CREATEORG, String.valueOf(orgId));
			// With no fast filter the tree is rebuilt from a new root for the new org and the root
			// refreshed.
			if (fastFilter.isEmpty()) {
				TreeView tv = this.getView().getControl(TREEVIEW);
				TreeNode root = AssistantTreeUtils.getAssistantRootNode();
				tv.focusNode(root);
				treeListView.getTreeModel().setRoot(root);
				treeListView.getTreeModel().refreshNode(this.getTreeModel().getRoot().getId());
			}
			break;
		}
		super.filterContainerSearchClick(args);
	}

	/**
	 * Outside lookup mode, clicking a row finds that record's category node and expands, focuses
	 * and selects it in the tree.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		if (row == null) {
			return;
		}
		Object assistantDataId = row.getPrimaryKeyValue();
		assistantDataId = Long.parseLong(assistantDataId.toString());
		DynamicObject assistantData = BusinessDataServiceHelper.loadSingleFromCache(assistantDataId,
				ASSISTANT_DATA_ENTITYID);
		Long assistantTypeId = 0L;
		if (assistantData == null) {
			return;
		}
		// The group value may be a plain id or a loaded object, so both forms are read; other
		// forms leave the id at 0.
		if (assistantData.get(GROUP_FIELD_FID) instanceof Long) {
			assistantTypeId = (Long) assistantData.get(GROUP_FIELD_FID);
		} else if (assistantData.get(GROUP_FIELD_FID) instanceof DynamicObject) {
			assistantTypeId = (Long) ((DynamicObject) assistantData.get(GROUP_FIELD_FID)).getPkValue();
		}
		TreeNode node = this.getTreeModel().getRoot().getTreeNode(assistantTypeId.toString(), 10);
		// A category not in the loaded tree leaves the tree as it is.
		if (node == null) {
			return;
		}
		this.getTreeListView().getTreeView().expand(node.getParentid());
		this.getTreeListView().getTreeView().expand(node.getId());
		this.getTreeListView().getTreeView().focusNode(node);
		this.getTreeListView().getTreeModel().setCurrentNodeId(node.getId());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof AbstractOperate) {
			String useOrg = this.getPageCache().get(CREATEORG);
			if (StringUtils.isEmpty(useOrg)) {
				this.getView().showTipNotification(getChoseValidBusinessOrg());
				args.setCancel(true);
				return;
			}
			OperateOption option = ((AbstractOperate) source).getOption();
			option.setVariableValue(OPTION_USEORG, useOrg);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();

		OperationResult operationResult = args.getOperationResult();
		if (LOWERDATAQUERY_OPKEY.equals(opKey) && operationResult.isSuccess()) {
			String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
			String createOrg = this.getPageCache().get(CREATEORG);
			Long sourceOrg = StringUtils.isBlank(createOrg) ? OrgUnitServiceHelper.getRootOrgId() : Long.parseLong(createOrg);
			lowerDataQuery(sourceOrg, currentNodeId);
		}
	}

	/**
	 * 判断分类的控制策略是否为CTRLSTRATEGY_CU_SHARE
	 *
	 * @param groupId
	 *            分类id
	 * @return
	 */
	private boolean groupIsCtrlStrategyCuShare(long groupId) {
		DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, ASSISTANT_GROUP_ENTITYID,
				"id,ctrlstrategy");
		return CTRLSTRATEGY_CU_SHARE.equals(group.getString(CTRLSTRATEGY));
	}

	/**
	 *
	 * 集团管控的分类，不是创建组织的当前登录组织查看资料控制
	 *
	 * @param orgId
	 * @param assistantGroupId
	 * @return
	 */
	private boolean isGroupControlAndIsNotRoot(long orgId, long assistantGroupId) {
		long viewId = 0L;
		DynamicObject group = BusinessDataServiceHelper.loadSingle(assistantGroupId, ASSISTANT_GROUP_ENTITYID);
		if (Objects.nonNull(group)) {
			DynamicObject ctrlView = group.getDynamicObject(CTRLVIEW);
			if (Objects.nonNull(ctrlView)) {
				viewId = ctrlView.getLong(ID);
			}
		}
		Long rootOrgId = AssistantLisUtil.getRootOrgIdByView(viewId);
		// 当前组织为管控视图的根组织时不受集团管控限制
		if (rootOrgId == orgId) {
			return false;
		}
		return AssistantLisUtil.isGroupControl(assistantGroupId);
	}

	/**
	 * 判断单据是否为创建组织
	 *
	 * @param entity
	 *            实体id
	 * @param createOrg
	 *            创建组织id
	 * @param ids
	 *            数据id
	 * @return
	 */
	private boolean isAssistantDataCreatorOrg(String entity, Long createOrg, List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return true;
		}
		Map<Object, DynamicObject> assistantDataMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entity);
		for (Map.Entry<Object, DynamicObject> entry : assistantDataMap.entrySet()) {
			DynamicObject data = entry.getValue();
			Long createOrgId = (data != null && data.get(CREATEORG_FILEDNAME) != null) ? data.getLong(CREATEORG_FILEDNAME) : 0L;
			if (!createOrg.equals(createOrgId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验列表选中数据是否为同一分类
	 *
	 * @param ids
	 * @return
	 */
	private boolean isAssistantDataSameGroup(List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return true;
		}
		Map<Object, DynamicObject> assistantDataMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
				ASSISTANT_DATA_ENTITYID);
		Long firstGroupId = assistantDataMap.values().iterator().next().getLong(GROUP_ID);
		for (Map.Entry<Object, DynamicObject> entry : assistantDataMap.entrySet()) {
			DynamicObject data = entry.getValue();
			if (!firstGroupId.equals(data.getLong(GROUP_ID))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断单据是否为叶子节点
	 *
	 * @param ids
	 * @return
	 */
	private boolean isAssistantDataLeaf(List<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return true;
		}
		Map<Object, DynamicObject> assistantDetailMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
				ASSISTANT_DATA_ENTITYID);
		for (Map.Entry<Object, DynamicObject> entry : assistantDetailMap.entrySet()) {
			DynamicObject data = entry.getValue();
			// Any loaded record with children makes the selection non-leaf. A null record or a
			// missing isleaf value counts as a leaf.
			if (!(data == null || data.get(IS_LEAF) == null || data.getBoolean(IS_LEAF))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获得选中数据及其下级id
	 *
	 * @param currentNodeId
	 * @param ids
	 * @param sourceOrg
	 * @return
	 */
	private List<Long> getAllNode(String currentNodeId, List<Long> ids, Long sourceOrg) {
		Set<String> rootLongNumbers = new HashSet<>(ids.size());
		String selectProperties = "id,number,ctrlstrategy,longnumber";
		QFilter idFilter = new QFilter(ID, "in", ids);
		DynamicObjectCollection assistantDataCol = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, selectProperties,
				new QFilter[] { idFilter });
		String longNumberDLM = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
		for (DynamicObject data : assistantDataCol) {
			String longNumber = data.getString(LONGNUMBER);
			String[] longNumberArr = longNumber.split(Pattern.quote(longNumberDLM));
			if (longNumberArr.length > 1) {
				rootLongNumbers.add(longNumberArr[0]);
			} else if (longNumberArr.length == 1) {
				rootLongNumbers.add(longNumber);
			} else {
				// A long number that splits into no segment stops collecting roots.
				break;
			}
		}
		QFilter groupFilter = new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(currentNodeId));
		QFilter orgFilter = new QFilter(CREATEORG_FILEDNAME, "=", sourceOrg);
		QFilter longNumberFilter = new QFilter(LONGNUMBER, "in", rootLongNumbers);
		for (String rootLongNumber : rootLongNumbers) {
			longNumberFilter.or(LONGNUMBER, "like", rootLongNumber + longNumberDLM + "%");
		}

		QFilter[] filters = new QFilter[] { groupFilter, orgFilter, longNumberFilter };
		DynamicObjectCollection allAssistantData = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, selectProperties,
				filters);
		// The set removes duplicates when branches overlap.
		Set<Long> allIds = new HashSet<>(allAssistantData.size());
		for (DynamicObject assistantData : allAssistantData) {
			allIds.add(assistantData.getLong(ID));
		}
		return new ArrayList<Long>(allIds);
	}

	/**
	 * 获得选中数据及其下级id
	 * 
	 * @param dataIds
	 *            选择数据id
	 * @param currentNodeId
	 *            分类id
	 * @param filter
	 *            过滤条件
	 * @return 选中数据及其子节点id
	 */
	private List<Long> getAllChildIds(List<Long> dataIds, String currentNodeId, QFilter filter) {
		// The root and cloud nodes are no category: the selection is taken category by category.
		if (isTopNodeId(currentNodeId) || currentNodeId.contains(PREFIX_CLOUD)) {
			// Groups the selected ids by category and recurses once per category; each call gets
			// its own filter copy, so conditions added for one category are not carried into the
			// next.
			Map<String, List<Long>> groupDataIds = new HashMap<>();
			for (DynamicObject data : QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, "id," + GROUP_ID,
					new QFilter[] { new QFilter(ID, "in", dataIds) })) {
				groupDataIds.computeIfAbsent(data.getString(GROUP_ID), k -> new ArrayList<>()).add(data.getLong(ID));
			}
			List<Long> allIds = new ArrayList<>();
			List<String> logNumbers = new ArrayList<>();
			for (Map.Entry<String, List<Long>> entry : groupDataIds.entrySet()) {
				allIds.addAll(getAllChildIds(entry.getValue(), entry.getKey(), filter == null ? null : filter.copy()));
				// Each recursive call overwrites logNumbers, so its list is read back right after
				// the call and all lists are written together at the end.
				logNumbers.addAll(SerializationUtils.fromJsonString(this.getPageCache().get(LOG_NUMBERS), List.class));
			}
			this.getPageCache().put(LOG_NUMBERS, SerializationUtils.toJsonString(logNumbers));
			return allIds;
		}
		// Long numbers of the selected records are the branch roots; the category and, for private
		// control, the current org narrow the search.
		DynamicObject group = QueryServiceHelper.queryOne(ASSISTANT_GROUP_ENTITYID, CTRLSTRATEGY,
				new QFilter[] { new QFilter(ID, "=", Long.valueOf(currentNodeId)) });
		DynamicObjectCollection selectDatas = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID, LONGNUMBER,
				new QFilter[] { new QFilter(ID, "in", dataIds) });
		List<String> rootLongNumbers = new ArrayList<>(dataIds.size());
		for (DynamicObject selectData : selectDatas) {
			String longNumber = selectData.getString(LONGNUMBER);
			rootLongNumbers.add(longNumber);
		}
		if (Objects.isNull(filter)) {
			filter = new QFilter(GROUP_FIELD_FID, "=", Long.valueOf(currentNodeId));
		} else {
			filter.and(GROUP_FIELD_FID, "=", Long.valueOf(currentNodeId));
		}
		// 私有控制
		String ctrlStrtgy = group.getString(CTRLSTRATEGY);
		if (CTRLSTRATEGY_PRIVATE.equals(ctrlStrtgy)) {
			String createOrg = AssistantLisUtil.getCreateOrg(this);
			filter.and(new QFilter("createOrg", "=", Long.valueOf(createOrg)));
		}
		// A record matches when its long number equals a selected one or starts with it plus the
		// delimiter, so the selection and all its descendants are returned.
		QFilter rootLongNumberFilter = new QFilter(LONGNUMBER, "in", rootLongNumbers);
		String longNumberDLM = BaseDataCommonService.getLongNumberDLM(ASSISTANT_DATA_ENTITYID);
		for (String rootLongNumber : rootLongNumbers) {
			rootLongNumberFilter.or(LONGNUMBER, "like", rootLongNumber + longNumberDLM + "%");
		}
		filter.and(rootLongNumberFilter);
		DynamicObjectCollection affectedObjs = QueryServiceHelper.query(ASSISTANT_DATA_ENTITYID,
				"id,number", new QFilter[] { filter });
		List<Long> affectedIds = new ArrayList<>(affectedObjs.size());
		List<String> logNumbers = new ArrayList<>(affectedObjs.size());
		for (DynamicObject affectedObj : affectedObjs) {
			affectedIds.add(affectedObj.getLong(ID));
			logNumbers.add(affectedObj.getString(NUMBER));
		}
		// The numbers of all affected records replace the selected numbers under logNumbers.
		this.getPageCache().put(LOG_NUMBERS, SerializationUtils.toJsonString(logNumbers));
		return affectedIds;
	}

	/**
	 * Runs the operation on the data entity with the app id as currbizappid; success refreshes the
	 * list and clears the selection.
	 */
	private void executeOperation(String key, List<Long> dataIds) {
		String operationName = "";
		if (OPERATION_DISABLE.equals(key)) {
			operationName = ResManager.loadKDString("禁用", "AssistantTreeListEdit_36", BOS_FORM_BUSINESS);
		} else if (OPERATION_DELETE.equals(key)) {
			operationName = ResManager.loadKDString("删除", "AssistantTreeListEdit_37", BOS_FORM_BUSINESS);
		}
		OperateOption operateOption = OperateOption.create();
		String appId = this.getView().getFormShowParameter().getAppId();
		operateOption.setVariableValue("currbizappid", appId);
		OperationResult operationResult = OperationServiceHelper.executeOperate(key, ASSISTANT_DATA_ENTITYID,
				dataIds.toArray(new Long[0]), operateOption);
		if (operationResult.isSuccess()) {
			String successMsg = String.format(
					ResManager.loadKDString("%s成功。", "AssistantTreeListEdit_38", BOS_FORM_BUSINESS), operationName);
			this.getView().showSuccessNotification(successMsg);
			((ListView) this.getView()).refresh();
			((ListView) this.getView()).clearSelection();
		} else {
			// On failure the first error or validation message is shown, or the overall message
			// when there is none.
			List<IOperateInfo> errInfoList = operationResult.getAllErrorOrValidateInfo();
			String errMsg;
			if (CollectionUtils.isEmpty(errInfoList)) {
				errMsg = operationResult.getMessage();
			} else {
				errMsg = errInfoList.get(0).getMessage();
			}
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%1$s失败：%2$s", "AssistantTreeListEdit_39", BOS_FORM_BUSINESS), operationName, errMsg));
		}
	}

	/**
	 * Returns an empty string when the form has no app number; if the app lookup throws, the data
	 * entity's own app id is used and the error logged.
	 */
	private String getAppId() {
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appId = "";
		if (!StringUtils.isBlank(appNumber)) {
			MainEntityType met = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITYID);
			try {
				appId = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception e) {
				appId = met.getAppId();
				LOGGER.error("AssistantTreeListEdit getAppId error:", e);
			}
		}
		return appId;
	}

	/**
	 * Joins the property names with commas, e.g. ("id", "name") gives "id,name".
	 */
	private static String getSelectField(String... props) {
		StringJoiner stringJoiner = new StringJoiner(",");
		Stream.of(props).forEach(stringJoiner::add);
		return stringJoiner.toString();
	}
}
