/*
 * Imports rows that assign existing base data records from an assigning org to a using org,
 * instead of creating records. beforeSave reads the target entity id from a distributed cache
 * keyed by the current user, then sets isTreeType and masterIdFiledName, which the base data query
 * and the validator both read. It then loads orgs by number and, per assigning org, the records
 * visible to that org. Each row is validated; failures are logged by row number, and passing rows
 * are grouped by control strategy and org pair, then passed to AssignService. importData
 * afterwards writes the accumulated totals to the loggers and the import log record.
 */
package kd.bos.bd.opplugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *基础资料导入分配插件
 */
public class BdCtrlBathImportAssignPlugin extends BatchImportPlugin {

	private static final String BOS_BD_OP_PLUGIN = "bos-bd-opplugin";

	private static final String CTRLSTRATEGY = "ctrlstrategy";

	private static final String ASSIGN_ORG = "assignorg";

	private static final String STATUS = "status";

	private static final String SPLIT_FLAG = "-";

	/**
	 * Counts rows that failed validation, summed over every beforeSave call on this instance;
	 * importData writes it out.
	 */
	private int failCount = 0;

	/**
	 * Counts every row seen by beforeSave, whether it passed or failed, summed over all batches.
	 */
	private int totalCount = 0;

	/**
	 * Only ever set to true, in beforeSave; once set it stays set for the rest of the import.
	 */
	private boolean isTreeType = false;

	/**
	 * Property name holding the master id, looked up in beforeSave; it must be set before
	 * queryBaseDataDetail builds its select list.
	 */
	private String masterIdFiledName;

	/**
	 * Failure messages keyed by row number, with one message per row; a later row with the same
	 * number replaces the earlier entry, and the whole map is handed to the logger on each
	 * failure.
	 */
	private Map<Integer, List<ImportLogger.ImportLog>> logCache = new HashMap<>(10000);

	/**
	 * 缓存分配组织的下级组织
	 */
	private Map<String, Set<Long>> subOrgs = new HashMap<String, Set<Long>>(10);

	/**
	 * 存储userId_appId_entityId_orgId的分配权限校验结果
	 */
	private Map<String, Integer> assignPerms = new HashMap<String, Integer>(10);

	/**
	 * 按实体缓存控制视图里的管控单元id
	 */
	private Map<String, Set<Long>> ctrlViewIds = new HashMap<String, Set<Long>>(4);

	/**
	 * Runs the normal import first, so every beforeSave batch has updated the counters before they
	 * are written here.
	 */
	@Override
	protected void importData() throws Throwable {
		super.importData();
		Map<String, ImportLogger> importLoggers = (Map) super.ctx.getUrlLoggers();
		// The same bos_importlog record is loaded and updated once per logger entry, each time
		// with the same totals.
		for (Map.Entry<String, ImportLogger> entry : importLoggers.entrySet()) {
			ImportLogger logger = entry.getValue();
			logger.setTotal(totalCount);
			logger.setFailed(failCount);
			super.ctx.feedbackProgress(100, logger, null);
			Long logId = Long.parseLong((String) ctx.getLogId());
			DynamicObject logObj = BusinessDataServiceHelper.loadSingleFromCache(logId, "bos_importlog");
			logObj.set("failed", failCount);
			logObj.set("total", totalCount);
			SaveServiceHelper.update(logObj);
		}
	}

	/**
	 * Builds a new list on each call holding the two radio field keys.
	 */
	public List<String> getDefaultLockUIs() {
		List<String> lockKeys = new ArrayList<>();
		lockKeys.add("radiofield1");
		lockKeys.add("radiofield2");
		return lockKeys;
	}

	protected boolean isForceBatch() {
		return true;
	}

	/**
	 * Validates every row and performs the assignment itself; every row is removed from billDatas,
	 * so the list is empty when this method returns.
	 */
	protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("basedata",
				new DistributeCacheHAPolicy());
		// The entity id is read from this per-user key, so a missing entry leaves entityId null
		// for all later lookups.
		String key = "bd_assign_import" + SPLIT_FLAG + RequestContext.get().getCurrUserId();
		String entityId = (String) cache.get(key);
		if (BaseDataCommonService.isTreeType(entityId)) {
			isTreeType = true;
		}
		masterIdFiledName = BaseDataServiceHelper.getMasterIdPropName(entityId);

