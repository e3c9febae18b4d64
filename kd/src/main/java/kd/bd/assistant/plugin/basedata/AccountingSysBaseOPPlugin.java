/*
 * Operation service plugin that declares no members and keeps only inherited behaviour.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class AccountingSysBaseOPPlugin extends AbstractOperationServicePlugIn {
}
