/*
 * Operation plugin whose onAddValidators override is empty, so it registers no validators itself.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class AccountBooksSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
    }
}
