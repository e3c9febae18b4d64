/*
 * Builds the grid filters for a query-only assistant data tree list, choosing the org filter from
 * the selected tree node. setFilter always sorts by group number, number and seq, then reads the
 * create org from the page cache. It uses that org's subordinate orgs for the local root and cloud
 * nodes, adding a group-id filter for cloud nodes, and otherwise uses the subordinate orgs under
 * the selected group's control view. getGroupNodes writes the create org into that cache, so
 * setFilter finds it only after getGroupNodes has run. The filter panel defaults the create org
 * from the form's "createOrg" parameter, and the org selector lists only orgs the user may query.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 辅助资料下级资料查询页面
 */
public class AssistantLowerDataQuery extends AssistantTreeListEdit {

	private static Log log = LogFactory.getLog(AssistantLowerDataQuery.class);
	private static final String MYROOT = "myroot";
	private static final String GROUP_FIELD_FID = "group";
	private static final String PREFIX_CLOUD = "cloud_";
	private static final String CREATEORG_FILEDNAME = "createorg.id";
	private static final String CREATEORG = "createOrg";
	private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
	private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
	private static final String DEFAULT_FUNC = "16";
	private static final String PARENT = "parent";
	private static final String ID = "id";
	private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
	private static final String CTRLSTRATEGY = "ctrlstrategy";// 数据控制类型

	@Override
	public void setFilter(SetFilterEvent e) {
		// 排序默认按分类，编码，序号
		e.setOrderBy("group.number,number,seq");
		// When the cache holds no create org, no main org filter is set and only the sort order
		// applies.
		String createOrg = getPageCache().get(CREATEORG);
		if (StringUtils.isEmpty(createOrg)) {
			return;
		}
		long createOrgId = Long.parseLong(createOrg);

		// 当前选中的分类节点id
		String currentNodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
		// 节点id为null时，默认加载不出数据
		if (null == currentNodeId) {
			// The condition 1 != 1 matches no row, so the grid is empty rather than unfiltered.
			QFilter unLoadDataFilter = new QFilter("1", "!=", 1);
			e.setMainOrgQFilter(unLoadDataFilter);
			return;
		}
		// 默认加载本地节点下的辅助资料数据列表
		else if (MYROOT.equals(currentNodeId)) {
			// 按创建组织的下级组织过滤
			QFilter orgFilter = getSubOrgCtrlFilter(createOrgId);
			e.setMainOrgQFilter(orgFilter);
			return;
		}
		// 点云资料
		else if (currentNodeId.startsWith(PREFIX_CLOUD)) {
			QFilter orgFilter = getSubOrgCtrlFilter(createOrgId);
			// This call also refreshes the cached create org through getGroupNodes.
			List<TreeNode> groupNodes = this.getGroupNodes(currentNodeId);
			List<Long> groupIds = new ArrayList<>(groupNodes.size());
			groupNodes.forEach(groupNode -> groupIds.add(Long.parseLong(groupNode.getId())));
			// Rows must belong to one of the cloud's groups as well as to a subordinate org.
			QFilter goupFilter = new QFilter(GROUP_FIELD_FID + ".id", QCP.in, groupIds);
			orgFilter.and(goupFilter);
			e.setMainOrgQFilter(orgFilter);
			return;
		}
		// 单击树形按钮节点请求表格数据
		else {
			// Any other node id is parsed as a numeric group id; a non-numeric id throws
			// NumberFormatException.
			QFilter qFilter = getSubDataFilter(Long.parseLong(currentNodeId), createOrgId);
			e.setMainOrgQFilter(qFilter);
			return;
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// The page is for querying only, so the new, edit and delete buttons are hidden.
		getView().setVisible(Boolean.FALSE, "btnnew","btnedit","btndel");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
		Object createOrgParam = lsp.getCustomParam(CREATEORG);
		if (createOrgParam == null) {
			return;
		}
		// The parameter must be numeric; it is re-serialised as the default value of the create
		// org name column.
		long createOrgId = Long.parseLong(createOrgParam.toString());
		// "createorg.id" minus its last three characters, plus ".name", gives "createorg.name".
		FilterColumn createOrgFilterColumn = args.getFilterColumn(CREATEORG_FILEDNAME.substring(0, CREATEORG_FILEDNAME.length() - 3) + ".name");
		createOrgFilterColumn.setDefaultValue(String.valueOf(createOrgId));

	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		List<Long> hasPermOrgs = AssistantLisUtil.getAssistantQueryPermissionOrgId(this);
		
		// An empty permission list leaves the org selector unfiltered.
		if (!CollectionUtils.isEmpty(hasPermOrgs)) {
			QFilter filter = new QFilter(ID, "in", hasPermOrgs);

			List<QFilter> filters = new ArrayList<>();
			filters.add(filter);

			args.setQfilters(filters);
		}

	}

	/**
	 * 获得用组织当前组织的下级组织的过滤条件
	 * 
	 * @param createOrgId
	 *            创建组织id
	 */
	private QFilter getSubOrgCtrlFilter(long createOrgId) {
		// 构建默认创建组织过滤条件
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(createOrgId);
		// The create org is wrapped in a one-item list, and the returned org ids become an "in"
		// condition on createorg.id.
		List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(DEFAULT_FUNC, orgIds, false);
		return new QFilter(CREATEORG_FILEDNAME, QCP.in, allSubordinateOrgs);
	}

	/**
	 * 按选定资料分类的控制视图，获取创建组织的下级组织过滤条件
	 */
	private QFilter getSubDataFilter(Long currentNodeId, long createOrgId) {
		// The group's control view replaces the fixed "16" used by getSubOrgCtrlFilter, so the
		// subordinate orgs follow that group's view.
		String viewId = AssistantDataServiceHelper.getAssistantDataCtrlView(currentNodeId);
		// 构建默认创建组织过滤条件
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(createOrgId);
		List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgIds, false);
		return new QFilter(CREATEORG_FILEDNAME, QCP.in, allSubordinateOrgs);
	}

	/**
	 * 获得选中云下的资料分类节点
	 */
	List<TreeNode> getGroupNodes(String currentNodeId) {
		// Org id 0 is passed on when AssistantLisUtil.getCreateOrg returns a blank value.
		Long createOrgId = 0L;
		String createOrg = AssistantLisUtil.getCreateOrg(this);
		if (StringUtils.isNotBlank(createOrg)) {
			// Stores the create org in the page cache as a side effect, which setFilter reads
			// later. A blank value leaves org id 0.
			this.getPageCache().put(CREATEORG, createOrg);
			createOrgId = Long.parseLong(createOrg);
		}
		// 获取选中点云ID
		QFilter cloudQFilter = new QFilter("fbizcloudid", "=", currentNodeId.split("_")[1]);
		return AssistantTreeUtils.getGroupNodesByQflter(createOrgId,cloudQFilter);
	}
}
