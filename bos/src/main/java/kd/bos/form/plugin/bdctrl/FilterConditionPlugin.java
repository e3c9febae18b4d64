/*
 * Manages the saved filter schemes of one entity, whose number arrives as the custom parameter
 * entityNumber. A tree lists that entity's stored schemes. Clicking a node, or finding it by
 * search, loads its JSON-serialized FilterCondition into the filter grid and its name into the
 * model field "name". Toolbar clicks are first checked in beforeItemClick, then dispatched by
 * itemClick to new, save, delete (after a confirm box) or return-to-parent. Save and delete run as
 * platform operations, and each rebuilds the tree afterwards. The selected tree node id is the
 * shared state: "-1" is the root, "0" is the unsaved new scheme, and any other value is a stored
 * scheme id.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 过滤方案管理界面插件.
 */
public class FilterConditionPlugin extends AbstractFormPlugin
		implements RowClickEventListener, TreeNodeClickListener, IConfirmCallBack, SearchEnterListener {

	/** 过滤方案标识 */
	private static final String ENTITY_FILTER_CONDITION = "bd_filtercondition";

	private static final String TREE_VIEW = "treeView";// 方案树
	/**
	 * Id of the "all" root node; it is never a stored scheme, so beforeItemClick treats selecting
	 * it the same as selecting nothing.
	 */
	private static final String ROOT_ID = "-1";
	/**
	 * Id given to the unsaved node added by newFilterCondition; saveFilterCondition creates a new
	 * record for it, and getFilterCondition never queries it.
	 */
	private static final String NEW_TEMP_ID = "0";
	private static final String FILTER_CONDITION = "filterCondition";
	private static final String ENTITY_NUMBER = "entityNumber";
	private static final String ENTITY_ID = "entityId";
	private static final String FILTER_GRID = "filterGrid";
	private static final String BTN_RETURN = "btn_return";
	private static final String BTN_NEW = "btn_addnew";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_DEL = "btn_delete";
	private static final String DELETE_CONFIRM = "filterConditionDeleteConfirm";
	/**
	 * Suffixes of page-cache keys, always prefixed with the page id, that hold the last search hit
	 * and the text that found it, so repeated searches can step through matches.
	 */
	private static final String SEARCH_ID = "preSearchConditionId";
	private static final String SEARCH_TEXT = "preSearchConditionText";
	private static final String BILL_STATUS = "bill_status";
	private static final String CREATOR = "creator";
	private static final String OPERATION_DELETE = "delete";
	private static final String OPERATION_SAVE = "save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 事件监听
		TreeView treeView = this.getControl(TREE_VIEW);
		treeView.addTreeNodeClickListener(this);

		Search search = this.getControl("searchAp");
		search.addEnterListener(this);

		this.addItemClickListeners("toolbarap", BTN_RETURN);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String itemKey = evt.getItemKey();

		// 树控件选中节点
		TreeView treeView = this.getControl(TREE_VIEW);
		// Only the first selected id is ever used; loadFilterConditionTree makes the tree
		// single-select.
		List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();

		// 标识未选择方案时，无法进行保存、删除、返回
		List<String> keyNeedValidateSelected = Arrays.asList(BTN_SAVE, BTN_DEL, BTN_RETURN);
		if (keyNeedValidateSelected.contains(itemKey)) {
			// The empty check comes first so that get(0) cannot fail on an empty selection.
			if (CollectionUtils.isEmpty(selectedNodeIds) || ROOT_ID.equals(selectedNodeIds.get(0))) {
				evt.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("请选择一个方案。", "FilterConditionPlugin_0", "bos-bd-formplugin"));
				return;
			}
			// The unsaved "0" node may be saved, but delete and return need a stored id, so they
			// are refused until it is saved.
			if (!BTN_SAVE.equals(itemKey) && NEW_TEMP_ID.equals(selectedNodeIds.get(0))) {
				evt.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("请先保存方案。", "FilterConditionPlugin_1", "bos-bd-formplugin"));
				return;
			}
		}

		// 判断过滤方案是否被使用
		if (BTN_DEL.equals(itemKey)) {
			// The checks above have already ruled out an empty selection, "-1" and "0", so the
			// selected id is parsed as a stored scheme id, e.g. "1234" gives 1234L.
			boolean isRel = isFilterConditionRel(Long.valueOf(selectedNodeIds.get(0)));
			if (isRel) {
				evt.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("过滤方案已经被引用，不能删除。", "FilterConditionPlugin_2", "bos-bd-formplugin"));
				return;
			}
		}

		// Save-specific checks are kept in beforeSaveItemClick; a cancel there stops itemClick
		// from saving.
		if (BTN_SAVE.equals(itemKey)) {
			beforeSaveItemClick(evt);
		}

	}

	private void beforeSaveItemClick(BeforeItemClickEvent evt) {
		// 过滤方案名称不能为空
		String name = (String) this.getModel().getValue("name");
		if (StringUtils.isEmpty(name)) {
			evt.setCancel(true);
			getView().showTipNotification(
					ResManager.loadKDString("请填写方案名称。", "FilterConditionPlugin_3", "bos-bd-formplugin"));
			return;
		}

		// Reads the conditions currently shown in the grid, not the stored ones; a grid with no
		// rows cancels the save.
		FilterCondition filter = getFilterControl();
		if (CollectionUtils.isEmpty(filter.getFilterRow())) {
			evt.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("请添加条件。", "FilterConditionPlugin_4", "bos-bd-formplugin"));
			return;
		}

		// Builds the filter against the entity metadata only as a trial: the result is discarded,
		// and any exception cancels the save and shows its message.
		try {
			String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
			FilterBuilder filterBuilder = new FilterBuilder(entityType, filter);
			filterBuilder.buildFilter();
		} catch (Exception e) {
			evt.setCancel(true);
			getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * filterconditionId过滤方案是否被引用
	 */
	private boolean isFilterConditionRel(Long filterConditionId) {
		// A scheme counts as referenced when any auto-assign org row stores its id in
		// fFilterCondition.
		String sql = "select fid from t_bd_autoAssign_assignOrg where fFilterCondition = ?;";

		// ResultSet::next returns true as soon as one row exists, so the query answers "at least
		// one reference" without reading the rows.
		return DB.query(DBRoute.base, sql, new Object[] { filterConditionId }, ResultSet::next);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();

		// Each known toolbar key maps to one action; any other key matches no case and does
		// nothing.
		switch (itemKey) {
		case BTN_RETURN:
			returnFilterConditionToParent();
			break;
		case BTN_NEW:
			newFilterCondition();
			break;
		case BTN_SAVE:
			saveFilterCondition();
			break;
		case BTN_DEL:
			// Delete only opens a confirm box here; the actual deletion happens in confirmCallBack
			// under the DELETE_CONFIRM id.
			beforeDeleteFilterCondition();
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);

		// Deletion runs only for the delete callback id combined with a Yes result; afterwards the
		// name and grid are cleared and a fresh unsaved node is added.
		if (DELETE_CONFIRM.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
			deleteFilterCondition();// 删除过滤方案

			// 删除后，控件状态应该清空，显示新建状态
			this.getModel().setValue("name", "");
			FilterGrid filterGrid = this.getView().getControl(FILTER_GRID);
			filterGrid.SetValue(new ArrayList<>(1));
			newFilterCondition();
		}
	}

	private void beforeDeleteFilterCondition() {

		String showMsg = ResManager.loadKDString("确认删除过滤方案？", "FilterConditionPlugin_5", "bos-bd-formplugin");
		this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(DELETE_CONFIRM, this));

	}

	private void deleteFilterCondition() {

		TreeView treeView = this.getControl(TREE_VIEW);
		List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
		// A "0" selection parses to 0 and needs no database delete; rebuilding the tree from
		// stored records is enough to drop the temporary node.
		long filterConditionId = Long.parseLong(nodeIds.get(0));
		// 临时数据的id为0，不需要删除，直接刷新树节点
		if (filterConditionId == 0) {
			getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "FilterConditionPlugin_6", "bos-bd-formplugin"));
			loadFilterConditionTree();
			return;
		}
		OperationResult result = OperationServiceHelper.executeOperate(OPERATION_DELETE, ENTITY_FILTER_CONDITION,
				new Object[] { filterConditionId }, OperateOption.create());
		if (result.isSuccess()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "FilterConditionPlugin_6", "bos-bd-formplugin"));
			loadFilterConditionTree();// 刷新树节点
		} else {
			List<OperateErrorInfo> errorInfoList = result.getAllErrorInfo();
			// Only the first error message is shown, even when the operation reports several.
			String errorMessage = errorInfoList.stream().iterator().next().getMessage();
			getView().showErrorNotification(errorMessage);
		}
	}

	private void saveFilterCondition() {

		String name = String.valueOf(getModel().getValue("name"));
		FilterCondition filter = getFilterControl();
		// 使用JSON序列化过滤条件存储到数据包实体
		String filterCondition = SerializationUtils.toJsonString(filter);

		TreeView treeView = this.getControl(TREE_VIEW);
		List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
		String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

		DynamicObject filterConditionObj;
		DynamicObject[] filterConditionArr = new DynamicObject[1];
		// No selection, or a "0" selection (Long.valueOf("0") equals 0L), creates a new record;
		// any other id loads the stored record so that saving updates it.
		if (CollectionUtils.isEmpty(selectedNodeIds) || Long.valueOf(selectedNodeIds.get(0)).equals(0L)) {
			// 创建数据包中的空实体
			filterConditionObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_FILTER_CONDITION);
		} else {
			Long filterConditionId = Long.valueOf(selectedNodeIds.get(0));
			// buildSelectFields adds id, parent and longnumber to the listed fields before
			// loading.
			String selectProps = buildSelectFields(Arrays.asList("id", "name", "filterCondition", "creator", "entityId"));
			filterConditionObj = BusinessDataServiceHelper.loadSingle(ENTITY_FILTER_CONDITION, selectProps,
					new QFilter[] { new QFilter("id", "=", filterConditionId) });
		}
		filterConditionObj.set("name", name);
		filterConditionObj.set("filterCondition", filterCondition);
		// The creator is set to the current user on every save, including edits of an existing
		// scheme.
		filterConditionObj.set(CREATOR, BusinessDataServiceHelper
				.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user"));
		// The scheme is tied to the entity number the form was opened with;
		// loadFilterConditionTree and search only list schemes with a matching entityId.
		filterConditionObj.set(ENTITY_ID, entityId);
		filterConditionArr[0] = filterConditionObj;

		// 执行保存操作
		OperationResult result = OperationServiceHelper.executeOperate(OPERATION_SAVE, ENTITY_FILTER_CONDITION,
				filterConditionArr, OperateOption.create());

		if (result.isSuccess()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "FilterConditionPlugin_7", "bos-bd-formplugin"));

			// 先刷新树，再赋值过滤方案
			loadFilterConditionTree();// 重新加载树

			// 新增、保存完成后，刷新控件内容，选中该方案
			List<Object> successPkIds = result.getSuccessPkIds();
			if (!CollectionUtils.isEmpty(successPkIds)) {
				// The first successful primary key is focused and loaded again, so a newly saved
				// scheme replaces the "0" node in the tree and stays selected.
				setFilterCondition(Long.valueOf(successPkIds.get(0).toString()));
			}
		} else {
			List<OperateErrorInfo> errorInfoList = result.getAllErrorInfo();
			String errorMessage = errorInfoList.stream().iterator().next().getMessage();
			getView().showErrorNotification(errorMessage);
		}
	}

	/**
	 * The HashSet removes duplicates and does not keep order, e.g. [id, name] gives a comma-joined
	 * list of id, name, parent and longnumber with id appearing once.
	 */
	private String buildSelectFields(Collection<String> fields) {
		Set<String> fieldSet = new HashSet<>(fields);
		fieldSet.addAll(Arrays.asList("id", "parent", "longnumber"));
		return String.join(",", fieldSet);
	}

	private void newFilterCondition() {

		TreeView treeView = this.getControl(TREE_VIEW);
		// 树节点新增
		TreeNode newNode = new TreeNode(ROOT_ID, NEW_TEMP_ID,
				ResManager.loadKDString("新建方案", "FilterConditionPlugin_8", "bos-bd-formplugin"), false);
		treeView.addNode(newNode);
		treeView.expand(ROOT_ID);
		treeView.focusNode(newNode);

		// 清除名称、过滤列表
		getModel().setValue("name", null);
		FilterGrid filterGrid = getView().getControl(FILTER_GRID);
		filterGrid.SetValue(new ArrayList<>(1));

	}

	/**
	 * 把过滤方案返回给父界面
	 */
	private void returnFilterConditionToParent() {
		// When there is no parent view, nothing happens and the form stays open.
		IFormView parentView = getView().getParentView();
		if (null != parentView) {
			final TreeView treeView = this.getControl(TREE_VIEW);
			final List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
			if (CollectionUtils.isEmpty(nodeIds)) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择一个方案。", "FilterConditionPlugin_0", "bos-bd-formplugin"));
				return;
			}
			Long filterConditionId = Long.valueOf(nodeIds.get(0));
			// The selected id goes back to the parent as a Long in the custom parameter
			// filterCondition; afterCreateNewData and afterBindData read it back as a Long the
			// next time this form opens.
			getView().getFormShowParameter().setCustomParam(FILTER_CONDITION, filterConditionId);
			getView().returnDataToParent(getView().getFormShowParameter());
			getView().close();
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 在页面初始加载前，初始化过滤列表，绑定相关实体
		String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRID);
		// Binds the grid to the entity passed in, so the grid offers that entity's fields; this
		// happens before any data is bound.
		filterGrid.setEntityNumber(entityId);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 1、请求页面时，加载方案树
		loadFilterConditionTree();

		// Only a Long parameter counts as a preselected scheme; a missing value or any other type
		// is treated as no selection.
		Long filterConditionKey = getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) instanceof Long
				? (Long) getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) : null;
		DynamicObject filterConditionObj = getFilterCondition(filterConditionKey);
		if (null != filterConditionObj) {
			getModel().setValue("name", filterConditionObj.getString("name"));
		}
	}

	/**
	 * 加载过滤方案树
	 */
	private void loadFilterConditionTree() {

		final TreeView treeView = this.getControl(TREE_VIEW);
		// Clearing first means a rebuild never duplicates nodes, and it also drops any unsaved "0"
		// node.
		treeView.deleteAllNodes();// 清空树控件的内容

		// 树根节点
		TreeNode rootNode = new TreeNode("", ROOT_ID,
				ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin"), true);

		// 加载过滤方案
		String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// Only schemes whose entityId matches the current entity are listed, sorted by name; each
		// becomes a child of the root with its id as text.
		DynamicObjectCollection filterConditions = QueryServiceHelper.query(ENTITY_FILTER_CONDITION,
				"id,name,filtercondition", new QFilter[] { new QFilter(ENTITY_ID, "=", entityId) }, "name");
		// 封装子节点
		for (DynamicObject filterCondition : filterConditions) {
			String name = filterCondition.getString("name");
			TreeNode treeNode = new TreeNode();
			treeNode.setId(String.valueOf(filterCondition.getLong("id")));
			treeNode.setText(name);
			treeNode.setParentid(ROOT_ID);
			rootNode.addChild(treeNode);
		}
		treeView.addNode(rootNode);
		treeView.setRootVisible(true);// 显示根节点
		treeView.setMulti(false);// 单选
		treeView.expand(ROOT_ID);

		treeView.queryTreeNodeChildren("", rootNode.getId());// 需要加上这一段才行,触发树控件异步加载数据
		getView().sendFormAction(treeView.getView());

	}

	/**
	 * 初始获得数据后，需要获取模型实体中过滤方案
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Long filterConditionKey = getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) instanceof Long
				? (Long) getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) : null;

		// 未选中方案时，显示新建状态
		if (null == filterConditionKey) {
			newFilterCondition();
		}

		setFilterCondition(filterConditionKey);

		// 如果传入了单据状态参数，则禁用返回按钮
		Object billStatus = getView().getFormShowParameter().getCustomParam(BILL_STATUS);
		// Any billStatus value, whatever it is, disables the return button.
		if (null != billStatus) {
			getView().setEnable(false, BTN_RETURN);
		}
	}

	/**
	 * 根据过滤方案，加载过滤条件
	 */
	@SuppressWarnings("unchecked")
	private void setFilterCondition(Long filterConditionKey) {
		// A null or "0" key makes getFilterCondition return null, and the grid, name and tree are
		// then left unchanged.
		final DynamicObject filterConditionObj = getFilterCondition(filterConditionKey);
		if (null == filterConditionObj) {
			return;
		}
		// 解析过滤方案，赋值到过滤条件上
		final String filterConditionStr = filterConditionObj.getString(FILTER_CONDITION);
		FilterCondition filterCondition = null;
		// A blank stored condition leaves the grid as it was, but the name is still set and the
		// node is still focused.
		if (!StringUtils.isBlank(filterConditionStr)) {
			filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
		}
		if (filterCondition != null) {
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID);
			filterGrid.SetValue(filterCondition);
		}

		String filterConditionName = filterConditionObj.getString("name");
		getModel().setValue("name", filterConditionName);

		TreeView treeView = this.getControl(TREE_VIEW);
		// The key cannot be null here, because getFilterCondition returned a record; a node is
		// rebuilt from the key and name only so the tree can focus it.
		TreeNode node = new TreeNode(ROOT_ID, filterConditionKey.toString(), filterConditionName, false);
		// 聚焦方案节点
		treeView.focusNode(node);

	}

	/**
	 * 根据过滤方案标识获得过滤方案
	 */
	private DynamicObject getFilterCondition(Long filterConditionKey) {
		// 临时的id或空标识不查询，只查询数据库中保存的数据
		if (null == filterConditionKey || filterConditionKey.equals(0L)) {
			return null;
		}

		return QueryServiceHelper.queryOne(ENTITY_FILTER_CONDITION, "id,filterCondition,name",
				new QFilter[] { new QFilter("id", "=", filterConditionKey) });
	}

	/**
	 * 获取过滤控件上的数据
	 */
	private FilterCondition getFilterControl() {
		FilterGrid filterGrid = (FilterGrid) getView().getControl(FILTER_GRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		return filterGridState.getFilterCondition();
	}

	/**
	 * 树节点点击事件.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Object nodeId = evt.getNodeId();
		// The "0" node has no stored data, so clicking it only clears the name and grid.
		if (NEW_TEMP_ID.equals(nodeId)) {// 临时方案不用处理
			// 清除名称、过滤列表
			getModel().setValue("name", null);
			FilterGrid filterGrid = getView().getControl(FILTER_GRID);
			filterGrid.SetValue(new ArrayList<>(1));
			return;
		}
		// Every other id, including the root's "-1", is parsed and passed to setFilterCondition.
		Long filterConditionId = Long.valueOf(nodeId.toString());
		setFilterCondition(filterConditionId);
	}

	@Override
	public void search(SearchEnterEvent event) {

		String text = event.getText();

		// 查找有关方案. Only the current entity's schemes are searched, as the tree lists only those.
		String entityId = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		DynamicObjectCollection filterConditionCol = QueryServiceHelper.query(ENTITY_FILTER_CONDITION, "id,name",
				new QFilter[] { new QFilter("name", "like", String.format("%%%s%%", text)), new QFilter(ENTITY_ID, "=", entityId) });

		TreeView treeView = getView().getControl(TREE_VIEW);

		// The number of matches decides the action: none focuses the root and shows a tip, one
		// focuses that scheme, and several step through the matches.
		switch (filterConditionCol.size()) {
		case 0:
			// 查不到时，选中根节点
			treeView.focusNode(new TreeNode("", ROOT_ID,
					ResManager.loadKDString("全部", "FilterConditionPlugin_9", "bos-bd-formplugin")));
			getView().showTipNotification(
					ResManager.loadKDString("方案不存在。", "FilterConditionPlugin_10", "bos-bd-formplugin"));
			break;
		case 1:
			// 查到一条记录，直接选中该方案
			treeView.focusNode(new TreeNode(ROOT_ID, filterConditionCol.get(0).getString("id"),
					filterConditionCol.get(0).getString("name")));
			break;
		default:

			// 查到多条记录，选中查找过的下一个方案
			String preSearchConditionId = getPageCache().get(getPageCache().getPageId() + SEARCH_ID);
			String preSearchConditionText = getPageCache().get(getPageCache().getPageId() + SEARCH_TEXT);

			int index = 0;
			// Repeating the same text moves to the match after the cached hit. For example, with
			// matches A, B, C and B as the last hit, C comes next. If the last hit was C, or is no
			// longer among the matches, or the text changed, index stays 0 and the search starts
			// again at A.
			if (StringUtils.isNotEmpty(preSearchConditionText) && preSearchConditionText.equals(text)) {
				for (int i = 0; i < filterConditionCol.size(); i++) {
					final DynamicObject filterCondition = filterConditionCol.get(i);
					String filterConditionId = filterCondition.getString("id");
					if (preSearchConditionId.equals(filterConditionId) && (i < filterConditionCol.size() - 1)) {
						index = i + 1;
					}
				}
			}

			final String filterConditionId = filterConditionCol.get(index).getString("id");
			final String filterConditionName = filterConditionCol.get(index).getString("name");
			treeView.focusNode(new TreeNode(ROOT_ID, filterConditionId, filterConditionName));
			// Only this branch fires treeNodeClick, which loads the scheme into the grid; the
			// single-match branch above only focuses the node.
			treeView.treeNodeClick(ROOT_ID, filterConditionId);

			// The hit and its text are cached per page so the next identical search continues from
			// this match.
			getPageCache().put(getPageCache().getPageId() + SEARCH_ID, filterConditionId);
			getPageCache().put(getPageCache().getPageId() + SEARCH_TEXT, text);

		}
	}
}
