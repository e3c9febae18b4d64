/*
 * Repairs the control data of one base-data entity by running SQL against its main table and the
 * companion tables named by adding the "_U" (use range), "Exc" and "UseReg" suffixes to the
 * entity's table alias, using the DB route taken from its metadata. dataRepair runs a fixed
 * sequence: fill zero master ids, move self-created rows from Exc back into the use range, add any
 * missing self-created use-range rows, clear the control cache, and, only if duplicates are found,
 * drop use-range rows already listed in Exc and resolve the remaining duplicates. fixExcTable
 * copies assigned UseReg rows into Exc, and fixTreeBasedataLeaf corrects parent links and leaf
 * flags in tree data whose parent and child belong to different create orgs. checkIsLackingOfData
 * reports self-created rows that are neither in the use range nor in Exc. The share-refresh
 * methods submit refreshBaseDataUseRange jobs to a shared thread pool, in batches of up to 1000
 * org ids.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;

/**
 * 基础资料服务类（用于提供基础资料相关的修复操作）
 * 
 */
public class BaseDataRepairService {

	/**
	 * Suffix for the assignment table; repairDupUseRang deletes rows from it together with the
	 * matching use-range rows, and getUnInsertExcHistory reads its rows that have fisassign = '1'.
	 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";

	/**
	 * Suffix for the exclusion table, whose rows (use org, data id, create org) mark pairs kept
	 * out of the use range.
	 */
	public static final String BASEDATAEXCSUFFIX = "Exc";

	/**
	 * Suffix for the use-range table, which holds one row per (data id, use org) pair along with
	 * the create org.
	 */
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	private static Log logger = LogFactory.getLog(BaseDataRepairService.class);

	private static final String ENABLE = "enable";

	private static final String NUMBER = "number";

	private static final String CTRLVIEW_TREETYPE = "ctrlview.treetype";

	/**
	 * Entity queried in excuteRefreshBaseDataUseRange to find the base-data types whose control
	 * view tree type matches an org function.
	 */
	private static final String ENTITYID_BASEDATAVIEW = "bd_basedataview";

	/**
	 * Org structure entity that getCuOrgs reads to keep only the enabled control-unit orgs of a
	 * view.
	 */
	private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

	private static final String CREATEORG_ID = "createorg.id";

	/**
	 * Used both as a load filter property and as the key read from the loaded child objects in
	 * getChilds, so both must use the same path.
	 */
	private static final String PARENT_ID = "parent.id";

