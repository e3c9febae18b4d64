/*
 * Save operation plugin for the controllable assistant data type. Both overridden hooks have empty
 * bodies, so it adds no validators and does no work after the transaction.
 */
package kd.bd.assistant.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 可控辅助资料类型保存service
 */
public class BdCtrlAssistantTypeSavePlugin extends AbstractOperationServicePlugIn {

	public static final String PROP_CTRLVIEW = "ctrlview";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

	}

}
