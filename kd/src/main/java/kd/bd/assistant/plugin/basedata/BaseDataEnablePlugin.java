/*
 * Enable operation plugin whose property-preparation and before-transaction hooks take no action,
 * so no extra fields are loaded.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class BaseDataEnablePlugin extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
    }
}