	/**
	 * 判断基础资料使用范围表数据是否已经重复
	 * 
	 * @param entityType
	 * @return true：重复，false：不重复
	 */
	public boolean checkHasDuplicateData(String entityType) {
		// Groups use-range rows by (use org, master id) and reports whether any group has more
		// than one data row. For example, if use org 100 sees fid 1 and fid 2, both with master id
		// 1, the count is 2 and the result is true.
		String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		String baseDataTableName = dt.getAlias();
		String useRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		// 校验使用组织与主数据是否有重复数据
		StringBuilder builder = new StringBuilder();
		// top 1 fetches at most one offending group, because the caller only needs to know whether
		// any exists.
		builder.append(" select top 1 u.FUseOrgID forgid , t.").append(masterIdFieldName).append(" ")
				.append(masterIdFieldName);
		builder.append(", count(t.").append(masterIdFieldName).append(") from ");
		builder.append(useRangeTableName).append(" u inner join ").append(baseDataTableName);
		builder.append(" t on u.FDataID = t.fid group by u.FUseOrgID, t.").append(masterIdFieldName);
		builder.append(" having count(t.").append(masterIdFieldName).append(") > 1 ");
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		// The DataSet is closed when the try block ends; hasNext is true as soon as one group
		// qualifies.
		try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, builder.toString())) {
			// 如果有则使用范围表数据已经重复
			return ds.hasNext();
		}
	}

	/**
	 * 基础资料脏数据修复
	 * 
	 * @param entityType
	 * @return true：已执行修复，false：未取到masterId字段，未修复
	 */
	public boolean dataRepair(String entityType) {

		// Without a master id column none of the SQL below can be built, so the method returns
		// false before any table is touched.
		String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);
		if (StringUtils.isEmpty(masterIdFieldName)) {
			return false;
		}

		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		String baseDataTableName = dt.getAlias();
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		// 如果masterId为0，赋值为fid
		fixMasterId(entityType, masterIdFieldName, baseDataTableName, dbRoute);

		// Companion table names are formed from the main alias, so all tables must share that
		// alias prefix.
		String baseDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		String baseDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

		// 将创建组织等于使用组织的，但不在使用范围的修复掉
		repairSelfCreateData(dbRoute, baseDataTableName, baseDataExcTableName, baseDataUseRangeTableName);

		// 脏数据补充：将创建组织等于使用组织的，但未写使用范围的补充到使用范围表中
		repairSelCreateUnSaveUseRange(dbRoute, baseDataTableName, baseDataUseRangeTableName);

		// 清空缓存
		BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4isHasBaseDataUseRange().concat(entityType));
		// 重复分配数据修复逻辑
		boolean hasDuplicateData = checkHasDuplicateData(entityType);
		// deleteExcedUseRange must run first so that pairs already excluded are removed from the
		// use range rather than being resolved again. The two null filters make repairDupUseRang
		// scan every use org and master id.
		if (hasDuplicateData) {
			// 删除已在异常表中的使用范围数据
			deleteExcedUseRange(dbRoute, baseDataUseRangeTableName, baseDataExcTableName);
			// 重新处理数据
			repairDupUseRang(entityType, dbRoute, baseDataTableName, baseDataExcTableName, baseDataUseRangeTableName,
					null, null);
		}

		// True means the steps ran, not that anything changed.
		return true;
	}

	/**
	 * 如果masterId为0，赋值为fid
	 * 
	 * @param entityType
	 * @param masterIdFieldName
	 */
	private void fixMasterId(String entityType, String masterIdFieldName, String tableName, DBRoute dbRoute) {
		// 使用其它masterId类型，且masterid相关属性仍为默认值时，不允许修复
		if (!BaseDataCommonService.isOtherMasterIdType(entityType) || !"FMASTERID".equalsIgnoreCase(masterIdFieldName)
				&& !"MASTERID".equalsIgnoreCase(BaseDataServiceHelper.getMasterIdPropName(entityType))) {
			// Reached when the entity does not use another master id type, or when neither the
			// column nor the property has its default name (&& binds tighter than ||). An
			// other-type entity that still has either default name goes to the else branch
			// instead.
			StringBuilder fixMasterIdSql = new StringBuilder();
			fixMasterIdSql.append(" Update ").append(tableName).append(" set ").append(masterIdFieldName);
			// A row whose master id is 0 becomes its own master: fid 42 with master id 0 ends up
			// with master id 42.
			fixMasterIdSql.append(" = fid where ").append(masterIdFieldName).append(" = 0 ");
			// The update runs inside a required transaction, which is closed by
			// try-with-resources.
			try (TXHandle h = TX.required()) {
				DB.execute(dbRoute, fixMasterIdSql.toString());
			}
		} else {
			// masterId相关属性配置不正确，抛出异常
			String msg = ResManager.loadKDString("该基础资料对应的管控策略masterId相关属性配置不正确，请联系管理员。",
					"BaseDataRepairService_0", "bos-bd-business");
			// The error is logged and then thrown, so dataRepair stops before any later step runs.
			KDBizException e = new KDBizException(msg);
			logger.error(e);
			throw e;
		}
	}

	/**
	 * 脏数据补充：将创建组织等于使用组织的，但未写使用范围的补充到使用范围表中
	 * 
	 * @param dbRoute
	 * @param baseDataTableName
	 * @param bsaeDataUseRangeTableName
	 */
	private void repairSelCreateUnSaveUseRange(DBRoute dbRoute, String baseDataTableName,
			String bsaeDataUseRangeTableName) {
		// For each main row that has no use-range row for its own create org, this inserts (fid,
		// create org, create org). It runs after repairSelfCreateData, so pairs just moved out of
		// Exc already exist and the not exists clause skips them.
		StringBuilder insertUseRangeSql = new StringBuilder();
		insertUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName);
		insertUseRangeSql.append(" (fdataid, fcreateorgid, fuseorgid) ");
		insertUseRangeSql.append("select t.fid fdataid, t.fcreateorgid fcreateorgid,t.fcreateorgid fuseorgid from ");
		insertUseRangeSql.append(baseDataTableName).append(" t ");
		insertUseRangeSql.append("where not exists ");
		insertUseRangeSql.append("(select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
		insertUseRangeSql.append("where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");
		try (TXHandle h = TX.required()) {
			DB.execute(dbRoute, insertUseRangeSql.toString());
		}
	}

	/**
	 * 将创建组织等于使用组织的，但不在使用范围的修复掉
	 * 
	 * @param dbRoute
	 * @param baseDataTableName
	 * @param bsaeDataExcTableName
	 * @param bsaeDataUseRangeTableName
	 */
	private void repairSelfCreateData(DBRoute dbRoute, String baseDataTableName, String bsaeDataExcTableName,
			String bsaeDataUseRangeTableName) {
		// 自行创建数据处理，如果使用范围表没有，先插入到使用范围中
		StringBuilder insertUseRangeSql = new StringBuilder();
		// Copies into the use range each Exc row whose data id matches a main row created by that
		// use org, unless that (use org, data id) pair is already in the use range.
		insertUseRangeSql.append(" insert into ").append(bsaeDataUseRangeTableName)
				.append(" (fdataid, fcreateorgid, fuseorgid) ").append(" select fdataid, fcreateorgid, fuseorgid from ")
				.append(bsaeDataExcTableName).append(" e where exists(select fid from ").append(baseDataTableName)
				.append(" where fcreateorgid = fuseorgid and fid = fdataid) ")
				.append(" and not exists (select fdataid from ").append(bsaeDataUseRangeTableName)
				.append(" u where u.FUseOrgID = e.FUSEORGID and u.FDataID = e.FDATAID) ");

		// Removes the same Exc rows once their pairs are covered by the use range.
		StringBuilder deleteExcSql = new StringBuilder();
		deleteExcSql.append(" delete from ").append(bsaeDataExcTableName).append(" where exists(select fid from ")
				.append(baseDataTableName).append(" where fcreateorgid = fuseorgid and fid = fdataid); ");

		// Both statements run under one required transaction, so the copy and the delete succeed
		// or fail together, and the insert must come first so that no excluded row is lost.
		try (TXHandle h = TX.required()) {
			DB.execute(dbRoute, insertUseRangeSql.toString());
			DB.execute(dbRoute, deleteExcSql.toString());
		}
	}

	/**
	 * 处理重复分配数据
	 *
	 * @param entityType    基础资料类型
	 * @param useOrgIds    使用组织id
	 * @param masterIds 主数据id
	 */
	public void repairDupUseRang(String entityType, List<Long> useOrgIds, List<Long> masterIds) {
		// Derives the table names and the route from metadata and delegates to the full overload;
		// null or empty lists leave that filter out.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		String baseDataTableName = dt.getAlias();
		String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());

		repairDupUseRang(entityType, dbRoute, baseDataTableName, bsaeDataExcTableName, bsaeDataUseRangeTableName,
				useOrgIds, masterIds);
	}

	/**
	 * 处理重复使用范围数据
	 *
	 * @param dbRoute                路由维度
	 * @param baseDataTableName      主表名称
	 * @param bsaeDataExcTableName   exc表名称
	 * @param bsaeDataUseRangeTableName 使用范围表名称
	 */
	public void repairDupUseRang(String entityType, DBRoute dbRoute, String baseDataTableName,
			String bsaeDataExcTableName, String bsaeDataUseRangeTableName, List<Long> useOrgIds, List<Long> masterIds) {

		// Without a control view there is no org hierarchy to choose from, so nothing is changed.
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
		if (null == ctrlview) {
			return;
		}

		// Keys have the form "useOrg_masterId" and values "createOrg_dataId", one key per
		// duplicated (use org, master id) group.
		Map<String, Set<String>> useOrgDataMap = queryDupUseRange(entityType, dbRoute, bsaeDataUseRangeTableName,
				baseDataTableName, useOrgIds, masterIds);
		if (useOrgDataMap.size() == 0) {
			return;
		}
		// The control view's primary key is the fviewid that selects long numbers from
		// t_org_structure in that view only.
		Long orgViewId = (Long) ctrlview.getPkValue();
		// 查询组织长编码信息
		Map<String, String> orgLongNumberMap = new HashMap<String, String>(16);
		StringBuilder orgLongNumberSql = new StringBuilder(
				" select forgid, flongnumber from t_org_structure where fviewid = ?");
		List<Long> params = new ArrayList<Long>(16);
		params.add(orgViewId);
		Set<Long> allOrgs = new HashSet<Long>(16);
		// Caller-supplied use orgs are added as well, so their long numbers are loaded even if
		// they add no extra rows.
		if (!CollectionUtils.isEmpty(useOrgIds)) {
			allOrgs.addAll(useOrgIds);
		}
		Set<Long> allDataIds = new HashSet<Long>(16);

		String[] strArr = null;
		Set<String> tempDataIdSet = null;
		Long tempUseOrgID = null;
		Long tempCreateOrgID = null;
		// The first pass collects every org and data id so that enablement and long numbers can
		// each be fetched in one query. Key "100_5" with value "200_9" adds orgs 100 and 200 and
		// data id 9.
		for (Map.Entry<String, Set<String>> entry : useOrgDataMap.entrySet()) {
			String key = entry.getKey();
			tempDataIdSet = entry.getValue();

			strArr = key.split("_");
			tempUseOrgID = Long.parseLong(strArr[0]);
			allOrgs.add(tempUseOrgID);
			for (String value : tempDataIdSet) {
				strArr = value.split("_");
				tempCreateOrgID = Long.parseLong(strArr[0]);
				allOrgs.add(tempCreateOrgID);
				allDataIds.add(Long.valueOf(strArr[1]));
			}
		}
		// 查询所有启用的数据
		Set<Long> enableDataIds = getEnableDataIds(allDataIds, dbRoute, baseDataTableName);
		StringBuilder useOrgParams = new StringBuilder();
		// One placeholder is added per org and the trailing comma is cut, so 3 orgs give "?,?,?".
		// params start with the view id, followed by the orgs, in the same order as the
		// placeholders.
		if (!CollectionUtils.isEmpty(allOrgs)) {
			allOrgs.stream().forEach(orgId -> useOrgParams.append("?,"));
			orgLongNumberSql.append(" and FOrgID in(").append(useOrgParams.substring(0, useOrgParams.length() - 1))
					.append(")");
			params.addAll(allOrgs);
		}
		// Org structure is read through DBRoute.base, not the entity's route.
		try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), DBRoute.base,
				orgLongNumberSql.toString(), params.toArray(new Object[0]))) {
			Long orgID = null;
			String longNumber = null;
			for (Row row : ds) {
				orgID = row.getLong("forgid");
				longNumber = row.getString("flongnumber");
				// Keyed by the org id as a string, so later lookups can use the create-org part of
				// the value directly.
				orgLongNumberMap.put(orgID.toString(), longNumber);
			}
		}

		Set<String> dataIdSet = null;
		String[] strArray = null;
		String useOrgIDStr = null;
		String createOrgIDStr = null;
		String dataIDStr = null;
		Long useOrgID = null;
		Long createOrgID = null;
		Long dataID = null;

		// All statements are parameterised by (use org, data id); the Exc insert also takes the
		// create org. deleteParamList is shared by the UseReg and use-range deletes.
		String insertExcSql = "insert into " + bsaeDataExcTableName
				+ " (FUSEORGID, FDATAID, FCREATEORGID) values(?,?,?)";
		String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		String deleteUseRegSql = "delete from " + bsaeDataUseRegTableName + " where FUseOrgID = ? and FDataID = ?";
		String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where FUseOrgID = ? and FDataID = ?";

		// These lists build up across groups and are flushed in batches, so the writes do not
		// happen group by group.
		List<Object[]> insertExcParamList = new ArrayList<Object[]>();
		List<Object[]> deleteParamList = new ArrayList<Object[]>();

		Set<String> createOrgSet = new HashSet<String>(16);
		// Second pass: for each duplicated group, decide which data row stays for the use org and
		// queue the others.
		for (Map.Entry<String, Set<String>> entry : useOrgDataMap.entrySet()) {
			String key = entry.getKey();
			dataIdSet = entry.getValue();

			strArray = key.split("_");
			useOrgIDStr = strArray[0];
			useOrgID = Long.parseLong(useOrgIDStr);
			// dataIdSet中是否有相同的创建组织
			boolean isSameCreataorg = false;
			// The set is reused across groups and must be cleared so that create orgs from a
			// previous group do not count.
			createOrgSet.clear();
			// 最大id
			Long maxId = 0L;

			// 判断是否有相同创建组织的，同时求出最大数据id
			for (String value : dataIdSet) {
				strArray = value.split("_");
				createOrgIDStr = strArray[0];
				dataIDStr = strArray[1];
				createOrgID = Long.parseLong(createOrgIDStr);
				dataID = Long.parseLong(dataIDStr);
				// A create org already in the set means two rows of the group share it, wherever
				// they come in the set's order.
				if (!createOrgSet.add(createOrgIDStr)) {
					isSameCreataorg = true;
				}

				// The first data id seeds the maximum and larger ids replace it: ids 7, 12, 9 give
				// 12.
				if (maxId.equals(0L)) {
					maxId = dataID;
				}

				if (dataID > maxId) {
					maxId = dataID;
				}
			}
			// 创见组织是单个的也认为等于，特殊处理
			if (createOrgSet.size() == 1) {
				isSameCreataorg = true;
			}

			if (isSameCreataorg) {
				// A group with a single row has nothing to resolve.
				if (dataIdSet.size() == 1) {
					continue;
				}

				// When the highest id is enabled, it is kept, and every other row gets an Exc row
				// plus a deletion for this use org.
				boolean isMaxDataEnable = enableDataIds.contains(maxId);
				if (isMaxDataEnable) {
					for (String orgDataIdStr : dataIdSet) {
						String[] orgDataArr = orgDataIdStr.split("_");
						createOrgID = Long.valueOf(orgDataArr[0]);
						dataID = Long.valueOf(orgDataArr[1]);
						if (maxId.equals(dataID)) { // 最大值就是本条数据，不需要执行
							continue;
						}
						insertExcParamList.add(new Object[] { useOrgID, dataID, createOrgID });
						deleteParamList.add(new Object[] { useOrgID, dataID });
					}
					continue;
				}

				// 最大值数据未启用
				Map<Long, Long> excDataIds = new HashMap<>(dataIdSet.size());
				for (String orgDataIdStr : dataIdSet) {
					String[] orgDataArr = orgDataIdStr.split("_");
					createOrgID = Long.valueOf(orgDataArr[0]);
					dataID = Long.valueOf(orgDataArr[1]);
					excDataIds.put(dataID, createOrgID);
				}
				// 已启用数据id，默认为0
				Long enableData = 0L;
				// The first enabled id in the map's iteration order is kept; when several are
				// enabled, the choice depends on that order.
				for (Long excDataId : excDataIds.keySet()) {
					// 如果存在启用的数据，优先启用数据
					if (enableDataIds.contains(excDataId)) {
						enableData = excDataId;
						break;
					}
				}
				// 所有未启用，保留最大值
				if (enableData.equals(0L)) {
					for (Long excDataId : excDataIds.keySet()) {
						// 最大数据本条跳过不需要执行
						if (excDataId.equals(maxId)) {
							continue;
						}
						// Each row is recorded with its own create org.
						insertExcParamList.add(new Object[] { useOrgID, excDataId, excDataIds.get(excDataId) });
						deleteParamList.add(new Object[] { useOrgID, excDataId });
					}
				} else {
					// 存在启用数据，保留启用数据
					for (Long excDataId : excDataIds.keySet()) {
						// 启用则跳过
						if (enableData.equals(excDataId)) {
							continue;
						}
						insertExcParamList.add(new Object[] { useOrgID, excDataId, excDataIds.get(excDataId) });
						deleteParamList.add(new Object[] { useOrgID, excDataId });
					}
				}
			} else {
				// 处理创建组织不同的数据
				String maxLongNumber = "";
				Long maxCreateOrgID = 0L;

				for (String value : dataIdSet) {
					strArray = value.split("_");
					createOrgIDStr = strArray[0];
					dataIDStr = strArray[1];
					createOrgID = Long.parseLong(createOrgIDStr);
					dataID = Long.parseLong(dataIDStr);

					// An org missing from the view has a null long number, so it can only win by
					// being the use org itself.
					String longNumber = orgLongNumberMap.get(createOrgIDStr);
					/*
					 * 如果创建组织等于使用组织，则保留此条数据；
					 * 否则在使用组织的上级组织中，保留长编码最长（层级最下层）的创建组织的数据
					 */
					if (createOrgID.equals(useOrgID)) {// 如果相同，则直接保留此条数据
						maxLongNumber = longNumber;
						maxCreateOrgID = createOrgID;
						break;
					}

					boolean isSupOrg = OrgUnitServiceHelper.isParentOrg(ctrlview.getString(NUMBER),
							createOrgID, useOrgID);

					// Only a strictly longer number replaces the current choice, so on a tie the
					// org met first in set order stays.
					if (longNumber != null && (longNumber.length() > maxLongNumber.length()) && isSupOrg) {
						// 最长的编码
						maxLongNumber = longNumber;
						maxCreateOrgID = createOrgID;
					}

				}

				// 将非保留创建组织的数据从分配表和使用范围表中删除
				for (String value : dataIdSet) {
					strArray = value.split("_");
					createOrgIDStr = strArray[0];
					dataIDStr = strArray[1];
					createOrgID = Long.parseLong(createOrgIDStr);
					dataID = Long.parseLong(dataIDStr);
					// 保留最大的一组数据，非保留的数据处理
					if (!createOrgID.equals(maxCreateOrgID)) {
						deleteParamList.add(new Object[] { useOrgID, dataID });
					}
				}

			} // end 处理创建组织不同的数据

			// 批量插入Exc
			if (insertExcParamList.size() >= 1000) {
				DB.executeBatch(dbRoute, insertExcSql, insertExcParamList);
				insertExcParamList.clear();
			}
			// 批量删除非保留的数据
			if (deleteParamList.size() >= 1000) {
				// 批量删除分配表
				DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamList);
				// 批量删除使用范围表
				DB.executeBatch(dbRoute, deleteUseRangeSql, deleteParamList);
				deleteParamList.clear();
			}
		}
		// 批量插入Exc
		if (!insertExcParamList.isEmpty()) {
			DB.executeBatch(dbRoute, insertExcSql, insertExcParamList);
		}
		// 批量删除
		if (!deleteParamList.isEmpty()) {
			// 批量删除分配表
			DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamList);
			// 批量删除使用范围表
			DB.executeBatch(dbRoute, deleteUseRangeSql, deleteParamList);
		}

	}

	/**
	 * Returns the subset of the given ids whose row has fenable = '1'; appendIn builds the fid IN
	 * list from the array.
	 */
	private Set<Long> getEnableDataIds(Set<Long> dataIds, DBRoute route, String tableName) {
		SqlBuilder builder = new SqlBuilder();
		builder.append(String.format("select fid from %s where fenable = '1' ", tableName)).append(" and ");
		builder.appendIn("fid", dataIds.toArray());
		return DB.query(route, builder, rs -> {
			Set<Long> enableDataIds = new HashSet<>(16);
			while (rs.next()) {
				enableDataIds.add(rs.getLong("fid"));
			}
			return enableDataIds;
		});

	}

	/**
	 * 查询重复的分配数据
	 * 
	 * @param entityType               基础资料类型
	 * @param dbRoute                  数据库连接
	 * @param baseDataUseRangeTableName 基础资料使用范围表
	 * @param baseDataTableName        基础资料表
	 * @param useOrgIds                使用组织
	 * @param masterIds                主数据id
	 * @return
	 */
	private Map<String, Set<String>> queryDupUseRange(String entityType, DBRoute dbRoute,
			String baseDataUseRangeTableName, String baseDataTableName, List<Long> useOrgIds, List<Long> masterIds) {

		// The derived table tmp finds the (use org, master id) pairs with more than one row,
		// optionally limited by master id. The outer join then lists every row in those groups,
		// and the outer where clause narrows them by use org and master id.
		String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);
		Map<String, Set<String>> useOrgDataMap = new HashMap<>();

		StringBuilder dupUseRangeSql = new StringBuilder();
		dupUseRangeSql.append(" select u.FUseOrgID FUseOrgID, t.").append(masteridFieldName);
		dupUseRangeSql.append(" ").append(masteridFieldName).append(", t.fcreateorgid fcreateorgid, t.fid fdataid from ");
		dupUseRangeSql.append(baseDataTableName).append(" t inner join ");
		dupUseRangeSql.append(baseDataUseRangeTableName).append(" u on u.FDataID = t.fid ");

		dupUseRangeSql.append(" inner join (select u.FUseOrgID forgid , t.").append(masteridFieldName);
		dupUseRangeSql.append(" ").append(masteridFieldName).append(" from ");
		dupUseRangeSql.append(baseDataTableName).append(" t inner join ");
		dupUseRangeSql.append(baseDataUseRangeTableName);
		StringBuilder useOrgParams = new StringBuilder();
		StringBuilder dataParams = new StringBuilder();
		dupUseRangeSql.append(" u on u.FDataID = t.fid ");
		String masterIdStr = null;
		// masterIdStr is kept so that the same placeholder list can be reused in the outer where
		// clause.
		if (!CollectionUtils.isEmpty(masterIds)) {
			dupUseRangeSql.append(" where t.").append(masteridFieldName).append(" in (");
			masterIds.forEach(masterId -> dataParams.append("?,"));
			masterIdStr = dataParams.substring(0, dataParams.length() - 1);
			dupUseRangeSql.append(masterIdStr).append(")");
		}
		dupUseRangeSql.append(" group by u.FUseOrgID, t.").append(masteridFieldName);
		dupUseRangeSql.append(" having count(t.").append(masteridFieldName).append(") > 1) tmp ");

		dupUseRangeSql.append(" on tmp.forgid = u.FUseOrgID and tmp.").append(masteridFieldName);
		dupUseRangeSql.append(" = t.").append(masteridFieldName);

		if (!CollectionUtils.isEmpty(useOrgIds) || !CollectionUtils.isEmpty(masterIds)) {
			dupUseRangeSql.append(" where ");
			if (!CollectionUtils.isEmpty(useOrgIds)) {
				useOrgIds.forEach(useOrgId -> useOrgParams.append("?,"));
				dupUseRangeSql.append(" u.FUseOrgID in(")
						.append(useOrgParams.substring(0, useOrgParams.length() - 1)).append(")");
			}
			if (!CollectionUtils.isEmpty(masterIds)) {
				if (useOrgParams.length() > 0) {
					dupUseRangeSql.append(" and ");
				}
				dupUseRangeSql.append(" t.").append(masteridFieldName);
				dupUseRangeSql.append(" in(").append(masterIdStr).append(")");
			}
		}
		// Parameters are added in placeholder order: inner master ids, then outer use orgs, then
		// outer master ids. masterIds [5,6] with useOrgIds [100] give 5,6,100,5,6.
		List<Long> params = new ArrayList<Long>(10);
		if (!CollectionUtils.isEmpty(masterIds)) {
			params.addAll(masterIds);
		}
		if (!CollectionUtils.isEmpty(useOrgIds)) {
			params.addAll(useOrgIds);
		}
		if (!CollectionUtils.isEmpty(masterIds)) {
			params.addAll(masterIds);
		}

		try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, dupUseRangeSql.toString(),
				params.toArray(new Object[0]))) {
			// 统计同组织使用相同的主数据的所有创建组织的数据ID（使用组织_主数据ID => 创建组织_数据ID）
			for (Row row : ds) {
				Long useOrgID = row.getLong("FUseOrgID");
				Long masterID = row.getLong(masteridFieldName);
				Long createOrgID = row.getLong("fcreateorgid");
				Long dataID = row.getLong("fdataid");
				// The Set removes repeated (create org, data id) values within a key.
				String key = useOrgID + "_" + masterID;
				String value = createOrgID + "_" + dataID;
				Set<String> dataIdSet = useOrgDataMap.computeIfAbsent(key, k -> new HashSet<>());
				dataIdSet.add(value);
			}
		}
		return useOrgDataMap;
	}

	/**
	 * 删除Exc表中所对应的使用范围表的数据
	 * 
	 * @param dbRoute
	 * @param bsaeDataUseRangeTableName
	 * @param bsaeDataExcTableName
	 */
	private void deleteExcedUseRange(DBRoute dbRoute, String bsaeDataUseRangeTableName, String bsaeDataExcTableName) {
		// Deletes each use-range row whose (use org, data id) pair also appears in Exc.
		StringBuilder deleteExcedUseRangeSql = new StringBuilder();
		deleteExcedUseRangeSql.append(" DELETE FROM ").append(bsaeDataUseRangeTableName);
		deleteExcedUseRangeSql.append(" AS u WHERE EXISTS (SELECT e.fdataid FROM ").append(bsaeDataExcTableName);
		deleteExcedUseRangeSql.append(" AS e WHERE (u.FUseOrgID=e.FUSEORGID AND u.FDataID=e.FDATAID)) ");

		try (TXHandle h = TX.required()) {
			DB.execute(dbRoute, deleteExcedUseRangeSql.toString());
		}
	}

	/**
	 * 历史Exc表补录，固化Exc数据为分配表主动分配数据
	 * 
	 * @param entityID
	 * @param orgIDs
	 */
	public void fixExcTable(String entityID, List<Long> orgIDs) {
		// 查询所需修复数据
		List<Object[]> fixHistoryExcList = getUnInsertExcHistory(entityID, orgIDs);
		// When no assigned row lacks an Exc entry, neither table is touched.
		if (fixHistoryExcList.size() > 0) {
			// 数据源及操作动态库
			String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
			DBRoute dbRoute = DBRoute.of(dbRouteKey);

			// 基础资料表名
			String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
			String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
			String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

			// 恢复Exc信息
			StringBuilder insertExcSQL = new StringBuilder();
			insertExcSQL.append("insert into ").append(bsaeDataExcTableName);
			insertExcSQL.append("(fuseorgid, fdataid, fcreateorgid) values (?,?,?)");
			// The Exc rows are inserted in the order (use org, data id, create org), which matches
			// the array layout built by getUnInsertExcHistory.
			DB.executeBatch(dbRoute, insertExcSQL.toString(), fixHistoryExcList);

			// 删除使用范围表数据，便于重新分配
			StringBuilder deleteUseRangeql = new StringBuilder();
			deleteUseRangeql.append("delete from ").append(bsaeDataUseRangeTableName);
			deleteUseRangeql.append(" where FDataID = ? and fuseorgid = ? ");

			// The pair is swapped because the delete statement binds FDataID before fuseorgid.
			List<Object[]> parmList = new ArrayList<Object[]>(fixHistoryExcList.size());
			for (Object[] excRow : fixHistoryExcList) {
				Object useOrgId = excRow[0];
				Object dataId = excRow[1];
				parmList.add(new Object[] { dataId, useOrgId });
			}

			// Only the delete runs under the explicit transaction; the Exc insert above runs
			// before it.
			try (TXHandle h = TX.required()) {
				DB.executeBatch(dbRoute, deleteUseRangeql.toString(), parmList);
			}
		}
	}

	/**
	 * 获取需补录的Exc表信息
	 * 
	 * @param entityID
	 * @param uesOrgIDs
	 * @return
	 */
	public List<Object[]> getUnInsertExcHistory(String entityID, List<Long> uesOrgIDs) {
		// Finds UseReg rows with fisassign = '1' whose data row s shares its master id with a row
		// t created by that use org, and for which Exc has no row for (use org, data id).
		String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityID);
		// 基础资料表名
		String baseDataTableName = ORM.create().getDataEntityType(entityID).getAlias();
		// 数据动态库
		String dbRouteKey = ORM.create().getDataEntityType(entityID).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);

		String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;

		// 查询SQL
		Object[] paramList = new Object[] {};

		StringBuilder sql = new StringBuilder();
		sql.append("select ur.fuseorgid fuseorgid, ur.fdataid fdataid, ur.fcreateorgid fcreateorgid from ");
		sql.append(bsaeDataUseRegTableName).append(" ur ");
		sql.append("inner join ").append(baseDataTableName).append(" s ");
		sql.append("on s.fid = ur.fdataid and ur.fisassign = '1' ");
		sql.append("inner join ").append(baseDataTableName).append(" t");
		sql.append(" on t.").append(masteridFieldName).append(" = s.").append(masteridFieldName);
		sql.append(" and t.fcreateorgid = ur.fuseorgid ");
		sql.append("where ");
		// uesOrgIDs must not be null. The ids are written into the SQL as literals, not bound,
		// which is why paramList is empty; [100,200] gives "ur.fuseorgid in(100,200) and".
		if (!uesOrgIDs.isEmpty()) {
			sql.append("ur.fuseorgid in(");
			for (int i = 0; i < uesOrgIDs.size(); i++) {
				sql.append(uesOrgIDs.get(i));
				if (i < uesOrgIDs.size() - 1) {
					sql.append(',');
				}
			}
			sql.append(") and");
		}

		sql.append(" ur.fisassign = '1' and not exists ");
		sql.append("(select fdataid,fcreateorgid,fuseorgid from ");
		sql.append(bsaeDataExcTableName).append(" exc ");
		sql.append("where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");
		return DB.query(dbRoute, sql.toString(), paramList, new ResultSetHandler<List<Object[]>>() {
			@Override
			public List<Object[]> handle(ResultSet rs) throws Exception {
				// Each result row becomes {use org, data id, create org} as Long values, in the
				// same order as the select list.
				List<Object[]> resultList = new ArrayList<Object[]>(rs.getFetchSize());
				while (rs.next()) {
					Object[] resultObj = new Object[3];
					resultObj[0] = rs.getLong(1);
					resultObj[1] = rs.getLong(2);
					resultObj[2] = rs.getLong(3);
					resultList.add(resultObj);
				}
				return resultList;
			}
		});

	}

	/**
	 * 刷新树形基础资料的叶子节点
	 * 
	 * @param entityID
	 */
	public void fixTreeBasedataLeaf(String entityID) {
		// Both the property name and the column name of the master id are needed: the column name
		// for raw SQL, the property name for ORM filters.
		String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityID);
		String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityID);
		StringBuilder getAllErrorDataSQL = new StringBuilder();
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String baseDataTableName = dt.getAlias();
		// Pairs each parent t with each child a whose create org differs from the parent's,
		// skipping parents whose control strategy is '5'.
		getAllErrorDataSQL.append("select t.fid as pfid,t.").append(masteridFieldName);
		getAllErrorDataSQL.append(" as ").append(masteridFieldName)
				.append(",t.fnumber as pfnumber,t.fcreateorgid as pfcreateorgid,t.fctrlstrategy as pfctrlstrategy,");
		getAllErrorDataSQL.append(
				" t.fparentid as pfparentid,t.fisleaf as pfisleaf,a.fid,a.fcreateorgid,a.fparentid,a.fisleaf,a.fctrlstrategy");
		getAllErrorDataSQL.append(" from ").append(baseDataTableName);
		getAllErrorDataSQL.append(" t inner join ").append(baseDataTableName);
		getAllErrorDataSQL.append(" a on t.fid = a.fparentid");
		getAllErrorDataSQL.append(" where t.fcreateorgid <> a.fcreateorgid and t.fctrlstrategy <> '5'");
		List<Map<String, Object>> allErrorDatas = new ArrayList<Map<String, Object>>(1000);
		List<Long> pIds = new ArrayList<Long>(1000);
		List<Long> masterids = new ArrayList<Long>(1000);
		// For each pair, the parent and child columns are kept in a map, and the parent id and
		// master id are recorded for the bulk loads below.
		try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,
				getAllErrorDataSQL.toString(), null)) {
			for (Row row : ds) {
				Long pId = row.getLong("pfid");
				Long masterid = row.getLong(masteridFieldName);
				String pNumber = row.getString("pfnumber");
				Long pCreateOrgId = row.getLong("pfcreateorgid");
				String pCtrlstrategy = row.getString("pfctrlstrategy");
				Long pParentId = row.getLong("pfparentid");
				String pIsleaf = row.getString("pfisleaf");
				Long id = row.getLong("fid");
				Long createOrgId = row.getLong("fcreateorgid");
				Long parentId = row.getLong("fparentid");
				Long isLeaf = row.getLong("fisleaf");
				Long ctrlstrategy = row.getLong("fctrlstrategy");

				Map<String, Object> errorData = new HashMap<String, Object>(12);
				errorData.put("pfid", pId);
				errorData.put(masteridFieldName, masterid);
				errorData.put("pfnumber", pNumber);
				errorData.put("pfcreateorgid", pCreateOrgId);
				errorData.put("pfctrlstrategy", pCtrlstrategy);
				errorData.put("pfparentid", pParentId);
				errorData.put("pfisleaf", pIsleaf);
				errorData.put("fid", id);
				errorData.put("fcreateorgid", createOrgId);
				errorData.put("fparentid", parentId);
				errorData.put("fisleaf", isLeaf);
				errorData.put("fctrlstrategy", ctrlstrategy);
				allErrorDatas.add(errorData);
				pIds.add(pId);
				masterids.add(masterid);
			}
		}
		if (!CollectionUtils.isEmpty(allErrorDatas)) {
			// Parents come from the cache by primary key. alldatas holds every row that shares one
			// of the parents' master ids, and childs holds every row whose parent is one of the
			// parent ids.
			Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(pIds.toArray(), entityID);
			String selectProps = "id,createorg," + masteridPropName;
			QFilter masterIdFilter = new QFilter(masteridPropName, "in", masterids);
			QFilter[] allFilters = { masterIdFilter };
			DynamicObject[] alldatas = BusinessDataServiceHelper.load(entityID, selectProps, allFilters);

			String childSelectProps = "id," + masteridPropName + ",parent,createorg.id";
			QFilter parentFilter = new QFilter(PARENT_ID, "in", pIds);
			QFilter[] childFilters = { parentFilter };
			DynamicObject[] childs = BusinessDataServiceHelper.load(entityID, childSelectProps, childFilters);

			Long pfid = 0L;
			// Pairs whose parent is missing from the cache are skipped here and in both later
			// loops.
			for (Map<String, Object> errorData : allErrorDatas) {
				DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
				if (null == baseData) {
					continue;
				}
				pfid = Long.valueOf(String.valueOf(errorData.get("pfid")));
				Long pCreateOrgId = Long.valueOf(errorData.get("pfcreateorgid").toString());
				// If the parent already has a child with its own create org, it keeps its
				// structure and is left alone.
				DynamicObject tempChild = getChilds(pfid, childs, pCreateOrgId);
				if (null != tempChild) {
					continue;
				}
				// The parent object is changed in memory and passed to handleModify only when no
				// row in alldatas has both its create org and its master id.
				baseData.set("useorg", pCreateOrgId);
				baseData.set("isleaf", "0");
				boolean ifIdentify = false;
				for (DynamicObject data : alldatas) {
					if (pCreateOrgId.equals(Long.valueOf(data.get(CREATEORG_ID).toString()))
							&& baseData.get(masteridPropName).equals(data.get(masteridPropName))) {
						ifIdentify = true;
					}
				}
				if (!ifIdentify) {

					BaseDataServiceHelper.handleModify(baseData);
				}

			}

			// 纠正子节点的父id
			String selectProperties = "id,createorg," + masteridPropName;
			QFilter newParentFilter = new QFilter(masteridPropName, "in", masterids);
			QFilter[] filters = { newParentFilter };
			DynamicObject[] newParents = BusinessDataServiceHelper.load(entityID, selectProperties, filters);
			List<Object[]> params = new ArrayList<Object[]>(allErrorDatas.size());
			for (Map<String, Object> errorData : allErrorDatas) {
				DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
				if (null == baseData) {
					continue;
				}
				Long masterid = Long.valueOf(errorData.get(masteridFieldName).toString());
				Long id = Long.valueOf(errorData.get("fid").toString());
				Long createorg = Long.valueOf(errorData.get("fcreateorgid").toString());
				// The child's new parent is the row with the child's create org and the old
				// parent's master id. For example, child fid 20 of org 2 under parent master id 10
				// is moved to fid 30 if fid 30 has master id 10 and create org 2.
				Long newParentId = getNewParentId(masterid, createorg, newParents, masteridPropName);
				if (null != newParentId) {
					Object[] param = { newParentId, id, createorg };
					params.add(param);
				}
			}

			if (!CollectionUtils.isEmpty(params)) {
				StringBuilder updateParentIdSQL = new StringBuilder();
				updateParentIdSQL.append("update ").append(baseDataTableName);
				updateParentIdSQL.append(" set fparentid  = ? where fid  = ? and fcreateorgid = ?");
				DB.executeBatch(dbRoute, updateParentIdSQL.toString(), params);
			}

			// Leaf checks use the child list loaded before the parent ids were rewritten, matching
			// by parent id only; parents without a match get fisleaf = '1'.
			List<Object> updateLeafParamsList = new ArrayList<Object>();
			StringBuilder updateParamsbd = new StringBuilder();
			for (Map<String, Object> errorData : allErrorDatas) {
				DynamicObject baseData = baseDatas.get(errorData.get("pfid"));
				if (null == baseData) {
					continue;
				}
				Long pid = Long.valueOf(errorData.get("pfid").toString());
				DynamicObject tempChild = getChilds(pid, childs);
				if (null == tempChild) {
					updateLeafParamsList.add(pid);
					updateParamsbd.append("?,");
				}
			}
			if (!CollectionUtils.isEmpty(updateLeafParamsList)) {
				SqlBuilder updateIsLeafSQL = new SqlBuilder();
				updateIsLeafSQL.append("update ");
				updateIsLeafSQL.append(baseDataTableName);
				updateIsLeafSQL.append(" set  fisleaf  = '1'  where ");
				updateIsLeafSQL.appendIn("fid", updateLeafParamsList);
				DB.execute(dbRoute, updateIsLeafSQL);
			}
		}

		// A final table-wide pass marks as leaf every row flagged non-leaf that has no child with
		// the same create org, whether or not it came up above.
		StringBuilder getHaveNoChildSQL = new StringBuilder();
		getHaveNoChildSQL.append("select fid from ").append(baseDataTableName);
		getHaveNoChildSQL.append(" p where fisleaf = '0' and not exists ( select fid from ");
		getHaveNoChildSQL.append(baseDataTableName);
		getHaveNoChildSQL.append(" c where c.fparentid = p.fid and c.fcreateorgid = p.fcreateorgid)");
		List<Object> haveNoChildList = new ArrayList<>(16);
		try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,
				getHaveNoChildSQL.toString(), null)) {
			for (Row row : ds) {
				Long id = row.getLong("fid");
				haveNoChildList.add(id);
			}
		}

		if (!CollectionUtils.isEmpty(haveNoChildList)) {
			SqlBuilder updateIsLeafSQL = new SqlBuilder();
			updateIsLeafSQL.append("update ");
			updateIsLeafSQL.append(baseDataTableName);
			updateIsLeafSQL.append(" set  fisleaf  = '1'  where ");
			updateIsLeafSQL.appendIn("fid", haveNoChildList);
			DB.execute(dbRoute, updateIsLeafSQL);
		}

	}

	/**
	 * Returns the first loaded child whose parent id matches, or null.
	 */
	private DynamicObject getChilds(Long pid, DynamicObject[] childs) {

		for (DynamicObject child : childs) {
			// 只按父id匹配子节点
			if (pid.equals(child.get(PARENT_ID))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Same as the overload above, but the child must also share the given create org.
	 */
	private DynamicObject getChilds(Long pid, DynamicObject[] childs, Long createOrgId) {

		for (DynamicObject child : childs) {
			// 需要父id和创建组织同时满足
			if (pid.equals(child.get(PARENT_ID)) && createOrgId.equals(child.getLong(CREATEORG_ID))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * 获取正确的父id
	 * 
	 * @return
	 */
	private Long getNewParentId(Long masterid, Long createorg, DynamicObject[] newParents, String masteridPropName) {

		// Returns the primary key of the first row matching both the create org and the master id,
		// or null, in which case no update is queued for that child.
		Long newParentId = null;
		for (DynamicObject newParent : newParents) {
			Long newParentCreateOrgId = Long.valueOf(newParent.get(CREATEORG_ID).toString());
			Long newParentMasterId = newParent.getLong(masteridPropName);
			if (null != newParent.getPkValue() && createorg.equals(newParentCreateOrgId)
					&& masterid.equals(newParentMasterId)) {
				newParentId = Long.valueOf(newParent.getPkValue().toString());
				return newParentId;
			}
		}
		return newParentId;
	}

	/**
	 * 校验是否有数据未正常分配过
	 *
	 * @param entityType
	 * @return true：是，false：否
	 */
	public boolean checkIsLackingOfData(String entityType) {

		// Selects main rows that have no use-range row and no Exc row for their own create org.
		boolean isLackingOfData = false;
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
		String baseDataTableName = dt.getAlias();
		String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
		String bsaeDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());

		String masteridFieldName = BaseDataServiceHelper.getMasterIdFieldName(entityType);

		StringBuilder checkSql = new StringBuilder();
		checkSql.append("select t.fid dataid, t.fcreateorgid createorgid,t.fcreateorgid useorgid,t.")
				.append(masteridFieldName).append(" masterid from ");
		checkSql.append(baseDataTableName).append(" t ");
		checkSql.append("where not exists ");
		checkSql.append("(select fdataid from ").append(bsaeDataUseRangeTableName).append(" u ");
		checkSql.append("where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");
		checkSql.append(" and not exists (select fdataid from ").append(bsaeDataExcTableName).append(" exc ");
		checkSql.append(" where exc.fdataid = t.fid and exc.fuseorgid = t.fcreateorgid)");

		List<Object[]> checkResult = new ArrayList<Object[]>(16);
		// Query failures are logged at info level and treated as finding no rows, so the method
		// then returns false.
		try {
			try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql.toString())) {
				for (Row row : ds) {
					Long dataId = row.getLong("dataid");
					Long useOrgId = row.getLong("useorgid");
					Long masterid = row.getLong("masterid");
					checkResult.add(new Object[] { dataId, useOrgId, masterid });
				}
			}
		} catch (Exception e) {
			logger.info("BaseDataRepairService checkIsLackingOfData ERROR:" + e);
		}

		// 上述SQL校验结果不为空，且uesorg和masterid的组合在使用范围表中存在，则认为数据也是正确的
		if (!checkResult.isEmpty()) {
			boolean hasSameMasterIdInUseRange = checkHasSameMasterIdInUseRange(checkResult, dbRoute, baseDataTableName,
					bsaeDataUseRangeTableName, masteridFieldName);
			if (!hasSameMasterIdInUseRange) {
				isLackingOfData = true;
			}
		}

		return isLackingOfData;
	}

	private boolean checkHasSameMasterIdInUseRange(List<Object[]> checkParams, DBRoute dbRoute,
			String baseDataTableName, String bsaeDataUseRangeTableName, String masteridFieldName) {

		// The two IN lists are built side by side from the same rows; repeated values are not
		// removed.
		List<Object> useOrgIds = new ArrayList<Object>(checkParams.size());

		List<Object> masterIds = new ArrayList<Object>(checkParams.size());
		for (Object[] param : checkParams) {
			useOrgIds.add(param[1]);
			masterIds.add(param[2]);
		}

		SqlBuilder checkSql = new SqlBuilder();
		checkSql.append("select t.fid dataid,u.fuseorgid useorgid,t.").append(masteridFieldName).append(" masterid from ");
		checkSql.append(baseDataTableName);
		checkSql.append(" t inner join ").append(bsaeDataUseRangeTableName);
		checkSql.append(" u on t.fid = u.fdataid where ");
		checkSql.appendIn("u.fuseorgid", useOrgIds);
		checkSql.append(" and ");
		checkSql.appendIn(String.format("t.%s", masteridFieldName), masterIds);
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			try (DataSet ds = DB.queryDataSet(BaseDataRepairService.class.getName(), dbRoute, checkSql)) {
				for (Row row : ds) {
					String dataId = row.getString("dataid");
					String useOrgId = row.getString("useorgid");
					String masterId = row.getString("masterid");
					// The map key is the use org and master id joined with no separator, and the
					// lookup below builds its key the same way.
					resultMap.put(useOrgId + masterId, dataId);
				}
			}
		} catch (Exception e) {
			logger.info("BaseDataRepairService checkHasSameMasterIdInUseRange ERROR:" + e);
		}

		boolean hasSameMasterIdInUseRange = false;

		// Returns false at the first pair with no matching row. If the query failed, the map is
		// empty, so the result is also false.
		for (Object[] param : checkParams) {
			String useOrgId = String.valueOf(param[1]);
			String masterId = String.valueOf(param[2]);
			String dataId = resultMap.get(useOrgId + masterId);
			if (StringUtils.isEmpty(dataId)) {
				return hasSameMasterIdInUseRange;
			}
		}

		return true;
	}

	// 共享数据修复相关------------------------------start

	public void repairCushare(String entityID, List<Long> orgIds) {
		// Empty input, or an entity that checkBaseDataCtrl does not resolve, makes this a no-op.
		if (StringUtils.isEmpty(entityID) || CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		if (null == BaseDataServiceHelper.checkBaseDataCtrl(entityID)) {
			return;
		}

		List<Long> tempOrgIds = new ArrayList<Long>(1000);
		// Large lists are split into jobs of 1000 orgs each, so 2500 orgs give jobs of 1000, 1000
		// and 500. Each job gets its own copy because tempOrgIds is cleared and reused.
		if (orgIds.size() > 1000) {
			for (Long orgId : orgIds) {
				tempOrgIds.add(orgId);
				if (tempOrgIds.size() == 1000) {
					List<Long> orgs = new ArrayList<Long>(tempOrgIds);
					refreshBDUseRangeThread(entityID, orgs);
					tempOrgIds.clear();
				}
			}

			if (!tempOrgIds.isEmpty()) {
				refreshBDUseRangeThread(entityID, new ArrayList<Long>(tempOrgIds));
			}
		} else {
			refreshBDUseRangeThread(entityID, new ArrayList<Long>(orgIds));
		}
	}

	/**
	 * The refresh runs on the shared base-data pool with the caller's RequestContext. Only
	 * failures during submission are caught and logged here.
	 */
	private void refreshBDUseRangeThread(String entityID, List<Long> orgIds) {
		try {
			ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
			pool.submit((() -> {
				BaseDataServiceHelper.refreshBaseDataUseRange(entityID, orgIds);
				return null;
			}), RequestContext.get());
		} catch (Exception e) {
			logger.error("BaseDataRepairService refreshBDUseRangeThread error:", e);
		}
	}

	/**
	 * 保存组织单据后刷新共享信息
	 * 
	 * @param orgIds
	 */
	public void orgSaveHandler(List<Long> orgIds) {
		// Returns at once; the refresh runs in the pool under the caller's RequestContext.
		ThreadPool pool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
		pool.submit((() -> {
			excuteRefreshBaseDataUseRange(orgIds);
			return null;
		}), RequestContext.get());
	}

	protected void excuteRefreshBaseDataUseRange(List<Long> orgIds) {
		// Only the first org is loaded; its boolean properties decide which org functions apply to
		// the whole list.
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		String entityID_ORG = "bos_org";
		DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgIds.get(0), entityID_ORG);
		String selectFields = "id,fnumber number,fname name,ffieldname,propertyname";
		QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
		QFilter visibleFilter = new QFilter("visiable", "=", Boolean.TRUE);
		QFilter[] filters = { enableFilter, visibleFilter };
		DynamicObjectCollection orgBizCol = QueryServiceHelper.query("bos_org_biz", selectFields, filters);
		if (null == orgBizCol || orgBizCol.isEmpty()) {
			logger.info("异常，组织职能列表为空。");
		} else {
			// A function applies when it has no property name or when the first org has that
			// property set to true. Its number then selects the base data views whose control view
			// tree type matches it.
			for (DynamicObject orgBiz : orgBizCol) {
				String orgType = orgBiz.getString(NUMBER);
				String propertyname = orgBiz.getString("propertyname");
				if (null == propertyname || StringUtils.isEmpty(propertyname.trim())
						|| orgInfo.getBoolean(propertyname)) {
					selectFields = "id,basedata.id entityID," + CTRLVIEW_TREETYPE + ",ctrlview.id,ctrlview.number";
					QFilter orgTypeFilter = new QFilter(CTRLVIEW_TREETYPE, "=", orgType);
					filters = new QFilter[] { orgTypeFilter };
					DynamicObjectCollection baseDataTypeCol = QueryServiceHelper.query(ENTITYID_BASEDATAVIEW,
							selectFields, filters);
					if (null == baseDataTypeCol || baseDataTypeCol.isEmpty()) {
						continue;
					}

					for (DynamicObject baseDataType : baseDataTypeCol) {
						try {
							String entityID = baseDataType.getString("entityID");
							Long viewId = baseDataType.getLong("ctrlview.id");
							String viewNumber = baseDataType.getString("ctrlview.number");

							// The orgs and their superiors in the view are reduced to control
							// units, and refreshing is limited to those.
							List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(viewNumber, orgIds);
							List<Long> tempOrgs = new ArrayList<Long>(orgIds);
							tempOrgs.addAll(superiorOrgs);

							tempOrgs = getCuOrgs(viewId, tempOrgs);

							repairCushare(entityID, tempOrgs);
						} catch (Exception e) {
							logger.error("BaseDataRepairService excuteRefreshBaseDataUseRange error:", e);
						}
					}
				}
			}
		}
	}

	private List<Long> getCuOrgs(Long viewId, List<Long> orgIds) {

		// Keeps only orgs from the given list that are enabled control units in the given view;
		// null org ids are dropped.
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter viewFilter = new QFilter("view.id", "=", viewId);
		QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
		QFilter[] qfilters = new QFilter[] { orgFilter, viewFilter, ctrlUnitFilter, enableFilter };

		List<Long> cuOrgIds = new ArrayList<Long>(16);
		ORM ormOV = ORM.create();
		try (DataSet ds = ormOV.queryDataSet(BaseDataRepairService.class.getName(), ENTITYID_ORG_STRUCTURE,
				"org.id", qfilters)) {
			for (Row row : ds) {
				Long orgId = row.getLong("org.id");
				if (null != orgId) {
					cuOrgIds.add(orgId);
				}
			}
		}
		return cuOrgIds;
	}

	// 共享数据修复相关------------------------------end

}
