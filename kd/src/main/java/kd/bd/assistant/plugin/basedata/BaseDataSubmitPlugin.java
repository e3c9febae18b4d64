/*
 * Submit operation plugin overriding property preparation and the before- and after-transaction
 * hooks, each with a body that takes no action. Submitting with it attached loads no extra fields
 * and runs no extra steps.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 基础资料提交插件
 */
public class BaseDataSubmitPlugin extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {

    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {

    }

}
