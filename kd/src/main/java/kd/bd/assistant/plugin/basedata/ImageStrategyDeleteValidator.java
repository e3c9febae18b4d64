/*
 * Reminder strategy delete validator; validate adds no message to any entry.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 提醒策略删除校验器
 */
public class ImageStrategyDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {

    }
}
