/*
 * Copies the field rules of a base-data control strategy into two maps the caller supplies. The
 * strategy of the given create org is loaded first, and the default strategy with create org 0
 * only when that org has none. Each rule row with a non-blank field name fills both maps, so
 * entries are only added and nothing is cleared.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础数据管控策略工具：读取管控策略（bd_bdctrlstrtgy）的字段规则。
 */
public class BdCtrlStrtgyUtils {

    private static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";

    private BdCtrlStrtgyUtils() {
    }

    /**
     * 取基础资料在创建组织下的管控策略字段规则；该组织没有策略时取默认规则（创建组织为 0 的策略）。
     *
     * @param entityId  基础资料标识
     * @param orgId     创建组织，0 为默认规则
     * @param mapShare  字段 -> 是否共享字段
     * @param mapUpdate 字段（或分录）-> 使用组织个性化数据是否允许修改
     */
    public static void getShareInfoFromBdCtrlStrtgy(String entityId, Long orgId, Map<String, Boolean> mapShare,
            Map<String, Boolean> mapUpdate) {
        // A null org is queried as 0, the default rule. For org 110 with no strategy of its own,
        // the next step repeats the load with 0; for org 0 or null there is no second load.
        DynamicObject strategy = loadStrategy(entityId, null == orgId ? 0L : orgId);
        if (null == strategy && null != orgId && 0L != orgId) {
            strategy = loadStrategy(entityId, 0L);
        }
        // With neither strategy present, the maps stay exactly as the caller passed them.
        if (null == strategy) {
            return;
        }
        DynamicObjectCollection rules = strategy.getDynamicObjectCollection("fieldentry");
        for (DynamicObject rule : rules) {
            String fieldName = rule.getString("fieldname");
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            // A field named by more than one row ends up with the values of the last such row.
            mapShare.put(fieldName, rule.getBoolean("isshare"));
            mapUpdate.put(fieldName, rule.getBoolean("isupdate"));
        }
    }

    private static DynamicObject loadStrategy(String entityId, Long orgId) {
        // Only the listed properties are loaded; they include the fieldentry rows read above.
        QFilter[] filters = {new QFilter("basedataid", "=", entityId), new QFilter("createorg", "=", orgId)};
        return BusinessDataServiceHelper.loadSingle(ENTITY_BDCTRLSTRTGY, "id,basedataid,createorg,fieldentry", filters);
    }
}
