/*
 * Answers whether a base-data record already has a personalized copy in a use org. It looks for
 * another record of the same entity that shares its master id and was created by that org.
 */
package kd.bos.form.plugin.bdctrl.helper;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料通用服务助手（表单插件用）。
 */
public class BaseDataCommonServiceHelper {

    private BaseDataCommonServiceHelper() {
    }

    /**
     * 数据是否已在使用组织下个性化：存在同一主数据、由使用组织创建的其他数据。
     *
     * @param data     基础资料数据
     * @param useOrgId 使用组织
     * @return 已个性化返回 true
     */
    public static boolean havePersonaliedData(DynamicObject data, String useOrgId) {
        String entity = data.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        // Entities without a master-id property, and a blank org, count as not personalized and
        // are never queried.
        if (StringUtils.isBlank(masterIdPropName) || StringUtils.isBlank(useOrgId)) {
            return false;
        }
        Long id = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "id");
        Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, masterIdPropName);
        // A record whose master id is 0 is its own master, so its own id is the master id to
        // match.
        if (0L == masterId) {
            masterId = id;
        }
        // Long.valueOf throws NumberFormatException when useOrgId is not numeric. The id filter
        // keeps the record itself out of the match.
        QFilter[] filters = {new QFilter(masterIdPropName, "=", masterId),
                new QFilter("createorg", "=", Long.valueOf(useOrgId)), new QFilter("id", "!=", id)};
        return QueryServiceHelper.exists(entity, filters);
    }
}
