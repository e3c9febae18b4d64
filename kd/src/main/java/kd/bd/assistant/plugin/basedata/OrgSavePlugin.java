/*
 * Org save plugin whose after-transaction hook takes no action once the save completes.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class OrgSavePlugin extends AbstractOperationServicePlugIn {


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

}