		// 获取组织
		Map<String, DynamicObject> orgMap = this.findOrgId(billDatas);

		// Must run after findOrgId, since records are queried per assigning org id taken from
		// orgMap.
		Map<String, DynamicObject> dataMap = this.findBaseDataId(billDatas, entityId, orgMap);
		// 按照控制策略分组
		Map<String, List<ImportBillData>> strategyGroupMap = new HashMap<>(8);
		// 管控的单元
		Set<Long> ctrlViewOrgIds = this.getCtrlViewCuOrgIds(entityId);

		// An explicit iterator is used because rows are removed while looping.
		Iterator<ImportBillData> it = billDatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			totalCount++;
			it.remove();
			String msg = this.assignValidator(bill, dataMap, orgMap, ctrlViewOrgIds, entityId);
			if (StringUtils.isNotBlank(msg)) {
				// The row number reported is the row's rowNum value when present, otherwise its
				// data index.
				int rowNum = bill.getDataIndex();
				if (null != bill.getData().get("rowNum")) {
					rowNum = (int) bill.getData().get("rowNum");
				}
				List<ImportLogger.ImportLog> importLogs = new ArrayList<>(1);
				ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(msg);
				importLogs.add(importLog);
				logCache.put(rowNum, importLogs);

				logger.setLogCache(logCache);
				logger.fail();
				failCount++;
				continue;
			}
			String dataNumber = (String) bill.getData().get("data");
			DynamicObject dataObject = dataMap.get(dataNumber);
			// dataObject is never null here, because assignValidator rejects rows whose number is
			// missing from dataMap.
			String strategy = dataObject.getString(CTRLSTRATEGY);

