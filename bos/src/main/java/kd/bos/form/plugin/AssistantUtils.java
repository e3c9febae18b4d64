package kd.bos.form.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups on single assistant-data records (bos_assistantdata_detail).
 */
public class AssistantUtils {
    private static final String ASSISTANT_DATA_ENTITYID = "bos_assistantdata_detail";
    private static final String CREATE_ORG_ID = "createorg.id";

    /**
     * The create org of an assistant-data record; 0 when the record is missing or has no create
     * org, so callers can compare with 0 without a null check.
     */
    public static Long getCreateOrgIdById(Long assistantDataId) {
        if (assistantDataId == null) {
            return 0L;
        }
        DynamicObject data = QueryServiceHelper.queryOne(ASSISTANT_DATA_ENTITYID, CREATE_ORG_ID,
                new QFilter[] {new QFilter("id", "=", assistantDataId)});
        if (data == null || data.get(CREATE_ORG_ID) == null) {
            return 0L;
        }
        return data.getLong(CREATE_ORG_ID);
    }
}
