/*
 * User edit page save plugin that registers no validators and takes no action before the save
 * transaction.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class UserEditPageSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {

    }
}