			// 按照控制策略分组
			List<ImportBillData> strategyGroupList = strategyGroupMap.get(strategy);
			// get returns null for a strategy not yet seen, and isEmpty treats that like an empty
			// list, so a new list is started.
			if (CollectionUtils.isEmpty(strategyGroupList)) {
				strategyGroupList = new ArrayList<>(8);
			}
			strategyGroupList.add(bill);
			strategyGroupMap.put(strategy, strategyGroupList);
		}

		// If every row failed, nothing is assigned.
		if (CollectionUtils.isEmpty(strategyGroupMap)) {
			return;
		}

		this.batchAssign(orgMap, dataMap, strategyGroupMap, entityId);
	}

	/**
	 * Checks run in a fixed order and the first failure message is returned; null means the row
	 * may be assigned.
	 */
	private String assignValidator(ImportBillData bill, Map<String, DynamicObject> dataMap, Map<String, DynamicObject> orgMap,
			Set<Long> ctrlViewOrgIds, String entityId) {
		String msg = null;
		// 基础资料编码为空
		if (bill.getData().get("data") == null) {
			return ResManager.loadKDString("基础资料编码为空。", "BdCtrlBathImportAssignPlugin_1", BOS_BD_OP_PLUGIN, new Object[0]);
		}

		Object assignOrg = bill.getData().get(ASSIGN_ORG);
		// 分配组织为空
		if (null == assignOrg) {
			return ResManager.loadKDString("分配组织编码为空。", "BdCtrlBathImportAssignPlugin_4", BOS_BD_OP_PLUGIN, new Object[0]);
		}

		Object useOrg = bill.getData().get("useorg");
		// 使用组织为空
		if (null == useOrg) {
			return ResManager.loadKDString("使用组织编码为空。", "BdCtrlBathImportAssignPlugin_6", BOS_BD_OP_PLUGIN, new Object[0]);
		}

		String dataNumber = (String) bill.getData().get("data");

		// dataMap only holds records visible to the row's assigning org, so null covers both an
		// unknown number and one the org cannot use. A row whose assigning org number is unknown
		// usually ends here, before the org check below, unless another row's org loaded the same
		// number.
		DynamicObject dataObject = dataMap.get(dataNumber);
		// 基础资料编码不存在
		if (null == dataObject) {
			return String.format(ResManager.loadKDString("%s：基础资料编码不存在或者分配组织没有数据的使用权限。", "BdCtrlBathImportAssignPlugin_2", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		String status = dataObject.getString(STATUS);
		// Only records whose status is "C" pass; the message treats all others as unaudited.
		if (!"C".equals(status)) {
			return String.format(ResManager.loadKDString("%s：未审核的数据不能分配。", "BdCtrlBathImportAssignPlugin_11", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		String strategy = dataObject.getString(CTRLSTRATEGY);
		// A blank strategy passes this check; otherwise only "1" and "2" are accepted.
		if (StringUtils.isNotBlank(strategy) && !"1".equals(strategy)
				&& !"2".equals(strategy)) {
			// 控制策略为分配类型的数据才能分配。
			return String.format(ResManager.loadKDString("%s：“控制策略”为“分配”类型的数据才能分配。", "BdCtrlBathImportAssignPlugin_3", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		// isleaf is only selected for tree entities, so it is read only then; a null value passes.
		if (isTreeType) {
			Boolean isLeaf = dataObject.getBoolean("isleaf");

			if (Boolean.FALSE.equals(isLeaf)) {
				// 树形基础资料请分配叶子节点
				return String.format(ResManager.loadKDString("%s：树形基础资料请分配叶子节点。", "BdCtrlBathImportAssignPlugin_13", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
			}
		}

		String assignOrgNumber = ((JSONObject) assignOrg).getString("number");
		if (!orgMap.containsKey(assignOrgNumber)) {
			return String.format(ResManager.loadKDString("%s：分配组织错误。", "BdCtrlBathImportAssignPlugin_5", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		String useOrgNumber = ((JSONObject) useOrg).getString("number");
		if (!orgMap.containsKey(useOrgNumber)) {
			return String.format(ResManager.loadKDString("%s：使用组织错误。", "BdCtrlBathImportAssignPlugin_7", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		// 先校验是否有功能权限
		DynamicObject assignOrgObject = orgMap.get(assignOrgNumber);
		Long assignOrgId = assignOrgObject.getLong("id");
		// Permission is checked per assigning org and cached in assignPerms, so repeated orgs cost
		// one service call.
		if (!this.assignPermValidate(getAppId(entityId), entityId, assignOrgId)) {
			return String.format(ResManager.loadKDString("您没有%s的“分配”操作功能权限。", "BdCtrlBathImportAssignPlugin_15", BOS_BD_OP_PLUGIN, new Object[0]),
					assignOrgNumber);
		}

		// 创建组织
		Long createOrgId = dataObject.getLong("createOrg.id");

		// 使用组织
		DynamicObject useOrgObject = orgMap.get(useOrgNumber);
		Long useOrgId = useOrgObject.getLong("id");

		// A record whose id differs from its master id is a personalized copy; for strategy "2"
		// such copies are rejected.
		long masterId = dataObject.getLong(masterIdFiledName);
		Long dataId = dataObject.getLong("id");

		if (!dataId.equals(masterId) && "2".equals(strategy)) {
			return String.format(ResManager.loadKDString("%s：个性化的“自由分配”类型数据不能分配。", "BdCtrlBathImportAssignPlugin_14", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		if (assignOrgId.equals(useOrgId)) {
			// 不能将自己创建的数据分配给自己
			return String.format(ResManager.loadKDString("%s：不能将自己创建的数据分配给自己。", "BdCtrlBathImportAssignPlugin_10", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}
		// Unless the strategy is "1", the assigning org must be the record's creator; strategy "1"
		// allows other assigning orgs but then requires the use org to be below it.
		if (!assignOrgId.equals(createOrgId) && !"1".equals(strategy)) {
			// 分配组织不是数据的创建组织，不能分配。
			return String.format(ResManager.loadKDString("%s：分配组织不是数据的创建组织，不能分配。", "BdCtrlBathImportAssignPlugin_8", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		// 分配组织和使用组织必须是基础数据控制视图里的管控单元
		// If the control view has no units, the set is empty and every row fails here.
		if (!ctrlViewOrgIds.contains(assignOrgId) || !ctrlViewOrgIds.contains(useOrgId)) {
			return String.format(ResManager.loadKDString("%s：分配组织和使用组织必须是基础数据控制视图里的管控单元。", "BdCtrlBathImportAssignPlugin_9", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
		}

		// For example, with assigning org 100 whose subordinate set is {100, 200}, use org 200
		// passes and use org 300 is rejected.
		if ("1".equals(strategy)) {
			// 判断组织是不是分配组织的下级
			Set<Long> subOrgIds = this.getAllSubordinateOrgs(entityId, assignOrgId);

			if (!subOrgIds.contains(useOrgId)) {
				msg = String.format(ResManager.loadKDString("%s：使用组织不是分配组织的下级，不允许分配。", "BdCtrlBathImportAssignPlugin_12", BOS_BD_OP_PLUGIN, new Object[0]), dataNumber);
			}
		}
		return msg;
	}

	/**
	 * Results are cached under assignOrgId + "_" + entityId, e.g. "100_x" for org 100 and entity
	 * x.
	 */
	private Set<Long> getAllSubordinateOrgs(String entityId, Long assignOrgId) {
		Set<Long> subOrgIds = subOrgs.get(assignOrgId + "_" + entityId);
		// An empty result is never cached, so an org with no subordinates is queried again on each
		// row.
		if (!CollectionUtils.isEmpty(subOrgIds)) {
			return subOrgIds;
		}
		DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entityId);
		Long orgViewId = (Long) orgView.getPkValue();
		List<Long> ids = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(assignOrgId), true);

		// A fresh empty set is returned, so the use-org check fails for every row with this
		// assigning org.
		if (CollectionUtils.isEmpty(ids)) {
			return new HashSet<>(1);
		}
		subOrgIds = new HashSet<>(ids);
		subOrgs.put(assignOrgId + "_" + entityId, subOrgIds);
		return subOrgIds;
	}

	/**
	 * Cached per entity; as with subordinates, an empty list is not stored and is queried again on
	 * the next call.
	 */
	private Set<Long> getCtrlViewCuOrgIds(String entityId) {
		Set<Long> ctrlViewOrgIds = ctrlViewIds.get(entityId);
		if (!CollectionUtils.isEmpty(ctrlViewOrgIds)) {
			return ctrlViewOrgIds;
		}
		List<Long> ids = BaseDataCommonService.getCtrlViewCuOrgs(entityId);

		if (CollectionUtils.isEmpty(ids)) {
			return new HashSet<>(1);
		}
		ctrlViewOrgIds = new HashSet<>(ids);
		ctrlViewIds.put(entityId, ctrlViewOrgIds);
		return ctrlViewOrgIds;
	}

	/**
	 * 分配
	 *
	 * @param orgMap               组织对象
	 * @param dataMap              分配的基础资料
	 * @param strategyGroupMap     按控制策略分组的导入数据
	 * @param entityId             实体编码
	 */
	private void batchAssign(Map<String, DynamicObject> orgMap, Map<String, DynamicObject> dataMap,
			Map<String, List<ImportBillData>> strategyGroupMap, String entityId) {

		// Groups are processed per strategy, then per assigning-org and use-org pair, so each pair
		// gets one assign call.
		for (Map.Entry<String, List<ImportBillData>> groupEntry : strategyGroupMap.entrySet()) {

			Map<String, Set<Long>> orgGroupDataMap = new HashMap<>(8);
			List<ImportBillData> billDataList = groupEntry.getValue();
			for (ImportBillData bill : billDataList) {
				String dataNumber = (String) bill.getData().get("data");
				DynamicObject dataObject = dataMap.get(dataNumber);
				Long dataId = dataObject.getLong("id");

				Object assignOrg = bill.getData().get(ASSIGN_ORG);
				String assignOrgNumber = ((JSONObject) assignOrg).getString("number");
				DynamicObject assignOrgObject = orgMap.get(assignOrgNumber);
				Long assignOrgId = assignOrgObject.getLong("id");

				Object useOrg = bill.getData().get("useorg");
				String useOrgNumber = ((JSONObject) useOrg).getString("number");
				DynamicObject useOrgObject = orgMap.get(useOrgNumber);
				Long useOrgId = useOrgObject.getLong("id");

				// 按照分配组织和使用组织分组
				Set<Long> orgDataList = orgGroupDataMap.get(assignOrgId + SPLIT_FLAG + useOrgId);
				// Data ids go into a set, so duplicate rows for the same record and org pair are
				// assigned once.
				if (CollectionUtils.isEmpty(orgDataList)) {
					orgDataList = new HashSet<>(8);
				}
				orgDataList.add(dataId);
				orgGroupDataMap.put(assignOrgId + SPLIT_FLAG + useOrgId, orgDataList);
			}

			if (CollectionUtils.isEmpty(orgGroupDataMap)) {
				continue;
			}

			// The key is split back into its two ids, e.g. "100-200" gives assigning org 100 and
			// use org 200.
			for (Map.Entry<String, Set<Long>> orgGroupEntry : orgGroupDataMap.entrySet()) {
				String groupEntryKey = orgGroupEntry.getKey();
				Long assignOrgId = Long.parseLong(groupEntryKey.split(SPLIT_FLAG)[0]);
				Long useOrgId = Long.parseLong(groupEntryKey.split(SPLIT_FLAG)[1]);
				Set<Long> dataIds = orgGroupEntry.getValue();

				Set<Long> userOrgIds = new HashSet<>(1);
				userOrgIds.add(useOrgId);
				// The log source is set before each assign call so the assignment is recorded as
				// coming from an Excel import.
				BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.EXCEL_IMPORT);
				AssignService assignService = new AssignService(entityId);
				assignService.assign(assignOrgId, getAppId(entityId), dataIds, userOrgIds, false);
			}
		}

	}

	/**
	 * 查找组织id
	 */
	private Map<String, DynamicObject> findOrgId(List<ImportBillData> billDatas) {
		// Number to number map used as a de-duplicated set of every org number mentioned in the
		// rows.
		Map<String, String> orgNumMap = new HashMap<>(8);
		Iterator<ImportBillData> it = billDatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			Object assignOrg = bill.getData().get(ASSIGN_ORG);
			if (assignOrg != null) {
				String assignOrgNumber = ((JSONObject) assignOrg).getString("number");
				// Numbers are trimmed before the query; orgs found are keyed by the number stored
				// on the org record.
				orgNumMap.put(assignOrgNumber.trim(), assignOrgNumber.trim());
			}
			Object useOrg = bill.getData().get("useorg");
			if (useOrg != null) {
				String useOrgNumber = ((JSONObject) useOrg).getString("number");
				orgNumMap.put(useOrgNumber.trim(), useOrgNumber.trim());
			}
		}
		Map<String, DynamicObject> billOrgMap = new HashMap<>(orgNumMap.size());
		// With no org numbers, the empty map makes every row fail its org checks.
		if (CollectionUtils.isEmpty(orgNumMap)) {
			return billOrgMap;
		}
		QFilter[] filters = new QFilter[] { new QFilter("number", "in", orgNumMap.values()) };

		Map<Object, DynamicObject> orgMapResult = BusinessDataServiceHelper.loadFromCache("bos_org",
				"id,number", filters);
		if (CollectionUtils.isEmpty(orgMapResult)) {
			return billOrgMap;
		}
		for (Map.Entry<Object, DynamicObject> entry : orgMapResult.entrySet()) {
			DynamicObject org = entry.getValue();
			String number = org.getString("number");
			billOrgMap.put(number, org);
		}
		return billOrgMap;
	}

	/**
	 * 查找基础资料id
	 */
	private Map<String, DynamicObject> findBaseDataId(List<ImportBillData> billDatas, String entityId, Map<String, DynamicObject> orgMap) {
		// Collects record numbers per assigning org id; rows missing an assigning org, an org
		// match or a data number are skipped here and later rejected by the validator.
		Map<Long, List<String>> orgGroupDataMap = new HashMap<>(8);

		Iterator<ImportBillData> it = billDatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			Object assignOrg = bill.getData().get(ASSIGN_ORG);
			if (null == assignOrg) {
				continue;
			}
			String assignOrgNumber = ((JSONObject) assignOrg).getString("number");
			DynamicObject assignOrgObject = orgMap.get(assignOrgNumber);
			if (null == assignOrgObject) {
				continue;
			}
			Long assignOrgId = assignOrgObject.getLong("id");
			if (null == bill.getData().get("data")) {
				continue;
			}
			String dataNumber = (String) bill.getData().get("data");

			List<String> orgDataList = orgGroupDataMap.get(assignOrgId);
			if (CollectionUtils.isEmpty(orgDataList)) {
				orgDataList = new ArrayList<>(8);
			}
			orgDataList.add(dataNumber);
			orgGroupDataMap.put(assignOrgId, orgDataList);
		}
		return this.queryBaseDataDetail(entityId, orgGroupDataMap);
	}

	/**
	 * Runs one query per assigning org, filtered by that org's visibility filter and the numbers
	 * listed under it.
	 */
	private Map<String, DynamicObject> queryBaseDataDetail(String entityId, Map<Long, List<String>> orgGroupDataMap) {
		Map<String, DynamicObject> baseDataMap = new HashMap<>(8);
		if (CollectionUtils.isEmpty(orgGroupDataMap)) {
			return baseDataMap;
		}

		for (Map.Entry<Long, List<String>> orgGroupEntry : orgGroupDataMap.entrySet()) {
			Long assignOrgId = orgGroupEntry.getKey();

			List<String> dataNumList = orgGroupEntry.getValue();

			QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId);
			QFilter[] filters = new QFilter[] { filter, new QFilter("number", "in", dataNumList.toArray()) };

			// isleaf is added only for tree entities, matching the validator's read of it.
			String selectProperties = "id,number,status,ctrlstrategy,createOrg.id," + masterIdFiledName;
			if (isTreeType) {
				selectProperties = "id,number,status,ctrlstrategy,isleaf,createOrg.id," + masterIdFiledName;
			}
			Map<Object, DynamicObject> dataMapResult = BusinessDataServiceHelper
					.loadFromCache(entityId, selectProperties, filters);

			if (CollectionUtils.isEmpty(dataMapResult)) {
				continue;
			}
			// Results are keyed by number alone, so when two assigning orgs load the same number,
			// the record loaded last replaces the earlier one.
			for (Map.Entry<Object, DynamicObject> entry : dataMapResult.entrySet()) {
				DynamicObject obj = entry.getValue();
				String number = obj.getString("number");
				baseDataMap.put(number, obj);
			}
		}
		return baseDataMap;
	}

	/**
	 * Returns null when the entity type or its app id is not found.
	 */
	private static String getAppId(String entityType) {
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
		if (met != null && met.getAppId() != null) {
			return met.getAppId();
		}
		return null;
	}

	/**
	 * 判断是否有分配权限
	 *
	 * @param appId               应用id
	 * @param entityId            单据类型
	 * @param orgId               分配组织
	 * @return boolean:true/false
	 */
	private boolean assignPermValidate(String appId, String entityId, Long orgId) {

		// Results are cached per user, app, entity and org; a null appId becomes the text "null"
		// in the key.
		long userId = RequestContext.get().getCurrUserId();
		String key = userId + "_" + appId + "_" + entityId + "_" + orgId;
		int permRes = 0;
		if (assignPerms.containsKey(key)) {
			permRes = assignPerms.get(key);
		} else {
			permRes = PermissionServiceHelper
					.checkPermission(userId, "DIM_ORG", orgId, appId, entityId, "80513208000000ac");
			assignPerms.put(key, permRes);
		}
		// Only a check result of exactly 1 counts as permitted; any other value is a denial.
		return 1 == permRes;
	}
}
