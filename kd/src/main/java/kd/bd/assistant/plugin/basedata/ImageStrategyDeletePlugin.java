/*
 * Reminder strategy delete plugin whose validator hook registers no validator.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 提醒策略删除操作插件
 */
public class ImageStrategyDeletePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
