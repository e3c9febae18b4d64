/*
 * Rejects a save when a submitted record's number is already used by another stored record of the
 * same form with a matching entityId. It collects every submitted number and runs one query for
 * stored rows with those numbers. It then maps each stored number to its id and checks each record
 * against that map, cancelling the whole operation with a localized message at the first clash.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoAssignSavePlugin extends AbstractOperationServicePlugIn {

    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String ENTITY_ID = "entityId";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        List<String> numbers = new ArrayList<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            numbers.add(dataEntity.getString(NUMBER));
        }

        // The query targets the form's own entity type, and the entityId filter takes only the
        // first record's value, so the batch is treated as sharing one entityId.
        String entityId = e.getDataEntities()[0].getDataEntityType().getName();
        String baseDataEntityId = e.getDataEntities()[0].getString(ENTITY_ID);
        //根据number、entityId查询自动分配方案
        QFilter numberFilter = new QFilter(NUMBER, "in", numbers);
        QFilter entityIdFilter = new QFilter(ENTITY_ID, "=", baseDataEntityId);
        QFilter[] filters = {numberFilter, entityIdFilter};
        DynamicObjectCollection autoAssignPlans = QueryServiceHelper.query(entityId, "id,number", filters);
        // If no stored row has any of these numbers, nothing can clash and the save continues.
        if (autoAssignPlans.isEmpty()) {
            return;
        }

        Map<String, Long> numberIdMap = new HashMap<>(dataEntities.length);
        autoAssignPlans.forEach(autoAssignPlan -> {

            numberIdMap.put(autoAssignPlan.getString(NUMBER), autoAssignPlan.getLong(ID));
        });

        for (DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong(ID);
            String number = dataEntity.getString(NUMBER);

            boolean isUpdate = dataEntity.getDataEntityState().getFromDatabase();
            // A stored record may keep its own number. Editing id 5 with number A passes when A
            // maps to 5 and fails when A maps to 7. A new record fails whenever A is in the map at
            // all.
            if ((isUpdate && null != numberIdMap.get(number) && !id.equals(numberIdMap.get(number))) || (!isUpdate && null != numberIdMap.get(number))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("编码已存在。", "AutoAssignSavePlugin_0", "bos-bd-opplugin", new Object[0]));
                return;
            }
        }
    }
}
