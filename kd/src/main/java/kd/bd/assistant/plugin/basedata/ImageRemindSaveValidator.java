/*
 * Reminder strategy save validator; validate adds no message.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 提醒策略保存校验器
 */
public class ImageRemindSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

    }
}
