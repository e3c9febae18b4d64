/*
 * After the delete operation's transaction completes, builds one control log entry for each
 * deleted assistant data group and saves them all in a single batch call. Each entry carries a
 * localized description holding the group's number and the org id of the current request.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * After-transaction hook on the delete operation that writes one control log entry for each deleted
 * assistant data group.
 */
public class AssistantGroupDelete  extends AbstractOperationServicePlugIn {
	
	private static final String OP_KEY = "delete";
	private static final String ASSISTANT_GROUP_ENTITY = "bos_assistantdatagroup";
	private static final String BOS_FORM_BUSINESS = "bos-bd-formplugin";
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] groups = e.getDataEntities();
		// Other operation keys and an empty entity array are skipped, so the batch save only runs
		// when there is at least one entry to write.
		if (OP_KEY.equals(e.getOperationKey()) && groups.length > 0) {
			// Each deleted group gets its own log entry naming its number.
			String opName = ResManager.loadKDString("删除", "AssistantGroupDelete_0", BOS_FORM_BUSINESS);
	        List<BaseDataCtrlLog> logList = new ArrayList<BaseDataCtrlLog>(groups.length);
			for (DynamicObject group : groups) {
				String number = group.getString("number");
				String description = String.format(ResManager.loadKDString("编码%s，删除成功", "AssistantGroupDelete_1", BOS_FORM_BUSINESS), number);
				// The org recorded is the current request's org, not an org read from the group
				// itself.
				BaseDataCtrlLog log = new BaseDataCtrlLog("basedata",  ASSISTANT_GROUP_ENTITY, opName, RequestContext.get().getOrgId(), description);
				logList.add(log);
			}
			BDCtrlLogServiceHelper.saveLogBatch(logList);
		}
	}
	
	
}
