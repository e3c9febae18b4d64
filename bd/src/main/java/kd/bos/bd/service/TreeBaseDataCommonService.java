/*
 * Serves tree-shaped base data of one entity, set once by the constructor through super.init. It
 * rebuilds parent chains for a use org by expanding long numbers into their ancestor prefixes. It
 * collects the descendants of given parents, and repairs parent links and isleaf flags after
 * records are individualized (copied) into orgs. Loaded rows become TreeNode objects through
 * createTreeNode, are linked by getIntegrityNode or eachFindParentNode, and are then walked
 * depth-first by the eachCollect and eachBuild helpers. The TreeNode flags expend and checkable
 * are reused as visited markers while linking, so each node is attached and each root is returned
 * once per build.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.pojo.AutoIndividualData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

/**
 * 树形结构基础资料相关公共服务
 *
 */
public class TreeBaseDataCommonService extends BaseDataCommonService {
    /** 批量查询更高层级节点的默认最大长编码个数 */
    private static final int BATCH_LONG_NUMBER_SIZE = 100;

    /** 父节点数超过该值时改为逐层查询子节点 */
    private static final int DEFAULT_MAX_FACTOR = 300;

    /**
     * 树形结构控制基础资料业务服务（构造函数）
     *
     * @param entity 实体名称
     */
    public TreeBaseDataCommonService(String entity) {
        // Rejects an empty entity before init, so every later query runs against a named entity
        // held in the inherited entity field.
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 是否允许非明细节点分配（树模型基础资料支持）
     *
     * @param entity 实体编码
     * @return 是非否-允许非明细节点分配
     */
    public static boolean isAssignUnDetail(String entity) {
        // Non-tree entities and entities without a control-strategy config both answer false;
        // otherwise the config's assignundetail flag alone decides.
        if (!BaseDataCommonService.isTreeTypeBaseData(entity)) {
            return false;
        }
        DynamicObject config = BaseDataCommonService.getCtrlStrategyConfig(entity);
        if (null == config) {
            return false;
        }
        return config.getBoolean("assignundetail");
    }

    /**
     * 验证树形结构基础资料在当前使用组织下是否被分配过
     *
     * @param ids    当前操作的基础资料数据主键值集合
     * @param useOrgId 当前使用组织
     * @param needAll  是否返回当前使用组织下所有的完整树节点
     * @return needAll为true时返回完整树节点的id与编码映射，否则返回未分配数据的id与编码映射
     */
    public Map<Long, String> checkTreeDataAssign(List<Long> ids, Long useOrgId, boolean needAll) {
        // 查询所有节点
        Map<Long, String> noticeIdsMap = new HashMap<>(ids.size());
        // Every requested id found in the entity goes into noticeIdsMap as id to number, leaf or
        // not, while only leaf rows are returned to seed the chain search; ids not found at all
        // are absent from both.
        List<DynamicObject> leafList = getLeafNodes(ids, noticeIdsMap);
        // 查询末级节点在使用组织下的完整树节点
        Map<Long, String> treeIdsMap = getAllTreeNode(leafList, useOrgId);
        // With needAll the full visible chain map is returned, including ancestors that were never
        // requested; its values are numbers, because getIntegrityNodes stores the number field in
        // each node's long-number slot.
        if (needAll) {
            return treeIdsMap;
        }
        // Strips every requested id that landed in a visible chain, so what remains is requested
        // ids not reached. Example: ids [1,2,3], where 1 and 2 lie on a visible chain, returns
        // only {3: its number}.
        for (Long id : ids) {
            if (treeIdsMap.containsKey(id)) {
                noticeIdsMap.remove(id);
            }
        }
        return noticeIdsMap;
    }

    /**
     * Loads id, number, isleaf and longnumber for the ids, filling nodesMap as a side effect; the
     * result is an empty mutable list when nothing loads.
     */
    private List<DynamicObject> getLeafNodes(List<Long> ids, Map<Long, String> nodesMap) {
        String selectFields = "id,number,isleaf,longnumber";
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectFields, filters);
        List<DynamicObject> leafList = new ArrayList<>(10);
        if (dataArr != null && dataArr.length != 0) {
            for (DynamicObject data : dataArr) {
                Long id = data.getLong("id");
                nodesMap.put(id, data.getString("number"));
                if (data.getBoolean("isleaf")) {
                    leafList.add(data);
                }
            }
            return leafList;
        }
        return leafList;
    }

