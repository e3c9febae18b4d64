/*
 * After a save, passes the newly inserted records to BaseDataCommonService so that their control
 * data is written. Records whose pk was already stored are skipped, and so are entities on the old
 * model.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 新增数据写入基础资料缓存（组织使用关系）。
 */
public class BaseDataNewDataCache {

    private BaseDataNewDataCache() {
    }

    /**
     * 保存后处理新增的数据：主键不在已有数据集合中的数据为新增数据，新模型下写入其组织使用关系位图。
     * 旧模型的数据由创建组织直接可见，不需处理。
     *
     * @param objs          保存的数据
     * @param updatedPkIds  保存前已存在于数据库的数据主键
     */
    public static void afterNewData(DynamicObject[] objs, Set<Long> updatedPkIds) {
        if (null == objs || objs.length == 0) {
            return;
        }
        // The entity is read from the first record, and every record is treated as belonging to
        // that entity.
        String entity = objs[0].getDataEntityType().getName();
        if (!BaseDataCommonService.isNewModel(entity)) {
            return;
        }
        List<DynamicObject> newObjs = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            // updatedPkIds must be non-null once objs is non-empty. For example, objs with ids 1
            // and 2 and updatedPkIds {1} give newObjs [2].
            if (!updatedPkIds.contains(BaseDataCommonService.getLongPropertyFromDynamicObject(obj, "id"))) {
                newObjs.add(obj);
            }
        }
        if (newObjs.isEmpty()) {
            return;
        }
        try {
            new BaseDataCommonService().handleNewCtrlData(newObjs.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
