package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The left tree of the assistant-data list: the root "myroot", one node "cloud_<id>" per business
 * cloud and under it the categories (bos_assistantdatagroup) an organization can see, each
 * sub-category under its parent category. A category is visible to an organization that belongs to
 * the category's control view (view 16 when it has none); organization 0 sees every category.
 */
public class AssistantTreeUtils {
	private static final String MYROOT = "myroot";
	private static final String PREFIX_CLOUD = "cloud_";
	private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
	private static final String ENTITY_BIZCLOUD = "bos_devportal_bizcloud";
	private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
	private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
	private static final long DEFAULT_VIEW = 16L;
	private static final String ID = "id";
	private static final String FBIZCLOUDID = "fbizcloudid";

	private AssistantTreeUtils() {
	}

	/**
	 * A new root node without children; callers open it and buildAssistantTree fills it.
	 */
	public static TreeNode getAssistantRootNode() {
		return new TreeNode("", MYROOT, ResManager.loadKDString("辅助资料", "AssistantTreeListEdit_14", BOS_FORM_BUSINESS));
	}

	/**
	 * Adds the cloud nodes to the root, and under them the categories visible to the organization.
	 * With an app whose cloud is known only that cloud is built; clouds without categories are built
	 * too, so that categories can be added under them.
	 */
	public static void buildAssistantTree(TreeNode root, long createOrgId, String appId) {
		String appCloudId = getAppCloudId(appId);
		QFilter cloudFilter = appCloudId == null ? null : new QFilter(ID, "=", appCloudId);
		DynamicObjectCollection clouds = QueryServiceHelper.query(ENTITY_BIZCLOUD, "id,name",
				cloudFilter == null ? new QFilter[0] : new QFilter[] { cloudFilter }, "seq,number");
		Map<String, TreeNode> nodes = new LinkedHashMap<>();
		List<TreeNode> cloudNodes = new ArrayList<>(clouds.size());
		for (DynamicObject cloud : clouds) {
			TreeNode cloudNode = new TreeNode(root.getId(), PREFIX_CLOUD + cloud.getString(ID), cloud.getString("name"));
			cloudNode.setChildren(new ArrayList<>());
			cloudNodes.add(cloudNode);
			nodes.put(cloudNode.getId(), cloudNode);
		}
		QFilter groupFilter = appCloudId == null ? null : new QFilter(FBIZCLOUDID, "=", appCloudId);
		List<TreeNode> groupNodes = getGroupNodesByQflter(createOrgId, groupFilter);
		for (TreeNode groupNode : groupNodes) {
			nodes.put(groupNode.getId(), groupNode);
		}
		for (TreeNode groupNode : groupNodes) {
			TreeNode parent = nodes.get(groupNode.getParentid());
			if (parent == null) {
				// The parent category is not visible: the category hangs under its cloud.
				groupNode.setParentid((String) groupNode.getData());
				parent = nodes.get(groupNode.getParentid());
			}
			if (parent != null) {
				parent.addChild(groupNode);
			}
		}
		for (TreeNode groupNode : groupNodes) {
			groupNode.setLeaf(groupNode.getChildren() == null);
		}
		root.addChildren(cloudNodes);
	}

	/**
	 * The categories that match the filter and are visible to the organization, as a flat list of
	 * nodes: id the category id, parent id the parent category or else the cloud node.
	 */
	public static List<TreeNode> getGroupNodesByQflter(long createOrgId, QFilter filter) {
		DynamicObjectCollection groups = QueryServiceHelper.query(ENTITY_ASSISTANT_GROUP,
				"id,name,parent,fbizcloudid,ctrlview", filter == null ? new QFilter[0] : new QFilter[] { filter },
				"number");
		Set<Long> orgViews = createOrgId == 0L ? null : getOrgViewIds(createOrgId);
		List<TreeNode> groupNodes = new ArrayList<>(groups.size());
		for (DynamicObject group : groups) {
			long viewId = group.getLong("ctrlview") == 0L ? DEFAULT_VIEW : group.getLong("ctrlview");
			if (orgViews != null && !orgViews.contains(viewId)) {
				continue;
			}
			String cloudNodeId = PREFIX_CLOUD + group.getString(FBIZCLOUDID);
			long parentId = group.getLong("parent");
			String parentNodeId = parentId == 0L ? cloudNodeId : String.valueOf(parentId);
			groupNodes.add(new TreeNode(parentNodeId, group.getString(ID), group.getString("name"), cloudNodeId));
		}
		return groupNodes;
	}

	private static Set<Long> getOrgViewIds(long orgId) {
		DynamicObjectCollection structures = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "view",
				new QFilter[] { new QFilter("org", "=", orgId) });
		Set<Long> viewIds = new HashSet<>(structures.size());
		for (DynamicObject structure : structures) {
			viewIds.add(structure.getLong("view"));
		}
		return viewIds;
	}

	private static String getAppCloudId(String appId) {
		if (StringUtils.isBlank(appId)) {
			return null;
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("SELECT FBIZCLOUDID FROM T_META_BIZAPP WHERE FID = ?", appId);
		String cloudId = DB.query(DBRoute.meta, builder, rs -> rs.next() ? rs.getString("FBIZCLOUDID") : null);
		return StringUtils.isBlank(cloudId) ? null : cloudId;
	}
}