    /**
     * 查询所有树型节点信息（带父节点数据）
     *
     * @param collection 需要校验的节点数据信息集合
     * @param useOrgId   当前使用组织
     * @return 节点id与编码的映射
     */
    public Map<Long, String> getAllTreeNode(Collection<DynamicObject> collection, Long useOrgId) {
        // Returns an empty mutable map for an empty input, so callers can always add to the
        // result.
        Map<Long, String> treeIdsMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(collection)) {
            return treeIdsMap;
        }
        // 需要验证的节点ids集合
        Set<Long> leafNodeIds = new HashSet<>(collection.size());
        List<String> longNumberList = new ArrayList<>(10);
        // 分隔符
        String dlm = BaseDataCommonService.getLongNumberDLM(this.entity);
        // Each row's id is kept as a seed even when its long number is blank, but only rows with a
        // long number contribute entries and prefixes.
        for (DynamicObject data : collection) {
            Long dataId = data.getLong("id");
            // 对于末级的节点，获取自己和祖先节点的longNumber
            leafNodeIds.add(dataId);
            String longNumber = data.getString("longnumber");
            if (StringUtils.isBlank(longNumber)) {
                continue;
            }
            // The row's own entry is added before the org-filtered query, so it stays in the
            // result whatever that query returns.
            treeIdsMap.put(dataId, data.getString("number"));
            longNumberList.add(longNumber);
            // 父节点
            if (longNumber.contains(dlm)) {
                getLongNumbers(longNumberList, longNumber, dlm);
            }
        }
        // All long numbers were blank, so there is nothing to query and only the direct entries
        // made above are returned.
        if (longNumberList.isEmpty()) {
            return treeIdsMap;
        }
        // 获取父子树的结构
        List<TreeNode> integrityNodes = getIntegrityNodes(longNumberList, leafNodeIds, useOrgId);
        // 构造成id2Number的映射
        this.eachBuildNodeMapping(integrityNodes, treeIdsMap);
        return treeIdsMap;
    }

    /**
     * Walks depth-first, putting each node and then its subtree. The value stored is
     * getLongNumber, which getIntegrityNodes fills with the number field.
     */
    private void eachBuildNodeMapping(List<TreeNode> nodes, Map<Long, String> treeIdsMap) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for (TreeNode node : nodes) {
            treeIdsMap.put(Long.valueOf(node.getId()), node.getLongNumber());
            this.eachBuildNodeMapping(node.getChildren(), treeIdsMap);
        }
    }

    /**
     * 获取树结构数据中完整的父子树结构树id集合
     *
     * @param dataIds      需要检验的树形结构数据id集合
     * @param currentOrgId 当前使用组织id
     * @return 存在的完整的父子树节点id集合
     */
    public List<Long> getIntegrityTreeNodeIds(Collection<Long> dataIds, Long currentOrgId) {
        // 获取所有末级的id
        QFilter[] filters = {new QFilter("id", "in", dataIds), new QFilter("isleaf", "=", Boolean.TRUE)};
        // Only rows that are both among dataIds and flagged isleaf are read, so non-leaf ids never
        // seed a chain; no leaf rows means an immutable empty list.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "id, longnumber", filters);
        if (collection.isEmpty()) {
            return Collections.emptyList();
        }
        String dlm = BaseDataCommonService.getLongNumberDLM(this.entity);
        List<String> longNumList = new ArrayList<>(10);
        Set<Long> leafDataIds = new HashSet<>(collection.size());
        for (DynamicObject data : collection) {
            String longNumber = data.getString("longnumber");
            leafDataIds.add(data.getLong("id"));
            if (StringUtils.isNotBlank(longNumber)) {
                longNumList.add(longNumber);
                if (longNumber.contains(dlm)) {
                    this.getLongNumbers(longNumList, longNumber, dlm);
                }
            }
        }
        // The leaf ids seed chain building, and the collected long numbers with their prefixes
        // bound which rows are loaded.
        return this.getIntegrityTreeNodeIds(leafDataIds, longNumList, currentOrgId);
    }

    /**
     * Flattens each returned root and then its subtree depth-first, so the list holds every node
     * on a visible chain in root-first order; no roots means an immutable empty list.
     */
    private List<Long> getIntegrityTreeNodeIds(Set<Long> dataIds, List<String> longNumList, Long currentOrgId) {
        List<TreeNode> nodes = this.getIntegrityRootNodes(dataIds, longNumList, currentOrgId);
        if (nodes.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> integrityNodeIds = new ArrayList<>(longNumList.size());
        for (TreeNode node : nodes) {
            integrityNodeIds.add(Long.valueOf(node.getId()));
            this.eachCollectChildDataIds(node.getChildren(), integrityNodeIds);
        }
        return integrityNodeIds;
    }

    /**
     * 获取所有树结构的父子树结构树id集合
     *
     * @param dataIds      需要检验的树形结构数据id集合
     * @param currentOrgId 当前使用组织id
     * @return 存在的完整的父子树节点id集合
     */
    public List<Long> getIntegrityNodeIds(Set<Long> dataIds, Long currentOrgId) {
        // 查询数据的长编码
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        // Unlike the leaf-only variant above, any found id contributes its long number, so inner
        // nodes can seed chains as well.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "longnumber", filters);
        String dlm = BaseDataCommonService.getLongNumberDLM(this.entity);
        List<String> longNumList = new ArrayList<>(10);
        for (DynamicObject data : collection) {
            String longNumber = data.getString("longnumber");
            if (StringUtils.isNotBlank(longNumber)) {
                longNumList.add(longNumber);
                if (longNumber.contains(dlm)) {
                    this.getLongNumbers(longNumList, longNumber, dlm);
                }
            }
        }
        // The original dataIds are passed on as seeds; ids that did not load simply never match a
        // loaded node.
        return this.getIntegrityTreeNodeIds(dataIds, longNumList, currentOrgId);
    }

    /**
     * 获取所有树结构的父子树结构树的根节点集合
     *
     * @param dataIds      需要检验的树形结构数据id集合
     * @param longNumList  根据数据id查询出来的longNumber集合
     * @param currentOrgId 当前使用组织id
     * @return 完整的父子树的根节点集合
     */
    public List<TreeNode> getIntegrityRootNodes(Set<Long> dataIds, List<String> longNumList, Long currentOrgId) {
        // Returns a new mutable list when there are no seeds, skipping the query entirely.
        List<TreeNode> nodes = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dataIds)) {
            return nodes;
        }
        // The base-data filter limits rows to those visible to currentOrgId. An ancestor that is
        // not visible is not loaded, so the chain stops below it and the highest loaded node
        // becomes the root even though it has a parent id.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, currentOrgId);
        QFilter[] filters = {filter, new QFilter("longnumber", "in", longNumList.toArray())};
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(this.entity, "id,number,parent,ctrlstrategy,isleaf", filters).values();
        List<TreeNode> allNodes = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(values)) {
            return nodes;
        }
        // Unlike getIntegrityNodes, any node in dataIds seeds a chain, not only leaves.
        values.forEach(e -> allNodes.add(this.createTreeNode(e.getString("id"), e, false)));
        for (TreeNode node : allNodes) {
            if (!dataIds.contains(Long.valueOf(node.getId()))) {
                continue;
            }
            // Climbs from the seed to the highest loaded ancestor, attaching each link on the way.
            TreeNode root = this.getIntegrityNode(allNodes, node);
            // checkable marks a root as already returned, so seeds that share a root add it once.
            // Example: seeds 3 and 4 both under root 1 add 1 on the first climb and skip it on the
            // second.
            if (!root.isCheckable()) {
                nodes.add(root);
                root.setCheckable(true);
            }
        }
        return nodes;
    }

    /**
     * 获取所有树结构中的完整的父子树节点结构
     *
     * @param numberList  需要处理的长编码
     * @param leafNodeIds 需要处理的ID集合
     * @param currentOrgId     当前使用组织
     * @return 存在的完整的父子树节点
     */
    public List<TreeNode> getIntegrityNodes(List<String> numberList, Set<Long> leafNodeIds, Long currentOrgId) {
        // Returns a new mutable list when there are no long numbers, skipping the query.
        List<TreeNode> nodes = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(numberList)) {
            return nodes;
        }
        QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter(entity, currentOrgId), new QFilter("longnumber", "in", numberList.toArray())};
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(this.entity, "id,number,parent,ctrlstrategy,isleaf", filters).values();
        if (!CollectionUtils.isEmpty(values)) {
            List<TreeNode> allNodes = new ArrayList<>(16);
            for (DynamicObject value : values) {
                TreeNode node = this.createTreeNode(value.getString("id"), value, false);
                // The leaf flag is copied so that only true leaves in leafNodeIds seed chains
                // below.
                node.setLeaf(value.getBoolean("isleaf"));
                // The long-number slot is filled with the plain number; eachBuildNodeMapping reads
                // it back as the map value.
                node.setLongNumber(value.getString("number"));
                allNodes.add(node);
            }
            for (TreeNode node : allNodes) {
                // A node seeds a chain only if the database marks it a leaf and its id was passed
                // in, so inner nodes arrive only as ancestors.
                if (node.isLeaf() && leafNodeIds.contains(Long.valueOf(node.getId()))) {
                    TreeNode root = this.getIntegrityNode(allNodes, node);
                    if (!root.isCheckable()) {
                        nodes.add(root);
                        root.setCheckable(true);
                    }
                }
            }
        }
        return nodes;
    }

    /**
     * Returns the highest loaded ancestor reachable from node. An empty parent id, which
     * createTreeNode produces for parent 0, ends the climb. A parent id with no loaded node leaves
     * node as its own root. Example: loaded chain 3→2→1 from node 3 attaches 3 to 2, then 2 to 1,
     * and returns 1.
     */
    private TreeNode getIntegrityNode(List<TreeNode> nodes, TreeNode node) {
        String pid = node.getParentid();
        if (StringUtils.isEmpty(pid)) {
            return node;
        }
        for (TreeNode parent : nodes) {
            if (pid.equals(parent.getId())) {
                // expend marks a node already attached to its parent, so a later climb through the
                // same node does not add it as a child twice.
                if (!node.isExpend()) {
                    parent.addChild(node);
                    node.setExpend(true);
                }
                node = this.getIntegrityNode(nodes, parent);
            }
        }
        return node;
    }

    /**
     * Appends every proper prefix of longNumber, from longest to shortest. It requires longNumber
     * to contain dlm, otherwise lastIndexOf yields -1 and substring throws, which is why callers
     * check contains first. Shared ancestors of several inputs are appended more than once.
     */
    private void getLongNumbers(List<String> numberList, String longNumber, String dlm) {
        int lastIndex = longNumber.lastIndexOf(dlm);
        String number = longNumber.substring(0, lastIndex);
        numberList.add(number);
        if (number.contains(dlm)) {
            getLongNumbers(numberList, number, dlm);
        }
    }

    /**
     * 查询所有父节点对应的子节点，根据customFilter过滤
     *
     * @param parentDataIds 上级ID集合
     * @param customFilter  自定义filter
     * @param fields        扩展字段集合
     * @param includeParent 是否包含父节点
     * @return 表单数据包
     */
    public List<DynamicObject> getChildNodesByParentIds(List<Long> parentDataIds, QFilter customFilter,
                                                        List<String> fields, boolean includeParent) {
        // An empty input returns a new mutable empty list without querying.
        if (CollectionUtils.isEmpty(parentDataIds)) {
            return new ArrayList<>(0);
        }
        // Returns the roots of the forest built from the parents and every loaded descendant.
        List<TreeNode> nodes = this.getNodesByParentIds(parentDataIds, customFilter, fields);
        List<DynamicObject> dataList = new ArrayList<>(parentDataIds.size());
        Set<Long> pIds = new HashSet<>(parentDataIds);
        for (TreeNode node : nodes) {
            // Only roots that are requested parents are expanded. A descendant whose parent was
            // excluded by customFilter surfaces as a separate root that is not requested, so its
            // subtree is left out. A requested parent nested under another one is reached through
            // its ancestor instead.
            if (!parentDataIds.contains(Long.valueOf(node.getId()))) {
                continue;
            }
            if (includeParent) {
                // Nodes from getNodesByParentIds are created with their data attached, so getData
                // returns the loaded row.
                dataList.add((DynamicObject) node.getData());
            }
            // pIds is passed down so that, without includeParent, requested parents nested inside
            // another requested subtree are skipped while their children are still collected.
            this.eachCollectChildNodes(node.getChildren(), dataList, pIds, includeParent);
        }
        return dataList;
    }

    /**
     * 查询指定上级节点下所有的子节点，根据customFilter过滤
     *
     * @param parentDataIds 上级ID集合
     * @param customFilter  自定义filter
     * @param includeParent 是否包含父节点
     * @return 子节点ID集合
     */
    public List<Long> getChildNodeIdsByParentIds(List<Long> parentDataIds, QFilter customFilter, boolean includeParent) {
        // An empty input returns an immutable empty list, so callers must not add to it.
        if (CollectionUtils.isEmpty(parentDataIds)) {
            return Collections.emptyList();
        }
        // An empty field list makes buildSelectFields fall back to its default columns.
        List<TreeNode> nodes = this.getNodesByParentIds(parentDataIds, customFilter, Collections.emptyList());
        List<Long> dataIds = new ArrayList<>(parentDataIds.size());
        for (TreeNode node : nodes) {
            Long dataId = Long.valueOf(node.getId());
            if (!parentDataIds.contains(dataId)) {
                continue;
            }
            dataIds.add(dataId);
            this.eachCollectChildDataIds(node.getChildren(), dataIds);
        }
        if (includeParent) {
            return dataIds;
        }
        // Removes every requested parent, including ones nested under another. Example: parents
        // [1,5] with tree 1→5→7 collect [1,5,7], and without includeParent the result is [7].
        dataIds.removeAll(parentDataIds);
        return dataIds;
    }

    /**
     * 查询指定组织下存在可见下级节点的节点
     *
     * @param orgId      使用组织ID
     * @param dataIds    数据ID集合
     * @param selectFields 返回字段
     * @return 满足条件的非末级节点数据包集合
     */
    public Collection<DynamicObject> getUnLastVisibleNodeByIds(Long orgId, Collection<Long> dataIds, String selectFields) {
        // An empty input returns an immutable empty list without querying.
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyList();
        }
        // Finds rows visible to orgId whose parent is one of dataIds. A parent id is appended once
        // per visible child, so the list may repeat ids; the final in-query still returns each
        // parent row once per match.
        QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter(entity, orgId), new QFilter("parent", "in", dataIds)};
        // select parent
        List<Long> notLastVisibleNodeIds = new ArrayList<>(dataIds.size());
        ORM orm = ORM.create();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), this.entity, "parent", filters)) {
            ds.forEach(e -> notLastVisibleNodeIds.add(e.getLong("parent")));
        }
        if (notLastVisibleNodeIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The parent rows themselves are read with the caller's fields and without the org filter;
        // only ids that have at least one visible child appear.
        return QueryServiceHelper.query(this.entity, selectFields, new QFilter[]{new QFilter("id", "in", notLastVisibleNodeIds)});
    }

    /**
     * 修正树型结构数据的父节点信息
     *
     * @param orgId              使用组织
     * @param resetLeaves        需要重置isleaf的节点id
     * @param original2CurrPkMap 需要校正父节点信息的id
     */
    public void correctTreeDataHierarchy(Long orgId, List<Long> resetLeaves, Map<Long, Long> original2CurrPkMap) {
        // Does nothing unless there are leaves to reset and the entity allows non-detail nodes to
        // be assigned.
        if (CollectionUtils.isEmpty(resetLeaves) || !isAssignUnDetail(this.entity)) {
            return;
        }
        // The cast to BillEntityType provides the table alias and DB route key used by the raw
        // update below.
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(this.entity);
        SqlBuilder builder = new SqlBuilder();
        // Writes fisleaf = '1' for all ids in resetLeaves straight to the entity's table through
        // DB.execute, rather than through SaveServiceHelper.
        builder.append("update ")
                .append(dt.getAlias())
                .append(" set fisleaf = '1' where ")
                .appendIn("fid", resetLeaves.toArray());
        DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        // Without parents to correct, only the leaf reset above is applied.
        if (CollectionUtils.isEmpty(original2CurrPkMap)) {
            return;
        }
        // 1.查询下级组织下的数据，根据上级数据的原始ID过滤，查询出对应的下级数据
        // 2.对需要校正的父节点数据执行自动个性化
        // 3.查询出个性化的数据，根据创建组织对比需要校正的创建组织,如需要校正，则需要更新该数据的父节点
        Map<Long, Long> childParentMap = getChildParentOrgMap(orgId);
        // Loads records created in orgs that have a parent in the org tree and whose parent is one
        // of the original parent ids.
        DynamicObject[] childNodes = getChildNodes(original2CurrPkMap.keySet(), childParentMap);
        if (null == childNodes || childNodes.length == 0) {
            return;
        }
        List<Long> masterIds = new ArrayList<>(childNodes.length);
        Map<Long, List<Object[]>> correctParentDataMap = new HashMap<>(childNodes.length);
        for (DynamicObject node : childNodes) {
            Long originalParentId = this.getLongPropertyFromDynamicObject(node, "parent");
            // A child whose parent has no current replacement id is left untouched.
            Long currParentId = original2CurrPkMap.get(originalParentId);
            // nodeObj[masterId, DynamicObject, currParentId]
            if (null != currParentId) {
                // Each entry holds, in order, the parent's master id, the child record itself and
                // the current parent id; the helpers below read these by index.
                Object[] values = new Object[3];
                DynamicObject parent = node.getDynamicObject("parent");
                Long parentMasterId = this.getLongPropertyFromDynamicObject(parent, masterIdPropName);
                values[0] = parentMasterId;
                values[1] = node;
                values[2] = currParentId;
                Long createOrgId = this.getLongPropertyFromDynamicObject(node, "createorg");
                // Entries are grouped by the child's creating org, so individualization and
                // lookups can be done per org.
                correctParentDataMap.computeIfAbsent(createOrgId, (k) -> new ArrayList<>(10)).add(values);
                masterIds.add(parentMasterId);
            }
        }
        // Individualizes the needed parents per org and returns their copies as org id to master
        // id to copy; an empty result means no parent links change.
        Map<Long, Map<Long, DynamicObject>> newParentMap = executeAutoIndividual(masterIds, correctParentDataMap, childParentMap);
        if (CollectionUtils.isEmpty(newParentMap)) {
            return;
        }
        // Points each grouped child at the parent copy from its own org or the nearest ancestor
        // org that has one.
        correctParentInfo(childNodes, correctParentDataMap, newParentMap, childParentMap);
    }

    /**
     * 查询指定组织下的组织树对应关系
     *
     * @param orgId 组织id
     * @return 查询出该组织下所有子组织与直接父组织的对应关系
     */
    private Map<Long, Long> getChildParentOrgMap(Long orgId) {
        // Builds the org tree under orgId using the entity's control view, filling hidden parents
        // and including disabled and frozen orgs. An empty tree yields an immutable empty map.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setId(orgId);
        param.setIncludeDisable(true);
        param.setIncludeFreeze(true);
        List<TreeNode> treeNodes = OrgUnitServiceHelper.getTreeChildren(param);
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Collections.emptyMap();
        }
        Map<Long, Long> childParentOrgMap = new HashMap<>(16);
        buildChildParentOrg(treeNodes, childParentOrgMap);
        return childParentOrgMap;
    }

    /**
     * Records child org to direct parent org for every node with a parent id, then recurses into
     * its children, covering all depths.
     */
    private void buildChildParentOrg(List<TreeNode> treeNodes, Map<Long, Long> childParentOrgMap) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return;
        }
        for (TreeNode node : treeNodes) {
            String pid = node.getParentid();
            if (StringUtils.isNotBlank(pid)) {
                childParentOrgMap.put(Long.valueOf(node.getId()), Long.valueOf(pid));
            }
            buildChildParentOrg(node.getChildren(), childParentOrgMap);
        }
    }

    /**
     * 根据上级节点集合查询下级组织创建的下级节点，用于校正上级数据场景
     *
     * @param parentIds          查询条件
     * @param childParentOrgMap 下级跟直接父节点对应关系
     */
    private DynamicObject[] getChildNodes(Collection<Long> parentIds, Map<Long, Long> childParentOrgMap) {
        // No child orgs means no candidate records, so the query is skipped.
        if (childParentOrgMap.keySet().isEmpty()) {
            return new DynamicObject[0];
        }
        // Limits the search to records created in orgs that appear as children in the org map and
        // whose parent is one of the given ids.
        QFilter[] filters = {new QFilter("createorg", "in", childParentOrgMap.keySet()), new QFilter("parent", "in", parentIds)};
        return BusinessDataServiceHelper.load(this.entity, "parent, createorg, " + masterIdPropName, filters);
    }

    /**
     * 将下级节点的父节点更新为个性化后的父节点数据
     */
    private void correctParentInfo(DynamicObject[] childNodes, Map<Long, List<Object[]>> correctParentDataMap,
                                   Map<Long, Map<Long, DynamicObject>> newParentMap, Map<Long, Long> childParentMap) {
        // Collects every child whose parent changes so they are saved in one batch at the end.
        List<DynamicObject> updateParentNodes = new ArrayList<>(childNodes.length);
        for (Map.Entry<Long, List<Object[]>> entry : correctParentDataMap.entrySet()) {
            Long createOrgId = entry.getKey();
            for (Object[] value : entry.getValue()) {
                Long parentMasterId = (Long) value[0];
                // Each entry starts from its own org's copies and climbs to the upper orgs when
                // they lack its parent, since its parent may have been copied in another org.
                Map<Long, DynamicObject> parentMstId2DataMap = newParentMap.get(createOrgId);
                // The child's own org has no copy of this parent, so the search moves up through
                // ancestor orgs.
                if (CollectionUtils.isEmpty(parentMstId2DataMap) || !parentMstId2DataMap.containsKey(parentMasterId)) {
                    // 在下级没个性化,但上级存在个性化的场景下，也需要校正父节点id,因此需要往上级组织查找对应的父节点数据
                    parentMstId2DataMap = getParentMstId2Data(parentMasterId, createOrgId, newParentMap, childParentMap);
                }
                // An empty map from the upward search yields null here, and the child keeps its
                // parent.
                DynamicObject newParent = parentMstId2DataMap.get(parentMasterId);
                if (null != newParent) {
                    DynamicObject node = (DynamicObject) value[1];
                    // The parent is set to the copy object itself, so the save writes the copy's
                    // id as the new parent.
                    node.set("parent", newParent);
                    updateParentNodes.add(node);
                }
            }
        }
        if (!updateParentNodes.isEmpty()) {
            SaveServiceHelper.save(updateParentNodes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Climbs the org map from orgId and returns the first ancestor org's copy map that holds
     * parentMasterId. It ends with an immutable empty map at the first org without a parent entry.
     * Example: orgs C→B→A with a copy only in A starts at C, misses B and returns A's map.
     */
    private Map<Long, DynamicObject> getParentMstId2Data(Long parentMasterId, Long orgId,
                                                         Map<Long, Map<Long, DynamicObject>> newParentMap, Map<Long, Long> childParentMap) {
        Long parentOrgId = childParentMap.get(orgId);
        if (null == parentOrgId) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> parentMstId2DataMap = newParentMap.get(parentOrgId);
        if (!CollectionUtils.isEmpty(parentMstId2DataMap) && parentMstId2DataMap.containsKey(parentMasterId)) {
            return parentMstId2DataMap;
        }
        return getParentMstId2Data(parentMasterId, parentOrgId, newParentMap, childParentMap);
    }

    private Map<Long, Map<Long, DynamicObject>> executeAutoIndividual(List<Long> masterIds,
                                                                      Map<Long, List<Object[]>> correctParentDataMap, Map<Long, Long> childParentMap) {
        // Decides per org which current parent ids must be individualized; an empty decision means
        // nothing is copied and an empty map is returned.
        Map<Long, Set<Long>> autoIndividualMap = disassembleAutoIndividualData(correctParentDataMap, childParentMap);
        if (CollectionUtils.isEmpty(autoIndividualMap)) {
            return Collections.emptyMap();
        }
        IndividualizeService service = new IndividualizeService(this.entity);
        // Individualizes each org's set of current parent ids in that org before the copies are
        // read back.
        autoIndividualMap.forEach(service::individualize);
        // Reads copies created in the individualizing orgs for the parent master ids. The SQL
        // expression keeps only rows whose id differs from the master id column, meaning copies
        // rather than master rows.
        QFilter[] filters = {new QFilter("createorg", "in", autoIndividualMap.keySet()),
                new QFilter(this.masterIdPropName, "in", masterIds),
                QFilter.sqlExpress("id", "!=", this.masterIdFieldName)};
        DynamicObject[] customDataArr = BusinessDataServiceHelper.load(this.entity,
                "id, isleaf, createorg, " + this.masterIdPropName, filters);
        if (customDataArr == null || customDataArr.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, DynamicObject>> newParentMap = new HashMap<>(customDataArr.length);
        for (DynamicObject customData : customDataArr) {
            // Every copy loaded here is a parent of some child, so it is marked non-leaf before
            // saving.
            customData.set("isleaf", Boolean.FALSE);
            Long createOrgId = this.getLongPropertyFromDynamicObject(customData, "createorg");
            Long masterId = this.getLongPropertyFromDynamicObject(customData, this.masterIdPropName);
            newParentMap.computeIfAbsent(createOrgId, (k) -> new HashMap<>(16)).put(masterId, customData);
        }
        // All copies are saved together, including their changed isleaf flag.
        SaveServiceHelper.save(customDataArr);
        return newParentMap;
    }

    /**
     * Maps each org holding children to the org where each parent should be individualized, using
     * the current parent ids as the values.
     */
    private Map<Long, Set<Long>> disassembleAutoIndividualData(Map<Long, List<Object[]>> correctParentDataMap,
                                                              Map<Long, Long> childParentMap) {
        // 递归构造出一个上级组织的集合
        Map<Long, List<Long>> supperOrgMap = new HashMap<>(childParentMap.size());
        // Builds each org's ancestor list from nearest to top. Example: C→B and B→A give C [B, A]
        // and B [A].
        for (Map.Entry<Long, Long> entry : childParentMap.entrySet()) {
            Long orgId = entry.getKey();
            Long parentId = entry.getValue();
            supperOrgMap.computeIfAbsent(orgId, (key) -> new ArrayList<>(10)).add(parentId);
            buildSupperOrg(orgId, parentId, childParentMap, supperOrgMap);
        }
        Map<Long, Set<Long>> autoIndividualMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Object[]>> entry : correctParentDataMap.entrySet()) {
            Long createOrgId = entry.getKey();
            List<Long> supperOrgIds = supperOrgMap.get(createOrgId);
            // An org with no ancestors in the map individualizes all its parents in itself.
            if (CollectionUtils.isEmpty(supperOrgIds)) {
                entry.getValue().forEach(e -> autoIndividualMap.computeIfAbsent(createOrgId, (k) -> new HashSet<>(16)).add((Long) e[2]));
                continue;
            }
            for (Object[] value : entry.getValue()) {
                // Each parent is individualized in the highest ancestor org that also needs it, so
                // one copy serves lower orgs through getParentMstId2Data.
                Long autoIndividualOrgId = getAutoIndividualOrg((Long) value[0], createOrgId, supperOrgIds,
                        correctParentDataMap);
                autoIndividualMap.computeIfAbsent(autoIndividualOrgId, (k) -> new HashSet<>(16)).add((Long) value[2]);
            }
        }
        return autoIndividualMap;
    }

    private Long getAutoIndividualOrg(Long masterId, Long currOrgId, List<Long> supperOrgIds,
                                      Map<Long, List<Object[]>> correctParentDataMap) {
        // Scans the ancestor list from its end, which is the top org, so the highest match wins.
        // Example: C's ancestors [B, A], both needing master M, returns A.
        for (int i = supperOrgIds.size() - 1; i >= 0; i--) {
            Long parentId = supperOrgIds.get(i);
            List<Object[]> supperDataArr = correctParentDataMap.get(parentId);
            if (CollectionUtils.isEmpty(supperDataArr)) {
                continue;
            }
            for (Object[] data : supperDataArr) {
                if (masterId.equals(data[0])) {
                    return parentId;
                }
            }
        }

        // No ancestor org needs this master id, so the record's own org individualizes it.
        return currOrgId;
    }

    /**
     * 构造使用组织的所有的上级组织集合
     */
    private void buildSupperOrg(Long currentOrgId, Long orgId, Map<Long, Long> childParentMap,
                                Map<Long, List<Long>> supperOrgMap) {
        // Appends each further ancestor of orgId to currentOrgId's list until an org has no parent
        // entry.
        Long parentId = childParentMap.get(orgId);
        if (null != parentId) {
            supperOrgMap.computeIfAbsent(currentOrgId, (key) -> new ArrayList<>(10)).add(parentId);
            buildSupperOrg(currentOrgId, parentId, childParentMap, supperOrgMap);
        }
    }

    /**
     * Loads the parents without customFilter, then their descendants with it, and links everything
     * into roots.
     */
    private List<TreeNode> getNodesByParentIds(List<Long> pIds, QFilter filter, Collection<String> fields) {
        String selectFields = this.buildSelectFields(fields);
        // 根据parentIds查询
        QFilter[] filters = {new QFilter("id", "in", pIds)};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        if (dataArr == null || dataArr.length == 0) {
            return Collections.emptyList();
        }
        Map<String, TreeNode> nodeMap = new HashMap<>(dataArr.length);
        List<String> longNumList = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            String longNumber = data.getString("longnumber");
            longNumList.add(longNumber);
            String dataId = data.getString("id");
            // Nodes are created with data attached so callers can return the loaded rows.
            nodeMap.put(dataId, this.createTreeNode(dataId, data, true));
        }
        List<TreeNode> nodes = new ArrayList<>(10);
        // 父节点较多时逐层利用IN查询子节点，否则根据长编码利用like查询出所有的子节点
        if (pIds.size() > DEFAULT_MAX_FACTOR) {
            nodeMap.putAll(this.hierarchicalQueryChildNodes(pIds, filter, selectFields));
            // Links every loaded node to its parent and collects the roots into nodes.
            nodeMap.values().forEach(node -> this.eachFindParentNode(node, nodeMap, nodes));
            return nodes;
        }
        nodeMap.putAll(this.selectNodeByLongNumber(longNumList, selectFields, filter));
        nodeMap.values().forEach(node -> this.eachFindParentNode(node, nodeMap, nodes));
        return nodes;
    }

    /**
     * 根据数据id构建树节点
     * @param dataIds 数据主键
     * @return 根节点集合
     */
    public List<TreeNode> buildTreeNodesById(List<Long> dataIds) {
        // Uses the default columns and builds nodes without attached data; ids whose parent is not
        // among dataIds become roots.
        String selectFields = this.buildSelectFields(Collections.emptyList());
        // 根据ids查询
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection coll = QueryServiceHelper.query(this.entity, selectFields, filters);
        if (CollectionUtils.isEmpty(coll)) {
            return Collections.emptyList();
        }
        Map<String, TreeNode> nodeMap = new HashMap<>(coll.size());
        for (DynamicObject data : coll) {
            Long dataId = data.getLong("id");
            nodeMap.put(dataId.toString(), this.createTreeNode(dataId.toString(), data, false));
        }
        List<TreeNode> nodes = new ArrayList<>(10);
        nodeMap.values().forEach(node -> this.eachFindParentNode(node, nodeMap, nodes));

        return nodes;
    }

    /**
     * Merges the caller's fields with the columns tree building needs, dropping duplicates; the
     * column order follows the HashSet and is unspecified.
     */
    private String buildSelectFields(Collection<String> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return "id, number, parent, longnumber, ctrlstrategy";
        }
        Set<String> fieldSet = new HashSet<>(fields);
        fieldSet.addAll(Arrays.asList("id", "parent", "number", "longnumber", "ctrlstrategy"));
        return String.join(",", fieldSet);
    }

    /**
     * 1. 查询所有父节点对应的直属子节点
     * 2. 判断是否存在chileNodes, 并重新组装出nodeMap
     * 3. 如果有为空，直接返回nodeMap
     * 4. 如果不为空，则重新递归查询
     */
    private Map<String, TreeNode> hierarchicalQueryChildNodes(Collection<Long> parentDataIds, QFilter customFilter, String selectFields) {
        // 根据parentIds查询
        QFilter[] filters = {customFilter, new QFilter("parent", "in", parentDataIds)};
        // Runs one query per tree level until a level returns nothing. customFilter applies at
        // every level, so a node it excludes also cuts off its whole subtree.
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        Map<String, TreeNode> nodeMap = new HashMap<>(dataArr.length);
        List<Long> dataIds = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            Long dataId = data.getLong("id");
            dataIds.add(dataId);
            nodeMap.put(dataId.toString(), this.createTreeNode(dataId.toString(), data, true));
        }
        if (!nodeMap.isEmpty()) {
            // The new level's ids become the parents of the next query; results from deeper levels
            // are merged into this map.
            nodeMap.putAll(this.hierarchicalQueryChildNodes(dataIds, customFilter, selectFields));
        }
        return nodeMap;
    }

    private Map<String, TreeNode> selectNodeByLongNumber(List<String> longNumList, String selectFields, QFilter filter) {
        Map<String, TreeNode> nodeMap = new HashMap<>(longNumList.size());
        int size = longNumList.size();
        // Page count is a ceiling division. Example: 250 long numbers give 250 % 100 = 50 > 0, so
        // 3 pages covering [0,100), [100,200) and [200,250).
        int totalPage = (size % BATCH_LONG_NUMBER_SIZE > 0) ? (size / BATCH_LONG_NUMBER_SIZE + 1) : (size / BATCH_LONG_NUMBER_SIZE);
        for (int pageNo = 0; pageNo < totalPage; pageNo++) {
            int fromIndex = pageNo * BATCH_LONG_NUMBER_SIZE;
            int toIndex = Math.min(((pageNo + 1) * BATCH_LONG_NUMBER_SIZE), size);
            // Each page is a non-empty subList view, which batchSelectChildNodes requires because
            // it reads index 0.
            List<String> values = longNumList.subList(fromIndex, toIndex);
            nodeMap.putAll(this.batchSelectChildNodes(values, selectFields, filter));
        }
        return nodeMap;
    }

    /**
     * ORs one prefix-plus-delimiter like-condition per long number, matching descendants at any
     * depth but not the parents themselves. Unlike the per-level path, a descendant is loaded even
     * when an intermediate ancestor fails customFilter.
     */
    private Map<String, TreeNode> batchSelectChildNodes(List<String> longNumbers, String selectProperties, QFilter customFilter) {
        String dlm = BaseDataCommonService.getLongNumberDLM(this.entity);
        String longNum = longNumbers.get(0);
        QFilter filter = new QFilter("longnumber", "like", longNum + dlm + "%");
        for (int i = 1; i < longNumbers.size(); i++) {
            filter = filter.or(new QFilter("longnumber", "like", longNumbers.get(i) + dlm + "%"));
        }
        QFilter[] filters = {filter, customFilter};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectProperties, filters);
        Map<String, TreeNode> nodeMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            String dataId = data.getString("id");
            nodeMap.put(dataId, this.createTreeNode(dataId, data, true));
        }
        return nodeMap;
    }

    private TreeNode createTreeNode(String dataId, DynamicObject data, boolean includeData) {
        // A parent of 0 becomes an empty parent id, which getIntegrityNode and eachFindParentNode
        // treat as a root.
        Long pid = this.getLongPropertyFromDynamicObject(data, "parent");
        String parentId = 0L != pid.longValue() ? pid.toString() : "";
        String number = data.getString("number");
        TreeNode node;
        if (includeData) {
            node = new TreeNode(parentId, dataId, number, data);
        } else {
            node = new TreeNode(parentId, dataId, number);
        }
        // The node type carries ctrlstrategy, so consumers of the tree can read the control
        // strategy.
        node.setType(data.getString("ctrlstrategy"));
        return node;
    }

    /**
     * Attaches node to its parent in nodeMap and climbs upward; a node whose parent is not in the
     * map is added to nodes once, guarded by expend. Example: map {1,2,3} with 3→2→1 processed
     * from 3 attaches 3 and then 2 and adds 1 as a root; later visits of 2 and 1 change nothing.
     */
    private void eachFindParentNode(TreeNode node, Map<String, TreeNode> nodeMap, List<TreeNode> nodes) {
        TreeNode parent = nodeMap.get(node.getParentid());
        if (null == parent) {
            if (!node.isExpend()) {
                node.setExpend(true);
                nodes.add(node);
            }
            return;
        }
        // checkable means this node was already attached, so its ancestors were handled by an
        // earlier climb and the walk stops.
        if (node.isCheckable()) {
            return;
        }
        parent.addChild(node);
        node.setCheckable(true);
        this.eachFindParentNode(parent, nodeMap, nodes);
    }

    /**
     * Adds each child id and then its subtree depth-first, in the order children were attached.
     */
    private void eachCollectChildDataIds(List<TreeNode> childNodes, Collection<Long> values) {
        if (CollectionUtils.isEmpty(childNodes)) {
            return;
        }
        for (TreeNode node : childNodes) {
            values.add(Long.valueOf(node.getId()));
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                this.eachCollectChildDataIds(children, values);
            }
        }
    }

    /**
     * Without includeParent, only the node that is itself a requested parent is skipped; its
     * children are still visited.
     */
    private void eachCollectChildNodes(List<TreeNode> childNodes, List<DynamicObject> values, Set<Long> pIds,
                                       boolean includeParent) {
        if (CollectionUtils.isEmpty(childNodes)) {
            return;
        }
        for (TreeNode node : childNodes) {
            // 不包含父节点时跳过本身也是父节点的数据
            if (includeParent) {
                values.add((DynamicObject) node.getData());
            } else if (!pIds.contains(Long.valueOf(node.getId()))) {
                values.add((DynamicObject) node.getData());
            }
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                this.eachCollectChildNodes(children, values, pIds, includeParent);
            }
        }
    }

    /**
     * the method for execute auto individual on gradually strategy
     *
     * @param autoIndividualizeMap the map for record auto individual data
     * @param orgId                the org id
     * @return isUpdate hierarchy flag
     */
    boolean autoIndividualOnGraduallyStrategy(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeMap, Long orgId) {
        // An empty map returns false with no individualization or saves.
        if (CollectionUtils.isEmpty(autoIndividualizeMap)) {
            return false;
        }
        Set<Long> autoIndividualizeIds = new HashSet<>(autoIndividualizeMap.size());
        // Only entries not yet personalized have their original ids individualized.
        for (AutoIndividualData data : autoIndividualizeMap.values()) {
            if (!data.isPersonalized()) {
                autoIndividualizeIds.add(data.getOriginalId());
            }
        }
        // All entries already personalized means no new copies and no hierarchy change.
        if (autoIndividualizeIds.isEmpty()) {
            return false;
        }
        IndividualizeService service = new IndividualizeService(this.entity);
        service.individualize(orgId, autoIndividualizeIds);
        // Reads all records in orgId whose master id is a key of the map, both newly made and
        // already personalized ones.
        QFilter[] filters = {new QFilter("createorg", "=", orgId),
                new QFilter(this.masterIdPropName, "in", autoIndividualizeMap.keySet())};
        String selectFields = "id, parent, number, isleaf, bitindex, srcindex, sourcedata, ctrlstrategy,"
                + this.masterIdPropName;
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        if (null == dataArr || dataArr.length == 0) {
            return false;
        }
        for (DynamicObject data : dataArr) {
            Long masterId = data.getLong(this.masterIdPropName);
            AutoIndividualData individualData = autoIndividualizeMap.get(masterId);
            if (null != individualData) {
                individualData.setData(data);
                individualData.setLeaf(data.getBoolean("isleaf"));
                individualData.setBitIndex(data.getInt("bitindex"));
                individualData.setSrcIndex(data.getInt("srcindex"));
                individualData.setSrcId(data.getLong("sourcedata"));
                individualData.setNumber(data.getString("number"));
                individualData.setParentId(this.getLongPropertyFromDynamicObject(data, "parent"));
                // A ctrlstrategy value of "1" is treated as the gradually strategy.
                individualData.setGraduallyStrategy("1".equals(data.getString("ctrlstrategy")));
                // Personalized entries take their original id from sourcedata, while new copies
                // record their own id as the individual id used for parent links below.
                if (individualData.isPersonalized()) {
                    individualData.setOriginalId(data.getLong("sourcedata"));
                } else {
                    individualData.setIndividualId(data.getLong("id"));
                }
            }
        }
        return this.correctParentAndLeafInfo(autoIndividualizeMap);
    }

    /**
     * Treats the map's insertion order as one chain from top to bottom. The first entry only loses
     * its leaf flag, each later entry's parent becomes the previous entry's individual id, the
     * last entry becomes a leaf and the inner ones non-leaf. Example: keys [A,B,C] set B's parent
     * to A's copy, C's parent to B's copy, and make C a leaf.
     */
    private boolean correctParentAndLeafInfo(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeMap) {
        boolean isUpdateHierarchy = false;
        List<DynamicObject> updates = new ArrayList<>(10);
        Long top = autoIndividualizeMap.firstKey();
        AutoIndividualData lastData = autoIndividualizeMap.get(top);
        Long lastKey = autoIndividualizeMap.lastKey();
        for (Map.Entry<Long, AutoIndividualData> entry : autoIndividualizeMap.entrySet()) {
            Long masterId = entry.getKey();
            AutoIndividualData individualData = entry.getValue();
            DynamicObject data = individualData.getData();
            if (top.equals(masterId)) {
                if (individualData.isLeaf()) {
                    data.set("isleaf", Boolean.FALSE);
                    updates.add(data);
                }
                continue;
            }
            boolean isUpdate = false;
            Long newPid = lastData.getIndividualId();
            // When the previous entry has no individual id, or already is the parent, the parent
            // link is left as it is.
            if (null != newPid && !newPid.equals(individualData.getParentId())) {
                data.set("parent", newPid);
                individualData.setParentId(newPid);
                isUpdate = true;
                isUpdateHierarchy = true;
                individualData.setUpdateHierarchy(true);
            }
            if (masterId.equals(lastKey)) {
                if (!individualData.isLeaf()) {
                    isUpdate = true;
                    data.set("isleaf", Boolean.TRUE);
                }
            } else {
                if (individualData.isLeaf()) {
                    isUpdate = true;
                    data.set("isleaf", Boolean.FALSE);
                }
            }
            if (isUpdate) {
                updates.add(data);
            }
            lastData = individualData;
        }
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
        // True when any parent link changed, so the caller knows the hierarchy must be updated.
        return isUpdateHierarchy;
    }

    /**
     * the method for auto individual on free strategy
     *
     * @param dataIds           the id collection of data(save id)
     * @param personalizedMap   the map (key：orgId value：the set of personalizedIds)
     * @param unableAssignMap   the map is not able assign when distributed/allocated operation
     * @return 被排除的个性化的srcIndex集合
     */
    Map<Long, List<Integer>> autoIndividualOnFreeStrategy(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                                          Map<Long, Set<Long>> unableAssignMap) {
        // Free strategy passes no id-to-master map, since master ids are matched directly against
        // node ids.
        return eachAutoIndividual(dataIds, personalizedMap, unableAssignMap, Collections.emptyMap(), false);
    }

    /**
     * the method for auto individual on gradually strategy
     *
     * @param dataIds           the id collection of data(save id)
     * @param personalizedMap   the map (key：orgId value：the set of personalizedIds)
     * @param unableAssignMap   the map is not able assign when distributed/allocated operation
     * @param id2MstIdMap       the map for key save id，value master id
     */
    void autoIndividualOnGraduallyStrategy(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                           Map<Long, Set<Long>> unableAssignMap, Map<Long, Long> id2MstIdMap) {
        // The gradually strategy discards the excluded srcIndex result.
        this.eachAutoIndividual(dataIds, personalizedMap, unableAssignMap, id2MstIdMap, true);
    }

    /**
     * the method for each auto individual
     *
     * @param dataIds           the id collection of data(save id)
     * @param personalizedMap   the map (key：orgId value：the set of personalizedIds)
     * @param unableAssignMap   the map is not able assign when distributed/allocated operation
     * @param id2MstIdMap       the map for key save id，value master id
     * @param isGraduallyStrategy true：gradually strategy，false：free strategy
     * @return 被排除的个性化的srcIndex集合
     */
    private Map<Long, List<Integer>> eachAutoIndividual(List<Long> dataIds, Map<Long, Set<Long>> personalizedMap,
                                                        Map<Long, Set<Long>> unableAssignMap, Map<Long, Long> id2MstIdMap, boolean isGraduallyStrategy) {
        // 被排除的个性化的srcIndex集合
        Map<Long, List<Integer>> excludeIndexes = new HashMap<>(16);
        // Builds one forest from all saved ids; it is shared by every org in personalizedMap.
        List<TreeNode> treeNodes = this.buildTreeNodesById(dataIds);
        for (Map.Entry<Long, Set<Long>> entry : personalizedMap.entrySet()) {
            Long orgId = entry.getKey();
            List<TreeNode> individualNodes = new ArrayList<>(10);
            Set<Long> personalizedIds = entry.getValue();
            Set<Long> notPassDataIds = unableAssignMap.get(orgId);
            for (Long dataId : personalizedIds) {
                // Ids that cannot be assigned in this org are not used as starting nodes.
                if (null != notPassDataIds && notPassDataIds.contains(dataId)) {
                    continue;
                }
                for (TreeNode treeNode : treeNodes) {
                    // The first root whose getTreeNode returns a node for the id supplies it, so
                    // each id is added at most once per org.
                    TreeNode childNode = treeNode.getTreeNode(dataId.toString());
                    if (null != childNode) {
                        individualNodes.add(childNode);
                        break;
                    }
                }
            }
            // The org's personalized ids double as the ids not to individualize, so only their
            // descendants outside that set are copied.
            List<Integer> srcIndexes = autoIndividual(orgId, individualNodes, personalizedIds, id2MstIdMap,
                    isGraduallyStrategy);
            if (!CollectionUtils.isEmpty(srcIndexes)) {
                // srcIndex values accumulate per org across all its starting nodes.
                excludeIndexes.computeIfAbsent(orgId, (k) -> new ArrayList<>(srcIndexes.size())).addAll(srcIndexes);
            }
        }
        return excludeIndexes;
    }

    private List<Integer> autoIndividual(Long orgId, List<TreeNode> individualNodes, Set<Long> unableIndividualIds,
                                         Map<Long, Long> id2MstIdMap, boolean isGraduallyStrategy) {
        if (CollectionUtils.isEmpty(individualNodes)) {
            return Collections.emptyList();
        }
        // Collects the ids of the starting nodes and all their descendants in the built forest.
        Set<Long> childNodeIds = this.getChildNodeIds(individualNodes, new HashSet<>(16));
        Set<Long> needIndividualIds = childNodeIds.stream().filter(e -> !unableIndividualIds.contains(e)).collect(Collectors.toSet());
        // Nothing new to individualize means no copies, no reload and no saves.
        if (CollectionUtils.isEmpty(needIndividualIds)) {
            return Collections.emptyList();
        }
        IndividualizeService service = new IndividualizeService(this.entity);
        service.individualize(orgId, needIndividualIds);
        String selectFields;
        // srcindex is only read for the new model, and only then are srcIndexes reported.
        boolean isNewModel = BaseDataCommonService.isNewModel(this.entity);
        if (isNewModel) {
            selectFields = "id, parent, isleaf, srcindex," + masterIdPropName;
        } else {
            selectFields = "id, parent, isleaf, " + masterIdPropName;
        }
        QFilter filter;
        // Under the gradually strategy copies are found through the master ids mapped from node
        // ids; under the free strategy node ids are used as master ids directly.
        if (isGraduallyStrategy) {
            List<Long> masterIds = new ArrayList<>(childNodeIds.size());
            for (Long nodeId : childNodeIds) {
                Long masterId = id2MstIdMap.get(nodeId);
                if (null != masterId) {
                    masterIds.add(masterId);
                }
            }
            filter = new QFilter(masterIdPropName, "in", masterIds);
        } else {
            filter = new QFilter(masterIdPropName, "in", childNodeIds);
        }
        // Only records created in orgId are read back, keyed below by master id.
        QFilter[] filters = {filter, new QFilter("createorg", "=", orgId)};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(this.entity, selectFields, filters);
        if (null == dataArr || dataArr.length == 0) {
            return Collections.emptyList();
        }
        List<Integer> srcIndexes = new ArrayList<>(dataArr.length);
        Map<Long, DynamicObject> autoIndividualizeMap = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            Long mstId = data.getLong(masterIdPropName);
            autoIndividualizeMap.put(mstId, data);
            if (isNewModel) {
                srcIndexes.add(data.getInt("srcindex"));
            }
        }
        List<DynamicObject> updates = new ArrayList<>(autoIndividualizeMap.size());
        // Repairs parent and leaf flags from each starting node downward, collecting changed rows
        // for one batch save.
        individualNodes.forEach(e -> this.correctParentAndLeafInfo(e, autoIndividualizeMap, id2MstIdMap, updates,
                isGraduallyStrategy));
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }

        return srcIndexes;
    }

    /**
     * 校正个性化后数据的"父节点"和"是否是叶子节点"信息
     *
     * @param node                 当前节点
     * @param autoIndividualizeMap 自动个性化的数据集合
     * @param id2MstIdMap          主表id与子表id的映射关系,k:子表id,v:主表id
     * @param updates              需要更新的数据集合
     * @param isGraduallyStrategy  是否渐进式
     */
    private void correctParentAndLeafInfo(TreeNode node, Map<Long, DynamicObject> autoIndividualizeMap,
                                          Map<Long, Long> id2MstIdMap, List<DynamicObject> updates, boolean isGraduallyStrategy) {
        Long dataId = Long.valueOf(node.getId());
        List<TreeNode> children = node.getChildren();
        boolean hasChildren = !CollectionUtils.isEmpty(children);
        boolean isUpdate = false;
        DynamicObject data = null;
        // Finds this node's copy in the org, by its master id under the gradually strategy or by
        // its own id under the free strategy.
        if (isGraduallyStrategy && null != id2MstIdMap) {
            data = autoIndividualizeMap.get(id2MstIdMap.get(dataId));
        } else if (!isGraduallyStrategy) {
            data = autoIndividualizeMap.get(dataId);
        }
        if (null != data) {
            // 是否叶子节点校正
            boolean isLeaf = data.getBoolean("isleaf");
            // The leaf flag follows the node having children in the built forest; a node whose
            // children were not among the saved ids becomes a leaf.
            if (hasChildren && isLeaf) {
                data.set("isleaf", false);
                isUpdate = true;
            } else if (!hasChildren && !isLeaf) {
                data.set("isleaf", true);
                isUpdate = true;
            }
            // 父节点信息校正
            String originalPid = node.getParentid();
            // A node without a parent id keeps its parent; otherwise the parent becomes the copy
            // of the original parent when that copy exists and differs.
            if (StringUtils.isNotBlank(originalPid)) {
                DynamicObject newParent;
                if (isGraduallyStrategy) {
                    Long masterId = id2MstIdMap.get(Long.valueOf(originalPid));
                    newParent = autoIndividualizeMap.get(masterId);
                } else {
                    newParent = autoIndividualizeMap.get(Long.valueOf(originalPid));
                }
                Long newPid = null == newParent ? null : this.getLongPropertyFromDynamicObject(newParent, "id");
                Long currPid = this.getLongPropertyFromDynamicObject(data, "parent");
                if (null != newPid && !newPid.equals(currPid)) {
                    data.set("parent", newPid);
                    isUpdate = true;
                }
            }
            if (isUpdate) {
                updates.add(data);
            }
        }
        // Recurses even when this node has no copy, so descendants deeper down are still
        // corrected.
        if (hasChildren) {
            children.forEach(e -> this.correctParentAndLeafInfo(e, autoIndividualizeMap, id2MstIdMap, updates,
                    isGraduallyStrategy));
        }
    }

    /**
     * Adds each node id and its whole subtree into the given set and returns that same set, so
     * duplicates collapse.
     */
    private Set<Long> getChildNodeIds(List<TreeNode> individuals, Set<Long> dataIds) {
        if (!CollectionUtils.isEmpty(individuals)) {
            for (TreeNode node : individuals) {
                dataIds.add(Long.valueOf(node.getId()));
                List<TreeNode> children = node.getChildren();
                this.getChildNodeIds(children, dataIds);
            }
        }
        return dataIds;
    }

}
