/*
 * Save operation plugin whose before- and after-transaction hooks take no action, so attaching it
 * adds no work inside or after the save.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {

    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {


    }

}
