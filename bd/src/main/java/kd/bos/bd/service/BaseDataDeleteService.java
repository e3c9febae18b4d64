/*
 * Removes deleted base-data records from the per-organization use-relation bitmaps of one entity,
 * where each record is a bit index, and optionally publishes solidify messages about the removed
 * and restored indexes. deleteData first sorts records by control strategy in
 * prepareDeleteDataInfo, which fills four instance index sets and a DeleteOpDataContext. The sets
 * drive the bitmap rewrite and the context drives the messages. deleteBitFromOrgUseRel instead
 * takes explicit org-to-index lists. Both rewrite paths read the stored bitmaps, edit them in
 * memory and write them back while holding a reentrant distributed lock keyed by the entity and a
 * required "delete_base_data" transaction.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

class BaseDataDeleteService extends AbstractBaseDataService {

  private static final Log LOGGER = LogFactory.getLog(BaseDataDeleteService.class);

  /**
   * 全组织需要删除的bitmap索引
   */
  private Set<Integer> allOrgNeedDelIndexes;
  /**
   * 全组织需要新增的bitmap索引
   */
  private Set<Integer> allOrgNeedAddIndexes;
  /**
   * 当前组织需要删除的bitmap索引
   */
  private Set<Integer> currOrgNeedDelIndexes;
  /**
   * 当前组织需要新增的bitmap索引
   */
  private Set<Integer> currOrgNeedAddIndexes;

  /**
   * Rejects a null or empty entity before init, so later methods can rely on entity being set.
   */
  BaseDataDeleteService(String entity) {
    if (StringUtils.isEmpty(entity)) {
      throw new KDBizException("the parameters [entity] should not be empty.");
    }
    super.init(entity);
  }

  /**
   * 传入组织ID和需要删除的bitmap索引
   */
  void deleteBitFromOrgUseRel(Map<Long, List<Integer>> rel) {

    // The messages come from the requested indexes, one delete message per org, whether or not
    // that org has a stored bitmap, and are built before the lock is taken.
    boolean asyncRecord = asyncRecord();
    BaseDataSolidifyMessageDTO messageDto = null;
    if (asyncRecord) {
      messageDto = new BaseDataSolidifyMessageDTO(rel.size());
      for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
        BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
        message.add(createDelSolidifyMessage(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()))));
        messageDto.add(message);
      }
    }

    // The lock is taken before the transaction opens, and in finally the transaction is closed
    // before unlocking, so the transaction has ended before the entity lock is released.
    String lockKey = getBaseDataUnifiedLockKey(entity);
    DLock lock = DLock.createReentrant(lockKey);
    lock.lock();
    TXHandle tx = TX.required("delete_base_data");
    try {
      // 查询这些组织在使用关系表中的bitmap
      Map<Long, BaseDataUseRelBit> useRelBitMap =
          BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entity);

      // Orgs without a stored row or bitmap are skipped; the others are edited in place, so the
      // later update writes the changed objects.
      for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
        BaseDataUseRelBit useRelBit = entry.getValue();
        if (null == useRelBit) {
          continue;
        }

        RoaringBitmap bit = useRelBit.getBit();
        if (null == bit) {
          continue;
        }

        List<Integer> bitIndexes = rel.get(entry.getKey());
        int[] indexArr = covertIntegerList2IntArr(bitIndexes);

        // Example: a stored bitmap of {1, 5, 9} with indexes [5, 7] becomes {1, 9}; andNot ignores
        // an index that is not set.
        RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(indexArr);
        deleteBit.runOptimize();
        bit.andNot(deleteBit);
        bit.runOptimize();
      }
      // 写入关系表
      BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);

      // Publishing runs after the update and inside the try, so a publish failure also marks the
      // bitmap change for rollback.
      if (asyncRecord) {
        publish(messageDto);
      }
    } catch (Exception e) {
      // Any failure marks the transaction for rollback, is logged, and is rethrown as a
      // KDBizException with a localized message and the original cause.
      tx.markRollback();
      LOGGER.error("删除数据异常", e);
      String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataDeleteService_0", BOS_BD_BUSINESS);
      throw new KDBizException(e, new ErrorCode("", msg));
    } finally {
      tx.close();
      lock.unlock();
    }
  }

  /**
   * @param dataArr         删除的数据
   * @param createOrgId     创建组织
   */
  void deleteData(DynamicObject[] dataArr, Long createOrgId) {
    // Null or empty input does nothing: no lock, transaction or message.
    if (null == dataArr || dataArr.length == 0) {
      return;
    }

    boolean asyncRecord = asyncRecord();
    // Must run before the index sets below are read, since it recreates and fills them.
    DeleteOpDataContext context = prepareDeleteDataInfo(dataArr, createOrgId, asyncRecord);

    boolean isIncludeCuShareData = !allOrgNeedDelIndexes.isEmpty();
    // Add sets are only filled alongside a delete of the same kind, so when both delete sets are
    // empty no bitmap change is pending and only the messages are published.
    if (!isIncludeCuShareData && currOrgNeedDelIndexes.isEmpty()) {
      recordSolidifyOnTx(context, asyncRecord);
      return;
    }

    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
    Long viewId = (Long) ctrlView.getPkValue();

    // The creating org is always rewritten; subordinate orgs under the control view join only when
    // some record took the CU-shared path.
    Set<Long> allOrgIds = new HashSet<>(Collections.singleton(createOrgId));
    if (isIncludeCuShareData) {
      allOrgIds.addAll(getAllCuSubordinateOrgIds(viewId, createOrgId));
    }
    // 全组织需要删除的bitmap索引
    int[] allOrgDelBitArr = covertIntegerList2IntArr(allOrgNeedDelIndexes);
    // 全组织需要新增的bitmap索引
    int[] allOrgAddBitArr = covertIntegerList2IntArr(allOrgNeedAddIndexes);
    // 当前组织需要删除的bitmap索引
    int[] currOrgDelBitArr = covertIntegerList2IntArr(currOrgNeedDelIndexes);
    // 当前组织需要新增的bitmap索引
    int[] currOrgAddBitArr = covertIntegerList2IntArr(currOrgNeedAddIndexes);

    // Messages are built before locking, so the control-view lookups behind them stay outside the
    // locked section.
    BaseDataSolidifyMessageDTO messageDto = null;
    if (asyncRecord) {
      messageDto = createSolidifyMessageDTO(context);
    }

    String lockKey = getBaseDataUnifiedLockKey(entity);
    DLock lock = DLock.createReentrant(lockKey);
    lock.lock();
    TXHandle tx = TX.required("delete_base_data");
    try {

      Map<Long, BaseDataUseRelBit> useRelBitMap =
          BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allOrgIds, entity);

      // Built once and reused for every non-creating org.
      RoaringBitmap allOrgDelBit = RoaringBitmap.bitmapOf(allOrgDelBitArr);
      allOrgDelBit.runOptimize();

      for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
        RoaringBitmap bit = entry.getValue().getBit();
        if (null == bit) {
          continue;
        }

        // Deletes run before adds, so an index that is both removed and re-added ends up set.
        // Example: removing a custom record at index 12 whose source is index 4 turns {12} or {4,
        // 12} into {4}.
        if (createOrgId.equals(entry.getKey())) {
          // entry.getKey() 是创建组织id
          // 先删除全组织和当前组织需要删除的索引
          RoaringBitmap delBit = RoaringBitmap.bitmapOf(allOrgDelBitArr);
          delBit.add(currOrgDelBitArr);
          delBit.runOptimize();
          bit.andNot(delBit);

          // 再加入数据源索引
          bit.add(currOrgAddBitArr);
          bit.add(allOrgAddBitArr);
        } else {
          // Subordinate orgs get only the all-org changes; current-org changes apply to the
          // creator alone.
          bit.andNot(allOrgDelBit);
          bit.add(allOrgAddBitArr);
        }
        bit.runOptimize();
      }

      // 写入关系表
      BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);

      // As above, publishing inside the try ties its failure to a rollback of the write.
      if (asyncRecord) {
        publish(messageDto);
      }

    } catch (Exception e) {
      tx.markRollback();
      LOGGER.error("删除数据异常", e);
      String msg = ResManager.loadKDString("删除数据异常，请联系管理员。",
          "BaseDataDeleteService_0", BOS_BD_BUSINESS);
      throw new KDBizException(e, new ErrorCode("", msg));
    } finally {
      tx.close();
      lock.unlock();
    }
  }

  /**
   * Used when no bitmap changes are pending: publishes inside its own required transaction, and
   * with asyncRecord false it only opens and closes the transaction.
   */
  private void recordSolidifyOnTx(DeleteOpDataContext context, boolean asyncRecord) {
    TXHandle tx = TX.required("delete_base_data");
    try {
      if (asyncRecord) {
        BaseDataSolidifyMessageDTO messageDto = createSolidifyMessageDTO(context);
        publish(messageDto);
      }
    } catch (Exception e) {
      tx.markRollback();
      LOGGER.error("删除数据异常", e);
      String msg = ResManager.loadKDString("删除数据异常，请联系管理员",
          "BaseDataDeleteService_0", BOS_BD_BUSINESS);
      throw new KDBizException(e, new ErrorCode("", msg));
    }finally {
      if(tx!=null) {
        tx.close();
      }
    }
  }

  /**
   * Orgs with a delete bitmap get one message with a delete part plus their add part, which is
   * removed from the add map so it is not sent twice; orgs left in the add map get add-only
   * messages. buildAddUseOrgBitmap empties the context's add maps, so a context feeds this only
   * once.
   */
  private BaseDataSolidifyMessageDTO createSolidifyMessageDTO(DeleteOpDataContext context) {
    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
    Long viewId = (Long) ctrlView.getPkValue();

    Map<Long, RoaringBitmap> delUseOrgBitmap = context.buildDelUseOrgBitmap(viewId);
    Map<Long, RoaringBitmap> addUseOrgBitmap = context.buildAddUseOrgBitmap(viewId);

    BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(delUseOrgBitmap.size());
    if (!delUseOrgBitmap.isEmpty()) {
      for (Map.Entry<Long, RoaringBitmap> entry : delUseOrgBitmap.entrySet()) {
        Long orgId = entry.getKey();
        BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
        message.add(createDelSolidifyMessage(entry.getValue()));

        RoaringBitmap bit = addUseOrgBitmap.remove(orgId);
        if (null != bit) {
          message.add(createAddSolidifyMessage(bit));
        }

        messageDto.add(message);
      }
    }

    if (!addUseOrgBitmap.isEmpty()) {
      for (Map.Entry<Long, RoaringBitmap> entry : addUseOrgBitmap.entrySet()) {
        BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
        message.add(createAddSolidifyMessage(entry.getValue()));
        messageDto.add(message);
      }
    }
    return messageDto;
  }

  /**
   * Resets the four index sets and sorts each record by ctrlstrategy, recording its bitindex. For
   * a non-raw record it also records its srcindex to restore. Context maps are keyed by
   * createOrgId and are filled only when asyncRecord is true.
   */
  private DeleteOpDataContext prepareDeleteDataInfo(DynamicObject[] dataArr, Long createOrgId,
      boolean asyncRecord) {

    allOrgNeedDelIndexes = new HashSet<>(16);
    allOrgNeedAddIndexes = new HashSet<>(16);
    currOrgNeedDelIndexes = new HashSet<>(16);
    currOrgNeedAddIndexes = new HashSet<>(16);

    DeleteOpDataContext context = new DeleteOpDataContext();
    boolean noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(entity);
    for (DynamicObject data : dataArr) {

      String ctrlStrategy = data.getString("ctrlstrategy");
      Integer index = data.getInt("bitindex");

      // Strategy "5" records never change the bitmaps here; they are only noted for the messages.
      if ("5".equals(ctrlStrategy)) {
        if (asyncRecord) {
          context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
        }
        continue;
      }

      Long dataId = (Long) data.getPkValue();
      Long masterId = getLongDataFromDynamicObject(data.get(masterIdPropName));
      Integer customDataSrcBitIndex = data.getInt("srcindex");

      // A record is raw when the entity is non-custom or it is its own master; only non-raw
      // records have a source index to put back.
      boolean isRawData = noneCustomEntity || dataId.equals(masterId);
      boolean isCuShareData = "6".equals(ctrlStrategy);

      // Strategies rejected by needWriteBitRel affect only the creating org: a non-raw record
      // swaps its index for its source index there.
      if (!needWriteBitRel(ctrlStrategy)) {
        if (asyncRecord) {
          context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
              .add(index);
        }

        if (!isRawData) {
          currOrgNeedAddIndexes.add(customDataSrcBitIndex);
          currOrgNeedDelIndexes.add(index);
          if (asyncRecord) {
            context.currOrgAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                .add(customDataSrcBitIndex);
          }
        }
      } else if (isCuShareData) {
        // Strategy "6" reaching this branch clears the index, and restores any source index, on
        // the creator and on every subordinate org.
        allOrgNeedDelIndexes.add(index);
        if (asyncRecord) {
          context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
        }

        if (!isRawData) {
          allOrgNeedAddIndexes.add(customDataSrcBitIndex);
          if (asyncRecord) {
            context.cuShareAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                .add(customDataSrcBitIndex);
          }
        }
      } else {
        // Any other strategy clears the index on the creating org only.
        currOrgNeedDelIndexes.add(index);
        if (asyncRecord) {
          context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
              .add(index);
        }

        if (!isRawData) {
          currOrgNeedAddIndexes.add(customDataSrcBitIndex);
          if (asyncRecord) {
            context.currOrgAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                .add(customDataSrcBitIndex);
          }
        }
      }
    }
    return context;
  }

  /**
   * Adds per-org source indexes to re-add to the inherited message context: currOrgAddIndexes
   * applies to the org itself, and cuShareAddIndexes to the org and its subordinates.
   */
  class DeleteOpDataContext extends AbstractBaseDataService.OpDataContext {
    Map<Long, List<Integer>> currOrgAddIndexes;
    Map<Long, List<Integer>> cuShareAddIndexes;

    DeleteOpDataContext() {
      currOrgAddIndexes = new HashMap<>(0);
      cuShareAddIndexes = new HashMap<>(0);
    }

    private void clear() {
      currOrgAddIndexes.clear();
      cuShareAddIndexes.clear();
    }

    /**
     * The delete side delegates to the inherited builder with the flag set to false.
     */
    Map<Long, RoaringBitmap> buildDelUseOrgBitmap(Long viewId) {
      return super.buildUseOrgBitmap(viewId, false);
    }

    Map<Long, RoaringBitmap> buildAddUseOrgBitmap(Long viewId) {

      Map<Long, RoaringBitmap> useOrgBitmap = new HashMap<>(16);

      // Only when some CU-shared data has a source index to restore are the cuShareAddIndexes
      // source indexes added for each creating org and every subordinate org from the control view.
      if (!cuShareAddIndexes.isEmpty()) {
        Map<Long, List<Long>> subCuOrgMapping =
            getAllSubCuOrgMapping(viewId, new ArrayList<>(cuShareAddIndexes.keySet()));
        for (Map.Entry<Long, List<Integer>> entry : cuShareAddIndexes.entrySet()) {
          int[] indexArr = covertIntegerList2IntArr(entry.getValue());
          Long orgId = entry.getKey();
          useOrgBitmap.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
          List<Long> subOrgIds = subCuOrgMapping.get(orgId);
          // A missing or empty subordinate list leaves only the org's own bitmap.
          if (!CollectionUtils.isEmpty(subOrgIds)) {
            subOrgIds.forEach(
                e -> useOrgBitmap.computeIfAbsent(e, k -> new RoaringBitmap()).add(indexArr));
          }
        }
      }

      // Current-org source indexes merge into the same per-org bitmaps, so an org found in both
      // maps gets one bitmap holding both.
      for (Map.Entry<Long, List<Integer>> entry : currOrgAddIndexes.entrySet()) {
        Long orgId = entry.getKey();
        useOrgBitmap.computeIfAbsent(orgId, k -> new RoaringBitmap())
            .add(covertIntegerList2IntArr(entry.getValue()));
      }
      // Empties both add maps, so a second call returns an empty map.
      clear();

      return useOrgBitmap;
    }
  }
}
